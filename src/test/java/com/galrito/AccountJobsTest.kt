/*
 * Robolectric tests drive each account flow through the real screens, against the server that
 * TestSupport.server() runs. build starts that server and then the activity. reach drains the
 * intents an activity has started until it finds the target class. dashboard launches
 * DashboardActivity and polls until its rows have loaded. Waiting is done with TestSupport.waitFor
 * polling a condition. The tests share the application's SessionManager, the server's store and
 * the window's snackbar queue. For that reason each test makes fresh accounts, restores any store
 * setting it changes, and waits for each snackbar to disappear.
 */
package com.galrito

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrito.TestSupport.DEMO_EMAIL
import com.galrito.TestSupport.DEMO_PASSWORD
import com.galrito.TestSupport.launch
import com.galrito.TestSupport.waitFor
import com.galrito.activity.ChangePasswordActivity
import com.galrito.activity.EditProfileActivity
import com.galrito.activity.ForgotPasswordActivity
import com.galrito.activity.IntroActivity
import com.galrito.activity.MyProfileActivity
import com.galrito.activity.SplashScreen
import com.galrito.healper.SessionManager
import com.galrito.login_mvp.LoginActivity
import com.galrito.main_mvp.DashboardActivity
import com.galrito.signup_mvp.SignUpActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.udbodhan.rkm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs (issue 4), each run from where a user starts it, against the server's replacement. */
@RunWith(AppTestRunner::class)
class AccountJobsTest {

