/*
 * Exercises the service screens (videos, doctor appointments, donation, about and contact, the
 * outside shop link, terms and privacy) by building activities under Robolectric and clicking
 * their views. It follows the intents they start through TestSupport.nextStarted and
 * TestSupport.launch, then checks both the screens and what the server then holds via
 * TestSupport.call and TestSupport.server(). dashboard() and tapRow() are the usual entry points:
 * the first waits for the logged-in home screen to finish loading, and the second scrolls a list
 * until the wanted row exists before clicking it. Only the donation test switches to real spinner
 * selection, and the @After hook resets it; tests that override server answers clear them in
 * finally.
 */
package com.galrito

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.activity.AboutusActivity
import com.galrito.activity.AllGalleryActivity
import com.galrito.activity.AppointmentActivity
import com.galrito.activity.AppointmentDetailsActivity
import com.galrito.activity.AppointmentListActivity
import com.galrito.activity.ContactUsActivity
import com.galrito.activity.DoctorAppointment
import com.galrito.activity.DonationActivity
import com.galrito.activity.EditProfileActivity
import com.galrito.activity.PaymentActivity
import com.galrito.activity.PrivacyPolicy
import com.galrito.activity.SwanirvarActivity
import com.galrito.activity.TermsAndConditionsActivity
import com.galrito.activity.ViewAllBlogsActivity
import com.galrito.activity.WebViewActivity
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.others.ChannelActivity
import com.galrito.others.VideoActivity
import com.galrito.utils.Constants
import com.udbodhan.rkm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** Issue 7, jobs 6-9: videos, appointments, donation, and the about/contact/shop/terms/privacy pages. */
@RunWith(AppTestRunner::class)
class ServiceJobsTest {

    /** Robolectric's spinner calls the listener inside setSelection, which DonationPopup's listener calls again:
     *  the donation test turns on the real spinner's selection instead (it reports the choice on layout). */
    private val realSpinner = "robolectric.useRealSpinnerSelection"

    @After
    fun shadowSpinnerBack() {
        // Runs after each test so the switch set by the donation test does not leak into later
        // tests; clearing an unset property changes nothing.
        System.clearProperty(realSpinner)
    }

    /** The logged-in dashboard once its homepage, notices and music rows have come. */
    private fun dashboard(): DashboardActivity {
        TestSupport.server()
        TestSupport.login()
        val d = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The home screen counts as ready when its main container is visible and both the notice
        // and music lists have adapters.
        TestSupport.waitFor(what = "the dashboard") {
            d.findViewById<View>(R.id.mainContainer).visibility == View.VISIBLE &&
                d.findViewById<RecyclerView>(R.id.noticeRecyclerview).adapter != null &&
                d.findViewById<RecyclerView>(R.id.musicRecyclerview).adapter != null
        }
        return d
    }

    /** Taps row [pos] of [list] once it is shown and returns the screen that row starts. */
    private fun tapRow(host: Activity, list: RecyclerView, pos: Int): Intent {
        // RecyclerView only creates holders for rows near the viewport, so the list scrolls first
        // and the wait repeats until the holder for pos exists; the intent returned is the next
        // activity host starts.
        list.scrollToPosition(pos)
        TestSupport.waitFor(what = "row $pos") { list.findViewHolderForAdapterPosition(pos) != null }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        return TestSupport.nextStarted(host)
    }

