/*
 * A bound service that fronts native session controllers. onBind builds the notification from the
 * "NotificationMessage" extra. startSession needs that notification, because it promotes the
 * service to the foreground with it. The start and stop requests each store one callback.
 * startCallback and stopCallback fire that callback and then clear it. Native state is created in
 * onCreate and deleted in onDestroy, so every external call falls between those two.
 */
package com.sytenia.background.breadcrumb

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.sytenia.background.Notifier
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class SessionManagerService : Service(), CoroutineScope {

    private var message: String = ""
    private var notification: Notification? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Holds one pending callback at a time. A new startSession replaces an earlier one that has
     * not yet been answered.
     */
    var startSessionCallback: ((Boolean) -> Unit)? = null
    var stopSessionCallback: ((Boolean) -> Unit)? = null

    private val binder = SessionManagerBinder()

    private val notifier by lazy {
        Notifier(this)
    }

    inner class SessionManagerBinder : Binder() {
        fun getService() = this@SessionManagerService
    }

    override fun onBind(intent: Intent?): IBinder? {
        intent?.let {
            // Falls back to a default text when the extra is absent, so the notification always
            // has a message.
            message = intent.getStringExtra("NotificationMessage")
                ?: "Session in progress"
            notification = notifier.createNotification(1, null, message)
        }
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        initializeSessionService(this)
    }

    override fun onDestroy() {
        deleteNativeSessionService()
        super.onDestroy()
    }

    fun startSession(sessionInfo: SessionInfo, callback: (Boolean) -> Unit) {
        startForeground(1, notification)
        startSessionCallback = callback

        // If the native controller can't be created, the callback gets false at once. Otherwise it
        // stays stored until startCallback is called.
        if (createSessionController(sessionInfo)) {
            startSessionController(sessionInfo.context)
        } else {
            startCallback(false)
        }
    }

    /**
     * Fires the callback at most once. A repeated call with no new startSession finds null and
     * does nothing.
     */
    fun startCallback(status: Boolean) {
        startSessionCallback?.invoke(status)
        startSessionCallback = null
    }

    fun stopSession(
        sessionContext: String,
        callback: (Boolean) -> Unit
    ) {
        stopSessionCallback = callback
        stopSessionController(sessionContext)
    }

    fun stopCallback(status: Boolean) {
        stopSessionCallback?.invoke(status)
        stopSessionCallback = null
    }

    fun querySession(sessionContext: String): SessionState = querySessionController(sessionContext)

    fun activeSessionsEnded() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    external fun initializeSessionService(context: Context)
    external fun deleteNativeSessionService()

    external fun createSessionController(sessionInfo: SessionInfo): Boolean
    external fun startSessionController(sessionContext: String)
    external fun stopSessionController(sessionContext: String)
    external fun querySessionController(sessionContext: String): SessionState
}
