/*
 * Shows a three-page horizontal onboarding slider, then hands off to LoginActivity. onCreate fills
 * a list of SliderPojo entries, gives it to IntroImageAdapter inside a ViewPager2, styles the
 * paging and links a scrolling dot indicator. A page-change callback makes the bottom button fully
 * opaque and clickable, and hides the skip link, only on the last slide. Both the button and skip
 * open LoginActivity the same way and clear the task.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.galrito.adapter.IntroImageAdapter
import com.galrito.login_mvp.LoginActivity
import com.galrito.model.SliderPojo
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class IntroActivity : AppCompatActivity() {
    /**
     * Slide data backing the adapter; the order of the adds below is the page order, so the index
     * checked in onPageSelected depends on it.
     */
    private val ViewPagerList = ArrayList<SliderPojo>()
    lateinit var ViewPagerImage: ViewPager2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        ViewPagerImage = findViewById<View>(R.id.ViewPagerImage) as ViewPager2
        ViewPagerList.add(
            SliderPojo(
                "Ebook Reader",
                "You may read every month's Udbodhan Patrika in a mobile-friendly way.",
                R.drawable.welcome_slide3
            )
        )
        ViewPagerList.add(
            SliderPojo("Udbodhan Magazines","You can subscribe to Udbodhan Patrika and also order Ramakrishna-Vivekananda-Vedanta Literature from this App.", R.drawable.welcome_slide4)
        )
        ViewPagerList.add(
            SliderPojo("Live Programmes", "Different celebrations and lectures held at Ramakrishna Math Baghbazar will be streamed live in this App.", R.drawable.welcome_slide5)
        )

        ViewPagerImage.adapter = IntroImageAdapter(ViewPagerList, this@IntroActivity)
        ViewPagerImage.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // With clipping off, pages may draw outside the pager's padding and bounds, so
        // neighbouring pages kept alive by offscreenPageLimit can show beside the current one.
        ViewPagerImage.clipToPadding = false
        ViewPagerImage.clipChildren = false
        ViewPagerImage.offscreenPageLimit = 3
        // The pager's first child is its inner scrolling view; setting it to never over-scroll
        // removes the edge glow at the first and last slide.
        ViewPagerImage.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER

        val compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(MarginPageTransformer(40))
        // Keeps every page at full height: it only sets scaleY to 1 and ignores position.
        compositePageTransformer.addTransformer { page, position ->
            page.scaleY = 1f
        }

        ViewPagerImage.setPageTransformer(compositePageTransformer)
        findViewById<ScrollingPagerIndicator>(R.id.indicator).attachToPager(ViewPagerImage)

        ViewPagerImage.adapter!!.notifyDataSetChanged()

        ViewPagerImage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Index 2 is the third slide, the last of the three added above; if slides are
                // added or removed, this number must follow.
                if (position == 2) {
                    findViewById<TextView>(R.id.skip).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.tvBtn_add_to_cart).alpha = 1f
                    findViewById<LinearLayout>(R.id.tvBtn_add_to_cart).isClickable = true
                } else {
                    findViewById<TextView>(R.id.skip).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.tvBtn_add_to_cart).alpha = 0.5f
                    findViewById<LinearLayout>(R.id.tvBtn_add_to_cart).isClickable = false
                }
            }
        })


        findViewById<LinearLayout>(R.id.tvBtn_add_to_cart).setOnClickListener {
         nextActivity()
        }

        findViewById<TextView>(R.id.skip).setOnClickListener {
            val mIntent = Intent(this, LoginActivity::class.java)
            // LoginActivity receives FROM set to INTRO; finishAffinity then ends this activity and
            // those below it in the task, so Back from login does not return here.
            mIntent.putExtra("FROM", "INTRO")
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            startActivity(mIntent)
            finishAffinity()
        }
    }

    /**
     * Same navigation as the skip link: open LoginActivity with the FROM extra, then finish the
     * task affinity.
     */
    private fun nextActivity(){
        val mIntent = Intent(this, LoginActivity::class.java)
        mIntent.putExtra("FROM", "INTRO")
        overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        startActivity(mIntent)
        finishAffinity()
    }

}
