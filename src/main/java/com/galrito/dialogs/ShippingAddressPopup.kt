/*
 * Shows a bottom-aligned dialog that holds a shipping address form filled in from SessionManager.
 * On confirm, it writes the edited values back to SessionManager and passes the same values to the
 * SetAddressDetail listener. showDialog builds a new Dialog on every call and assigns all the view
 * fields, so none of those fields can be read before it has run.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.galrito.healper.SessionManager
import com.udbodhan.rkm.R

//******************** @Dialog for shipping address details ***************************//

class ShippingAddressPopup(
    var c: Activity,
    private val listner: SetAddressDetail

) {

    /**
     * Stays null until showDialog runs, then holds the most recently built dialog, which both
     * click handlers dismiss.
     */
    var dialog: Dialog? = null
    lateinit var cancleTv: ImageButton
    lateinit var btnCancel : Button
    lateinit var setAddress: LinearLayout

    fun showDialog() {

        dialog = Dialog(c)
        dialog!!.requestWindowFeature(
            Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.shipping_address_popup_layout)
        // Touching outside the dialog and pressing Back both do nothing, so only setAddress or
        // cancleTv can close it.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        setAddress = dialog!!.findViewById(R.id.setAddress)
        cancleTv = dialog!!.findViewById(R.id.cancleTv)

        etState = dialog!!.findViewById(R.id.etState)
        etCity = dialog!!.findViewById(R.id.etCity)
        etPin = dialog!!.findViewById(R.id.etPin)
        etAddress = dialog!!.findViewById(R.id.etAddress)
        etName = dialog!!.findViewById(R.id.etName)
        etContact = dialog!!.findViewById(R.id.etContact)
        etEmail = dialog!!.findViewById(R.id.etEmail)


        // Each field is filled from a new SessionManager(c), so the form shows whatever was saved
        // last, including values saved by an earlier confirm.
        etName.setText( SessionManager(c).keyName)
        etContact.setText( SessionManager(c).keyMobile)
        etEmail.setText( SessionManager(c).keyEmail)
        etState.setText( SessionManager(c).state)
        etCity.setText( SessionManager(c).city )
        etPin.setText( SessionManager(c).pin)
        etAddress.setText( SessionManager(c).address)

        // set layout of dialog
        val window = dialog!!.window

        //--show the dialog at the bottom of the screen----//
        val wlp = window!!.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp

        // A transparent window background lets only the layout's own shape show.
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation

        dialog!!.show()

        setAddress.setOnClickListener{
            // Dismissing first is harmless because the EditText contents can still be read after
            // the dialog closes.
            dialog!!.dismiss()
            // The arguments go in the order name, email, contact, state, city, pin, address, which
            // is not the order in which the fields were filled above.
            SessionManager(c).setShippingAddress(
                etName.text.toString(),
                etEmail.text.toString(),
                etContact.text.toString(),
                etState.text.toString(),
                etCity.text.toString(),
                etPin.text.toString(),
                etAddress.text.toString()
            )
            // The listener gets the same strings that were just saved, in the parameter order
            // SetAddressDetail declares.
            listner.setAddress(
                etName.text.toString(),
                etEmail.text.toString(),
                etContact.text.toString(),
                etState.text.toString(),
                etCity.text.toString(),
                etPin.text.toString(),
                etAddress.text.toString()
            )
        }

        cancleTv.setOnClickListener {

            // Cancelling drops any edits: nothing is saved and the listener is not called.
            dialog!!.dismiss()

        }

    }
    interface SetAddressDetail{
        fun setAddress(
            name:String,
            email:String,
            phone:String,
            state:String,
            city:String,
            pin:String,
            address:String
        )
    }
    /**
     * Each of these is assigned only in showDialog, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var etState: EditText
    lateinit var etCity: EditText
    lateinit var etPin: EditText
    lateinit var etAddress: EditText
    lateinit var etName: EditText
    lateinit var etContact: EditText
    lateinit var etEmail: EditText
}
