/*
 * Seed shapes, live records and a Store that answer each named call from in-memory state; the
 * video search below is the one part shaped after a public service, the YouTube Data API search
 * call.
 */
package backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// ---- Shapes of seed.json. Every field has a default, so Kotlin emits a no-arg constructor and Gson keeps the defaults.
class SeedUser(var id: String = "", var email: String = "", var password: String? = null, var name: String = "",
               var nicename: String = "", var phone: String = "", var refcode: String = "", var points: Int = 0)
class Book(var id: String = "", var title: String = "", var image: String = "", var price: Int = 0, var stock: Int = 0,
           var date: String = "", var featured: Boolean = false, var sold: Int = 0, var category: String = "Books",
           var description: String = "")
class Variation(var variation_id: String = "", var medium: String = "", var duration: String = "", var price: Int = 0)
class Magazine(var id: String = "542", var name: String = "", var image: String = "", var categories: String = "",
               var description: String = "", var variations: List<Variation> = emptyList(),
               var prices: Map<String, List<String>> = emptyMap())
class Issue(var id: String = "", var title: String = "", var image: String = "", var content: String = "",
            var date: String = "", var published: String = "", var bangla_month: String = "", var pdf: String = "")
class Notice(var id: String = "", var title: String = "", var content: String = "", var image: String = "", var time: String = "")
class Blog(var id: String = "", var title: String = "", var content: String = "", var image: String = "", var date: String = "")
class Photo(var id: String = "", var title: String = "", var image: String = "", var date: String = "")
class Audio(var id: String = "", var title: String = "", var description: String = "", var image: String = "",
            var duration: String = "", var file: String = "")
class Slide(var id: String = "", var image: String = "")
class Inspiration(var image: String = "", var title: String = "", var content: String = "")
class About(var title: String = "", var image: String = "", var our_story: String = "", var ideals: String = "",
            var our_motto: String = "", var inspiration: List<Inspiration> = emptyList())
class ContactInfo(var phone: String = "", var email: String = "", var address: String = "")
class DonationPage(var title: String = "", var content: String = "", var image: String = "")
class Zone(var code: String = "", var name: String = "", var shipping: String = "0", var tax: String = "0.0000")
class Video(var id: String = "", var title: String = "", var description: String = "", var publishedAt: String = "",
            var image: String = "")
class Seed(var appVersion: Int = 1, var channelId: String = "", var referralPoints: Int = 50,
           var users: List<SeedUser> = emptyList(), var orders: List<Map<String, String>> = emptyList(),
           var books: List<Book> = emptyList(), var magazine: Magazine = Magazine(), var issues: List<Issue> = emptyList(),
           var notifications: List<Notice> = emptyList(), var blogs: List<Blog> = emptyList(),
           var gallery: List<Photo> = emptyList(), var audios: List<Audio> = emptyList(), var slider: List<Slide> = emptyList(),
           var about: About = About(), var contact: ContactInfo = ContactInfo(), var donation: DonationPage = DonationPage(),
           var states: List<Zone> = emptyList(), var videos: List<Video> = emptyList())

// ---- Live state.
class User(val id: String, var email: String, var passwordHash: String?, var name: String, var nicename: String,
           var phone: String, val refcode: String, var points: Int, val provider: String, var devKey: String = "")
class Item(val productId: String, val name: String, val price: Int, val qty: Int, val image: String)
class Order(val id: Int, val userId: String, val kind: String, val total: Int, val date: LocalDateTime,
            val paymentId: String, val fields: Map<String, String>, val items: List<Item> = emptyList(),
            val variation: Variation? = null, val shipping: Int = 0) {
    /** End of a subscription's period; null for lifetime (and for orders that are not subscriptions). */
    fun end(): LocalDateTime? = when (variation?.duration) {
        null, "lifetime" -> null
        "3-years" -> date.plusYears(3)
        "5-years" -> date.plusYears(5)
        else -> date.plusYears(1)
    }
    fun activeAt(t: LocalDateTime) = end()?.isAfter(t) ?: true
}
class Appointment(val id: Int, val kind: String, val userId: String, val f: Map<String, String>, val createdAt: String)
class Outbox(val email: String, val password: String, val sentAt: String)

