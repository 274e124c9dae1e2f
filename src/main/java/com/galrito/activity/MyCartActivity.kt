/*
 * Shows the stored cart, keeps a running total plus pipe-joined quantity and product id strings,
 * and passes them on to the order screen. onCreate builds these values from the SessionManager
 * cart list, and onChangeItem rebuilds them from the adapter's modified list whenever CartAdapter
 * reports a change, so the place-order click sends the totals as of the last change.
 * ShippingAddressPopup calls setAddress to fill in the address text.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrito.adapter.CartAdapter
import com.galrito.dialogs.ShippingAddressPopup
import com.galrito.healper.SessionManager
import com.galrito.model.CartPojo
import com.galrito.utils.LoadingDialog
import java.text.DecimalFormat

class MyCartActivity : AppCompatActivity(), ShippingAddressPopup.SetAddressDetail, CartAdapter.OnChangeCartItem {
    val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Pipe-joined in cart order, in step with quantity; for ids 5 and 9 with quantities 2 and 1
     * these become "5|9" and "2|1".
     */
    private var product_ids = ""
    private var quantity = ""
    /**
     * Sum of price times qty over all items, in whole units; with prices 100 and 250 at quantities
     * 2 and 1 it is 450.
     */
    private var price = 0
    /**
     * Formats the total with grouping separators and no fraction digits; an empty cart shows 0.
     */
    private val formatter = DecimalFormat("#,##,##,##,##,##,##0")
    lateinit var cartAdapter : CartAdapter
    lateinit var modifiedCartList : ArrayList<CartPojo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_cart)

        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        // Any exception while reading the stored cart falls back to an empty list, leaving price 0
        // and both joined strings empty.
        val cartList = try {
            SessionManager(this).getCartList
        } catch (e: Exception) {
            ArrayList<CartPojo>()
        }
        for (i in cartList.indices) {

            price += cartList[i].price.toInt()*cartList[i].qty.toInt()
            // The first item is appended without a separator, so the joined strings never start
            // with a pipe.
            if (i == 0) {
                quantity += cartList[i].qty
                product_ids += cartList[i].product_id
            } else {
                quantity += "|" + cartList[i].qty
                product_ids += "|" + cartList[i].product_id
            }
        }
        findViewById<TextView>(R.id.totalPrice).text = "Total ₹" + formatter.format(price)

        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.cartRecyclerview).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.cartRecyclerview).setHasFixedSize(true)
        cartAdapter = CartAdapter(cartList, this, this)
        findViewById<RecyclerView>(R.id.cartRecyclerview).adapter = cartAdapter

        findViewById<LinearLayout>(R.id.placeOrder).setOnClickListener {
            modifiedCartList = cartAdapter.getModifiedCartList() as ArrayList<CartPojo>
            val intent = Intent(this, AddEditShippingAddressOrderActivity::class.java)
            intent.putExtra("type", "place_order")
            intent.putExtra("totalCartPrice", price.toString())
            intent.putExtra("quantity", quantity)
            intent.putExtra("product_ids", product_ids)
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.changeAddress).setOnClickListener {
            val showShippingAddress = ShippingAddressPopup(this, this)
            showShippingAddress.showDialog()
        }
    }

    /**
     * Resets all three totals before recomputing, because the loop only appends and adds; without
     * the reset, each change would add to the previous sums.
     */
    override fun onChangeItem() {

        modifiedCartList= cartAdapter.getModifiedCartList() as ArrayList<CartPojo>
        price = 0
        quantity = ""
        product_ids = ""
        for (i in modifiedCartList.indices) {

            price += modifiedCartList[i].price.toInt()*modifiedCartList[i].qty.toInt()
            if (i == 0) {
                quantity += modifiedCartList[i].qty
                product_ids += modifiedCartList[i].product_id
            } else {
                quantity += "|" + modifiedCartList[i].qty
                product_ids += "|" + modifiedCartList[i].product_id
            }
        }
        findViewById<TextView>(R.id.totalPrice).text = "Total ₹" + formatter.format(price)
    }

    override fun setAddress(name: String, email: String, phone: String, state: String, city: String, pin: String, address: String) {
        // Name, phone and email are read from SessionManager's stored shipping fields; only
        // address, city, state and pin come from the arguments.
        findViewById<TextView>(R.id.txtAddress).text = "\nName - " + SessionManager(this@MyCartActivity).shipName + "\n" + address + "\n" + city + ", " + state + ", " + pin + "\nPhone - " + SessionManager(this@MyCartActivity).shipPhone + "\nEmail - " + SessionManager(this@MyCartActivity).shipEmail
    }
}
