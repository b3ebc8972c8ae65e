/*
 * Handles the app's SMS broadcasts. One receiver handles the sent and delivery results of texts
 * this app sent, one handles incoming texts, and one handles MMS notices. The first two work off
 * the main thread: goAsync keeps each broadcast open while the repository's executor stores the
 * change, and a finally block finishes it. After each stored change, the open Messages screen is
 * refreshed. An incoming text may also be relayed on when it comes from the device's own number.
 */
package dev.dalsavik.messages

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.actions.DispatchAction
import app.chat.AppLog
import dev.dalsavik.App
import kotlin.jvm.internal.Ref
import sms.ActionStep
import sms.PendingResultFinisher
import sms.SmsCallback
import sms.StatusIntentHandler

/** Sent and delivery results of this app's texts (the `robotos-sms://` PendingIntents). */
class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts whose data doesn't parse as one of this app's callbacks are ignored before
        // any work starts.
        val callback = SmsCallback.parse(intent.dataString) ?: return
        val app = context.applicationContext as App
        val repository = app.sms
        // The result code is read before goAsync(), which detaches it from the receiver.
        val code = resultCode
        val pending = goAsync()
        // The repository is changed only on its own executor; the pending result is finished in
        // finally, so a failure still ends the broadcast.
        repository.executor.execute {
            try {
                val settled = Ref.BooleanRef()
                val handler = StatusIntentHandler(intent, callback, code, repository, settled)
                @Suppress("UNCHECKED_CAST")
                repository.applyStatus(callback) { handler.invoke(it) as sms.TextMessage }
                // The refresh comes after the status is stored, so the screen reloads the new
                // state.
                MessagesActivity.refreshOpen()
            } catch (error: Exception) {
                AppLog.log("sms: status not applied: ${error.message}")
            } finally {
                PendingResultFinisher(pending, 2).invoke()
            }
        }
    }

    companion object {
        @JvmField
        val ID = 2
    }
}

/**
 * Received texts: stored in their thread, shown in notification 204, and relayed to Hermes
 * when relay is on and the text comes from the user's own number.
 */
class SmsIncomingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // As the default SMS app a text arrives twice (SMS_DELIVER and SMS_RECEIVED): one is kept.
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION &&
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        ) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // A broadcast with no message parts stops here, before goAsync, so no pending result is
        // left open.
        if (parts.isEmpty()) return
        val app = context.applicationContext as App
        val pending = goAsync()
        // A long text arrives in several parts. The sender and time are taken from the first part,
        // and the bodies of all parts are joined in order.
        val address = parts[0].displayOriginatingAddress.orEmpty()
        val body = parts.joinToString("") { ActionStep(1).invoke(it) as String? ?: "" }
        val time = parts[0].timestampMillis
        app.sms.executor.execute {
            try {
                app.sms.receive(address, body, time)
                MessagesActivity.refreshOpen()
                // Storage and the refresh come first, so a failed notification or relay doesn't
                // lose the text.
                notify(app, address, body)
                val device = app.store.current().device
                val own = device.phoneNumber.filter { it.isDigit() }
                // The sender must end with the last 10 digits of the device's own number. Own "+1
                // 555 010 2000" gives "5550102000", which "+15550102000" matches. The relay is
                // skipped when no own number is set.
                if (device.enabled && device.relayTexts && own.isNotEmpty() &&
                    address.filter { it.isDigit() }.endsWith(own.takeLast(10))
                ) {
                    // runCatching keeps a failed relay from reaching the outer catch; it updates
                    // the relay status and the log instead.
                    runCatching { DispatchAction(22, app.hermes.client(), body).invoke() }
                        .onSuccess { app.textRelay.status = "Last text relayed ${java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date())}" }
                        .onFailure { app.textRelay.status = "Relay failed: ${it.message}"; AppLog.log("sms: relay failed: ${it.message}") }
                }
            } catch (error: Exception) {
                AppLog.log("sms: incoming text not stored: ${error.message}")
            } finally {
                PendingResultFinisher(pending, 1).invoke()
            }
        }
    }

    companion object {
        @JvmField
        val ID = 1

        const val CHANNEL = "messages"

        /** Posts (or replaces) notification 204 for a received text. */
        @JvmStatic
        fun notify(context: Context, address: String, body: String) {
            // The channel is created on every post; creating a channel that already exists doesn't
            // change the importance the user has set for it.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT))
            // A fixed request code with FLAG_UPDATE_CURRENT means that each post replaces the tap
            // target's extras with the latest sender.
            val open = PendingIntent.getActivity(
                context,
                204,
                Intent(context, MessagesActivity::class.java).putExtra(MessagesActivity.EXTRA_PEER, address),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // All texts share the id 204, so each one replaces the previous notification and only
            // the latest text shows.
            manager.notify(
                204,
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle(address)
                    .setContentText(body)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}

/** MMS notices: MMS is not supported here, so the user is told to open it elsewhere. */
class MmsNoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        try {
            // This reuses notification 204, replacing any text notification. Tapping it opens the
            // Messages screen with "Picture message" as the peer.
            SmsIncomingReceiver.notify(context, "Picture message", "An MMS arrived. Open it on a phone; this R1 shows SMS only.")
        } finally {
            PendingResultFinisher(pending, 0).invoke()
        }
    }

    companion object {
        @JvmField
        val ID = 0
    }
}
