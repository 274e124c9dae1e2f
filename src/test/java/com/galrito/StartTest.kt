package com.galrito

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galrito.activity.IntroActivity
import com.galrito.activity.SplashScreen
import com.udbodhan.rkm.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: SplashScreen checks the version with the server and goes on to the intro for a
 * user who is not logged in. Also the README's start command, which saves target/start.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun splashGoesToIntroWhenLoggedOut() {
        TestSupport.server()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val next = TestSupport.nextStarted(splash)
        assertEquals(IntroActivity::class.java.name, next.component!!.className)

        val screen = TestSupport.launch<IntroActivity>(next)
        val pager = screen.findViewById<ViewPager2>(R.id.ViewPagerImage)
        TestSupport.waitFor(what = "the first slide's picture") {   // Glide loads it off the main thread
            (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)
                ?.itemView?.findViewById<ImageView>(R.id.imageNew)?.drawable != null
        }
        TestSupport.screenshot(screen, File("target/start.png"))
        println("Start screen reached: ${screen.javaClass.simpleName} (picture: target/start.png)")
    }
}
