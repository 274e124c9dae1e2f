/*
 * Drives the book-shop screens under Robolectric against the in-process server replacement, and
 * checks what each screen shows against direct calls to that same server through TestSupport.call.
 * Each test first logs in with TestSupport.login, so SessionManager holds a user id and token that
 * the screens and the helpers here read. The cart lives in SessionManager's saved list, which
 * stored() reads back to check what a screen changed. Server answers arrive on the main looper, so
 * every check on loaded data goes through TestSupport.waitFor. Checkout.gateway decides how a
 * payment ends, so tests that set it put back null in a finally block; addressScreen sets a system
 * property that the @After method clears.
 */
package com.galrito

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.activity.AddEditShippingAddressOrderActivity
import com.galrito.activity.BookDetailsActivity
import com.galrito.activity.DetailsOrdersActivity
import com.galrito.activity.MyCartActivity
import com.galrito.activity.MyProfileActivity
import com.galrito.activity.PaymentActivity
import com.galrito.activity.ShoppingActivity
import com.galrito.activity.ViewAllBooksActivity
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.model.CartPojo
import com.razorpay.Checkout
import com.udbodhan.rkm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The book jobs (issue 5) through the real screens against the server's replacement: browse, details,
 * cart, order address, payment, my orders.
 */
@RunWith(AppTestRunner::class)
class ShopJobsTest {

    /**
     * Checks that every dashboard and drawer entry opens the same book store, then checks the
     * grid's search and each sort against the server's own lists.
     */
    @Test
    fun browseBooksFromEveryEntryThenSearchAndSort() {
        // The token from login is needed for the direct server calls that give the expected
        // titles.
        val token = TestSupport.login()
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Each of the three dashboard buttons must start ShoppingActivity with FLAG "1";
        // nextStarted removes each intent, so the next loop turn sees only its own button's start.
        for (id in listOf(R.id.view_all_books, R.id.books, R.id.shopping)) {
            dash.findViewById<View>(id).performClick()
            assertBookStore(TestSupport.nextStarted(dash))
        }
        // Drawer item 0 on the dashboard also leads to the store; that intent is then launched, so
        // the drawer can be tested from inside the store as well.
        drawerItem(dash, 0)
        val shop = TestSupport.launch<ShoppingActivity>(TestSupport.nextStarted(dash).also { assertBookStore(it) })
        drawerItem(shop, 0)
        assertBookStore(TestSupport.nextStarted(shop))

        val grid = shop.findViewById<RecyclerView>(R.id.bookRecycler)
        val all = serverTitles("products", "book", "token" to token)
        // RecyclerView lays out only the rows that fit, so the wait needs the adapter to hold
        // every server title and the visible rows to be a prefix of the server's order.
        TestSupport.waitFor(what = "the book grid") { grid.adapter?.itemCount == all.size && shown(grid).isNotEmpty() && shown(grid) == all.take(shown(grid).size) }
        // Upper-case input must match titles case-insensitively, as the expected list filters with
        // ignoreCase.
        shop.findViewById<EditText>(R.id.editText).setText("SRI")
        TestSupport.waitFor(what = "the search") { shown(grid) == all.filter { it.contains("sri", true) } }

        var sorted = all
        // Pairs each sort label in the popup with the filterBy value sent to productSorting; the
        // expected order is the server's answer for that value.
        for ((label, by) in listOf("Price - High to Low" to "3", "Newest First" to "4", "Popularity" to "1", "Price - Low to High" to "2")) {
            shop.findViewById<View>(R.id.more).performClick()
            val popup = ShadowDialog.getLatestDialog()
            // The radio button is picked by its label, not by its id, so the test does not depend
            // on which id carries which label.
            listOf(R.id.radioPopularity, R.id.radioLowToHigh, R.id.radioHighToLow, R.id.radioNewestFirst)
                .map { popup.findViewById<RadioButton>(it) }.first { it.text.toString() == label }.performClick()
            sorted = serverTitles("productSorting", "books", "token" to token, "filterBy" to by)
            TestSupport.waitFor(what = "sorted by $label") { shown(grid).size > 1 && shown(grid) == sorted.take(shown(grid).size) }
        }
        // The last sort in the loop is "Price - Low to High", so the visible prices, with the ₹
        // sign removed, must be ascending.
        val prices = (0 until grid.childCount).map { text(grid.getChildAt(it), R.id.showPrice).removePrefix("₹").toInt() }
        assertEquals(prices.sorted(), prices)
        shop.findViewById<EditText>(R.id.editText).setText("sri")
        // A search made after sorting must keep the sorted order, filtered the same
        // case-insensitive way.
        TestSupport.waitFor(what = "the search in the sorted list") { shown(grid) == sorted.filter { it.contains("sri", true) } }

        // ViewAllBooksActivity is built directly and must show the full list in the server's
        // unsorted order.
        val viewAll = Robolectric.buildActivity(ViewAllBooksActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.bookRecycler)
        TestSupport.waitFor(what = "ViewAllBooksActivity's grid") { viewAll.adapter?.itemCount == all.size && shown(viewAll) == all.take(shown(viewAll).size) }
    }

