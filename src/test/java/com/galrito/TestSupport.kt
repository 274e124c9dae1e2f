package com.galrito

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import backend.Backend
import backend.Request
import com.galrito.healper.SessionManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Shared steps of the tests: the server's replacement, waiting for Volley's answers, sessions. */
object TestSupport {

    fun server(): Backend = Backend.ensureStarted()

    /**
     * Runs the main looper (where Volley answers), moving its clock on 100 ms a turn so that
     * delayed steps run too, until [done] holds, for at most [seconds] of real time.
     */
    fun waitFor(seconds: Long = 15, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until [activity] starts another activity and returns that intent. */
    fun nextStarted(activity: Activity, seconds: Long = 15): Intent {
        var intent: Intent? = null
        waitFor(seconds, "an activity started by ${activity.javaClass.simpleName}") {
            intent = shadowOf(activity).nextStartedActivity; intent != null
        }
        return intent!!
    }

    /** Starts the activity an intent names, as the system would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    const val DEMO_EMAIL = "demo@udbodhan.org"
    const val DEMO_PASSWORD = "demo1234"

    /** Asks the server's replacement directly, as the app would over HTTP. */
    @Suppress("UNCHECKED_CAST")
    fun call(name: String, vararg form: Pair<String, String>): Map<String, Any?> =
        server().store.call(name, Request(mapOf(*form), "")) as Map<String, Any?>

    /** Logs [email] in with the server and saves the session as LoginActivity does; returns the token. */
    @Suppress("UNCHECKED_CAST")
    fun login(email: String = DEMO_EMAIL, password: String = DEMO_PASSWORD): String {
        val r = call("customerLogin", "user_login" to email, "user_password" to password)["result"] as Map<String, String>
        SessionManager(RuntimeEnvironment.getApplication()).setLogin(
            true, r["id"]!!, r["display_name"]!!, r["user_nicename"]!!, r["user_email"]!!, "", r["refcode"]!!, r["token"]!!
        )
        return r["token"]!!
    }

    /** Draws [activity]'s window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
