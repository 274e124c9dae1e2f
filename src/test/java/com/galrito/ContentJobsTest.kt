/*
 * Drives the app's real screens under Robolectric against the server, covering the dashboard,
 * notifications, push messages, blogs, gallery and music library. Each test logs in through
 * TestSupport and then builds the dashboard with dashboard(). That helper also stores the
 * dashboard's controller in a shared field, which the push test later pauses and resumes. Expected
 * counts and texts are fetched straight from the server with TestSupport.call, so they follow the
 * server's state. Lists are read through count() and row(), which poll with TestSupport.waitFor
 * because adapters and view holders only appear after asynchronous loads and layout.
 */
package com.galrito

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.jean.jcplayer.view.JcPlayerView
import com.galrito.activity.*
import com.galrito.firebasenotification.ItcFirebaseMsgService
import com.galrito.main_mvp.DashboardActivity
import com.galrito.others.ChannelActivity
import com.galrito.utils.Constants
import com.google.firebase.messaging.RemoteMessage
import com.udbodhan.rkm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Issue 7, jobs 1-5: dashboard, notifications (and push), blogs, gallery, music, through the real screens. */
@RunWith(AppTestRunner::class)
class ContentJobsTest {

    @Test
    fun dashboardFillsItsRowsOpensEveryTileAndDrawerItemAndReloadsOnPull() {
        // The token is kept for the direct notices() call that gives the expected unread count.
        val token = TestSupport.login()
        val d = dashboard()
        assertEquals(3, count(d, R.id.sliderRecyclerview))
        assertEquals(4, count(d, R.id.featuredBookRecyclerview))
        assertEquals(3, count(d, R.id.blogsRecyclerview))
        assertEquals(3, count(d, R.id.galleryRecycler))   // the first of 4 images is shown large
        assertEquals(3, count(d, R.id.musicRecyclerview))
        // Counts the unread notices of user id "1" on the server; the dashboard's badge must show
        // that same number.
        val unread = notices(token, "1").count { it["is_read"] == "0" }
        assertEquals(unread, d.findViewById<ru.nikartm.support.ImageBadgeView>(R.id.imageBadgeView).badgeValue)

        // Maps each tapped view id to the activity class it must start; the loop compares class
        // names of the intent each click records.
        val tiles = mapOf(R.id.view_all_blogs to ViewAllBlogsActivity::class, R.id.view_all_books to ShoppingActivity::class,
            R.id.books to ShoppingActivity::class, R.id.shopping to ShoppingActivity::class, R.id.view_all_media to AllGalleryActivity::class,
            R.id.donation to DonationActivity::class, R.id.profile to MyProfileActivity::class, R.id.view_live to ChannelActivity::class,
            R.id.imageBadgeView to NotificationsActivity::class, R.id.doctor to DoctorAppointment::class,
            R.id.diksha to AppointmentListActivity::class, R.id.swanirvar to SwanirvarActivity::class,
            R.id.view_all_music to MusicLibraryActivity::class)
        for ((id, target) in tiles) {
            d.findViewById<View>(id).performClick()
            // The resource entry name is the failure message, so a failing assertion names the
            // tile that opened the wrong screen.
            assertEquals(d.resources.getResourceEntryName(id), target.java.name, TestSupport.nextStarted(d).component!!.className)
        }
        val rows = mapOf(R.id.featuredBookRecyclerview to BookDetailsActivity::class, R.id.blogsRecyclerview to BlogDetailsActivity::class,
            R.id.musicRecyclerview to MusicLibraryActivity::class)
        for ((id, target) in rows) {
            // The music row takes its click on the child cardView, while the book and blog rows
            // take it on the whole item view.
            row(d.findViewById(id), 0).let { if (id == R.id.musicRecyclerview) it.findViewById(R.id.cardView) else it }.performClick()
            assertEquals(target.java.name, TestSupport.nextStarted(d).component!!.className)
        }
        // Entries follow the drawer's row positions 0 to 11, so the two WebViewActivity rows at 10
        // and 11 are told apart only by position.
        val drawer = listOf(ShoppingActivity::class, ShoppingActivity::class, DoctorAppointment::class, null, SwanirvarActivity::class,
            MusicLibraryActivity::class, ChannelActivity::class, AllGalleryActivity::class, AboutusActivity::class,
            ContactUsActivity::class, WebViewActivity::class, WebViewActivity::class)
        for ((i, target) in drawer.withIndex()) {
            if (target == null) continue   // row 3 (Diksha) is hidden in the drawer
            // The drawer list's id comes from the R class of package com.galrito.activity, not the
            // app's R.
            row(d.findViewById(com.galrito.activity.R.id.navLV), i).performClick()
            assertEquals("drawer row $i", target.java.name, TestSupport.nextStarted(d).component!!.className)
        }

        // The slider adapter is captured so the reload can be detected by the dashboard setting a
        // different adapter instance.
        val before = d.findViewById<RecyclerView>(R.id.sliderRecyclerview).adapter
        pullToRefresh(d.findViewById(R.id.swipeToRefresh))
        // Identity comparison (!==) is used, since a reload that put back the same three items
        // would leave the count unchanged.
        TestSupport.waitFor(what = "the homepage reloaded") { d.findViewById<RecyclerView>(R.id.sliderRecyclerview).adapter !== before }
        assertEquals(3, count(d, R.id.sliderRecyclerview))
    }

