// Local stand-in for the OneSignal Android SDK 5 (not the real SDK): keeps the app id it is given in memory;
// no push service, so requestPermission only reports whether the system lets this app post notifications.
package com.onesignal

import android.app.NotificationManager
import android.content.Context
import android.util.Log

object OneSignal {
    var appId: String? = null
        private set
    private var context: Context? = null
    val notifications = Notifications()

    @JvmStatic
    fun initWithContext(context: Context, appId: String) {
        this.context = context.applicationContext
        this.appId = appId
        Log.i("OneSignal", "initWithContext $appId")
    }

    class Notifications {
        var permission = false
            private set

        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
            val nm = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            permission = nm?.areNotificationsEnabled() == true
            return permission
        }
    }
}
