/*
 * Lists the orders passed in by the caller as a serialized ArrayList under the "ORDERS" extra, in
 * a vertical RecyclerView backed by DetailOrderAdapter; it makes no network calls.
 */
package com.galrito.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrito.adapter.DetailOrderAdapter
import com.galrito.model.OrderPojo
import kotlinx.android.synthetic.main.activity_details_orders.*

class DetailsOrdersActivity : AppCompatActivity() {

    private var orderList: ArrayList<OrderPojo> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_orders)

        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // The caller must supply this extra; if it is missing, the cast of null fails and the
        // screen cannot open.
        orderList = intent.getSerializableExtra("ORDERS") as ArrayList<OrderPojo>
        val llm = LinearLayoutManager(this)
        orderRecyclerview.layoutManager = llm
        // Tells the RecyclerView that its size does not change with the adapter's contents.
        orderRecyclerview.setHasFixedSize(true)

        val orderAdapter = DetailOrderAdapter(orderList, this)
        orderRecyclerview.adapter = orderAdapter

    }
}