    /**
     * A getter, so each read builds a new SessionManager on the application and sees whatever the
     * app last stored.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Null when the field has no error set, so asserting an expected text fails clearly.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /** The texts of the snackbars on [activity]'s screen. */
    private fun snacks(activity: Activity): List<String> {
        // Collects every TextView with the snackbar text id anywhere under the decor view, so
        // several snackbars can be seen at once.
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == R.id.snackbar_text && v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Waits for the snackbar [text], then for it to go: one left showing at a test's end holds back later tests' snackbars. */
    private fun waitSnack(activity: Activity, text: String) {
        // The first wait proves the message appeared. The second wait keeps the next test from
        // seeing a stale bar.
        waitFor(what = "snackbar \"$text\"") { text in snacks(activity) }
        waitFor(what = "snackbar \"$text\" to go") { snacks(activity).isEmpty() }
    }

    /**
     * The server is started first so it can answer the requests the activity sends during setup
     * (create, start, resume).
     */
    private fun <T : Activity> build(cls: Class<T>): T { TestSupport.server(); return Robolectric.buildActivity(cls).setup().get() }

    /** Waits until [from] starts [cls] (other intents, such as the sign-in picker, pass by) and returns that intent. */
    private fun reach(from: Activity, cls: Class<*>): Intent {
        // Kept outside the lambda so a match found in one poll survives to the return.
        var found: Intent? = null
        waitFor(what = "${cls.simpleName} from ${from.javaClass.simpleName}") {
            // Pops started intents until none are left or one names cls. Intents popped before the
            // match are consumed and cannot be asserted later.
            generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.let { found = it }; found != null
        }
        return found!!
    }

    /** Opens the dashboard the intent names and waits for its homepage, notifications and audios answers. */
    private fun dashboard(intent: Intent): DashboardActivity {
        val d = launch<DashboardActivity>(intent)
        waitFor(what = "the dashboard's rows") {
            // The dashboard counts as loaded when its main container is visible and both the music
            // and notice lists have adapters, meaning those answers have arrived.
            d.findViewById<View>(R.id.mainContainer).visibility == View.VISIBLE &&
                d.findViewById<RecyclerView>(R.id.musicRecyclerview).adapter != null &&
                d.findViewById<RecyclerView>(R.id.noticeRecyclerview).adapter != null
        }
        return d
    }

    /**
     * The nanoTime suffix makes each address new, so it never clashes with an account that another
     * test already registered on the same store.
     */
    private fun freshEmail(who: String) = "$who.${System.nanoTime()}@example.org"

    /**
     * Registers through the server API directly rather than the sign-up screen, and requires
     * status 1.
     */
    private fun register(email: String, password: String, name: String) =
        assertEquals(1, TestSupport.call("customerRegister", "name" to name, "email" to email, "password" to password, "type" to "normal")["status"])

    /** Logs in on the login screen; returns the dashboard reached. */
    private fun logInOnScreen(email: String, password: String): DashboardActivity {
        // Runs through the real login form and follows the started intent into the dashboard.
        val login = build(LoginActivity::class.java)
        login.type(R.id.etEmail, email); login.type(R.id.etPassword, password); login.click(R.id.login)
        return dashboard(reach(login, DashboardActivity::class.java))
    }

    // 1. Start
    @Test
    fun splashOpensDashboardWhenLoggedIn() {
        // Stores a logged-in session, which is what sends the splash to the dashboard instead of
        // the intro.
        TestSupport.login()
        val splash = build(SplashScreen::class.java)
        dashboard(reach(splash, DashboardActivity::class.java))
        assertTrue(splash.isFinishing)

        // Left within its wait, the splash goes on nowhere.
        val left = Robolectric.buildActivity(SplashScreen::class.java).setup().pause().stop().destroy().get()
        // A destroyed splash must start nothing. waitFor is expected to time out after 6 s, and
        // runCatching turns that timeout into the failure being checked.
        assertTrue(runCatching { waitFor(seconds = 6, what = "a start") { shadowOf(left).nextStartedActivity != null } }.isFailure)
    }

    @Test
    fun splashStopsOnAnotherVersionAndWhenOffline() {
        // Setting the store to version 2, which differs from the app's version 1, makes the splash
        // show the update dialog. The finally block restores version 1 so later builds are not
        // stopped by it.
        val store = TestSupport.server().store
        store.appVersion = 2
        try {
            val splash = build(SplashScreen::class.java)
            waitFor(what = "the update dialog") {
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvTitle)?.text ==
                    "A new version of this App is available. Please update the App for a better experience."
            }
            // While the update dialog is up, the splash navigates nowhere.
            assertNull(shadowOf(splash).nextStartedActivity)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_update).performClick()
            assertEquals("https://play.google.com/store/apps/details?id=com.example.readerapp",
                shadowOf(splash).nextStartedActivity.dataString)
        } finally {
            store.appVersion = 1
        }

        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the device looks offline, so the splash should toast and
        // close without starting anything.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = build(SplashScreen::class.java)
        waitFor(what = "the splash to close") { offline.isFinishing }
        assertEquals("Please check your internet connection!!!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(offline).nextStartedActivity)
    }

    // 2. Intro slides
    @Test
    fun introSlidesSkipAndContinueOpenLogin() {
        val intro = build(IntroActivity::class.java)
        val pager = intro.findViewById<ViewPager2>(R.id.ViewPagerImage)
        val skip = intro.findViewById<View>(R.id.skip)
        val next = intro.findViewById<View>(R.id.tvBtn_add_to_cart)
        // Three slides. Moving to the last slide hides Skip and makes the next button clickable;
        // going back to the first slide reverses both.
        assertEquals(3, pager.adapter!!.itemCount)
        for (slide in 1..2) pager.setCurrentItem(slide, false)
        assertEquals(View.INVISIBLE, skip.visibility)
        assertTrue(next.isClickable)
        pager.setCurrentItem(0, false)
        assertEquals(View.VISIBLE, skip.visibility)
        assertFalse(next.isClickable)

        skip.performClick()
        // Both ways out of the intro open the login screen with FROM set to "INTRO".
        assertEquals("INTRO", reach(intro, LoginActivity::class.java).getStringExtra("FROM"))
        val again = build(IntroActivity::class.java)
        again.findViewById<ViewPager2>(R.id.ViewPagerImage).setCurrentItem(2, false)
        again.click(R.id.tvBtn_add_to_cart)
        assertEquals("INTRO", reach(again, LoginActivity::class.java).getStringExtra("FROM"))
        assertTrue(again.isFinishing)
    }

