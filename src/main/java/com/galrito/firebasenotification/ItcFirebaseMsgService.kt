/*
 * Handles Firebase Cloud Messaging events. A refreshed token is saved through SessionManager, and
 * each incoming message becomes a local notification that opens NotificationsActivity.
 * onMessageReceived first records the delivery time and a foreground flag in fields, then copies
 * title, message and type from the data payload. It then calls sendNotification and
 * handleDataMessage in that order. sendNotification reads the type field when it builds its
 * intent, so that field must be set before it runs. The count field numbers the notifications and
 * their PendingIntents; it lives in the service instance, so every new instance starts again at
 * zero.
 */
package com.galrito.firebasenotification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galrito.activity.NotificationsActivity
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.firebase.NotificationUtils
import com.udbodhan.rkm.R
import java.text.SimpleDateFormat
import java.util.Calendar

class ItcFirebaseMsgService : FirebaseMessagingService() {
    var intent: Intent? = null
    var builder: NotificationCompat.Builder? = null
    /**
     * This is the notification ID and PendingIntent request code for the next message. It starts
     * at 0 and rises by one after each notify.
     */
    private var count = 0

    /**
     * These fields are overwritten by every onMessageReceived call, so they hold only the latest
     * message's values.
     */
    var title: String?=null
    var msg: String?=null
    var type: String?=null
    var notificationTime: String?=null
    var appstatus: String?=null

    /**
     * Stores the new registration token as the device key; SessionManager commits it
     * synchronously.
     */
    override fun onNewToken(token: String) {
        SessionManager(this).setDevKey(token)

    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The delivery time is formatted as 24-hour hours and minutes, for example 14:05 for five
        // past two in the afternoon.
        val timeFormat = SimpleDateFormat("HH:mm")
        val deliveryTime = Calendar.getInstance().time
        notificationTime=timeFormat.format(deliveryTime)
        // appstatus holds "true" or "false" as text.
        appstatus=isAppForground(this).toString()

        // The title, body and type come from the message's data payload.
        title = remoteMessage.data["title"]
        msg = remoteMessage.data["message"]
        type = remoteMessage.data["type"]
        // A missing title or message key falls back to fixed placeholder text. A missing type
        // stays null and is put into the intent extra as null.
        sendNotification(title ?: "Title", msg ?: "Message...");
        // The notification above is posted whether or not the app is in front. handleDataMessage
        // only adds the in-app broadcast and the sound.
        handleDataMessage("New notification received")

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title   FCM title received.
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(title: String, messageBody: String) {

        val intent = Intent(applicationContext, NotificationsActivity::class.java)
        // With CLEAR_TOP, if NotificationsActivity is already in the task, the activities above it
        // are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The message type is carried as the "pushnotification" extra, so NotificationsActivity
        // can read it.
        intent.putExtra("pushnotification", type)
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Each notification's request code is
        // its ID, so it gets its own PendingIntent. FLAG_IMMUTABLE is required from API 31.
        val pendingIntent =
            PendingIntent.getActivity(this, count, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Channels exist only from API 26. Creating a channel again with an existing ID does not
        // change its importance, lights or vibration; only its name and description update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(Constants.CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_HIGH)
            // The channel description is replaced with each message's body.
            channel.description = messageBody
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            // The values are alternating off and on durations in milliseconds, starting with a 100
            // ms pause before the first buzz.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)
        }

        // The channel ID serves API 26 and above, while setPriority and setDefaults shape the
        // alert on older versions.
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, Constants.CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setSmallIcon(R.drawable.notification_logo)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_logo))
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setColor(Color.parseColor("#FFD600"))
            .setContentIntent(pendingIntent)
            .setChannelId(Constants.CHANNEL_ID)
            .setPriority(Notification.PRIORITY_HIGH)


        // Because count differs for each message, every notification gets its own ID and they
        // stack instead of replacing one another.
        notificationManager.notify(
            count /* ID of notification */,
            notificationBuilder!!.build()
        )
        // count is increased after notify, so the first message uses ID 0 and request code 0, the
        // second uses 1, and so on.
        count = count + 1
    }

    private fun handleDataMessage(data: String) {
        try {
            // The app adds its own broadcast and beep sound only when it is in the foreground. In
            // the background, nothing more happens here.
            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                // app is in foreground, broadcast the push message
                val pushNotification = Intent("pushNotification")
                pushNotification.putExtra("data", data)
                // A local broadcast with the action pushNotification reaches only receivers
                // registered in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)
                //play notification sound
                try {
                    // This builds a resource URI for R.raw.beeps in this package. A failure while
                    // building or playing it is caught and printed, and the broadcast already sent
                    // still stands.
                    val uri = Uri.parse(
                        "android.resource://"
                                + packageName + "/"
                                + R.raw.beeps
                    )
                    val ringtone = RingtoneManager.getRingtone(
                        applicationContext, uri
                    )
                    ringtone.play()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else { // If the app is in background, firebase itself handles the notification
                // Firebase itself handle
            }
        } catch (e: java.lang.Exception) {
            Log.e("ERROR", "Exception: " + e.message)
        }
    }


    //check app in foreground or not
    private fun isAppForground(mContext: Context): Boolean {
        val am = mContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // At most one running task is read. If that task's top activity belongs to another
        // package, the app counts as background; an empty list counts as foreground.
        val runningTasks = am.getRunningTasks(1)
        if (runningTasks.size > 0) {
            val topActivity = runningTasks[0].topActivity
            if (topActivity!!.packageName != mContext.packageName) {
                return false
            }
        }
        return true
    }

}
