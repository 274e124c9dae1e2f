/*
 * Base activity that wires a left side drawer, its header, a fixed menu list, the app version
 * label and a notifications badge into a subclass's layout. A subclass calls create after its
 * layout is set, because create looks up every view by id and fills the lateinit fields that
 * onResume later reads to show the stored user name. Menu taps go through CustomAdapter to the
 * OnCLickItem callback, which this class does not override, and closeSideDrawer chooses between
 * closing the drawer and finishing the screen.
 */
package com.galrito.main_mvp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.galrito.activity.NotificationsActivity
import com.galrito.adapter.CustomAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.MyItem
import com.udbodhan.rkm.R
import ru.nikartm.support.ImageBadgeView

abstract class NavigationBarActivity : AppCompatActivity(), CustomAdapter.OnCLickItem {
    lateinit var imageBadgeView: ImageBadgeView
    lateinit var view_container: LinearLayout
    lateinit var version: TextView
    lateinit var userName: TextView
    lateinit var sessionManager: SessionManager
    /**
     * Context passed to create; onResume builds its SessionManager from it.
     */
    lateinit var activity: Activity
    lateinit var title_txt: TextView
    lateinit var humbergur: ImageView
    lateinit var username: TextView
    lateinit var closeView: ImageView
    private var drawer: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    lateinit var user_Name: TextView

    fun create(title: String, activity: Activity) {
        sessionManager = SessionManager(this)
        humbergur = findViewById(R.id.humbergur)
        username = findViewById(R.id.username)
        imageBadgeView = findViewById(R.id.imageBadgeView)
        this.activity = activity
        drawer = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        // These views live inside the NavigationView's first header, not the activity layout, so
        // they are looked up there.
        view_container = navigationView!!.getHeaderView(0).findViewById(R.id.view_container)
        version = navigationView!!.getHeaderView(0).findViewById(R.id.version)
        user_Name = navigationView!!.getHeaderView(0).findViewById(R.id.user_Name)
        closeView = navigationView!!.getHeaderView(0).findViewById(R.id.closeView)
        humbergur.setOnClickListener { drawer!!.openDrawer(Gravity.LEFT) }
        closeView.setOnClickListener { drawer!!.closeDrawer(Gravity.LEFT) }
        // The list order is the display order in the drawer: 13 entries, ending with Logout.
        val simpleItems = ArrayList<MyItem>()
        simpleItems.add(MyItem("Book Store", R.drawable.book1))
        simpleItems.add(MyItem("Udbodhan Patrika", R.drawable.book2))
        simpleItems.add(MyItem("Charitable Dispensary", R.drawable.doctor))
        simpleItems.add(MyItem("Diksha Appointment", R.drawable.monk2))
        simpleItems.add(MyItem("Swanirvar Product", R.drawable.package1))
        simpleItems.add(MyItem("Music Library", R.drawable.headphones))
        simpleItems.add(MyItem("Video Gallery", R.drawable.video))
        simpleItems.add(MyItem("Media Gallery", R.drawable.image))
        simpleItems.add(MyItem("About Us", R.drawable.about))
        simpleItems.add(MyItem("Contact Us", R.drawable.contact))
        simpleItems.add(MyItem("Terms & Conditions", R.drawable.filetext))
        simpleItems.add(MyItem("Privacy Policy", R.drawable.shield))
        simpleItems.add(MyItem("Logout", R.drawable.logout))
        // The activity serves both as context and as the click listener.
        val customAdapter = CustomAdapter(this, simpleItems, this)
        // navLV and appVersion come from com.galrito.activity.R, unlike the other ids here.
        findViewById<RecyclerView>(com.galrito.activity.R.id.navLV).setHasFixedSize(true)
        findViewById<RecyclerView>(com.galrito.activity.R.id.navLV).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(com.galrito.activity.R.id.navLV).setAdapter(customAdapter)


        var pInfo: PackageInfo? = null
        try {
            // Flags 0 asks only for basic package info; a versionName of 1.2 gives "App Version :
            // 1.2". NameNotFoundException for the app's own package leaves the label as the layout
            // set it.
            pInfo = this.packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            var text = findViewById<TextView>(com.galrito.activity.R.id.appVersion)
            text.setText("App Version : $version")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        imageBadgeView.setOnClickListener { getAllNotifications() }
    }

    /**
     * Starts NotificationsActivity and replaces the default transition with left_in/right_out.
     */
    private fun getAllNotifications() {
        val intent = Intent(this, NotificationsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * equals is exact and case-sensitive: "MAIN" or "SHOP" only close the drawer, while any other
     * value, e.g. "main", acts like back, so the first call closes an open drawer and the next
     * finishes the activity with the right_in/left_out transition.
     */
    fun closeSideDrawer(type: String) {
        if (type.equals("MAIN")) {
            drawer!!.closeDrawer(Gravity.LEFT)
        } else if (type.equals("SHOP")) {
            drawer!!.closeDrawer(Gravity.LEFT)
        } else {
            if (drawer!!.isDrawerOpen(Gravity.LEFT)) {
                drawer!!.closeDrawer(Gravity.LEFT)
            } else {
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reading keyName on every resume shows a name stored while this screen was paused; create
        // must have run first, since these fields and activity are lateinit.
        user_Name.text = SessionManager(activity).keyName
        username.text = SessionManager(activity).keyName
    }
}