    @Test
    fun badgeOpensNotificationsAnItemOpensAndIsMarkedReadAndMarkAllMarksAll() {
        // A fresh address per run means a new account whose notices all start unread, independent
        // of earlier runs.
        val email = "notice${System.nanoTime()}@example.org"
        TestSupport.call("customerRegister", "name" to "Notice Reader", "email" to email, "password" to "pass1234", "type" to "normal")
        val token = TestSupport.login(email, "pass1234")
        // The user id stored in the session after login is needed for the server's notifications
        // call.
        val userId = com.galrito.healper.SessionManager(RuntimeEnvironment.getApplication()).keyUserId!!
        // The lambda runs after create() but before start/resume, when no server data has arrived
        // yet.
        val d = dashboard { early ->   // a tap before the list has come opens the (empty) screen, no crash
            early.findViewById<View>(R.id.imageBadgeView).performClick()
            assertEquals(NotificationsActivity::class.java.name, TestSupport.nextStarted(early).component!!.className)
        }
        // Waiting for 3 relies on the new account starting with three unread notices.
        TestSupport.waitFor(what = "the unread badge") { d.findViewById<ru.nikartm.support.ImageBadgeView>(R.id.imageBadgeView).badgeValue == 3 }
        d.findViewById<View>(R.id.imageBadgeView).performClick()
        // Launches the screen from the intent the badge click recorded, so it receives the same
        // extras.
        val list = TestSupport.launch<NotificationsActivity>(TestSupport.nextStarted(d))
        assertEquals(3, count(list, R.id.notificationRecycler))

        // The first server notice is read before the tap, while all three are still unread.
        val first = notices(token, userId)[0]
        row(list.findViewById(R.id.notificationRecycler), 0).findViewById<View>(R.id.contentLayout).performClick()
        val details = TestSupport.launch<NotificationDetailsActivity>(TestSupport.nextStarted(list))
        assertEquals(first["title"], details.findViewById<TextView>(R.id.txt1).text.toString())
        assertEquals(first["content"], details.findViewById<TextView>(R.id.txt3).text.toString())
        // Opening one notice marks only that one read on the server; the other two stay at "0".
        assertEquals(listOf("1", "0", "0"), notices(token, userId).map { it["is_read"] })

        list.findViewById<View>(R.id.markRead).performClick()
        // Both the server and the screen's own arrayList must show every notice read; checking
        // only one could pass before the other updates.
        TestSupport.waitFor(what = "all marked read") { notices(token, userId).all { it["is_read"] == "1" } && list.arrayList.all { it.is_read == "1" } }
        // Runs a second of delayed main-thread work, so a details screen posted late by mark-all
        // would be recorded before the null check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull("mark all opens no details screen", shadowOf(list).nextStartedActivity)

        // Opened offline, the dashboard loads the notices once it resumes back online.
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java))
        // The current network info is saved so it can be restored after the offline create.
        val online = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the new dashboard's create() sees the device offline.
        cm.setActiveNetworkInfo(null)
        val later = Robolectric.buildActivity(DashboardActivity::class.java).create()
        // Connectivity is restored between create() and start(), so any loading has to happen on
        // the way through resume.
        cm.setActiveNetworkInfo(online)
        later.start().resume()
        // Three notices, some music rows and a visible main container together show the full load
        // ran after going back online.
        TestSupport.waitFor(what = "the notices once online") {
            later.get().notificationsList.size == 3 && count(later.get(), R.id.musicRecyclerview) > 0 &&
                later.get().findViewById<View>(R.id.mainContainer).visibility == View.VISIBLE
        }
    }

    @Test
    fun pushShowsItsNotificationAndItsTapOpensTheUsersNotifications() {
        val token = TestSupport.login()
        dashboard()
        // The messaging service is created directly, and onMessageReceived is called by hand with
        // a data bundle instead of a real delivery.
        val service = Robolectric.buildService(ItcFirebaseMsgService::class.java).create().get()
        // Returns how many toasts one push adds; each dashboard listening for pushes shows one, so
        // the difference counts listeners.
        fun push(): Int {   // the toasts the push makes (the dashboards that hear it)
            val before = ShadowToast.shownToastCount()
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Guru Purnima"); putString("message", "Special puja at 6 pm") }))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return ShadowToast.shownToastCount() - before
        }
        val once = push()
        // At least the dashboard built above must have heard the push.
        assertTrue(once >= 1)
        // Uses the controller field set by dashboard() on the previous line, so that call must
        // come first.
        controller.pause().resume()   // back on the dashboard: it hears the next push as often as the first
        // An equal toast count shows pause and resume leave the number of listening dashboards
        // unchanged.
        assertEquals(once, push())
        push()   // a second notification beside the first (the dashboard's resume cleared the earlier ones)
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The resume cleared the first push's notification, so the two left come from the second
        // and third pushes.
        assertEquals(2, shown.size)
        assertEquals("Guru Purnima", shown[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Special puja at 6 pm", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Holds the last tapped intent, which is the one launched after the loop.
        lateinit var tap: android.content.Intent
        for (n in shown) {   // each opens the list, also after the other one was tapped (FLAG_ONE_SHOT)
            assertTrue("targetSdk 34 refuses a PendingIntent without FLAG_IMMUTABLE/MUTABLE", shadowOf(n.contentIntent).isImmutable)
            // Sending the PendingIntent records the started activity on the application's shadow,
            // where the next line reads it.
            n.contentIntent.send()
            tap = shadowOf(app).nextStartedActivity
            assertEquals(NotificationsActivity::class.java.name, tap.component!!.className)
        }
        val list = TestSupport.launch<NotificationsActivity>(tap)
        val userId = com.galrito.healper.SessionManager(list).keyUserId!!
        // The list is complete once its rows equal the server's notices for the user saved in the
        // session.
        TestSupport.waitFor(what = "the user's notifications") { count(list, R.id.notificationRecycler) == notices(token, userId).size }
        row(list.findViewById(R.id.notificationRecycler), 0).findViewById<View>(R.id.contentLayout).performClick()
        assertEquals(NotificationDetailsActivity::class.java.name, TestSupport.nextStarted(list).component!!.className)
    }

    @Test
    fun blogsListOpensABlogAndLiveTelecastLoadsItsList() {
        val token = TestSupport.login()
        // The server's blog list gives the expected row count and the title of the second blog.
        val blogs = (TestSupport.call("Allblogs", "token" to token)["result"] as Map<*, *>)["blogs"] as List<*>
        val d = dashboard()
        d.findViewById<View>(R.id.view_all_blogs).performClick()
        val all = TestSupport.launch<ViewAllBlogsActivity>(TestSupport.nextStarted(d))
        // Waits for every blog, not just some rows, before picking row 1.
        TestSupport.waitFor(what = "the blog list") { count(all, R.id.blogsRecyclerview) == blogs.size }
        val second = row(all.findViewById(R.id.blogsRecyclerview), 1)
        assertEquals((blogs[1] as Map<*, *>)["post_title"], second.findViewById<TextView>(R.id.blog).text.toString())
        second.performClick()
        val blog = TestSupport.launch<BlogDetailsActivity>(TestSupport.nextStarted(all))
        TestSupport.waitFor(what = "the blog") { blog.findViewById<TextView>(R.id.txt1).text.isNotEmpty() }
        // The single blog is fetched by the id of the second list entry, the same one that was
        // tapped.
        val one = TestSupport.call("getBlog", "token" to token, "id" to (blogs[1] as Map<*, *>)["id"].toString())["result"] as Map<*, *>
        assertEquals(one["title"], blog.findViewById<TextView>(R.id.txt1).text.toString())
        assertTrue(blog.findViewById<TextView>(R.id.txt3).text.toString().startsWith("Monks and volunteers"))
        // The screen shows the blog date as two-digit day, short month name and four-digit year.
        assertEquals("02 Jun 2024", blog.findViewById<TextView>(R.id.txt2).text.toString())

        val live = Robolectric.buildActivity(LiveTelecastActivity::class.java).setup().get()
        // The live telecast screen is expected to list as many rows as there are blogs.
        TestSupport.waitFor(what = "the live telecast list") { count(live, R.id.liveTelecastRecyclerview) == blogs.size }
    }

    @Test
    fun galleryGridViewerWithNextAndPreviousViewGalleryAndImagePopupShowTheServersImages() {
        TestSupport.login()
        val d = dashboard()
        // Taps both the large first image and the third small one, index 2; each tap must open a
        // popup that loads its image.
        for (photo in listOf(d.findViewById(R.id.galleryImg1), row(d.findViewById(R.id.galleryRecycler), 2))) {
            photo.performClick()
            val popup = shownDialog()
            TestSupport.waitFor(what = "the popup's image") { popup.findViewById<ImageView>(R.id.largeImage).drawable != null }
            // Dismissing keeps the next shownDialog() call from finding this popup still showing.
            popup.dismiss()
        }

        d.findViewById<View>(R.id.view_all_media).performClick()
        val all = TestSupport.launch<AllGalleryActivity>(TestSupport.nextStarted(d))
        // The grid holds all 4 images, including the one the dashboard shows large.
        TestSupport.waitFor(what = "the gallery grid") { count(all, R.id.galleryRecyclerview) == 4 }
        val cell = row(all.findViewById(R.id.galleryRecyclerview), 1)
        // Waits until the cell's image has loaded before tapping it.
        TestSupport.waitFor(what = "a grid image") { cell.findViewById<ImageView>(R.id.image).drawable != null }
        cell.performClick()
        val viewer = TestSupport.launch<MediaGalleryActivity>(TestSupport.nextStarted(all))
        // Reads the title on each call, so it follows next and previous.
        fun title() = viewer.findViewById<TextView>(R.id.text).text.toString()
        assertEquals("Evening arati", title())
        assertEquals("15 Sep 2024", viewer.findViewById<TextView>(R.id.time).text.toString())
        viewer.findViewById<View>(R.id.next).performClick()
        assertEquals("Book fair stall", title())
        // The order is Udbodhan House, Evening arati, Book fair stall, Shrine room; from Book fair
        // stall (2), two steps back reach Udbodhan House (0).
        repeat(2) { viewer.findViewById<View>(R.id.previous).performClick() }
        assertEquals("Udbodhan House", title())
        viewer.findViewById<View>(R.id.previous).performClick()
        assertEquals("Shrine room", title())   // wraps to the last

        // ViewGalleryActivity is built on its own, without a starting intent, and must still load
        // the same 4 images.
        val view = Robolectric.buildActivity(ViewGalleryActivity::class.java).setup().get()
        TestSupport.waitFor(what = "ViewGallery's grid") { count(view, R.id.galleryRecyclerview) == 4 }
    }

    @Test
    fun musicLibraryListsAudiosAndPlaysAndPausesATrack() {
        TestSupport.login()
        val d = dashboard()
        d.findViewById<View>(R.id.view_all_music).performClick()
        val music = TestSupport.launch<MusicLibraryActivity>(TestSupport.nextStarted(d))
        TestSupport.waitFor(what = "the audio list") { count(music, R.id.musicRecyclerview) == 3 }
        // Dropping a trailing slash from ROOT_URL avoids a double slash before "files" when
        // joining the path.
        val url = Constants.ROOT_URL.removeSuffix("/") + "/files/tone_c.wav"
        // ShadowMediaPlayer must know a data source before playing it; this one gets a 1000 ms
        // duration and a 50 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 50))
        val track = row(music.findViewById(R.id.musicRecyclerview), 1)
        // Row 1 is the track whose URL was registered above.
        assertEquals("Om Hrim Ritam", track.findViewById<TextView>(R.id.tvTitle).text.toString())
        track.findViewById<View>(R.id.play).performClick()
        val player = music.findViewById<JcPlayerView>(R.id.jcplayer)
        // Polls because playback starts only after the shadow player's preparation delay has
        // passed.
        TestSupport.waitFor(what = "the track playing") { player.isPlaying }
        assertEquals(url, player.currentAudio!!.path)
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.pause).visibility)
        track.findViewById<View>(R.id.pause).performClick()
        // Pausing takes effect at once, so no wait is needed before checking.
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.play).visibility)
    }

    // ---- helpers
    private lateinit var controller: ActivityController<DashboardActivity>

    /** The dashboard, loaded; [beforeLoad] runs on it before anything has come from the server. */
    private fun dashboard(beforeLoad: (DashboardActivity) -> Unit = {}): DashboardActivity {
        // The system starts the manifest's providers with the app, Robolectric on first use: Picasso takes its context there.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.udbodhan.rkm.com.squareup.picasso")?.close()
        // The controller goes to the field so other code in the class can drive the dashboard's
        // lifecycle later.
        controller = Robolectric.buildActivity(DashboardActivity::class.java).create()
        val d = controller.get()
        // Runs after create() only, before start and resume trigger any loading.
        beforeLoad(d)
        controller.start().postCreate(null).resume().visible()
        // Visible main and notice containers plus some music rows together mark the dashboard as
        // loaded.
        TestSupport.waitFor(what = "the dashboard's rows") {
            d.findViewById<View>(R.id.mainContainer).visibility == View.VISIBLE && count(d, R.id.musicRecyclerview) > 0 &&
                d.findViewById<View>(R.id.noticeView).visibility == View.VISIBLE
        }
        return d
    }

    /**
     * Gives 0 while a list has no adapter yet, so waitFor conditions can poll before loading ends.
     */
    private fun count(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    /** Row [i] of [rv], scrolled into view and laid out. */
    private fun row(rv: RecyclerView, i: Int): View {
        // Scrolling alone does not create the view holder; it exists only after the next layout
        // pass, which the wait covers.
        rv.scrollToPosition(i)
        TestSupport.waitFor(what = "row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Returns the server's notices for one user as string maps; the unchecked cast assumes every
     * field comes back as a string.
     */
    @Suppress("UNCHECKED_CAST")
    private fun notices(token: String, userId: String) =
        TestSupport.call("notifications", "token" to token, "user_id" to userId)["result"] as List<Map<String, String>>

    /** Calls the listener that a pull calls: the pull ends in the spinner's View.onAnimationEnd, which Robolectric never calls. */
    private fun pullToRefresh(srl: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Returns the dialog most recently created and fails unless it is still showing.
     */
    private fun shownDialog(): android.app.Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
}
