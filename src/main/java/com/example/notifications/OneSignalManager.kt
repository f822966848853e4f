/*
 * Sets up OneSignal push notifications and turns taps on them into in-app deep links. The
 * initialize method checks the app id, then checks Google Play Services on an IO coroutine, then
 * posts SDK setup to the main thread. That setup registers a foreground-display listener and a
 * click listener. Both listeners read post_id and post_url from the notification's additional
 * data, falling back to the launch URL, and save the notification through the repository. Only the
 * click listener emits a NotificationDeepLink on a shared flow for collectors. Two volatile flags
 * stop repeat setup and are cleared on failure so a later call can retry, and syncPushSubscription
 * does nothing until setup has finished.
 */
package com.example.notifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.data.repository.ScienceMasterRepository
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object OneSignalManager {

    private const val TAG = "OneSignalManager"
    const val ONESIGNAL_APP_ID = "ONESIGNAL_APP_ID_PLACEHOLDER"

    /**
     * SupervisorJob keeps one failed repository save from cancelling the other coroutines launched
     * here; IO suits the Play Services check and the database writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OneSignal setup and listener registration are posted to the main looper through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun resolvedAppId(): String {
        return ONESIGNAL_APP_ID
            .takeIf { it.isNotBlank() && it != "YOUR_ONESIGNAL_APP_ID" }
            ?: ONESIGNAL_APP_ID
    }

    /**
     * True only when the id is non-blank and differs from the sentinel "YOUR_ONESIGNAL_APP_ID".
     */
    fun isConfigured(): Boolean {
        val appId = resolvedAppId()
        return appId.isNotBlank() && appId != "YOUR_ONESIGNAL_APP_ID"
    }

    /**
     * With replay 0, a collector sees only links emitted after it subscribes, and a link emitted
     * with no subscriber is dropped. The buffer of 4 lets tryEmit succeed without suspending while
     * slow collectors catch up; past that, tryEmit returns false and the link is lost.
     */
    private val _deepLinkEvents = MutableSharedFlow<NotificationDeepLink>(
        replay = 0,
        extraBufferCapacity = 4
    )
    val deepLinkEvents: SharedFlow<NotificationDeepLink> = _deepLinkEvents.asSharedFlow()

    /**
     * The Boolean from tryEmit is ignored, so the drop rules above apply silently.
     */
    fun emitDeepLink(deepLink: NotificationDeepLink) {
        _deepLinkEvents.tryEmit(deepLink)
    }

    /**
     * Volatile makes the main-thread write visible to callers on other threads, such as
     * syncPushSubscription.
     */
    @Volatile
    private var isInitialized = false
    @Volatile
    private var initStarted = false

    fun initialize(context: Context, repository: ScienceMasterRepository) {
        // A call made while setup is running or after it has finished does nothing.
        if (isInitialized || initStarted) return

        val appId = resolvedAppId()
        if (appId.isBlank() || appId == "YOUR_ONESIGNAL_APP_ID") {
            Log.i(TAG, "OneSignal App ID is placeholder ($ONESIGNAL_APP_ID). Configure ONESIGNAL_APP_ID to enable push notifications.")
            return
        }
        // Set before the async work starts so calls made during it return early.
        initStarted = true
        val appContext = context.applicationContext

        scope.launch {
            // Push init is skipped on devices without Google Play Services; a failed check counts as missing.
            val gmsStatus = try {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
            } catch (_: Throwable) {
                ConnectionResult.SERVICE_MISSING
            }
            if (gmsStatus != ConnectionResult.SUCCESS) {
                Log.i(
                    TAG,
                    "Google Play Services unavailable (code=$gmsStatus); skipping OneSignal push init."
                )
                // Cleared so a later initialize call can try again, for example once Play Services
                // becomes available.
                initStarted = false
                return@launch
            }

            mainHandler.post {
                // Checked again on the main thread in case an earlier posted setup already
                // finished.
                if (isInitialized) return@post
                try {
                    OneSignal.Debug.logLevel = LogLevel.NONE
                    OneSignal.initWithContext(appContext, appId)

                    OneSignal.Notifications.addForegroundLifecycleListener(object : INotificationLifecycleListener {
                        override fun onWillDisplay(event: INotificationWillDisplayEvent) {
                            val oneSignalNotification = event.notification
                            val data = oneSignalNotification.additionalData
                            // optInt gives 0 when the key is missing or not a number, and takeIf
                            // turns 0 or negatives into null. For example, post_id 42 gives 42,
                            // while an absent key gives null.
                            val postId = data?.optInt("post_id", 0)?.takeIf { it > 0 }
                            // A missing or blank post_url falls back to the notification's
                            // launchURL, which may itself be null.
                            val postUrl = data?.optString("post_url", "").takeIf { !it.isNullOrBlank() }
                                ?: oneSignalNotification.launchURL

                            scope.launch {
                                // The save runs on the IO scope, so display() below does not wait
                                // for it. A missing id falls back to the current time in
                                // milliseconds.
                                repository.saveNotification(
                                    notificationId = oneSignalNotification.notificationId ?: System.currentTimeMillis().toString(),
                                    title = oneSignalNotification.title ?: "Science Master",
                                    message = oneSignalNotification.body ?: "",
                                    articleId = postId,
                                    articleUrl = postUrl,
                                    imageUrl = oneSignalNotification.bigPicture
                                )
                            }

                            event.notification.display()
                        }
                    })

                    OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                        override fun onClick(event: INotificationClickEvent) {
                            val oneSignalNotification = event.notification
                            val data = oneSignalNotification.additionalData
                            val postId = data?.optInt("post_id", 0)?.takeIf { it > 0 }
                            val postUrl = data?.optString("post_url", "").takeIf { !it.isNullOrBlank() }
                                ?: oneSignalNotification.launchURL
                            val title = oneSignalNotification.title

                            scope.launch {
                                repository.saveNotification(
                                    notificationId = oneSignalNotification.notificationId ?: System.currentTimeMillis().toString(),
                                    title = title ?: "Science Master",
                                    message = oneSignalNotification.body ?: "",
                                    articleId = postId,
                                    articleUrl = postUrl,
                                    imageUrl = oneSignalNotification.bigPicture
                                )
                            }

                            // Emit a deep link only when there is a post to open
                            if (postId != null || !postUrl.isNullOrBlank()) {
                                // tryEmit is used because this callback cannot suspend.
                                _deepLinkEvents.tryEmit(
                                    NotificationDeepLink(
                                        articleId = postId,
                                        articleUrl = postUrl,
                                        title = title
                                    )
                                )
                            }
                        }
                    })

                    // Set only after both listeners are registered. Any exception before this
                    // point clears initStarted instead, so initialize can retry.
                    isInitialized = true
                } catch (t: Throwable) {
                    initStarted = false
                    Log.w(TAG, "OneSignal init skipped: ${t.message}")
                }
            }
        }
    }

    fun syncPushSubscription(enabled: Boolean) {
        // Calls made before the async setup completes are dropped rather than queued.
        if (!isInitialized) return
        // Errors from opting in or out are swallowed, so the caller gets no sign that the
        // subscription change failed.
        try {
            if (enabled) {
                OneSignal.User.pushSubscription.optIn()
            } else {
                OneSignal.User.pushSubscription.optOut()
            }
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }
}
