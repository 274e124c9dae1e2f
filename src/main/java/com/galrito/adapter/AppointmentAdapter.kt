/*
 * Lists appointments with their creation date and reason, labelling each as a Diksha or doctor
 * appointment from the hosting AppointmentListActivity's calling_type. Tapping a row opens
 * AppointmentDetailsActivity with the appointment and a FROM extra, then plays a slide transition.
 * The context must be an AppointmentListActivity, or the casts throw ClassCastException.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.galrito.activity.AppointmentDetailsActivity
import com.galrito.activity.AppointmentListActivity
import com.galrito.model.AppointmentModel
import com.udbodhan.rkm.R

import java.io.Serializable
import java.text.SimpleDateFormat

class AppointmentAdapter(private var list: List<AppointmentModel>, private var context: Context) : RecyclerView.Adapter<AppointmentAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardView = view.findViewById<CardView>(R.id.cardView)
        var time = view.findViewById<TextView>(R.id.time)
        var typeName = view.findViewById<TextView>(R.id.typeName)
        var message = view.findViewById<TextView>(R.id.message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_diksha, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val selectedModel = list.get(position)

        // created_at must match yyyy-MM-dd HH:mm:ss or parse throws. It is shown as
        // day/month/year, with a two-digit day and month.
        val sourceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = sourceFormat.parse(selectedModel.created_at)
        val format2 = SimpleDateFormat("dd/MM/yyyy")
        val completed = format2.format(date)

        holder.time.setText(completed)
        holder.message.setText(selectedModel.reason)

        // Only the exact value DIKSHA gets the Diksha label; every other value, including null,
        // gets the doctor string resource.
        if ((context as AppointmentListActivity).calling_type == "DIKSHA") {
            holder.typeName.text = "Diksha Appointment"
        } else {
            holder.typeName.text = context.getString(R.string.Doctor_Appointment)
        }

        holder.itemView.setOnClickListener {
            val intent = Intent(context, AppointmentDetailsActivity::class.java)
            intent.putExtra("VAL", selectedModel as Serializable)
            // This test checks for DOCTOR instead, so FROM is DOCTOR only for that exact value and
            // DIKSHA for anything else.
            if ((context as AppointmentListActivity).calling_type == "DOCTOR") {
                intent.putExtra("FROM", "DOCTOR")
            } else {
                intent.putExtra("FROM", "DIKSHA")
            }

            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