    /**
     * Rows of the navigation drawer's list as the tests use them: 6 videos, 8 about, 9 contact, 10
     * terms, 11 privacy.
     */
    private fun drawerRow(d: Activity, pos: Int) = tapRow(d, d.findViewById(R.id.navLV), pos)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun videosOpenFromDrawerAndLiveTileAndOneIsShownAndPlayed() {
        val d = dashboard()
        // Drawer row 6 opens the channel screen; the live image instead starts a view of the
        // channel URL built from Constants.YOUTUBE_CHANNEL.
        assertEquals(ChannelActivity::class.java.name, drawerRow(d, 6).component!!.className)
        d.findViewById<View>(R.id.liveImage).performClick()
        assertEquals("https://www.youtube.com/channel/" + Constants.YOUTUBE_CHANNEL, TestSupport.nextStarted(d).dataString)

        // view_live opens the in-app channel list, which holds three videos.
        d.findViewById<View>(R.id.view_live).performClick()
        val channel = TestSupport.launch<ChannelActivity>(TestSupport.nextStarted(d))
        val list = channel.findViewById<RecyclerView>(R.id.videoRecyclerview)
        val video = TestSupport.launch<VideoActivity>(tapRow(channel, list, 0))   // newest first
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Talk on the Holy Mother", text(video, R.id.tvTitle))
        // The time text shows date and time joined by " at ".
        assertEquals("2024-12-22 at 12:30:00", text(video, R.id.tvTime))
        assertEquals("A talk on the life of Sri Sarada Devi.", text(video, R.id.tvDesc))
        video.findViewById<View>(R.id.btnPlay).performClick()
        // Play starts a view of the watch URL built from the video's id.
        assertEquals("https://www.youtube.com/watch?v=vid-talk-02", TestSupport.nextStarted(video).dataString)
    }

    @Test
    fun doctorAppointmentIsCheckedBookedListedAndShown() {
        TestSupport.server()
        val token = TestSupport.login()
        // nanoTime makes the reason unique, so the server lookups below find this booking alone.
        val reason = "Knee pain " + System.nanoTime()
        val menu = Robolectric.buildActivity(DoctorAppointment::class.java).setup().get()
        menu.findViewById<View>(R.id.book).performClick()
        val form = TestSupport.launch<AppointmentActivity>(TestSupport.nextStarted(menu))
        // A five-digit phone fails the field check first; the next click then stops at the missing
        // gender, which is picked in a radio-button dialog.
        for ((id, value) in listOf(R.id.name to "Asha Devi", R.id.etPhone to "98300", R.id.etEmail to "Asha@Example.org",
                R.id.etAge to "42", R.id.message to reason)) form.findViewById<EditText>(id).setText(value)
        val book = form.findViewById<View>(R.id.book)
        book.performClick()
        assertEquals("Please Enter Valid Mobile Number", form.findViewById<EditText>(R.id.etPhone).error)
        form.findViewById<EditText>(R.id.etPhone).setText("9830012345")
        book.performClick()
        assertEquals("Please Select Gender", ShadowToast.getTextOfLatestToast())
        form.findViewById<View>(R.id.gender).performClick()
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.radioFemale).performClick()
        book.performClick()
        // On success the form finishes and toasts.
        TestSupport.waitFor(what = "the booking") { form.isFinishing }
        assertEquals("Appointment booked successfully!", ShadowToast.getTextOfLatestToast())

        // The server keeps it among the user's doctor appointments, not the diksha ones.
        val user = "user_id" to SessionManager(RuntimeEnvironment.getApplication()).keyUserId!!
        // Reads the reason of each appointment the given call returns for this user.
        fun reasons(call: String) = (TestSupport.call(call, "token" to token, user)["result"] as List<*>).map { (it as Map<*, *>)["reason"] }
        assertTrue(reason in reasons("getDoctorAppointments"))
        assertTrue(reason !in reasons("getDikshaAppointments"))

