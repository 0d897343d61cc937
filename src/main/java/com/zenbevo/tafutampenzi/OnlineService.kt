/*
 * Keeps the app running as a foreground service that shows a persistent, minimum-priority "Online"
 * notification while the service lives. onCreate builds the notification and passes it to
 * startForeground; on Android O and later it creates the notification channel first. onDestroy
 * cancels the notification. NOTIFICATION_ID is the foreground notification id, the cancel target
 * and the request code of the tap intent.
 */
package com.zenbevo.tafutampenzi

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class OnlineService : Service() {
    val NOTIFICATION_ID = 131


    override fun onCreate() {
        super.onCreate()

        notificationOnline()
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        removeNotification()
        super.onDestroy()
    }

    private fun removeNotification(){
        val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mNotificationManager.cancel(NOTIFICATION_ID)
    }

    private fun notificationOnline() {
        // From Android O a notification must name a registered channel, so the channel is created
        // first. Older versions ignore the channel id, so an empty string is enough there.
        val CHANNEL_ID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel()
        } else { "" }

        // pending intent so user can re-visit app
        val pendingIntent =
                PendingIntent.getActivity(this,
                    NOTIFICATION_ID, Intent(this, MainActivity::class.java), 0)

        // The two branches differ only in setCategory, which is applied from Lollipop on. Both
        // notifications are ongoing, hide the timestamp and open MainActivity when tapped.
        val notification =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setShowWhen(false)
                        .setContentTitle("Online")
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build()
                }
                else {
                    NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                        .setShowWhen(false)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Online")
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentIntent(pendingIntent)
                        .build()
                }
        // Promotes the service to the foreground, attaching this notification under
        // NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{

        val channelId = "TM"
        val channelName = "TM"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)

        // Configure the notification channel.
        notificationChannel.lightColor = Color.BLUE
        // Replaces the IMPORTANCE_HIGH given to the constructor, so the channel is registered with
        // IMPORTANCE_NONE.
        notificationChannel.importance = NotificationManager.IMPORTANCE_NONE
        // Private visibility hides the notification's content on a secure lock screen.
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager.createNotificationChannel(notificationChannel)

        return channelId
    }
}