    @Test
    fun bookDetailsShowTheBookAndItsStock() {
        val token = TestSupport.login()
        val dash = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The featured row on the dashboard fills from a server answer, so the test waits for its
        // first child before clicking it.
        val row = dash.findViewById<RecyclerView>(R.id.featuredBookRecyclerview)
        TestSupport.waitFor(what = "the featured row") { row.childCount > 0 }
        row.getChildAt(0).performClick()
        val intent = TestSupport.nextStarted(dash)
        // The details are fetched directly for the ID the click passed on, so the screen is
        // checked against that book's name, price and description.
        val book = result("productDetails", "token" to token, "id" to intent.getStringExtra("ID")!!)
        val details = TestSupport.launch<BookDetailsActivity>(intent)
        TestSupport.waitFor(what = "the details") { text(details, R.id.bookTitle) == book["name"] }
        assertEquals("₹" + book["prices"], text(details, R.id.showPrice))
        assertEquals(book["description"], text(details, R.id.description))
        TestSupport.waitFor(what = "the book's image") { details.findViewById<ImageView>(R.id.image).drawable != null }
        // A book in stock shows the buy button and hides the out-of-stock mark.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.buyeNow).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.outOfStock).visibility)

        // The seed's "Kathamrita for Children" has no stock; the user finds it with the search.
        assertEquals(false, result("productDetails", "token" to token, "id" to "104")["stock_available"])
        // ShoppingActivity is opened directly with FLAG "1", the same extra every store entry
        // passes.
        val shop = TestSupport.launch<ShoppingActivity>(Intent(dash, ShoppingActivity::class.java).putExtra("FLAG", "1"))
        val grid = shop.findViewById<RecyclerView>(R.id.bookRecycler)
        TestSupport.waitFor(what = "the book grid") { grid.adapter != null }
        shop.findViewById<EditText>(R.id.editText).setText("kathamrita")
        // The search must narrow the grid to exactly this one title, so the click below opens the
        // book without stock.
        TestSupport.waitFor(what = "the search") { shown(grid) == listOf("Kathamrita for Children") }
        grid.getChildAt(0).performClick()
        val none = TestSupport.launch<BookDetailsActivity>(TestSupport.nextStarted(shop))
        TestSupport.waitFor(what = "out of stock") { none.findViewById<View>(R.id.outOfStock).visibility == View.VISIBLE }
        assertEquals(View.GONE, none.findViewById<View>(R.id.buyeNow).visibility)
        // Besides the buy button, the view prev_appo is also hidden for a book without stock.
        assertEquals(View.GONE, none.findViewById<View>(R.id.prev_appo).visibility)

        // Left before the details come: their answer finds no screen to fill.
        Robolectric.buildActivity(BookDetailsActivity::class.java, Intent().putExtra("ID", "101")).create().destroy()
        // Real time passes so the details request can answer, and the idle then delivers that
        // answer to the destroyed screen; the test passes if nothing throws.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()

        // Offline there is no book to add or buy: the buttons open nothing.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network set, the screen is opened for a book that would otherwise load.
        val offline = TestSupport.launch<BookDetailsActivity>(Intent(dash, BookDetailsActivity::class.java).putExtra("ID", "101"))
        for (button in listOf(R.id.addToCart, R.id.buyeNow)) offline.findViewById<View>(button).performClick()
        // Neither button may open a confirmation dialog or start another screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(offline).nextStartedActivity)
    }

