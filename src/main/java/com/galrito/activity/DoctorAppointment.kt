/*
 * A small hub screen for doctor appointments. Tapping the header row closes it with a slide-out
 * animation. The other two rows open either the appointment list or the booking screen. Both
 * forward intents carry the extra FROM set to DOC, so each target screen receives the same caller
 * tag.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

class DoctorAppointment : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_appointment)
        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            // The exit animation is set before finish(), so closing plays right_in and left_out
            // instead of the default transition.
            overridePendingTransition(
                R.anim.right_in,
                R.anim.left_out
            )
            finish()
        }
        findViewById<LinearLayout>(R.id.prev_appo)
            .setOnClickListener {
                val intent = Intent(
                    this,
                    AppointmentListActivity::class.java
                )
                intent.putExtra("FROM", "DOC")
                startActivity(intent)
                // Called right after startActivity so the forward transition uses these
                // animations; the booking row below repeats the same pattern.
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
            }
        findViewById<LinearLayout>(R.id.book)
            .setOnClickListener {
                val intent =
                    Intent(this, AppointmentActivity::class.java)
                intent.putExtra("FROM", "DOC")
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
            }
    }
}