    // 3. Log in with email and password
    @Test
    fun logInWithEmailAndPassword() {
        val login = build(LoginActivity::class.java)
        // The first three clicks fail local checks, which appear as EditText errors before any
        // request is sent.
        login.click(R.id.login)
        assertEquals("Please enter email id", login.error(R.id.etEmail))
        login.type(R.id.etEmail, "demo.udbodhan.org"); login.click(R.id.login)
        assertEquals("Please enter a valid email id", login.error(R.id.etEmail))
        login.type(R.id.etEmail, DEMO_EMAIL); login.click(R.id.login)
        assertEquals("Please enter password", login.error(R.id.etPassword))
        login.type(R.id.etPassword, "not-my-password"); login.click(R.id.login)
        // A wrong password reaches the server. Its refusal shows as a snackbar, and the session
        // stays logged out.
        waitSnack(login, "Invalid credentials, please try again!")
        assertFalse(session.checkLogin())

        login.type(R.id.etPassword, DEMO_PASSWORD); login.click(R.id.login)
        dashboard(reach(login, DashboardActivity::class.java))
        assertTrue(session.checkLogin())
        // The session fields come from the server's login answer for the demo account.
        assertEquals(DEMO_EMAIL, session.keyEmail)
        assertEquals("Demo User", session.keyName)
    }

    // 4. Sign up
    @Test
    fun signUpChecksFieldsAndRegisters() {
        val login = build(LoginActivity::class.java)
        login.click(R.id.signup)
        val s = launch<SignUpActivity>(reach(login, SignUpActivity::class.java))
        val email = freshEmail("mira")
        fun attempt(name: String, mail: String, pw: String, confirm: String) {
            s.type(R.id.name, name); s.type(R.id.etEmail, mail); s.type(R.id.etPassword, pw)
            s.type(R.id.etConfirmPassword, confirm); s.click(R.id.signup)
        }
        // Each attempt fills all four fields and breaks one rule, so the field errors show the
        // form's checks: name, email format, a 6-character minimum password, and a matching
        // confirmation.
        attempt("", email, "mira123", "mira123")
        assertEquals("Please Enter Name", s.error(R.id.name))
        attempt("Mira Sen", "mira.example.org", "mira123", "mira123")
        assertEquals("Please Enter Valid Email", s.error(R.id.etEmail))
        attempt("Mira Sen", email, "mira1", "mira1")
        assertEquals("The password must be of minimum 6 character", s.error(R.id.etPassword))
        attempt("Mira Sen", email, "mira123", "mira124")
        assertEquals("Password & Confirm Password not same", s.error(R.id.etConfirmPassword))
        // An address the server already knows gets the server's message as a snackbar.
        attempt("Mira Sen", DEMO_EMAIL, "mira123", "mira123")
        waitSnack(s, "Email already registered")

        attempt("Mira Sen", email, "mira123", "mira123")
        val next = reach(s, DashboardActivity::class.java)
        assertEquals("Your registration is successful", ShadowToast.getTextOfLatestToast())
        assertEquals(email, session.keyEmail)
        assertEquals("Mira Sen", session.keyName)
        dashboard(next)
        // Confirms on the server that the account exists with the password entered on the form.
        assertEquals(1, TestSupport.call("customerLogin", "user_login" to email, "user_password" to "mira123")["status"])
    }

    // 5. Sign in with Google
    @Test
    fun googleSignInWithAndWithoutAccount() {
        val login = build(LoginActivity::class.java)
        login.click(R.id.googleSignIn)
        // Google sign-in is started for a result. The test answers the picker itself, first with a
        // cancel, which must give the toast.
        var picker = shadowOf(login).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.intent.action)
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Unable google login!", ShadowToast.getTextOfLatestToast())

