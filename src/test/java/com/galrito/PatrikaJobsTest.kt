/*
 * Drives the magazine screens end to end under Robolectric against the backend reached through
 * TestSupport: each test logs in, builds or launches activities, clicks views, and checks screens,
 * toasts, dialogs and the intents they start. Most steps go through the private helpers at the
 * bottom. The waits (settle, alert, started) poll until the app's asynchronous requests have
 * answered, and rows, texts and click find RecyclerView rows by their visible text. The shared
 * field shop is set by openPlans and read afterwards by the subscribe tests, so openPlans must run
 * first in them. Server answers can be swapped through TestSupport.server().overrides, which each
 * test that does so clears in finally.
 */
package com.galrito

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.activity.AddEditShippingAddressSubsActivity
import com.galrito.activity.AllGalleryActivity
import com.galrito.activity.DownloadPatrikaFile
import com.galrito.activity.OutsideCountryAddressActivity
import com.galrito.activity.PatrikaActivity
import com.galrito.activity.PatrikaDetailsActivity
import com.galrito.activity.PatrikaSubscriptionPageActivity
import com.galrito.activity.PaymentActivity
import com.galrito.activity.ShoppingActivity
import com.galrito.activity.ViewAllBlogsActivity
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.model.PatrikaPojo
import com.galrito.utils.Constants
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson
import com.razorpay.Checkout
import com.udbodhan.rkm.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The magazine ("patrika") jobs: my subscriptions, issues and reading, subscribing, paying, issue download. */
@RunWith(AppTestRunner::class)
class PatrikaJobsTest {