        menu.findViewById<View>(R.id.prev_appo).performClick()
        val list = TestSupport.launch<AppointmentListActivity>(TestSupport.nextStarted(menu))
        // The previous-appointments list must show this booking at row 0; the mixed-case email
        // comes back lowercased.
        val details = TestSupport.launch<AppointmentDetailsActivity>(tapRow(list, list.findViewById(R.id.dikshaRecyclerview), 0))
        assertEquals("Doctor Appointment", text(details, R.id.type))
        assertEquals(reason, text(details, R.id.message))
        assertEquals("asha@example.org", text(details, R.id.email))
        assertEquals("Female", text(details, R.id.gender))
    }

    @Test
    fun donationPageAndPopupChecksHandPaymentADonationLeftUnpaid() {
        TestSupport.server()
        val token = TestSupport.login()
        val user = "user_id" to SessionManager(RuntimeEnvironment.getApplication()).keyUserId!!
        // Counts the user's donation orders on the server.
        fun donations() = ((TestSupport.call("getUserOrders", "token" to token, user)["result"] as Map<*, *>)["donation"] as List<*>).size
        val before = donations()

        // Real spinner selection is on for this test only; the @After hook clears it.
        System.setProperty(realSpinner, "true")
        val page = Robolectric.buildActivity(DonationActivity::class.java).setup().get()
        // The page is ready once its title has arrived and the image has a drawable.
        TestSupport.waitFor(what = "the donation page") { text(page, R.id.tvTitle) == "Support Udbodhan" && page.findViewById<ImageView>(R.id.image).drawable != null }
        assertTrue(text(page, R.id.content).startsWith("Your donation helps"))
        assertTrue(listOf(R.id.tvTitle, R.id.content, R.id.image).all { page.findViewById<View>(it).isShown })
        page.findViewById<EditText>(R.id.showPrice).setText("501")
        page.findViewById<View>(R.id.donate_now).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popup = ShadowDialog.getLatestDialog()
        // The popup spans the screen width and carries the amount typed on the page, prefixed with
        // the rupee sign.
        assertEquals(page.resources.displayMetrics.widthPixels, popup.window!!.decorView.width)   // spans the screen
        assertEquals("\u20b9501", popup.findViewById<TextView>(R.id.tvPrice).text.toString())
        for ((id, value) in listOf(R.id.name to "Asha Devi", R.id.etEmail to "asha@example.org", R.id.etPhone to "9830012345",
                R.id.etPan to "ABCDE12345", R.id.address to "1 Udbodhan Lane")) popup.findViewById<EditText>(id).setText(value)
        val types = popup.findViewById<Spinner>(R.id.spDonation)
        // Selects the donation type by item text, not by a fixed index.
        types.setSelection((0 until types.count).first { types.getItemAtPosition(it) == "General Donation" })
        // Advancing the clock a second lets the real spinner report the choice on layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // the spinner reports the choice
        popup.findViewById<View>(R.id.book).performClick()
        // A PAN ending in a digit is rejected; one ending in a letter is accepted.
        assertEquals("Please Enter Pan Number", popup.findViewById<EditText>(R.id.etPan).error)
        popup.findViewById<EditText>(R.id.etPan).setText("ABCDE1234F")
        popup.findViewById<View>(R.id.book).performClick()

        // The filled popup starts PaymentActivity with the type, the price, the donation type as
        // message, and the PAN.
        val pay = TestSupport.nextStarted(page)
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        assertEquals(listOf("donation", "501", "General Donation", "ABCDE1234F"), listOf("type", "price", "message", "pan").map { pay.getStringExtra(it) })
        val payment = TestSupport.launch<PaymentActivity>(pay)
        // The payment fails, so the server's donation count stays as before.
        TestSupport.waitFor(what = "the gateway's answer") { payment.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed"))
        assertEquals(before, donations())
    }

    @Test
    fun aboutAndContactOpenFromTheDrawerAndTheServerKeepsAQuery() {
        val d = dashboard()
        // About is drawer row 8, contact row 9; each waits for its server text to arrive.
        val about = TestSupport.launch<AboutusActivity>(drawerRow(d, 8))
        TestSupport.waitFor(what = "the about page") { text(about, R.id.tvTitle) == "Udbodhan Office" }
        assertTrue(text(about, R.id.content).startsWith("Udbodhan, the Bengali magazine"))

        val contact = TestSupport.launch<ContactUsActivity>(drawerRow(d, 9))
        TestSupport.waitFor(what = "the contact info") { text(contact, R.id.email) == "udbodhan@example.org" }
        contact.findViewById<View>(R.id.sendMessage).performClick()
        // sendMessage opens a popup form, which is the latest dialog.
        val popup = ShadowDialog.getLatestDialog()
        val message = "When is the next talk? " + System.nanoTime()
        for ((id, value) in listOf(R.id.name to "Ravi Sen", R.id.contact to "9830012345", R.id.etEmail to "Ravi@Example.org",
                R.id.message to message)) popup.findViewById<EditText>(id).setText(value)
        popup.findViewById<View>(R.id.book).performClick()
        // A posted query closes the popup and toasts; the server keeps it with the email
        // lowercased.
        TestSupport.waitFor(what = "the query to be posted") { !popup.isShowing }
        assertEquals("Query posted successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(TestSupport.server().store.queries.any { it["message"] == message && it["email"] == "ravi@example.org" })
    }

    @Test
    fun answersThatAreNotJsonShowAnErrorAndCrashNoScreen() {
        TestSupport.login()
        val broken = "<html>502 Bad Gateway</html>"
        // Each listed call answers with an HTML error page instead of JSON until the finally block
        // clears the overrides.
        for (call in listOf("AllGallery", "Allblogs", "customerUpdateProfile", "dikshaAppointment", "contactUs")) TestSupport.server().overrides[call] = broken
        // Waits until a toast newer than the count after has appeared and the latest one reads
        // text, so an older toast with the same words cannot pass.
        fun said(text: String, after: Int) = TestSupport.waitFor(what = text) { ShadowToast.shownToastCount() > after && ShadowToast.getTextOfLatestToast() == text }
        try {
            for (screen in listOf(AllGalleryActivity::class.java, ViewAllBlogsActivity::class.java)) {
                val before = ShadowToast.shownToastCount()
                // Building each list screen is enough to send its request and so bring the error
                // toast.
                Robolectric.buildActivity(screen).setup()
                said("Something went wrong! Please try again.", before)
            }
            val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
            edit.findViewById<View>(R.id.editProfile).performClick()
            // after is 0, so any toast counts; the failed update also closes the edit screen.
            said("Unable to update profile!", 0)
            assertTrue(edit.isFinishing)

            val form = Robolectric.buildActivity(AppointmentActivity::class.java).setup().get()
            for ((id, value) in listOf(R.id.name to "Asha Devi", R.id.etPhone to "9830012345", R.id.etEmail to "asha@example.org",
                    R.id.etAge to "42", R.id.message to "Diksha")) form.findViewById<EditText>(id).setText(value)
            form.findViewById<View>(R.id.gender).performClick()
            ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.radioFemale).performClick()
            var before = ShadowToast.shownToastCount()
            form.findViewById<View>(R.id.book).performClick()
            said("unable to post data!", before)
            // Unlike the profile edit, the appointment form stays open after the failure, and the
            // contact popup below stays showing.
            assertFalse(form.isFinishing)

            val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
            contact.findViewById<View>(R.id.sendMessage).performClick()
            val popup = ShadowDialog.getLatestDialog()
            for ((id, value) in listOf(R.id.name to "Ravi Sen", R.id.contact to "9830012345", R.id.etEmail to "ravi@example.org",
                    R.id.message to "Hello")) popup.findViewById<EditText>(id).setText(value)
            before = ShadowToast.shownToastCount()
            popup.findViewById<View>(R.id.book).performClick()
            said("unable to post data!", before)
            assertTrue(popup.isShowing)
        } finally {
            TestSupport.server().overrides.clear()
        }
    }

    @Test
    fun swanirvarShopTermsAndPrivacyOpenTheirPages() {
        val d = dashboard()
        // Launches the WebViewActivity the intent describes and returns the URL its WebView last
        // loaded.
        fun loaded(i: Intent) = shadowOf(TestSupport.launch<WebViewActivity>(i).findViewById<WebView>(R.id.webview)).lastLoadedUrl
        d.findViewById<View>(R.id.swanirvar).performClick()
        val swanirvar = TestSupport.launch<SwanirvarActivity>(TestSupport.nextStarted(d))
        swanirvar.findViewById<View>(R.id.btnClick).performClick()
        // The shop button opens a fixed store page in the in-app web view.
        assertEquals("https://store.example/shop/", loaded(TestSupport.nextStarted(swanirvar)))
        for ((row, page) in listOf(10 to "terms_conditions.htm", 11 to "udbodhan_privacy_policy.htm")) {
            val url = loaded(drawerRow(d, row))
            assertEquals(Constants.BASE_URL + page, url)
            // Also fetches the page over the network and checks it is HTML; the true argument
            // makes contains ignore case.
            assertTrue(URL(url).readText().contains("</html>", true))
        }
        for (screen in listOf(PrivacyPolicy::class.java, TermsAndConditionsActivity::class.java)) {
            val a = Robolectric.buildActivity(screen).setup().get()
            // On both standalone pages a click on the linearLayout view finishes the activity.
            a.findViewById<View>(R.id.linearLayout).performClick()
            assertTrue(a.isFinishing)
        }
    }
}
