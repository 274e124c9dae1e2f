/*
 * Lists notifications in cards that show a title, the content and a date label taken from each
 * item's notification_time. That string is expected to be a dd-MM-yyyy date and a clock time
 * separated by a space. Items dated on the day the adapter was built show the raw date part, and
 * other items show a month-and-day label. Binding also writes time strings into the fields
 * timeFormated, notificationTime and appstatus. The context must be an Activity, because card
 * width comes from its display.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.model.NotificationPojo
import com.udbodhan.rkm.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NoticeAdapter(
    private val dataList: ArrayList<NotificationPojo>,
    var context: Context
) : RecyclerView.Adapter<NoticeAdapter.ViewHolder>() {




    fun getDataList():ArrayList<NotificationPojo>{
        return this.dataList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notifice, parent, false)
        return ViewHolder(view)
    }

    /**
     * The current day is captured once per adapter instance, and every bind compares against this
     * same day string.
     */
    val c = Calendar.getInstance().time
    val df = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    val formattedDate = df.format(c)



    val time = SimpleDateFormat("HH:mm:ss")
    /**
     * result holds the clock reading at construction as HH:mm:ss, and the try block in bind parses
     * it.
     */
    val result: String = time.format(Calendar.getInstance().time)

    var timeFormated: String = ""

    var notificationTime: String? = null
    var appstatus: String? = null



    override fun getItemCount(): Int {
        return dataList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contentLayout: LinearLayout = view.findViewById(R.id.contentLayout)
        var title: TextView = view.findViewById(R.id.title)
        var content: TextView = view.findViewById(R.id.content)

        var time: TextView = view.findViewById(R.id.time)

    }


    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        holder.content.setText(dataList.get(i).content)
        holder.title.text = dataList.get(i).title
        // Shows the text before the first space, which is the date part; the branch at the end
        // replaces it when the item is not from the construction day.
        holder.time.text = dataList.get(i).notification_time.split(" ")[0]


        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager
            .defaultDisplay
            .getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels * 4 / 5
        holder.contentLayout.layoutParams.width = width


        val notiTime = dataList[i].notification_time
        val notidate = notiTime.split(" ")[0]
        // Index 1 needs a space in notification_time; a value without one throws
        // IndexOutOfBoundsException.
        val notisTime = notiTime.split(" ")[1]

        try {
            val sdf = SimpleDateFormat("hh:mm:ss")
            val date = sdf.parse(result)
            val sdfs = SimpleDateFormat("hh:mm a")
            // Parses result and reformats it as hours and minutes with an AM/PM marker; a
            // ParseException is only printed and leaves the previous value in timeFormated.
            timeFormated = sdfs.format(date).toString()

        } catch (e: ParseException) {
            e.printStackTrace()
        }


        val sdfs = SimpleDateFormat("HH:mm")
        val result1: String = sdfs.format(Calendar.getInstance().time)

        notificationTime = result1
        appstatus = "true"

        val sm = SimpleDateFormat("HH:mm")
        val dt1 = sm.format(Calendar.getInstance().time)


        // This is a plain string comparison of two dd-MM-yyyy texts, so any difference, including
        // the year, switches the label to month and day; for example, an item dated 3 May shows
        // May 03.
        if (formattedDate != notidate) {
            val inputFormat = SimpleDateFormat("dd-MM-yyyy")
            val outputFormat = SimpleDateFormat("MMM dd")
            val outputFormatTime = SimpleDateFormat("yyyy")

            var date: Date? = null
            var year: String? = null
            var outputDateStr: String? = null
            var outputDateStrTime: String? = null

            // A notidate that does not match dd-MM-yyyy makes parse throw here, outside the try
            // above.
            date = inputFormat.parse(notidate)
            val d = inputFormat.parse(notidate)
            outputDateStr = outputFormat.format(date!!)
            outputDateStrTime = outputFormat.format(d!!)
            year = outputFormatTime.format(d)
            holder.time.text = outputDateStr

        }

    }


}