    /** Spinners select as on a device (no callback for an unchanged selection; the state spinner re-selects in its callback). */
    @Before fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }
    /**
     * Clears the property after each test so it does not carry into later tests run in the same
     * JVM.
     */
    @After fun done() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    @Test
    fun patrikaButtonsOpenMySubscriptionsOrOfferAPlan() {
        // This user already owns a subscription, so the patrika buttons below lead to the
        // subscription list rather than a buy prompt.
        TestSupport.login("asha@udbodhan.org", "asha1234")
        // Each of the four screens carries the same patrikaView button; every one must start
        // PatrikaSubscriptionPageActivity, and that page must list a row whose texts include the
        // plan label.
        for (screen in listOf(DashboardActivity::class.java, ShoppingActivity::class.java,
                AllGalleryActivity::class.java, ViewAllBlogsActivity::class.java)) {
            val a = Robolectric.buildActivity(screen).setup().get()
            a.findViewById<View>(R.id.patrikaView).performClick()
            val next = startedNamed(a, PatrikaSubscriptionPageActivity::class.java)
            val page = TestSupport.launch<PatrikaSubscriptionPageActivity>(next)
            assertTrue(rows(page.findViewById(R.id.subsRecycler)).any { "1-year (Digital)" in texts(it) })
        }

        // A freshly registered user has no orders, so the dashboard's patrika button shows a
        // yes/no prompt instead of the list; its positive button opens ShoppingActivity.
        freshUser()
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dash.findViewById<View>(R.id.patrika).performClick()
        val prompt = alert()
        assertEquals("You don't have any subscription plan! Do you want to buy?", message(prompt))
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val buy = startedNamed(dash, ShoppingActivity::class.java)
        // FLAG "2" is the same value openPlans passes in the subscribe tests.
        assertEquals("2", buy.getStringExtra("FLAG"))
    }

    @Test
    fun subscriptionListsIssuesThatOpenInThePdfReader() {
        val token = TestSupport.login("asha@udbodhan.org", "asha1234")
        // The orders answer is serialized back to JSON and handed to the page as the VAL extra.
        val orders = Gson().toJson(TestSupport.call("getUserOrders", "token" to token, "user_id" to "2"))
        val page = TestSupport.launch<PatrikaSubscriptionPageActivity>(
            Intent(RuntimeEnvironment.getApplication(), PatrikaSubscriptionPageActivity::class.java).putExtra("VAL", orders))
        click(page.findViewById(R.id.subsRecycler), "Order Id : #1001")   // the seeded Digital subscription
        // Clicking the order row starts PatrikaActivity, whose issues arrive asynchronously, hence
        // the wait before reading the grid.
        val issues = TestSupport.launch<PatrikaActivity>(startedNamed(page, PatrikaActivity::class.java))
        val grid = issues.findViewById<RecyclerView>(R.id.patrikaBookRecyclerview)
        TestSupport.waitFor(what = "issues") { rows(grid).isNotEmpty() }
        // The subscription ended in January 2024, so only the October 2023 issue is in it.
        assertEquals(listOf("Udbodhan, Kartik 1430"), titles(grid))
        val search = issues.findViewById<EditText>(R.id.editText)
        // The search box must be visible and wider than half the grid.
        assertTrue(search.isShown && search.width > grid.width / 2)
        // "magh" matches no title, and "KARTIK" matches despite the case difference, so the filter
        // ignores case.
        search.setText("magh"); idle()
        assertEquals(emptyList<String>(), titles(grid))
        search.setText("KARTIK"); idle()
        assertEquals(listOf("Udbodhan, Kartik 1430"), titles(grid))

        click(grid, "Udbodhan, Kartik 1430")
        val open = startedNamed(issues, WebViewEpbActivity::class.java)
        // The issue click hands the PDF's full server URL to the reader as VAL.
        assertEquals(Constants.SERVER + "files/udbodhan-2023-10.pdf", open.getStringExtra("VAL"))
        val reader = TestSupport.launch<WebViewEpbActivity>(open)
        val pdf = reader.findViewById<PDFView>(R.id.idPDFView)
        // The reader loads the PDF asynchronously; it counts as opened once loaded with no error
        // and at least one page.
        TestSupport.waitFor(what = "the PDF") { pdf.isLoaded }
        assertNull(pdf.loadError)
        assertTrue(pdf.pageCount > 0)

        // No issues for an order (here one the server does not know) shows the notice.
        TestSupport.launch<PatrikaActivity>(
            Intent(RuntimeEnvironment.getApplication(), PatrikaActivity::class.java).putExtra("order_id", "999999"))
        // The notice is a shown dialog holding tvDesc; last picks the newest if more than one
        // matches.
        TestSupport.waitFor(what = "the notice") { shown().any { it.findViewById<View>(R.id.tvDesc) != null } }
        val notice = shown().last { it.findViewById<View>(R.id.tvDesc) != null }
        assertEquals("Patrika will be updated soon", notice.findViewById<TextView>(R.id.tvDesc).text.toString())

        // Before anything has come (offline), the search has nothing to filter, the plan buttons no plan.
        offline()
        TestSupport.launch<PatrikaActivity>(Intent(RuntimeEnvironment.getApplication(), PatrikaActivity::class.java).putExtra("order_id", "1001"))
            .findViewById<EditText>(R.id.editText).setText("kartik")
        val shop = Robolectric.buildActivity(ShoppingActivity::class.java, Intent().putExtra("FLAG", "1")).setup().get()
        shop.findViewById<View>(R.id.patrika2).performClick()   // the magazine tab, before its details have come
        for (button in listOf(R.id.choose_plan, R.id.choose_plan2)) {
            shop.findViewById<View>(button).performClick()
            assertEquals("Unable to get any subscription plan!", ShadowToast.getTextOfLatestToast())
        }
        // Lets any loading dialogs close before the test ends.
        settle()
    }

    @Test
    fun plansFollowTheGridWhenTheDetailsListAirMailFirstAndLackMailPrices() {
        // Takes the live productDetails answer for id 542, alters a copy and serves that instead,
        // so the plan popup sees details it does not normally get.
        val token = TestSupport.login()
        @Suppress("UNCHECKED_CAST")
        val details = TestSupport.call("productDetails", "token" to token, "id" to "542").toMutableMap()
        @Suppress("UNCHECKED_CAST")
        val result = (details["result"] as Map<String, Any?>).toMutableMap()
        // Drops both mail price keys from the result.
        result -= listOf("air_mail_1years", "sea_mail_1year")
        // sortedBy on a Boolean puts false first, so variations whose text contains "air-mail"
        // move to the front and the rest keep their order, the sort being stable: [A, air-mail B,
        // C] becomes [air-mail B, A, C].
        result["variations"] = (result["variations"] as List<*>).sortedBy { "air-mail" !in it.toString() }
        details["result"] = result
        // The override holds for every later productDetails call until the finally block clears
        // it, which keeps other tests on the unaltered answer.
        TestSupport.server().overrides["productDetails"] = Gson().toJson(details)
        try {
            val shop = Robolectric.buildActivity(ShoppingActivity::class.java, Intent().putExtra("FLAG", "1")).setup().get()
            shop.findViewById<View>(R.id.patrika2).performClick()
            settle()
            shop.findViewById<View>(R.id.choose_plan).performClick()
            settle()
            val plan = shown().last { it.findViewById<View>(R.id.showPrice) != null }
            // Even so the popup opens on the Print medium at the same ₹250 the India subscribe
            // test sees first.
            assertEquals("Print", plan.findViewById<TextView>(R.id.textView2).text.toString())
            assertEquals("₹250", plan.findViewById<TextView>(R.id.showPrice).text.toString())
        } finally {
            TestSupport.server().overrides.clear()
        }
    }

    @Test
    fun subscribeInIndiaPricesThePlanAndHandsItToPayment() {
        TestSupport.login("asha@udbodhan.org", "asha1234")   // owns a Digital subscription
        // Opens the plan popup from the India button; shop now holds the ShoppingActivity used
        // below.
        val plan = openPlans("2", R.id.choose_plan)
        val price = plan.findViewById<TextView>(R.id.showPrice)
        // single fails the test unless exactly one checkbox in the popup starts with that label.
        val addOn = views(plan.window!!.decorView).filterIsInstance<CheckBox>().single { it.text.startsWith("Add postal charge") }
        assertEquals("₹250", price.text.toString())
        // Price trace: the popup starts at ₹250; 3-years by Ordinary Post gives ₹850; the add-on
        // adds ₹60 (₹910) and unchecking it returns ₹850; Lifetime by Registered Post gives
        // ₹5,000.
        click(plan.findViewById(R.id.durationRecycler), "3-years")
        click(plan.findViewById(R.id.delTypeRecycler), "Ordinary Post")
        assertEquals("₹850", price.text.toString())
        addOn.performClick()
        assertEquals("₹910", price.text.toString())
        addOn.performClick()
        assertEquals("₹850", price.text.toString())
        click(plan.findViewById(R.id.durationRecycler), "Lifetime")
        click(plan.findViewById(R.id.delTypeRecycler), "Registered Post")
        assertEquals("₹5,000", price.text.toString())

        // Digital reprices to ₹200; this user already owns a Digital subscription, so Subscribe is
        // refused with a snackbar.
        click(plan.findViewById(R.id.deliveryRecycler), "Digital")
        assertEquals("₹200", price.text.toString())
        plan.findViewById<View>(R.id.subscribe).performClick(); idle()
        assertEquals("Digital subscription already taken!", snackbar(plan.window!!.decorView))

        // Back on Print by Ordinary Post with the add-on checked the price is ₹330; the payment
        // extras later show 1-year, not the Lifetime picked earlier.
        click(plan.findViewById(R.id.deliveryRecycler), "Print")
        click(plan.findViewById(R.id.delTypeRecycler), "Ordinary Post")
        addOn.performClick()
        assertEquals("₹330", price.text.toString())
        plan.findViewById<View>(R.id.subscribe).performClick()
        // startedNamed reads shop, the activity openPlans built, because the address screen is
        // started from it.
        val address = TestSupport.launch<AddEditShippingAddressSubsActivity>(
            startedNamed(shop, AddEditShippingAddressSubsActivity::class.java))
        // A four-digit pin gets a field error; a six-digit pin with state index 0 still fails with
        // the state snackbar, so index 0 is not a state; index 1 passes and starts
        // PaymentActivity.
        fillIndianAddress(address, pin = "7000", state = 0)
        address.findViewById<View>(R.id.setAddress).performClick()
        assertEquals("Enter valid pin code", address.findViewById<EditText>(R.id.etPin).error.toString())
        fillIndianAddress(address, pin = "700003", state = 0)
        address.findViewById<View>(R.id.setAddress).performClick(); idle()
        assertEquals("Please select state", snackbar(address.window.decorView))
        fillIndianAddress(address, pin = "700003", state = 1)
        address.findViewById<View>(R.id.setAddress).performClick()
        val pay = startedNamed(address, PaymentActivity::class.java)
        // Every value reaches PaymentActivity as a string extra; the price is the whole number
        // shown in the popup.
        assertEquals(mapOf("type" to "subscription", "price" to "330", "variation_id" to "601", "delivery_medium" to "Print",
            "delivery_type" to "Ordinary Post", "subscription_duration" to "1-year", "state" to "West Bengal", "pin" to "700003"),
            pay.extrasOf("type", "price", "variation_id", "delivery_medium", "delivery_type", "subscription_duration", "state", "pin"))
    }

    @Test
    fun subscribeOutsideIndiaBySeaMailWithTheCountryPicked() {
        TestSupport.login()
        // tab = layout3 switches ShoppingActivity to the other tab before the outside-India plan
        // button is pressed.
        val plan = openPlans("2", R.id.choose_plan2, tab = R.id.layout3)
        val price = plan.findViewById<TextView>(R.id.showPrice)
        click(plan.findViewById(R.id.deliveryRecycler), "Air-mail")
        assertEquals("₹2,500", price.text.toString())
        // Outside India only one duration row with text is offered; blank texts are filtered out
        // before comparing.
        assertEquals(listOf("1-year"), rows(plan.findViewById(R.id.durationRecycler)).flatMap { texts(it) }.filter { it.isNotEmpty() })
        click(plan.findViewById(R.id.deliveryRecycler), "Sea-mail")
        assertEquals("₹1,500", price.text.toString())
        plan.findViewById<View>(R.id.subscribe).performClick()
        val address = TestSupport.launch<OutsideCountryAddressActivity>(startedNamed(shop, OutsideCountryAddressActivity::class.java))

        address.findViewById<EditText>(R.id.etName).setText("Kenji Sato")
        address.findViewById<EditText>(R.id.etPhone).setText("8012345678")
        address.findViewById<EditText>(R.id.etEmail).setText("kenji@example.org")
        address.findViewById<EditText>(R.id.etAddress).setText("1-2 Shiba, Minato, Tokyo")
        // The country field opens its picker dialog through the inner rlClickConsumer view; the
        // search narrows the list before the row is clicked.
        address.findViewById<ViewGroup>(R.id.ccp).findViewById<View>(R.id.rlClickConsumer).performClick(); idle()
        val picker = shown().last { it.findViewById<View>(R.id.recycler_countryDialog) != null }
        picker.findViewById<EditText>(R.id.editText_search).setText("Japan"); idle()
        click(picker.findViewById(R.id.recycler_countryDialog), "Japan (JP)")
        address.findViewById<View>(R.id.setAddress).performClick()
        val confirm = alert()
        // The confirmation must show the sea-mail price before payment starts.
        assertEquals("Payable Price : ₹1500", message(confirm))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val pay = startedNamed(address, PaymentActivity::class.java)
        // Here price arrives as "1500.0", city carries the picked country's name and pin its
        // dialling code.
        assertEquals(mapOf("price" to "1500.0", "variation_id" to "611", "delivery_medium" to "Sea-mail", "city" to "Japan", "pin" to "+81"),
            pay.extrasOf("price", "variation_id", "delivery_medium", "city", "pin"))
    }

    @Test
    fun payingForASubscriptionRecordsItUnderMySubscriptions() {
        // A new user starts with no subscriptions, so the counts below show exactly what the
        // payment adds.
        val token = freshUser()
        // User id stored in the session by the login; !! fails the test if none is there.
        val userId = SessionManager(RuntimeEnvironment.getApplication()).getKeyUserId()!!
        val plan = openPlans("2", R.id.choose_plan)
        click(plan.findViewById(R.id.deliveryRecycler), "Digital")
        plan.findViewById<View>(R.id.subscribe).performClick()
        val address = TestSupport.launch<AddEditShippingAddressSubsActivity>(startedNamed(shop, AddEditShippingAddressSubsActivity::class.java))
        fillIndianAddress(address, pin = "700003", state = 1)
        address.findViewById<View>(R.id.setAddress).performClick()
        val confirm = alert()
        assertEquals("Payable Price : ₹200", message(confirm))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val pay = startedNamed(address, PaymentActivity::class.java)
        // Queries the server afresh on each call for the user's subscription list.
        fun subscriptions() = ((TestSupport.call("getUserOrders", "token" to token, "user_id" to userId)["result"] as Map<*, *>)["subscription"] as List<*>)

        // The first launch runs without a gateway override: the payment fails, the activity
        // finishes with a failure toast and no subscription is recorded.
        val unpaid = TestSupport.launch<PaymentActivity>(pay)
        TestSupport.waitFor(what = "the gateway's answer") { unpaid.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed"))
        assertEquals(0, subscriptions().size)

        try {
            // The gateway hook returns a fresh payment id on each call; with it the same payment
            // intent succeeds and leads to the dashboard. finally resets it so later tests pay as
            // the unpaid run did.
            Checkout.gateway = { "pay_test_${System.nanoTime()}" }
            val paid = TestSupport.launch<PaymentActivity>(pay)
            startedNamed(paid, DashboardActivity::class.java)
        } finally {
            Checkout.gateway = null
        }
        assertEquals(1, subscriptions().size)
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dash.findViewById<View>(R.id.patrikaView).performClick()
        val page = TestSupport.launch<PatrikaSubscriptionPageActivity>(startedNamed(dash, PatrikaSubscriptionPageActivity::class.java))
        click(page.findViewById(R.id.subsRecycler), "1-year (Digital)")
        val issues = TestSupport.launch<PatrikaActivity>(startedNamed(page, PatrikaActivity::class.java))
        val grid = issues.findViewById<RecyclerView>(R.id.patrikaBookRecyclerview)
        // The new subscription's issue grid must fill to three attached rows.
        TestSupport.waitFor(what = "issues") { rows(grid).size == 3 }
    }

    @Test
    fun issueDetailsAndDownloadOpenTheFile() {
        TestSupport.login()
        // Registers a shared-storage directory for the details screen to find.
        ShadowEnvironment.addExternalDir("sdcard")   // the device's shared storage, which PatrikaDetailsActivity asks about
        val issue = PatrikaPojo("Udbodhan, Kartik 1430", Constants.SERVER + "files/saffron.png", "<p>Durga Puja special issue.</p>",
            "Kartik 1430 (October 2023)", Constants.SERVER + "files/udbodhan-2023-10.pdf", "Kartik")
        val details = Robolectric.buildActivity(PatrikaDetailsActivity::class.java,
            Intent().putExtra("VAL", issue)).setup().get()
        assertEquals("Udbodhan, Kartik 1430", details.findViewById<TextView>(R.id.bookTitle).text.toString())
        // The date line is the issue's date followed by its month field in parentheses.
        assertEquals("Kartik 1430 (October 2023) (Kartik)", details.findViewById<TextView>(R.id.date).text.toString())
        // The HTML content is shown as text without tags; trim removes surrounding whitespace.
        assertEquals("Durga Puja special issue.", details.findViewById<TextView>(R.id.description).text.toString().trim())
        // The details screen must request read access to external storage.
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(details).lastRequestedPermission.requestedPermissions)

        val download = Robolectric.buildActivity(DownloadPatrikaFile::class.java, Intent().putExtra("VAL", issue)).setup().get()
        // Tapping the bottom bar downloads the PDF and then starts a VIEW intent; its content URI
        // must yield the same bytes the backend serves.
        download.findViewById<View>(R.id.bottmLayout).performClick()
        val view = started(download, "the viewer") { it.action == Intent.ACTION_VIEW }
        // The backend's files live under the rkm.backend.dir property, or stubs/backend relative
        // to the working directory when it is unset.
        val served = File(System.getProperty("rkm.backend.dir") ?: "stubs/backend", "files/udbodhan-2023-10.pdf")
        assertArrayEquals(served.readBytes(), download.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // A failed download leaves no file under the name that counts as cached.
        val missing = Robolectric.buildActivity(DownloadPatrikaFile::class.java, Intent().putExtra("VAL", PatrikaPojo(issue.title,
            issue.image, issue.content, issue.date, Constants.SERVER + "files/udbodhan-missing.pdf", issue.bangla_month))).setup().get()
        missing.findViewById<View>(R.id.bottmLayout).performClick()
        // Waits for the failed request to finish before the file is checked.
        settle()
        assertFalse(File(missing.getDir("imageDir", Context.MODE_PRIVATE), "RKM/udbodhan-missing.pdf").exists())
    }

    // ---- steps shared by the tests

    /** Registers and logs in a new user (no orders); returns the token. */
    private fun freshUser(): String {
        // nanoTime keeps the address unique so every call registers a new account.
        val email = "reader${System.nanoTime()}@example.org"
        TestSupport.call("customerRegister", "name" to "Patrika Reader", "email" to email, "password" to "reader12",
            "phone" to "9830011111", "type" to "normal")
        return TestSupport.login(email, "reader12")
    }

    /**
     * Set by openPlans; tests read it after that call to catch intents the shopping screen starts.
     */
    private lateinit var shop: Activity

    /** ShoppingActivity on the magazine view (FLAG), then its plan button: the plan popup once its data has come. */
    private fun openPlans(flag: String, button: Int, tab: Int? = null): Dialog {
        shop = Robolectric.buildActivity(ShoppingActivity::class.java, Intent().putExtra("FLAG", flag)).setup().get()
        // The magazine layout turns visible once its data has arrived; settle then waits out any
        // remaining loading dialogs.
        TestSupport.waitFor(what = "the magazine") { shop.findViewById<View>(R.id.patrikaLayout).visibility == View.VISIBLE }
        settle()
        tab?.let { shop.findViewById<View>(it).performClick() }
        // The plan button must be visible before it is clicked.
        assertEquals(View.VISIBLE, shop.findViewById<View>(button).visibility)
        shop.findViewById<View>(button).performClick()
        settle()
        // Returns the newest shown dialog that has a price view.
        return shown().last { it.findViewById<View>(R.id.showPrice) != null }.also {   // a bottom popup as wide as the screen
            assertEquals(shop.resources.displayMetrics.widthPixels, it.window!!.decorView.width)
        }
    }

    private fun fillIndianAddress(a: Activity, pin: String, state: Int) {
        // Waits for more than one state entry; index 0 is taken as no state by the address screen,
        // as the India subscribe test shows.
        TestSupport.waitFor(what = "the states") { (a.findViewById<Spinner>(R.id.spChoice).adapter?.count ?: 0) > 1 }
        a.findViewById<EditText>(R.id.etName).setText("Rina Das")
        a.findViewById<EditText>(R.id.etContact).setText("9830022222")
        a.findViewById<EditText>(R.id.etEmail).setText("rina@example.org")
        a.findViewById<EditText>(R.id.etCity).setText("Kolkata")
        a.findViewById<EditText>(R.id.etPin).setText(pin)
        a.findViewById<EditText>(R.id.etAddress).setText("1 Udbodhan Lane")
        // Lets the selection's callback and any request it triggers finish.
        a.findViewById<Spinner>(R.id.spChoice).setSelection(state)
        settle()
    }

    /**
     * Runs every task queued on the main looper now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With no active network the app sees itself as offline.
     */
    private fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Waits until no loading spinner is up (every pending request answered). */
    private fun settle() = TestSupport.waitFor(what = "the requests") {
        // A dialog counts as loading when it is showing and any view in its tree is a ProgressBar.
        shown().none { d -> d.isShowing && d.window?.decorView?.let { v -> views(v).any { it is ProgressBar } } == true }
    }

    /**
     * getShownDialogs also keeps dialogs that were dismissed, so only those still showing are
     * returned.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun alert(): AlertDialog {
        TestSupport.waitFor(what = "a prompt") { shown().any { it is AlertDialog } }
        // Returns the newest AlertDialog among those showing.
        return shown().last { it is AlertDialog } as AlertDialog
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Returns null when no snackbar text view is in the tree.
     */
    private fun snackbar(root: View): String? = root.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /** Waits for [a] to start [cls] (skipping other starts) and returns the intent. */
    private fun startedNamed(a: Activity, cls: Class<*>) = started(a, cls.simpleName) { it.component?.className == cls.name }

    /**
     * Each poll drains shadowOf(a).nextStartedActivity until a match or an empty queue; intents
     * that do not match are consumed, so a later call cannot see them.
     */
    private fun started(a: Activity, what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        TestSupport.waitFor(what = what) {
            found = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull(match)
            found != null
        }
        return found!!
    }

    /**
     * Maps each key to its string extra, null when absent, so comparing maps checks both presence
     * and value.
     */
    private fun Intent.extrasOf(vararg keys: String) = keys.associateWith { getStringExtra(it) }

    /**
     * Pre-order walk: the view itself, then each child's subtree in order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun rows(rv: RecyclerView): List<View> {
        // Idles first so pending adapter updates and layout are applied; returns only the rows
        // currently attached, not every adapter item.
        idle()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Fails if any row has no title view.
     */
    private fun titles(grid: RecyclerView) = rows(grid).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun click(rv: RecyclerView, text: String) {
        // A row matches when one of its TextViews equals text exactly; waits for it, clicks the
        // first such row, then idles so the click's effects run.
        TestSupport.waitFor(what = "row $text") { rows(rv).any { text in texts(it) } }
        rows(rv).first { text in texts(it) }.performClick()
        idle()
    }
}