        val email = freshEmail("gopal")
        login.click(R.id.googleSignIn)
        picker = shadowOf(login).nextStartedActivityForResult
        // The fresh address is unknown to the server, so the Google result alone must create the
        // account, reach the dashboard and store the Google name.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra("email", email).putExtra("displayName", "Gopal Das").putExtra("id", "g-42"))
        dashboard(reach(login, DashboardActivity::class.java))
        assertEquals(email, session.keyEmail)
        assertEquals("Gopal Das", session.keyName)
    }

    // 6. Forgot password
    @Test
    fun forgotPasswordResetsAndLeadsBackToLogin() {
        val email = freshEmail("ravi")
        register(email, "ravi1234", "Ravi Das")
        val login = build(LoginActivity::class.java)
        login.click(R.id.forgot_pass)
        val f = launch<ForgotPasswordActivity>(reach(login, ForgotPasswordActivity::class.java))
        // An empty address and then a malformed one are rejected locally. An unknown address is
        // rejected by the server with a snackbar.
        f.click(R.id.submit)
        assertEquals("Please enter email id", f.error(R.id.etEmail))
        f.type(R.id.etEmail, "ravi.example.org"); f.click(R.id.submit)
        assertEquals("Please enter valid email id", f.error(R.id.etEmail))
        f.type(R.id.etEmail, freshEmail("nobody")); f.click(R.id.submit)
        waitSnack(f, "Email is not registered")

        f.type(R.id.etEmail, email); f.click(R.id.submit)
        // The success dialog is a SweetAlertDialog. Its confirm button leads back to the login
        // screen and closes this screen.
        waitFor(what = "the success dialog") { (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.isShowing == true }
        val done = ShadowDialog.getLatestDialog()
        assertEquals("Your new password has been sent to registered email.", done.findViewById<TextView>(R.id.content_text).text)
        done.findViewById<View>(R.id.confirm_button).performClick()
        reach(f, LoginActivity::class.java)
        assertTrue(f.isFinishing)
        // lastPasswordSent returns the password the server recorded as emailed to this address.
        // Logging in with it proves the reset took effect.
        logInOnScreen(email, TestSupport.server().lastPasswordSent(email)!!)
    }

    // 7. Edit profile
    @Test
    fun editProfileUpdatesSessionAndServer() {
        val email = freshEmail("lata")
        register(email, "lata1234", "Lata Roy")
        // A session for the new user, so the profile screens show and edit that account.
        TestSupport.login(email, "lata1234")
        val profile = build(MyProfileActivity::class.java)
        profile.click(R.id.editProfile)
        val edit = launch<EditProfileActivity>(reach(profile, EditProfileActivity::class.java))
        // The edit form opens pre-filled with the stored name.
        assertEquals("Lata Roy", edit.findViewById<EditText>(R.id.name).text.toString())
        edit.type(R.id.name, ""); edit.click(R.id.editProfile)
        assertEquals("Please Enter Name", edit.error(R.id.name))

        edit.type(R.id.name, "Lata Mukherjee"); edit.type(R.id.etMobile, "9830098300"); edit.click(R.id.editProfile)
        // A successful save closes the edit screen and updates the session name.
        waitFor(what = "the edit screen to close") { edit.isFinishing }
        assertEquals("Profile updated successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals("Lata Mukherjee", session.keyName)
        @Suppress("UNCHECKED_CAST")
        val user = TestSupport.call("customerLogin", "user_login" to email, "user_password" to "lata1234")["result"] as Map<String, String>
        assertEquals("Lata Mukherjee", user["display_name"])
        assertEquals("9830098300", user["phone"])
    }

    // 7. Change password
    @Test
    fun changePasswordNeedsTheOldOneAndTheNewOneLogsIn() {
        val email = freshEmail("hari")
        register(email, "hari1234", "Hari Pal")
        TestSupport.login(email, "hari1234")
        val profile = build(MyProfileActivity::class.java)
        // Each call opens a fresh change-password screen from the profile's forgotPassword button
        // and submits the two fields.
        fun change(old: String, new: String): ChangePasswordActivity {
            profile.click(R.id.forgotPassword)
            val cp = launch<ChangePasswordActivity>(reach(profile, ChangePasswordActivity::class.java))
            cp.type(R.id.etPassword, old); cp.type(R.id.etNewPassword, new); cp.click(R.id.editProfile)
            return cp
        }
        // An empty old password, an empty new password and a new one shorter than 6 characters are
        // each caught locally, in that order.
        var cp = change("", "hari5678")
        assertEquals("Please Enter Old Password", cp.error(R.id.etPassword))
        cp.type(R.id.etPassword, "hari1234"); cp.type(R.id.etNewPassword, ""); cp.click(R.id.editProfile)
        assertEquals("Please Enter New Password", cp.error(R.id.etNewPassword))
        cp.type(R.id.etNewPassword, "hari5"); cp.click(R.id.editProfile)
        assertEquals("Password must be of minimum 6 character", cp.error(R.id.etNewPassword))

        // A wrong old password is refused by the server; the screen closes with a toast and
        // nothing changes.
        cp = change("wrong-old", "hari5678")
        waitFor(what = "the refusal") { cp.isFinishing }
        assertEquals("Unable to update password!", ShadowToast.getTextOfLatestToast())
        cp = change("hari1234", "hari5678")
        waitFor(what = "the change") { cp.isFinishing }
        assertEquals("Password updated successfully!", ShadowToast.getTextOfLatestToast())
        logInOnScreen(email, "hari5678")
        // After the change, the old password gets status 0 from the server.
        assertEquals(0, TestSupport.call("customerLogin", "user_login" to email, "user_password" to "hari1234")["status"])
    }

    // 8. Share the referral code
    @Test
    fun shareCarriesTheReferralCode() {
        TestSupport.login()
        val profile = build(MyProfileActivity::class.java)
        profile.click(R.id.share)
        // Share starts a chooser that wraps a SEND intent, and the text ends with the demo
        // account's referral code.
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Use my referral code DEMO2024."))
    }

    // 9. Log out
    @Test
    fun logOutFromTheDrawer() {
        TestSupport.login()
        val d = dashboard(Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java))
        d.click(R.id.humbergur)
        val nav = d.findViewById<RecyclerView>(R.id.navLV)
        // The Logout row sits at adapter position 12. It is scrolled into view first because the
        // RecyclerView only binds visible rows.
        nav.scrollToPosition(12)
        waitFor(what = "the Logout row") { nav.findViewHolderForAdapterPosition(12) != null }
        nav.findViewHolderForAdapterPosition(12)!!.itemView.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("\u26A0 Do you want to logout?", shadowOf(ask).message)
        // Confirming the dialog logs out: the login screen opens, the dashboard finishes, and the
        // session and its token are cleared.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        reach(d, LoginActivity::class.java)
        assertTrue(d.isFinishing)
        assertFalse(session.checkLogin())
        assertEquals("", session.keyToken)
    }

    @Test
    fun unauthorizedAnswerForcesLogout() {
        TestSupport.server()
        // A session whose token the server does not accept, so the dashboard's first requests are
        // refused.
        session.setLogin(true, "1", "Demo User", "demo-user", DEMO_EMAIL, "", "DEMO2024", "expired-token")
        val d = launch<DashboardActivity>(Intent(RuntimeEnvironment.getApplication(), DashboardActivity::class.java))
        waitFor(what = "the logout dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnLogout) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(session.checkLogin())
        val next = reach(d, LoginActivity::class.java)
        // CLEAR_TASK clears the back stack, so Back from the login screen cannot return to the
        // dashboard.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Launching from that intent checks that the login screen opens from it.
        launch<LoginActivity>(next)
    }
}