    /**
     * Adds one book twice, buys another, changes quantities and the address, then removes the last
     * item from the cart.
     */
    @Test
    fun cartAddBuyChangeAddressAndEmpty() {
        TestSupport.login()
        val first = details("103")
        // The first add must report success and the second must report the duplicate; each add
        // goes through the dialog's positive button.
        for (said in listOf("Item added successfully!", "Item already exists in the cart!")) {
            first.findViewById<View>(R.id.addToCart).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestSupport.waitFor(what = said) { ShadowToast.getTextOfLatestToast() == said }
        }
        val second = details("101")
        second.findViewById<View>(R.id.buyeNow).performClick()
        val cart = TestSupport.launch<MyCartActivity>(TestSupport.nextStarted(second))
        // The cart now holds book 103 and book 101. The steps below show 103 costs ₹180 (630 → 810
        // after one more), so 101 costs ₹450.
        assertEquals("Total ₹630", text(cart, R.id.totalPrice))

        cartRow(cart, 0, R.id.add)
        assertEquals("Total ₹810", text(cart, R.id.totalPrice))
        TestSupport.waitFor(what = "quantity 2") { (cartItem(cart, 0, R.id.quantity) as TextView).text == "2" }
        cartRow(cart, 0, R.id.minus)
        // Quantity goes back to 1, then row 1 (book 101) is removed, leaving 1 × ₹180.
        cartRow(cart, 1, R.id.remove)
        assertEquals("Total ₹180", text(cart, R.id.totalPrice))
        // The saved cart must match the screen: only book 103, quantity 1.
        assertEquals(listOf("103" to "1"), stored().map { it.id to it.qty })

        cart.findViewById<View>(R.id.changeAddress).performClick()
        val popup = ShadowDialog.getLatestDialog()
        for ((id, value) in listOf(R.id.etName to "Ravi Sen", R.id.etContact to "9830011111", R.id.etEmail to "ravi@example.org",
                R.id.etState to "West Bengal", R.id.etCity to "Kolkata", R.id.etPin to "700003", R.id.etAddress to "12 Bagbazar Street"))
            popup.findViewById<EditText>(id).setText(value)
        popup.findViewById<View>(R.id.setAddress).performClick()
        // The address card starts with a newline and lists name, street, "city, state, pin", phone
        // and email on separate lines.
        assertEquals("\nName - Ravi Sen\n12 Bagbazar Street\nKolkata, West Bengal, 700003\nPhone - 9830011111\nEmail - ravi@example.org",
            text(cart, R.id.txtAddress))

        // Minus on the last item at quantity 1 empties the cart, shows the toast, closes the
        // screen and clears the saved list.
        cartRow(cart, 0, R.id.minus)
        assertEquals("All item has been removed from the cart!", ShadowToast.getTextOfLatestToast())
        assertTrue(cart.isFinishing)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun orderAddressChecksFieldsAndHandsOnTheAmountWithShipping() {
        val token = TestSupport.login()
        val addr = addressScreen()
        val place = addr.findViewById<View>(R.id.placeOrder)
        // Each entry gives a field, a rejected value, the expected error and a valid value.
        // Kotlin's List destructuring yields Any, hence the casts below. Each field is fixed
        // before the next check, so every error shows while the fields before it are already
        // valid.
        for ((id, bad, error, good) in listOf(
                listOf(R.id.etName, "", "Enter Name", "Ravi Sen"), listOf(R.id.etContact, "98300", "Enter valid contact", "9830011111"),
                listOf(R.id.etEmail, "ravi@", "Enter valid email address", "ravi@example.org"), listOf(R.id.etCity, "", "Enter city name", "Kolkata"),
                listOf(R.id.etPin, "7000", "Enter valid pin code", "700003"), listOf(R.id.etAddress, "", "Enter shipping address", "12 Bagbazar Street"))) {
            val field = addr.findViewById<EditText>(id as Int)
            field.setText(bad as String)
            place.performClick()
            assertEquals(error, field.error?.toString())
            field.setText(good as String)
        }
        // With all text fields valid, the only thing missing is the state, which comes from the
        // spinner and is reported in a snackbar rather than as a field error.
        place.performClick()
        TestSupport.waitFor(what = "the state snackbar") {
            addr.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == "Please select state"
        }

        @Suppress("UNCHECKED_CAST")
        val zones = result("getShippingCharges", "token" to token)["shipping_data"] as List<Map<String, String>>
        // The expected charge for Odisha is read from the server's shipping zones, not written
        // into the test.
        val odisha = zones.first { it["location_name"] == "Odisha" }["price"]!!
        selectState(addr, "Odisha")
        assertEquals("₹$odisha", text(addr, R.id.shipCharge))
        place.performClick()
        val pay = TestSupport.nextStarted(addr)
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        // The amount is the cart total plus shipping: 2 × ₹90 = 180, plus the Odisha charge added
        // as a whole number.
        assertEquals((180 + odisha.toInt()).toString(), pay.getStringExtra("orderAmount"))
        // The payment intent carries the cart's single line (book 105, quantity 2) with the
        // subtotal, charge, state and address details.
        assertEquals(listOf("place_order", "180", odisha, "Odisha", "2", "105", "Ravi Sen", "700003"),
            listOf("type", "totalCartPrice", "shipCharge", "ship_location", "quantity", "product_ids", "name", "pin").map { pay.getStringExtra(it) })

        // A charge with paise is added as it is.
        val spinner = addr.findViewById<Spinner>(R.id.spChoice)
        // The selection is changed directly, and the wait below lasts until the charge text no
        // longer shows Odisha's.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Tamil Nadu" })
        TestSupport.waitFor(what = "the Tamil Nadu charge") { text(addr, R.id.shipCharge) != "₹$odisha" }
        place.performClick()
        // A charge with paise keeps two decimals in the total; "279.50" minus the 180 subtotal
        // leaves a 99.50 charge.
        assertEquals("279.50", TestSupport.nextStarted(addr).getStringExtra("orderAmount"))
    }

    @Test
    fun payUnpaidFailsAndKeepsTheCartPaidRecordsTheOrder() {
        val token = TestSupport.login()
        val addr = addressScreen()
        fillAddress(addr)
        selectState(addr, "West Bengal")
        addr.findViewById<View>(R.id.placeOrder).performClick()
        val intent = TestSupport.nextStarted(addr)
        // Orders are counted before payment so the test can tell whether the server recorded a new
        // one.
        val before = bookOrders(token)

        val unpaid = TestSupport.launch<PaymentActivity>(intent)
        TestSupport.waitFor(what = "the unpaid answer") { unpaid.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed"))
        // A failed payment closes only the payment screen; the address screen, the server's orders
        // and the saved cart stay as they were.
        assertFalse(addr.isFinishing)
        assertEquals(before, bookOrders(token))
        assertEquals(1, stored().size)

        // Every gateway call returns a new "pay_test_" id; the finally block puts back null so
        // later tests again get the unpaid path.
        Checkout.gateway = { "pay_test_" + System.nanoTime() }
        try {
            val paid = TestSupport.launch<PaymentActivity>(intent)
            // A paid order leads to the dashboard, with the success toast and an empty cart.
            assertEquals(DashboardActivity::class.java.name, TestSupport.nextStarted(paid).component!!.className)
        } finally {
            Checkout.gateway = null
        }
        assertEquals("Order placed successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
        val orders = bookOrders(token)
        assertEquals(before.size + 1, orders.size)
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        val cards = profile.findViewById<RecyclerView>(R.id.ordersRecyclerview)
        TestSupport.waitFor(what = "the new order under My Profile") {
            // The new order must be the first card, matching the first entry of the server's list.
            cards.childCount > 0 && text(cards.getChildAt(0), R.id.orderId) == "Order Id : #" + orders[0]["order_id"]
        }
        // The card's price is the same amount the payment screen was given.
        assertEquals("₹" + intent.getStringExtra("orderAmount"), text(cards.getChildAt(0), R.id.showPrice))
    }

    @Test
    fun paymentRefusesAnAmountItCannotReadAndKeepsTheCartWhenTheServerRefuses() {
        TestSupport.login()
        // Counts gateway calls, to prove that an unreadable amount is refused before any payment
        // is asked for.
        var asked = 0
        Checkout.gateway = { asked++; "pay_test_" + System.nanoTime() }
        try {
            val app = RuntimeEnvironment.getApplication()
            val donation = TestSupport.launch<PaymentActivity>(Intent(app, PaymentActivity::class.java)
                .putExtra("type", "donation").putExtra("price", "five hundred").putExtra("name", "Ravi Sen"))
            assertTrue(donation.isFinishing)
            assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast())
            // The amount "five hundred" cannot be read as a number, so the screen closes with
            // "Invalid amount" and the gateway is never called.
            assertEquals(0, asked)

            // Paid, but the book ran out meanwhile (the seed's book 104 has no stock): the server records nothing.
            SessionManager(app).saveArrayList(arrayListOf(CartPojo("104", "", "Kathamrita for Children", "120", "104", "", "1")))
            // The gateway pays, but the server refuses the order because book 104 has no stock.
            val order = TestSupport.launch<PaymentActivity>(Intent(app, PaymentActivity::class.java).putExtra("type", "place_order")
                .putExtra("orderAmount", "160").putExtra("product_ids", "104").putExtra("quantity", "1").putExtra("ship_location", "West Bengal"))
            TestSupport.waitFor(what = "the server's refusal") { order.isFinishing }
            assertEquals(1, asked)
            assertEquals("Kathamrita for Children is out of stock", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(order).nextStartedActivity)
            // After that refusal no screen is started and the one saved cart line is kept.
            assertEquals(1, stored().size)
        } finally {
            Checkout.gateway = null
        }
    }

    @Test
    fun myProfileListsOrdersSubscriptionsPointsAndOrderItems() {
        // Uses the asha account, whose orders, subscriptions and points the expected values come
        // from.
        val token = TestSupport.login("asha@udbodhan.org", "asha1234")
        val all = TestSupport.call("getUserOrders", "token" to token, "user_id" to userId())
        @Suppress("UNCHECKED_CAST") val result = all["result"] as Map<String, List<Map<String, Any>>>
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        // Points are shown as the server's number followed by " Points".
        TestSupport.waitFor(what = "the points") { text(profile, R.id.userPoints) == "${all["points"]} Points" }
        assertEquals(result["subscription"]!!.size, profile.findViewById<RecyclerView>(R.id.subsRecycler).adapter!!.itemCount)
        val cards = profile.findViewById<RecyclerView>(R.id.ordersRecyclerview)
        assertEquals(result["book"]!!.size, cards.adapter!!.itemCount)
        TestSupport.waitFor(what = "the order cards") { cards.childCount > 0 }
        val order = result["book"]!![0]
        assertEquals("Order Id : #" + order["order_id"], text(cards.getChildAt(0), R.id.orderId))
        cards.getChildAt(0).performClick()
        val details = TestSupport.launch<DetailsOrdersActivity>(TestSupport.nextStarted(profile))
        val rows = details.findViewById<RecyclerView>(R.id.orderRecyclerview)
        @Suppress("UNCHECKED_CAST") val items = order["items"] as List<Map<String, String>>
        TestSupport.waitFor(what = "the order's items") { rows.childCount == items.size }
        // Each item row is checked as its content text and price text joined by a space, against
        // the server's name, quantity and "X ₹" price.
        assertEquals(items.map { it["name"] + " " + it["quantity"] + " X ₹" + it["product_price"] },
            (0 until rows.childCount).map { text(rows.getChildAt(it), R.id.content) + " " + text(rows.getChildAt(it), R.id.showPrice) })
    }

    /**
     * Clears the spinner property that addressScreen sets, so the next test gets Robolectric's
     * default spinner.
     */
    @After
    fun plainSpinnersAgain() {
        System.clearProperty(REAL_SPINNER)
    }

    // ---- steps shared by the tests

    private val REAL_SPINNER = "robolectric.useRealSpinnerSelection"

    /**
     * Every route to the book store must start ShoppingActivity with FLAG "1".
     */
    private fun assertBookStore(intent: Intent) {
        assertEquals(ShoppingActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("FLAG"))
    }

    /**
     * The drawer list fills after layout, so the wait lasts until a view holder exists at that
     * position; the click then goes to its item view.
     */
    private fun drawerItem(activity: Activity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.navLV)
        TestSupport.waitFor(what = "the drawer") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Titles of the rows laid out right now, not of every item in the adapter.
     */
    private fun shown(grid: RecyclerView) = (0 until grid.childCount).map { text(grid.getChildAt(it), R.id.title) }
    /**
     * Needs a logged-in session, since the stored user id is asserted non-null.
     */
    private fun userId() = SessionManager(RuntimeEnvironment.getApplication()).getKeyUserId()!!
    private fun stored(): List<CartPojo> = SessionManager(RuntimeEnvironment.getApplication()).getGetCartList()

    @Suppress("UNCHECKED_CAST")
    private fun result(name: String, vararg form: Pair<String, String>) = TestSupport.call(name, *form)["result"] as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun serverTitles(name: String, key: String, vararg form: Pair<String, String>) =
        (result(name, *form)[key] as List<Map<String, String>>).map { it["post_title"]!! }

    @Suppress("UNCHECKED_CAST")
    private fun bookOrders(token: String) =
        (result("getUserOrders", "token" to token, "user_id" to userId())["book"] as List<Map<String, Any>>)

    /**
     * Opens the details screen for a book id and returns once the title has been filled in by the
     * server's answer.
     */
    private fun details(id: String): BookDetailsActivity {
        val a = TestSupport.launch<BookDetailsActivity>(Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity::class.java).putExtra("ID", id))
        TestSupport.waitFor(what = "book $id") { text(a, R.id.bookTitle).isNotEmpty() }
        return a
    }

    private fun cartItem(cart: Activity, row: Int, id: Int): View {
        val list = cart.findViewById<RecyclerView>(R.id.cartRecyclerview)
        // The wait needs the row's view holder to exist and the list not to be in a layout pass
        // before the view is returned.
        TestSupport.waitFor(what = "cart row $row") { list.findViewHolderForAdapterPosition(row) != null && !list.isComputingLayout }
        return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(id)
    }

    /**
     * Clicks a control inside a cart row; row indices follow the cart's current order.
     */
    private fun cartRow(cart: Activity, row: Int, id: Int) = cartItem(cart, row, id).performClick()

    /** Two copies of "Meditation and Its Methods" (₹90) in the cart, then MyCart's Place Order to the address screen. */
    private fun addressScreen(): AddEditShippingAddressOrderActivity {
        // Robolectric's own spinner calls the listener from setSelection, which the screen's listener calls: without this it recurses.
        System.setProperty(REAL_SPINNER, "true")
        // Replaces the saved cart with exactly one line, book 105 with quantity 2, which gives the
        // ₹180 subtotal the address and payment tests expect.
        SessionManager(RuntimeEnvironment.getApplication()).saveArrayList(
            arrayListOf(CartPojo("105", "", "Meditation and Its Methods", "90", "105", "", "2")))
        val cart = Robolectric.buildActivity(MyCartActivity::class.java).setup().get()
        cart.findViewById<View>(R.id.placeOrder).performClick()
        val addr = TestSupport.launch<AddEditShippingAddressOrderActivity>(TestSupport.nextStarted(cart))
        // The state spinner fills from the server; more than one entry means that list has
        // arrived.
        TestSupport.waitFor(what = "the state list") { (addr.findViewById<Spinner>(R.id.spChoice).adapter?.count ?: 0) > 1 }
        return addr
    }

    /**
     * Fills every text field the order address form checks; the state is set separately with
     * selectState.
     */
    private fun fillAddress(addr: Activity) {
        for ((id, value) in listOf(R.id.etName to "Ravi Sen", R.id.etContact to "9830011111", R.id.etEmail to "ravi@example.org",
                R.id.etCity to "Kolkata", R.id.etPin to "700003", R.id.etAddress to "12 Bagbazar Street"))
            addr.findViewById<EditText>(id).setText(value)
    }

    private fun selectState(addr: Activity, state: String) {
        val spinner = addr.findViewById<Spinner>(R.id.spChoice)
        // Selects the state by its label, then waits for the shipping charge to become visible,
        // which shows the charge has been worked out.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == state })
        TestSupport.waitFor(what = "the shipping charge") { addr.findViewById<View>(R.id.shipCharge).visibility == View.VISIBLE }
    }
}
