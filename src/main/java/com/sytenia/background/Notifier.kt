/*
 * Builds and posts low-importance notifications that carry the app's label and icon. The
 * application label serves as channel id, channel name, description, fallback title and group, so
 * every notification shares one channel and one group. createNotification makes sure the channel
 * exists, fills a fresh builder and lets the caller adjust it before building. postNotification
 * then hands the result to the notification manager under the same id.
 */
package com.sytenia.background

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class Notifier(private val context: Context) {
    private val TAG = "Notifier"

    // A new builder is created on every access.
    @Suppress("DEPRECATION")
    private val notificationBuilder: NotificationCompat.Builder
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id here must equal the one registered in createNotificationChannel, or
            // Android O and later will not show the notification.
            NotificationCompat.Builder(context, channelName)
        } else
            NotificationCompat.Builder(context)

    private val channelName: String
        get() {
            val applicationInfo = context.applicationInfo
            return context.packageManager.getApplicationLabel(applicationInfo).toString()
        }

    private val applicationIconId: Int
        get() = context.applicationInfo.icon

    /**
     * Runs before every notification, and re-creating a channel that already exists does not reset
     * the user's changes to it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = channelName
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel =
                NotificationChannel(channelName, channelName, importance).apply {
                    description = channelName
                    enableVibration(false)
                }
            // Register the channel with the system
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // getSystemService may return null, in which case no channel is registered.
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    fun createNotification(
        id: Int,
        title: String?,
        message: String,
        also: ((NotificationCompat.Builder) -> Unit)? = null
    ): Notification {
        createNotificationChannel()
        val channelName: String = channelName
        val builder = notificationBuilder
            .apply {
                setSmallIcon(applicationIconId)
                setContentTitle(title ?: channelName)
                setContentText(message)
                // Zero-padding makes string order follow numeric order: 7 becomes "0000000007" and
                // sorts before 12 as "0000000012".
                setSortKey(id.toString().padStart(10, '0'))
                setGroup(channelName)
                // A pattern holding only a zero delay has no on-period, so nothing vibrates before
                // O; from O onward the channel's disabled vibration applies.
                setVibrate(longArrayOf(0))
            }
        // Runs after the defaults are set, so the caller can override any of them.
        also?.invoke(builder)
        return builder.build()
    }

    @SuppressLint("MissingPermission")
    fun postNotification(id: Int, title: String, message: String) {
        val builder = createNotification(id, title, message)
        with(NotificationManagerCompat.from(context)) {
            // notificationId is a unique int for each notification that you must define
            notify(id, builder)
        }
    }
}
