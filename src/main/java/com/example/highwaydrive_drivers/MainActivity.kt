/*
 * Schedules a periodic background worker at startup and lets the Dart side start the Play services
 * SMS Retriever over a method channel. When a matching SMS arrives, the broadcast receiver pulls
 * the first six-digit code out of the text and sends it back to Dart through the same channel. The
 * receiver is kept in a field so that a repeated start request or the activity's destruction can
 * unregister it, which leaves at most one registered at a time.
 */
package com.example.highwaydrive_drivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterFragmentActivity() {
    /**
     * The Dart side must create a MethodChannel with this same name, or its calls never reach the
     * handler below.
     */
    private val CHANNEL = "com.highwaydrive.sms_receiver"
    private var smsReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Schedule the background worker
        val workRequest = androidx.work.PeriodicWorkRequestBuilder<NotificationWorker>(
            15, java.util.concurrent.TimeUnit.MINUTES
        ).build()
        // With KEEP, an already-queued job under this unique name is left as it is, so every
        // onCreate does not restart the 15-minute schedule; 15 minutes is also the shortest period
        // WorkManager allows.
        androidx.work.WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "BackgroundNotificationCheck",
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Only "startSmsListener" is handled, and it answers null at once; the code arrives later
        // as a separate "onSmsReceived" call from native to Dart.
        channel.setMethodCallHandler { call, result ->
            if (call.method == "startSmsListener") {
                startSmsRetriever(channel)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun startSmsRetriever(channel: MethodChannel) {
        // Unregistering the previous receiver first stops repeated start calls from stacking
        // receivers that would each deliver the same code; a failed unregister is ignored.
        if (smsReceiver != null) {
            try { unregisterReceiver(smsReceiver) } catch (e: Exception) {}
            smsReceiver = null
        }
        
        val client = SmsRetriever.getClient(this)
        // The task's failure is not observed, so the receiver below is registered whether or not
        // the retriever actually started.
        val task = client.startSmsRetriever()

        task.addOnSuccessListener {
            // SMS retriever started; nothing else to do here
        }

        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
                    val extras = intent?.extras
                    val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                    // Only SUCCESS is acted on; any other status, such as a timeout, or a missing
                    // status, is dropped without notifying Dart.
                    when (status?.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            val message = extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as? String
                            message?.let {
                                val otp = extractOtp(it)
                                otp?.let { code ->
                                    runOnUiThread {
                                        // Posting through runOnUiThread keeps invokeMethod on the
                                        // main thread, where the platform channel expects to be
                                        // called.
                                        channel.invokeMethod("onSmsReceived", code)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // SEND_PERMISSION restricts delivery to broadcasters that hold that permission. The broadcast
        // comes from Play services, another app, so the receiver is exported (Android 14 requires a flag).
        ContextCompat.registerReceiver(this, smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Unregistering here keeps the receiver from outliving the activity and calling a channel
     * whose engine is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (smsReceiver != null) {
            try { unregisterReceiver(smsReceiver) } catch (e: Exception) {}
            smsReceiver = null
        }
    }

    /**
     * Returns the first run of exactly six digits with word boundaries on both sides, so "Code
     * 123456 expires" gives "123456", while "1234567" gives null because no six-digit run there
     * has a boundary at both ends.
     */
    private fun extractOtp(message: String): String? {
        val regex = Regex("\\b\\d{6}\\b") // 6-digit OTP
        val matchResult = regex.find(message)
        return matchResult?.value
    }
}
