/*
 * Collects shipping contact details for a subscription, checks them in a fixed order, saves them
 * to the session, and then asks the user to confirm the price before opening PaymentActivity. The
 * four subscription extras read in onCreate are forwarded unchanged. The country code and name
 * come from the picker's change listener and are saved with the address. The payment intent reads
 * its contact values back from SessionManager, so the save must happen before the dialog.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galrito.healper.SessionManager
import com.galrito.utils.LoadingDialog
import com.galrito.utils.isValidEmail
import kotlinx.android.synthetic.main.activity_outside_country_address.*

class OutsideCountryAddressActivity : AppCompatActivity() {

    /* Loading Dialog */
    val loadingDialog by lazy { LoadingDialog(this) }
    // Nothing in this class reassigns it, yet it is saved with the address and forwarded as
    // ship_location.
    private var spLocationStr: String = ""

    private var delivery_medium: String = ""
    private var delivery_type: String = ""
    private var variation_id: String = ""
    private var subscription_duration: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outside_country_address)

        // All four extras must be present or onCreate throws. trim removes surrounding whitespace
        // before they are forwarded.
        delivery_medium = intent.getStringExtra("delivery_medium")!!.trim()
        delivery_type = intent.getStringExtra("delivery_type")!!.trim()
        variation_id = intent.getStringExtra("variation_id")!!.trim()
        subscription_duration = intent.getStringExtra("subscription_duration")!!.trim()


        // Name and email are prefilled from the last saved shipping details; phone and address
        // start blank.
        etName.setText(SessionManager(this).shipName)
        etEmail.setText(SessionManager(this).shipEmail)
        // onCountryPickerClick ignores its argument and only registers the listener.
        onCountryPickerClick(ccp)

        // The checks run top to bottom and stop at the first failure, which gets the error and
        // focus. With an empty name and a bad email, only the name error shows.
        setAddress.setOnClickListener {
            if (etName.text.toString().trim().isEmpty()) {
                etName.error = "Enter Name"
                etName.requestFocus()
                return@setOnClickListener
            }

            if (etPhone.text.toString().trim().isEmpty()) {
                etPhone.error = "Enter contact"
                etPhone.requestFocus()
                return@setOnClickListener
            } else {
                // Only the ends are trimmed, so "98765 4321" counts as 10 characters, inner space
                // included, and passes.
                if (etPhone.text.toString().trim().length < 10) {
                    etPhone.error = "Enter valid contact"
                    etPhone.requestFocus()
                    return@setOnClickListener
                }
            }

            if (etEmail.text.toString().trim().isEmpty()) {
                etEmail.error = "Enter email address"
                etEmail.requestFocus()
                return@setOnClickListener
            } else {
                if (!isValidEmail(etEmail.text.toString().trim())) {
                    etEmail.error = "Enter valid email address"
                    etEmail.requestFocus()
                    return@setOnClickListener
                }
            }


            if (etAddress.text.toString().trim().isEmpty()) {
                etAddress.error = "Enter shipping address"
                etAddress.requestFocus()
                return@setOnClickListener
            }


            // The checks used trimmed text, but the untrimmed text is saved. The country fields
            // keep whatever the listener last recorded, and their initial values if no change was
            // reported.
            SessionManager(this).setShippingAddress(
                etName.text.toString(), etEmail.text.toString(),
                etPhone.text.toString(), spLocationStr,
                selected_country_name, selected_country_code,
                etAddress.text.toString()
            )

            // The price extra must be an integer string: "499" becomes 499.0 and is forwarded as
            // "499.0", while "499.50" makes toInt throw. The dialog shows the raw string.
            val price = intent.getStringExtra("price")!!.toInt().toDouble()

            val msg = "Payable Price : \u20B9" + intent.getStringExtra("price")

            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Do you want to proceed?")
            builder.setMessage(msg)

            // Back and outside taps cannot close the dialog, so the user must choose Yes or No.
            builder.setCancelable(false)
            builder.setPositiveButton("Yes") { _, _ ->
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("type", "subscription")
                intent.putExtra("price", price.toString())

                intent.putExtra("variation_id", variation_id)
                intent.putExtra("delivery_medium", delivery_medium)
                intent.putExtra("delivery_type", delivery_type)
                intent.putExtra("subscription_duration", subscription_duration)

                intent.putExtra("name", SessionManager(this).shipName)
                intent.putExtra("email", SessionManager(this).shipEmail)
                intent.putExtra("phone", SessionManager(this).shipPhone)
                intent.putExtra("pin", SessionManager(this).pin)
                intent.putExtra("state", SessionManager(this).state)
                intent.putExtra("city", SessionManager(this).city)
                intent.putExtra("address", SessionManager(this).address)
                intent.putExtra("ship_location", spLocationStr)
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                // Finishing here means Back from payment skips this form.
                finish()
            }
            builder.setNeutralButton("No") { dialog, _ ->
                dialog.cancel()
            }
            val alertDialog: AlertDialog = builder.create()

            alertDialog.show()
        }
    }


    // These are declared after onCreate but are set when the object is constructed, so they exist
    // before onCreate runs.
    private var selected_country_code: String = ""
    private var selected_country_name: String = ""

    // Attaches the country listener; onCreate calls it, so every country the user picks is
    // recorded. Each call replaces the previous listener.
    fun onCountryPickerClick(view: View) {
        // Fires when the picker reports a change; the code includes the plus sign, as in "+44".
        ccp.setOnCountryChangeListener {
            selected_country_code = ccp.selectedCountryCodeWithPlus
            selected_country_name = ccp.selectedCountryName

            Log.d("@@@", "$selected_country_code $selected_country_name")
        }
    }

}
