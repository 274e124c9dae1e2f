/*
 * Shows a bottom-anchored dialog that the user cannot dismiss by touching outside or pressing
 * back. It collects a donation type, name, email, phone, PAN and address for a fixed price, then
 * passes them to PaymentActivity. showDialog builds the dialog, binds its views into the lateinit
 * fields and wires the book and close buttons, then fills both spinners through selectCategory and
 * selectDonation. The donation spinner's listener writes spDonationStr, which the book handler
 * checks first, so the views and that string are the state shared between setup and validation.
 * showDialog must run before anything reads the view fields, since they are only assigned there.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.galrito.activity.PaymentActivity
import com.galrito.utils.toast
import com.udbodhan.rkm.R

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * c is the activity that hosts the dialog and starts the payment screen; price is shown on the
 * dialog and forwarded unchanged as the "price" extra.
 */
class DonationPopup(var c: Activity, var price: String) {
    var dialog: Dialog? = null
    lateinit var book: LinearLayout
    lateinit var cancleTv: ImageButton
    lateinit var address: EditText
    lateinit var name: EditText
    lateinit var tvPrice: TextView
    lateinit var etEmail: EditText
    lateinit var etPhone: EditText
    lateinit var etPan: EditText
    /**
     * Five letters, four digits and one letter make ten characters, the same length the book
     * handler requires before applying this pattern.
     */
    val pan_pattern = "(([A-Za-z]{5})([0-9]{4})([a-zA-Z]))"
    lateinit var etMessage: EditText
    private val choiceList = ArrayList<String>()
    private val donationList = ArrayList<String>()
    lateinit var spChoice: Spinner
    lateinit var spDonation: Spinner
    private var spChoiceStr = "";
    /**
     * Stays empty until a real donation type is picked, and the book handler refuses to continue
     * while it is empty.
     */
    private var spDonationStr = "";

    fun showDialog() {
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.donation_popup_layout)
        dialog!!.setCanceledOnTouchOutside(false)
        // The dialog therefore closes only through the close button or a successful booking.
        dialog!!.setCancelable(false)
        book = dialog!!.findViewById(R.id.book)
        cancleTv = dialog!!.findViewById(R.id.cancleTv)
        name = dialog!!.findViewById(R.id.name)
        tvPrice = dialog!!.findViewById(R.id.tvPrice)
        etEmail = dialog!!.findViewById(R.id.etEmail)
        etPhone = dialog!!.findViewById(R.id.etPhone)
        etPan = dialog!!.findViewById(R.id.etPan)
        address = dialog!!.findViewById(R.id.address)
        etMessage = dialog!!.findViewById(R.id.etMessage)
        spChoice = dialog!!.findViewById(R.id.spChoice)
        spDonation = dialog!!.findViewById(R.id.spDonation)
        // Prefixes the price with the rupee sign, so a price of "500" displays as ₹500.
        tvPrice.text = "\u20b9$price"
        val window: Window = dialog!!.window!!
        val wlp: WindowManager.LayoutParams = window.attributes
        // Anchors the dialog to the bottom of the screen; the transparent background below lets
        // the layout's own shape show instead of the default dialog frame.
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation
        dialog!!.show()
        // Checks run in a fixed order and stop at the first failure, which gets an inline error
        // and focus; the donation type is reported by toast instead, since the spinner has no
        // error field.
        book.setOnClickListener {
            if (spDonationStr.isEmpty()) {
                c.toast("Please select donation type")
            } else if (name.text.toString().isEmpty()) {
                name.error = "Please Enter Name"
                name.requestFocus()
            } else if (etEmail.text.trim().toString().isEmpty()) {
                etEmail.error = "Please Enter Email"
                etEmail.requestFocus()
            } else if (!isValidEmail(etEmail.text.toString())) {
                etEmail.error = "Please Enter Valid Email"
                etEmail.requestFocus()
            } else if (etPhone.text.toString().isEmpty()) {
                etPhone.error = "Please Enter Mobile Number"
                etPhone.requestFocus()
            } else if (etPhone.text.toString().length != 10) {
                etPhone.error = "Please Enter Valid Mobile Number"
                etPhone.requestFocus()
            } else if (etPan.text.toString().isEmpty()) {
                etPan.error = "Please Enter Pan Number"
                etPan.requestFocus()
            } else if (etPan.text.toString().length != 10) {
                etPan.error = "Please Enter Valid Pan Number"
                etPan.requestFocus()
            } else {
                // Reached only with exactly ten characters, so find() can succeed only on the
                // whole string: "ABCDE1234F" passes, while "ABCD12345F" fails at the fifth
                // character.
                val pattern = Pattern.compile(pan_pattern)
                val pan = regex_matcher(pattern, etPan.text.toString())
                if (!pan) {
                    etPan.error = "Please Enter Pan Number"
                    etPan.requestFocus()
                } else if (address.text.toString().isEmpty()) {
                    address.error = "Please Enter Address"
                    address.requestFocus()
                } else {
                    // The dialog is dismissed before the payment screen starts, so it is gone when
                    // the user comes back.
                    dialog!!.dismiss()
                    val intent = Intent(c, PaymentActivity::class.java)
                    intent.putExtra("type", "donation")
                    intent.putExtra("name", name.text.toString())
                    intent.putExtra("email", etEmail.text.toString())
                    intent.putExtra("pan", etPan.text.toString())
                    intent.putExtra("phone", etPhone.text.toString())
                    intent.putExtra("price", price)
                    intent.putExtra("address", address.text.toString())
                    // The "message" extra carries the chosen donation type, for example "General
                    // Donation".
                    intent.putExtra("message", spDonationStr)
                    c.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                    c.startActivity(intent)
                }
            }
        }


        cancleTv.setOnClickListener {
            dialog!!.dismiss()
        }
        // The spinners are filled after show(); until the donation listener fires, spDonationStr
        // stays empty.
        selectCategory()
        selectDonation()
    }

    private fun selectCategory() {
        choiceList.add("Month")
        choiceList.add("Year")
        val categoryAdapter = ArrayAdapter(c, R.layout.new_spinner_item, choiceList)
        spChoice.adapter = categoryAdapter
        spChoice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                spChoice.setSelection(position)
                // Position 0 ("Month") clears spChoiceStr, and only position 1 stores its text.
                if (position > 0){
                spChoiceStr=spChoice.getSelectedItem().toString();
            }else{
                spChoiceStr="";
            }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun selectDonation() {
        donationList.add("Select Donation Type")
        donationList.add("General Donation")
        donationList.add("Donation for Mayer Seva")
        donationList.add("Donation for Udbodhan Patrika")
        donationList.add("Donation for Medical Dispensary")
        donationList.add("Donation for Medical Dispensary")
        val donation = ArrayAdapter(c, R.layout.new_spinner_item, donationList)
        spDonation.adapter = donation
        spDonation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                spDonation.setSelection(position)
                // Index 0 is the "Select Donation Type" placeholder and leaves spDonationStr
                // empty, so booking asks for a donation type until an entry is picked.
                if (position > 0) {
                    spDonationStr = spDonation.selectedItem.toString();
                } else {
                    spDonationStr = "";
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Null or empty input fails before the platform email pattern is applied.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    /**
     * find() accepts a match anywhere in the string, not only a whole-string match, so the book
     * handler's earlier length check is what limits it to the full input.
     */
    private fun regex_matcher(pattern: Pattern, string: String): Boolean {
        val matcher: Matcher = pattern.matcher(string)
        return if (matcher.find() && matcher.group(0) != null) {
            true
        } else {
            false
        }
    }
}