/** One request's parameters (form body + query string) and the base URL built from its Host header. */
class Request(val form: Map<String, String>, val base: String) {
    operator fun get(key: String): String = form[key]?.trim() ?: ""
    fun raw(key: String): String = form[key] ?: ""
    /** Absolute URL of a served file: https://<host>/files/<name>. */
    fun url(file: String): String = if (file.isEmpty() || file.startsWith("http")) file else "${base}files/$file"
}

val DTF: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
val NOTICE_DTF: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")

/** The server's state and rules. Every call runs under the store's lock; answers are maps/lists that Gson writes. */
class Store(private val seed: Seed) {
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()          // token -> user id (one token per login)
    private val orders = ArrayList<Order>()
    private val readFlags = HashMap<String, MutableSet<String>>()
    private val appointments = ArrayList<Appointment>()
    private val carts = HashMap<String, LinkedHashMap<String, Int>>()
    val queries = ArrayList<Map<String, String>>()
    val outbox = ArrayList<Outbox>()
    private val rnd = SecureRandom()
    private var nextUser = 1
    private var nextOrder = 1001
    private var nextAppointment = 1
    private val mag get() = seed.magazine
    private val notices = seed.notifications.sortedByDescending { LocalDateTime.parse(it.time, NOTICE_DTF) }

