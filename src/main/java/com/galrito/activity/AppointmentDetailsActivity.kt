/*
 * Shows one appointment read-only from what the intent carries. The "FROM" extra picks the doctor
 * or diksha labels, and the serialized "VAL" extra supplies the AppointmentModel whose fields fill
 * the text views. The back row finishes the activity with a slide transition.
 */
package com.galrito.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.galrito.model.AppointmentModel
import kotlinx.android.synthetic.main.activity_diksha_appointment_details.*

class AppointmentDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diksha_appointment_details)
        // Only the exact value "DOCTOR" selects the doctor labels, and any other value or no extra
        // at all shows the diksha ones.
        if (intent.getStringExtra("FROM") == "DOCTOR")
        {
            type.text = getString(R.string.Doctor_Appointment)
            messageTxt.text = "Your query"
        }else
        {
            type.text = "Diksha Appointment"
            messageTxt.text =   "Why do you need a diksha's appointment?"
        }

        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        // The cast requires "VAL" to hold an AppointmentModel, and it throws if the extra is
        // missing or of another type.
        val appointmentModel : AppointmentModel = intent.getSerializableExtra("VAL") as AppointmentModel

        name.text = appointmentModel.name
        email.text = appointmentModel.email
        phone.text = appointmentModel.phone
        gender.text = appointmentModel.gender
        age.text = appointmentModel.age
        message.text = appointmentModel.reason


    }
}
