/*
 * Shows notifications with a title, content, a Glide image and a timestamp, and marks each one as
 * read when it is tapped. The background comes from is_read: grey for "1", white for anything
 * else. A tap greys the row at once, hands the entry to the MarkRead listener, sets is_read to "1"
 * and asks the RecyclerView to rebind that row, so the grey background survives view recycling.
 */
package com.galrito.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.model.NotificationPojo
import com.udbodhan.rkm.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AllNotificationAdapter(val dataList: ArrayList<NotificationPojo>, var context: Context, var listner: MarkRead) : RecyclerView.Adapter<AllNotificationAdapter.ViewHolder>() {
    var appstatus: String? = null
    var notificationTime: String? = null

    /**
     * These fields are computed once, when the adapter is built, so today's date and the clock
     * time in result stay fixed while the list is on screen.
     */
    val c: Date = Calendar.getInstance().getTime()
    val df: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    val formattedDate: String = df.format(c)
    val time: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
    val result: String = time.format(Calendar.getInstance().getTime())
    var timeFormated: String = ""

    interface MarkRead {
        /**
         * Called before is_read is changed, so the listener still sees the entry's previous read
         * flag.
         */
        fun onNotificationClick(notification: NotificationPojo)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contentLayout = view.findViewById<LinearLayout>(R.id.contentLayout)
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var content: TextView = view.findViewById(R.id.content)
        var time: TextView = view.findViewById(R.id.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification_screen, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.content.text = dataList.get(position).content
        holder.title.text = dataList.get(position).title
        holder.time.text = dataList.get(position).notification_time
        Glide.with(context).load(dataList.get(position).image_url).into(holder.image)
        // notification_time must hold a date and a time separated by a space. With no space,
        // get(1) throws IndexOutOfBoundsException.
        val notificationtimeDateTime = dataList.get(position).notification_time.split(" ")
        val notificationDate = notificationtimeDateTime.get(0)
        val notificationTime1 = notificationtimeDateTime.get(1)
        try {
            val sdf = SimpleDateFormat("hh:mm:ss")
            val dt = sdf.parse(result)
            val sdfs = SimpleDateFormat("hh:mm a")
            timeFormated = sdfs.format(dt).toString() // formatted like 08:00 PM
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val currentTime = SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime())
        notificationTime = currentTime
        appstatus = "true"
        var sd = SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime())
        // Entered only when the date part differs from today's dd-MM-yyyy string. A date part in
        // any other pattern makes parse throw ParseException, which is not caught here.
        if (formattedDate != notificationDate) {
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val date = sdf.parse(notificationDate)
            val dates = sdf.parse(notificationDate)
            val outputFormat = SimpleDateFormat("MMM dd")
            val outputDate1 = outputFormat.format(date)
            val endD = outputFormat.format(dates)
            val outputFormat2 = SimpleDateFormat("yyyy")
            val outputDate2 = outputFormat2.format(dates)
        }
        // Sets the final time text, putting the date and the time on separate lines by replacing
        // every space with a line break.
        holder.time.text = dataList.get(position).notification_time.replace(" ", "\n")
        if (dataList[position].is_read == "1") {
            holder.contentLayout.setBackgroundResource(R.drawable.rounded_grey_back_image)
        } else {
            holder.contentLayout.setBackgroundResource(R.drawable.rounded_white_back_image)
        }

        holder.contentLayout.setOnClickListener {
            holder.contentLayout.setBackgroundResource(R.drawable.rounded_grey_back_image)
            // position is the one captured at bind time, so the listener and the read flag act on
            // the entry that was bound to this row.
            listner.onNotificationClick(dataList[position])
            dataList[position].is_read = "1"
            notifyItemChanged(position)
        }
    }

}
