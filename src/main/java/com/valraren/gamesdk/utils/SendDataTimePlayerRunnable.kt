/*
 * Counts play time in fixed steps on a Handler loop, reporting reportUnit seconds as whole minutes
 * each time the counter reaches it.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.Handler
import com.valraren.gamesdk.helper.SplayNetworkHelper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SendDataTimePlayerRunnable(private val isRunning: AtomicBoolean, private val totalPlayTimeInSeconds: AtomicInteger, private val intervalInSeconds: Int, private val reportUnit: Int, private val token: String, private val context: Context, private val handler: Handler) : Runnable {
    override fun run() {
        // When the flag is false the run returns without reposting, which ends the loop.
        if (!isRunning.get()) return

        // The first run happens as soon as it is posted, so one interval is credited before it has
        // elapsed.
        totalPlayTimeInSeconds.addAndGet(intervalInSeconds)

        //Send mỗi khi đủ reportUnit giây
        if (totalPlayTimeInSeconds.get() >= reportUnit) {
            // With an interval of 70 and a reportUnit of 300, the fifth run reaches 350 and sends
            // 5 minutes; the extra 50 seconds are lost to the reset.
            SplayNetworkHelper.getInstance()?.sendTimeUserPlay(reportUnit / 60, token, Utils.onSendDataTimePlayerSuccess(context), Utils.onSendDataTimePlayerError())

            totalPlayTimeInSeconds.set(0)  // Reset sau khi gửi
        }

        // Lặp lại sau intervalInSeconds giây
        handler.postDelayed(this, intervalInSeconds * 1000L)
    }
}
