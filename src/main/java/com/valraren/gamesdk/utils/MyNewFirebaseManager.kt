/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new registration token arrives,
 * it goes to AppsFlyer and is stored in SplayPrefHelper. When a message arrives, a title and body
 * are picked from the notification payload or the data map and passed, with the data map, to
 * showNotification. showNotification reads an optional "type" from the JSON in the "custom_data"
 * entry and adds popup extras to the app's launch intent only when that type is "SECURITY_ALERT".
 * It then wraps the intent in a PendingIntent and posts a notification on the
 * "general_notification" channel.
 */
package com.valraren.gamesdk.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R
import org.json.JSONException
import org.json.JSONObject

class MyNewFirebaseManager : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyNewFirebaseManager"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "onNewToken = $token")

        // Keep server uninstall tracking
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
        // The ?. call skips storing the token when getInstance returns null.
        SplayPrefHelper.getInstance(this)?.tokenFirebase = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        Log.d(TAG, "Data: ${remoteMessage.data}")
        Log.d(TAG, "body: ${remoteMessage.notification?.body}")
        Log.d(TAG, "title: ${remoteMessage.notification?.title}")

        // ✅ cố gắng lấy theo notification trước, nếu null thì lấy từ data
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]
            ?: "Thông báo"

        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]
            ?: ""

        // The whole data map is passed on so showNotification can read its "custom_data" entry.
        showNotification(title = title, body = body, data = remoteMessage.data)
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        Log.i(TAG, "showNotification")

        val bundle = Bundle()
        // Messages without a "custom_data" entry are shown as plain notifications.
        val customData = data["custom_data"] ?: "{}"

        // custom_data that is not valid JSON, like a missing "type", gives "".
        val type = try {
            // optString returns the default when "type" is absent, so {"type":"SECURITY_ALERT"}
            // gives SECURITY_ALERT while {} gives "".
            JSONObject(customData).optString("type", "")
        } catch (e: JSONException) {
            ""
        }
        Log.i(TAG, "type = $type")

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)!!.apply {
            if (type == "SECURITY_ALERT") {
                Log.i(TAG, "type1 = $type")
                bundle.putString("fragment_name", "popup_notify_app")
                bundle.putString("title_dialog", title)
                bundle.putString("message_dialog", body)
                putExtras(bundle)

                // With CLEAR_TOP and SINGLE_TOP together, an already running instance of the
                // launch activity is brought forward and the activities above it are finished.
                // That instance receives these extras through onNewIntent rather than being
                // recreated.
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            } else {
                Log.i(TAG, "type = $type")
            }
        }

        Log.i(TAG, "component = ${launchIntent.component}")
        Log.i(TAG, "extras = ${launchIntent.extras}")

        // A request code from the current time, truncated to its low 32 bits, makes each
        // PendingIntent distinct, so FLAG_UPDATE_CURRENT does not overwrite the extras of earlier
        // notifications. Apps targeting Android 12 and later must state mutability, hence
        // FLAG_IMMUTABLE on that branch.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // repeating this on every message has no further effect. IMPORTANCE_HIGH lets the
            // notification show as a heads-up alert on Android 8 and later.
            val ch = NotificationChannel(
                "general_notification",
                "General",
                NotificationManager.IMPORTANCE_HIGH
            )
            nm.createNotificationChannel(ch)
        }

        val builder = NotificationCompat.Builder(this, "general_notification")
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // A time-based id gives each message its own notification instead of replacing the
        // previous one; two messages in the same millisecond would share an id.
        nm.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