    init {
        for (s in seed.users) users[s.id] = User(s.id, s.email.lowercase(), s.password?.let { hash(it) }, s.name,
            s.nicename, s.phone, s.refcode, s.points, "normal")
        nextUser = (users.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1
        for (o in seed.orders) {
            val u = users[o["user_id"]] ?: error("seed order for unknown user ${o["user_id"]}")
            val answer = createOrder(u, Request(o, ""), LocalDateTime.parse(o["date"], DTF))
            check(answer["status"] == 1) { "seed order rejected: ${answer["message"]}" }
        }
    }

    /** The version getAppVersion answers; a test sets another to see the update dialog. */
    var appVersion: Int
        get() = seed.appVersion
        set(v) { seed.appVersion = v }

    fun now(): String = LocalDateTime.now().format(DTF)
    fun lastPasswordSent(email: String): String? = synchronized(this) { outbox.lastOrNull { it.email == email.lowercase() }?.password }

    /** Answers `custom/<name>`; null when there is no such call. */
    fun call(name: String, r: Request): Any? = synchronized(this) {
        when (name) {
            "getAppVersion" -> listOf(mapOf("version" to seed.appVersion))
            "customerLogin" -> login(r)
            "customerRegister" -> register(r)
            "customerForgotPassword" -> forgotPassword(r)
            "customerChangePassword" -> changePassword(r)
            "customerUpdateProfile" -> updateProfile(r)
            "homepage" -> homepage(r)
            "audios" -> audios(r)
            "notifications" -> notifications(r)
            "updateNotification" -> updateNotification(r)
            "getUserOrders" -> userOrders(r)
            "epubs" -> epubs(r)
            "products" -> products(r, "book", "0")
            "productSorting" -> products(r, "books", r["filterBy"])
            "productDetails" -> productDetails(r)
            "getShippingCharges" -> shipping(r)
            "getTaxForMobile" -> tax(r)
            "dikshaAppointment" -> bookAppointment("diksha", r)
            "doctorAppointment" -> bookAppointment("doctor", r)
            "getDikshaAppointments" -> appointmentList("diksha", r)
            "getDoctorAppointments" -> appointmentList("doctor", r)
            "getAboutUs" -> about(r)
            "getContact" -> user(r, false)?.let { ok(mapOf("phone" to seed.contact.phone, "email" to seed.contact.email, "address" to seed.contact.address)) } ?: unauthorized
            "contactUs" -> contactUs(r)
            "AllGallery" -> user(r, false)?.let { ok(mapOf("gallery" to gallery(r))) } ?: unauthorized
            "Allblogs" -> user(r, false)?.let { ok(mapOf("blogs" to blogs(r))) } ?: unauthorized
            "getBlog" -> blog(r)
            "addToCart" -> addToCart(r)
            "getDonation" -> donationPage(r)
            "gethtmlViewPage" -> htmlViewPage(r)
            "paymentSuccess" -> paymentSuccess(r)
            else -> null
        }
    }

    // ---- helpers
    private fun ok(result: Any?, message: String = "Success", vararg extra: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("status" to 1, "message" to message, "result" to result).apply { putAll(extra) }
    private fun fail(message: String): Map<String, Any?> = linkedMapOf("status" to 0, "message" to message, "result" to message)
    private val unauthorized get() = fail("Unauthorized")
    /** The token's user; with [withId] the form's user_id must be that user too. */
    private fun user(r: Request, withId: Boolean = true): User? {
        val u = tokens[r["token"]]?.let { users[it] } ?: return null
        return if (withId && r["user_id"] != u.id) null else u
    }
    private fun hash(pw: String): String =
        MessageDigest.getInstance("SHA-256").digest("rkm:$pw".toByteArray()).joinToString("") { "%02x".format(it) }
    private fun randomString(n: Int, chars: String) = String(CharArray(n) { chars[rnd.nextInt(chars.length)] })
    private fun newToken(u: User): String = randomString(40, "0123456789abcdef").also { tokens[it] = u.id }
    private fun validEmail(e: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)
    private fun byEmail(e: String) = users.values.find { it.email == e.trim().lowercase() }
    private fun book(id: String) = seed.books.find { it.id == id }
    private fun zone(s: String) = seed.states.find { s.isNotEmpty() && (it.name.equals(s, true) || it.code.equals(s.substringAfter(':'), true)) }
    private fun label(s: String) = s.replaceFirstChar { it.uppercase() }
    private fun card(b: Book, r: Request) = linkedMapOf("id" to b.id, "url" to r.url(b.image), "post_title" to b.title, "price" to b.price.toString())
    private fun blogs(r: Request) = seed.blogs.sortedByDescending { it.date }
        .map { linkedMapOf("id" to it.id, "url" to r.url(it.image), "post_title" to it.title, "date" to it.date) }
    private fun gallery(r: Request) = seed.gallery.sortedByDescending { it.date }
        .map { linkedMapOf("id" to it.id, "url" to r.url(it.image), "post_title" to it.title, "date" to it.date) }

    // ---- accounts
    private fun login(r: Request): Any {
        val u = byEmail(r["user_login"])
        if (u?.passwordHash == null || u.passwordHash != hash(r.raw("user_password"))) return fail("Invalid email or password")
        if (r["dev_key"].isNotEmpty()) u.devKey = r["dev_key"]
        return ok(linkedMapOf("id" to u.id, "display_name" to u.name, "user_nicename" to u.nicename, "user_email" to u.email,
            "phone" to u.phone, "refcode" to u.refcode, "points" to u.points.toString(), "token" to newToken(u)), "Login successful")
    }

    private fun register(r: Request): Any {
        val type = r["type"].ifEmpty { "normal" }
        val email = r["email"].lowercase()
        if (type != "normal" && type != "google") return fail("Unknown registration type")
        if (!validEmail(email)) return fail("Please enter a valid email")
        var u = byEmail(email)
        if (u != null && type == "normal") return fail("Email already registered")
        if (u == null) {
            val name = r["name"].ifEmpty { if (type == "google") email.substringBefore('@') else "" }
            if (name.isEmpty()) return fail("Please enter your name")
            val pw = r.raw("password")
            if (type == "normal" && pw.length < 6) return fail("Password must be at least 6 characters")
            val ref = r["ref_code"]
            val referrer = if (ref.isEmpty()) null else users.values.find { it.refcode.equals(ref, true) } ?: return fail("Invalid referral code")
            var code: String
            do code = name.filter { it.isLetter() && it.code < 128 }.take(4).uppercase().padEnd(4, 'U') + randomString(4, "0123456789")
            while (users.values.any { it.refcode == code })
            val id = (nextUser++).toString()
            u = User(id, email, if (type == "normal") hash(pw) else null, name, name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
                r["phone"], code, 0, type)
            users[id] = u
            referrer?.let { it.points += seed.referralPoints }
        }
        if (r["dev_key"].isNotEmpty()) u.devKey = r["dev_key"]
        return ok(listOf(linkedMapOf("user_id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone,
            "refcode" to u.refcode, "token" to newToken(u))), if (type == "google") "Signed in with Google" else "Registered successfully")
    }

    private fun forgotPassword(r: Request): Any {
        val u = byEmail(r["user_email"]) ?: return fail("Email is not registered")
        val pw = randomString(8, "abcdefghjkmnpqrstuvwxyz23456789")
        u.passwordHash = hash(pw)
        outbox += Outbox(u.email, pw, now())
        System.setProperty("rkm.backend.mail." + u.email, pw)   // the "mail", readable across class loaders
        return ok("sent", "Your new password has been sent to registered email.")
    }

    private fun changePassword(r: Request): Any {
        val u = user(r) ?: return unauthorized
        if (u.passwordHash == null || u.passwordHash != hash(r.raw("oldpassword"))) return fail("Old password is incorrect")
        if (r.raw("newpassword").length < 6) return fail("New password must be at least 6 characters")
        u.passwordHash = hash(r.raw("newpassword"))
        return ok("updated", "Password updated successfully")
    }

    private fun updateProfile(r: Request): Any {
        val u = user(r) ?: return unauthorized
        if (r["name"].isEmpty()) return fail("Please enter your name")
        if (r["mobile"].length > 15) return fail("Please enter a valid mobile number")
        u.name = r["name"]; u.phone = r["mobile"]
        return ok(linkedMapOf("id" to u.id, "display_name" to u.name, "mobile" to u.phone), "Profile updated successfully")
    }

    // ---- content
    private fun homepage(r: Request): Any {
        user(r, false) ?: return unauthorized
        return ok(linkedMapOf(
            "slider" to seed.slider.map { linkedMapOf("id" to it.id, "image" to r.url(it.image)) },
            "featuredBook" to seed.books.filter { it.featured }.map { card(it, r) },
            "blogs" to blogs(r).take(3),
            "gallery" to gallery(r).take(5).map { linkedMapOf("id" to it["id"], "url" to it["url"], "post_title" to it["post_title"]) }))
    }

    private fun audios(r: Request): Any {
        user(r, false) ?: return unauthorized
        return ok(mapOf("audio" to seed.audios.map {
            linkedMapOf("id" to it.id, "title" to it.title, "description" to it.description, "image" to r.url(it.image),
                "duration" to it.duration, "music" to r.url(it.file), "playing" to false)
        }))
    }

    private fun about(r: Request): Any {
        user(r, false) ?: return unauthorized
        val a = seed.about
        return ok(linkedMapOf("title" to a.title, "image" to r.url(a.image), "our_story" to a.our_story, "ideals" to a.ideals,
            "our_motto" to a.our_motto, "inspiration" to a.inspiration.map {
                linkedMapOf("url" to r.url(it.image), "post_title" to it.title, "content" to it.content) }))
    }

    private fun blog(r: Request): Any {
        user(r, false) ?: return unauthorized
        val b = seed.blogs.find { it.id == r["id"] } ?: return fail("Blog not found")
        return ok(linkedMapOf("id" to b.id, "title" to b.title, "content" to b.content, "date" to b.date, "imageurl" to r.url(b.image)))
    }

    private fun donationPage(r: Request): Any {
        user(r, false) ?: return unauthorized
        val d = seed.donation
        return ok(linkedMapOf("title" to d.title, "content" to d.content, "gallery" to listOf(mapOf("url" to mapOf("url" to r.url(d.image))))))
    }

    // ---- notifications (read flags per user)
    private fun notifications(r: Request): Any {
        val u = user(r) ?: return unauthorized
        val read = readFlags[u.id].orEmpty()
        return ok(notices.map {
            linkedMapOf("id" to it.id, "title" to it.title, "content" to it.content, "image_url" to r.url(it.image),
                "notification_time" to it.time, "is_read" to if (it.id in read) "1" else "0")
        })
    }

    private fun updateNotification(r: Request): Any {
        val u = user(r) ?: return unauthorized
        val read = readFlags.getOrPut(u.id) { HashSet() }
        if (r["type"] == "all") read += notices.map { it.id }
        else read += notices.find { it.id == r["notification_id"] }?.id ?: return fail("Notification not found")
        return ok(mapOf("unread" to notices.count { it.id !in read }.toString()), "Notification updated")
    }

    // ---- shop
    private fun products(r: Request, key: String, filterBy: String): Any {
        user(r, false) ?: return unauthorized
        val list = when (filterBy) {
            "0" -> seed.books
            "2" -> seed.books.sortedWith(compareBy<Book> { it.price }.thenBy { it.id })
            "3" -> seed.books.sortedWith(compareByDescending<Book> { it.price }.thenBy { it.id })
            "4" -> seed.books.sortedWith(compareByDescending<Book> { it.date }.thenBy { it.id })
            else -> seed.books.sortedWith(compareByDescending<Book> { it.sold }.thenBy { it.id })  // 1 = popularity
        }
        return ok(mapOf(key to list.map { card(it, r) }))
    }

    private fun productDetails(r: Request): Any {
        user(r, false) ?: return unauthorized
        if (r["id"] == mag.id) {
            val m = linkedMapOf<String, Any?>("id" to mag.id, "name" to mag.name, "images" to r.url(mag.image),
                "prices" to (mag.variations.minOfOrNull { it.price } ?: 0).toString(), "description" to mag.description,
                "stock_available" to true, "categories" to mag.categories,
                "variations" to mag.variations.map {
                    linkedMapOf("variation_id" to it.variation_id, "display_price" to it.price.toString(), "attributes" to
                        linkedMapOf("attribute_pa_deliverymedium" to it.medium, "attribute_pa_subscription_duration" to it.duration))
                })
            m.putAll(mag.prices)
            return ok(m)
        }
        val b = book(r["id"]) ?: return fail("Product not found")
        return ok(linkedMapOf("id" to b.id, "name" to b.title, "images" to r.url(b.image), "prices" to b.price.toString(),
            "description" to b.description, "stock_available" to (b.stock > 0), "stock_quantity" to b.stock.toString(),
            "categories" to b.category, "date" to b.date, "variations" to emptyList<Any>()))
    }

    private fun addToCart(r: Request): Any {
        val u = user(r) ?: return unauthorized
        val b = book(r["product_id"]) ?: return fail("Product not found")
        val q = r["quantity"].ifEmpty { "1" }.toIntOrNull()?.takeIf { it > 0 } ?: return fail("Invalid quantity")
        val cart = carts.getOrPut(u.id) { LinkedHashMap() }
        if ((cart[b.id] ?: 0) + q > b.stock) return fail("Not enough stock")
        cart[b.id] = (cart[b.id] ?: 0) + q
        return ok(mapOf("cart" to cart.map { (id, n) -> linkedMapOf("product_id" to id, "quantity" to n.toString()) }), "Item added successfully!")
    }

    private fun shipping(r: Request): Any {
        user(r, false) ?: return unauthorized
        return ok(mapOf("shipping_data" to seed.states.map {
            linkedMapOf("location_code" to "IN:${it.code}", "location_name" to it.name, "method" to "flat_rate", "price" to it.shipping)
        }))
    }

    private fun tax(r: Request): Any {
        user(r, false) ?: return unauthorized
        val i = seed.states.indexOfFirst { it.code.equals(r["location_code"].substringAfter(':'), true) }
        if (i < 0) return fail("No tax rates for this state")
        val z = seed.states[i]
        return ok(listOf(linkedMapOf("tax_rate" to z.tax, "tax_rate_class" to "", "tax_rate_compound" to "0", "tax_rate_country" to "IN",
            "tax_rate_id" to (i + 1).toString(), "tax_rate_name" to "GST", "tax_rate_order" to "0", "tax_rate_priority" to "1",
            "tax_rate_shipping" to "1", "tax_rate_state" to z.code)))
    }

    // ---- orders, subscriptions, donations
    private fun userOrders(r: Request): Any {
        val u = user(r) ?: return linkedMapOf("status" to 0, "message" to "Unauthorized",
            "result" to linkedMapOf("points" to "0", "subscription" to emptyList<Any>(), "book" to emptyList<Any>()))
        val mine = orders.filter { it.userId == u.id }.sortedByDescending { it.id }
        val now = LocalDateTime.now()
        val subs = mine.filter { it.kind == "subscription" }.map { o ->
            val v = o.variation!!
            linkedMapOf("order_id" to o.id.toString(), "product_id" to mag.id, "name" to mag.name, "product_url" to r.url(mag.image),
                "deliverymedium" to label(v.medium), "delivery_type" to (if (v.medium == "digital") "" else o.fields["delivery_type"].orEmpty()),
                "subscription_duration" to label(v.duration), "orderTotal" to o.total.toString(), "quantity" to "1",
                "variation_id" to v.variation_id, "start_date" to o.date.format(DTF), "end_date" to (o.end()?.format(DTF) ?: "lifetime"),
                "status" to if (o.activeAt(now)) "active" else "expired")
        }
        val books = mine.filter { it.kind == "book" }.map { o ->
            linkedMapOf("order_id" to o.id.toString(), "orderTotal" to o.total.toString(), "shipping" to o.shipping.toString(),
                "date" to o.date.format(DTF), "items" to o.items.map {
                    linkedMapOf("order_id" to o.id.toString(), "name" to it.name, "product_id" to it.productId,
                        "product_price" to it.price.toString(), "product_sale_price" to it.price.toString(), "quantity" to it.qty.toString(),
                        "product_url" to r.url(it.image), "delivery_type" to "Courier", "orderTotal" to o.total.toString())
                })
        }
        val donations = mine.filter { it.kind == "donation" }.map {
            linkedMapOf("order_id" to it.id.toString(), "amount" to it.total.toString(), "type" to it.fields["message"].orEmpty(), "date" to it.date.format(DTF))
        }
        val pts = u.points.toString()
        return linkedMapOf("status" to 1, "message" to "Success", "points" to pts,
            "result" to linkedMapOf("points" to pts, "subscription" to subs, "book" to books, "donation" to donations))
    }

    /** Issues a subscription gives: every issue published up to the end of its period (back issues included). */
    private fun issuesFor(o: Order) = seed.issues.filter { i -> o.end()?.let { !LocalDate.parse(i.published).atStartOfDay().isAfter(it) } ?: true }
        .sortedByDescending { it.published }

    private fun epubs(r: Request): Any {
        val u = user(r) ?: return unauthorized
        val o = orders.find { it.id.toString() == r["order_id"] && it.kind == "subscription" && it.userId == u.id }
            ?: return fail("Subscription not found")
        return ok(mapOf("books" to issuesFor(o).map {
            linkedMapOf("title" to it.title, "image" to r.url(it.image), "content" to it.content, "date" to it.date,
                "epub_file" to r.url(it.pdf), "bangla_month" to it.bangla_month)
        }))
    }

    /** The dead SubscriptionAdapter call: answers a JSON string literal holding escaped JSON. */
    private fun htmlViewPage(r: Request): Any {
        val u = user(r)
        val sub = orders.filter { it.userId == u?.id && it.kind == "subscription" }.maxByOrNull { it.id }
        val url = sub?.let { issuesFor(it).firstOrNull() }?.let { r.url(it.pdf) } ?: ""
        return "{\"user_has_subscription\":${sub != null},\"view_page_url\":\"$url\"}"
    }

    private fun minPrice(v: Variation): Int {
        val suffix = mapOf("1-year" to "1year", "3-years" to "3years", "5-years" to "5years", "lifetime" to "lifetime")[v.duration]
        val overrides = if (v.medium != "print" || suffix == null) emptyList()
        else listOf("ezine_price_", "normal_post_", "registered_post_").mapNotNull { mag.prices[it + suffix]?.firstOrNull()?.toIntOrNull() }
        return (overrides + v.price).minOrNull() ?: v.price
    }

    private fun paymentSuccess(r: Request): Any {
        val u = user(r) ?: return unauthorized
        if (r["payment_id"].isEmpty()) return fail("Payment id missing")
        orders.find { it.paymentId == r["payment_id"] }?.let {   // a retried POST records nothing twice
            return if (it.userId == u.id) ok("Payment already recorded", "Payment already recorded", "order_id" to it.id) else fail("Payment id already used")
        }
        return createOrder(u, r, LocalDateTime.now())
    }

    private fun createOrder(u: User, r: Request, at: LocalDateTime): Map<String, Any?> {
        val kind: String
        val total: Int
        var items = emptyList<Item>()
        var variation: Variation? = null
        var ship = 0
        when (r["type"]) {
            "place_order" -> {
                val ids = r["product_ids"].split('|').map { it.trim() }.filter { it.isNotEmpty() }
                val qtys = r["quantity"].split('|').map { it.trim().toIntOrNull() ?: 0 }
                if (ids.isEmpty() || ids.size != qtys.size || qtys.any { it < 1 }) return fail("Invalid cart")
                val z = zone(r["ship_location"]) ?: zone(r["state"]) ?: return fail("We do not ship to this state")
                items = ids.mapIndexed { i, id ->
                    val b = book(id) ?: return fail("Unknown product $id")
                    if (b.stock < ids.indices.filter { ids[it] == id }.sumOf { qtys[it] }) return fail("${b.title} is out of stock")
                    Item(b.id, b.title, b.price, qtys[i], b.image)
                }
                for (it in items) book(it.productId)!!.let { b -> b.stock -= it.qty; b.sold += it.qty }
                ship = z.shipping.toDouble().roundToInt()   // orders are kept in whole rupees
                total = items.sumOf { it.price * it.qty } + ship
                carts.remove(u.id)
                kind = "book"
            }
            "subscription" -> {
                val v = mag.variations.find { it.variation_id == r["variation_id"] } ?: return fail("Unknown subscription plan")
                val paid = (r["price"].ifEmpty { r["amount"] }).toDoubleOrNull()?.toInt() ?: return fail("Invalid amount")
                if (paid < minPrice(v)) return fail("Amount is less than the plan price")
                if (v.medium == "digital" && orders.any { it.userId == u.id && it.variation?.medium == "digital" && it.activeAt(at) })
                    return fail("Digital subscription already taken!")
                variation = v
                total = paid
                kind = "subscription"
            }
            "donation" -> {
                total = (r["price"].ifEmpty { r["amount"] }).toDoubleOrNull()?.toInt() ?: 0
                if (total < 1) return fail("Invalid amount")
                if (r["name"].isEmpty()) return fail("Please enter your name")
                kind = "donation"
            }
            else -> return fail("Unknown payment type")
        }
        val o = Order(nextOrder++, u.id, kind, total, at, r["payment_id"], r.form - "token", items, variation, ship)
        orders += o
        if (kind != "donation") u.points += total / 100   // 1 point per 100 rupees spent
        val msg = when (kind) { "book" -> "Order placed successfully"; "subscription" -> "Subscription activated"; else -> "Thank you for your donation" }
        return ok(msg, msg, "order_id" to o.id, "orderTotal" to total.toString())
    }

    // ---- appointments and queries
    private fun bookAppointment(kind: String, r: Request): Any {
        val u = user(r) ?: return unauthorized
        listOf("name", "email", "phone", "gender", "age", "reason").firstOrNull { r[it].isEmpty() }?.let { return fail("Please enter $it") }
        if (!validEmail(r["email"])) return fail("Please enter a valid email")
        if (r["phone"].length != 10) return fail("Please enter a valid 10-digit phone number")
        if (r["age"].toIntOrNull()?.takeIf { it in 1..120 } == null) return fail("Please enter a valid age")
        val f = listOf("name", "email", "phone", "gender", "age", "reason").associateWith { if (it == "email") r[it].lowercase() else r[it] }
        val a = Appointment(nextAppointment++, kind, u.id, f, now())
        appointments += a
        return ok(mapOf("id" to a.id.toString()), "Appointment booked successfully")
    }

    private fun appointmentList(kind: String, r: Request): Any {
        val u = user(r) ?: return unauthorized
        return ok(appointments.filter { it.userId == u.id && it.kind == kind }.sortedByDescending { it.id }.map { a ->
            linkedMapOf("id" to a.id.toString(), "user_id" to a.userId, "name" to a.f["name"], "email" to a.f["email"],
                "phone" to a.f["phone"], "gender" to a.f["gender"], "age" to a.f["age"], "reason" to a.f["reason"], "created_at" to a.createdAt)
        })
    }

    private fun contactUs(r: Request): Any {
        val u = user(r) ?: return unauthorized
        if (r["name"].isEmpty() || r["message"].isEmpty()) return fail("Please enter your name and message")
        if (!validEmail(r["email"])) return fail("Please enter a valid email")
        if (r["phone"].length != 10) return fail("Please enter a valid 10-digit phone number")
        queries += linkedMapOf("user_id" to u.id, "name" to r["name"], "phone" to r["phone"], "email" to r["email"].lowercase(),
            "message" to r["message"], "created_at" to now())
        return ok(mapOf("id" to queries.size.toString()), "Query posted successfully")
    }

    // ---- the video service's search call (ChannelActivity)
    fun videoSearch(r: Request): Any = synchronized(this) {
        val max = (r["maxResults"].toIntOrNull() ?: 5).coerceIn(0, 50)
        // A channelId other than the seeded one gives an empty list, where YouTube would return
        // that channel's videos. No API key or OAuth token is checked, while YouTube refuses a
        // search request that carries neither.
        var list = if (r["channelId"].isNotEmpty() && r["channelId"] != seed.channelId) emptyList() else seed.videos
        // q is matched as a plain case-insensitive substring of title or description, so YouTube's
        // relevance search and its query operators, such as | for OR and - for exclusion, have no
        // effect here.
        if (r["q"].isNotEmpty()) list = list.filter { it.title.contains(r["q"], true) || it.description.contains(r["q"], true) }
        // Only "date" and "title" reorder the list. Any other order, including YouTube's default
        // "relevance" and also "rating", "viewCount" and "videoCount", leaves the seed order
        // untouched, where YouTube would rank by that criterion.
        list = when (r["order"]) { "date" -> list.sortedByDescending { it.publishedAt }; "title" -> list.sortedBy { it.title }; else -> list }
        // Only the first page is ever produced: pageToken is not read and no nextPageToken is
        // returned, so a client that pages through results gets the same items again. The type
        // parameter is also ignored, so every result is a video, where YouTube can also return
        // channels and playlists.
        val items = list.take(max).map { v ->
            val thumb = r.url(v.image)
            // All three thumbnail sizes carry the same URL, and no etag fields are written,
            // whereas YouTube gives each size its own image and adds etags to the response and to
            // every item.
            linkedMapOf("kind" to "youtube#searchResult", "id" to linkedMapOf("kind" to "youtube#video", "videoId" to v.id),
                "snippet" to linkedMapOf("publishedAt" to v.publishedAt, "channelId" to seed.channelId, "title" to v.title,
                    "description" to v.description, "thumbnails" to linkedMapOf("default" to mapOf("url" to thumb),
                        "medium" to mapOf("url" to thumb), "high" to mapOf("url" to thumb)),
                    "channelTitle" to "Udbodhan", "liveBroadcastContent" to "none", "publishTime" to v.publishedAt))
        }
        // totalResults here is the exact number of matches before the maxResults cut, whereas
        // YouTube reports an approximate count. resultsPerPage echoes the clamped maxResults even
        // when fewer items come back.
        linkedMapOf("kind" to "youtube#searchListResponse", "regionCode" to "IN",
            "pageInfo" to linkedMapOf("totalResults" to list.size, "resultsPerPage" to max), "items" to items)
    }
}
