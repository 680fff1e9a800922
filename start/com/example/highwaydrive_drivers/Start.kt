// The start: Robolectric hosts the app; this does the device's, Play services' and Dart's part and prints each step.
// Run (see README): mvn -B test -Dtest=Start -Ddriver=D100 -Dsms='...|...' -Droadfleet.base_url=http://127.0.0.1:8080
package com.example.highwaydrive_drivers

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.UUID
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The unique work name MainActivity must schedule under; tests and start look the request up by
 * it.
 */
const val WORK_NAME = "BackgroundNotificationCheck"
/**
 * Channel name on which Dart calls startSmsListener and receives onSmsReceived.
 */
const val SMS_CHANNEL = "com.highwaydrive.sms_receiver"

/** Initialises WorkManager as the merged manifest's startup provider would, running its tasks in place. */
fun startWorkManager(context: Context): WorkManagerImpl {
    val configuration = Configuration.Builder().setDefaultProcessName(context.packageName)
        .setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
    // true selects WorkManager's in-memory test database. setDelegate makes
    // WorkManager.getInstance return this instance, so the activity schedules into the same one
    // the caller inspects.
    return WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        .also { WorkManagerImpl.setDelegate(it) }
}

/**
 * Uses the shared_preferences plugin's file name and its flutter. key prefix, where Dart would
 * store the profile; commit writes before returning.
 */
fun storeDriverProfile(context: Context, json: String) =
    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putString("flutter.driver_profile", json).commit()

/**
 * setup runs create, start, postCreate, resume and visible, so configureFlutterEngine has run when
 * it returns.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Delivers an SMS as Play services does: an SMS_RETRIEVED broadcast from a holder of SEND_PERMISSION. */
fun deliverSms(context: Context, message: String, statusCode: Int = CommonStatusCodes.SUCCESS) {
    shadowOf(context as Application).grantPermissions(SmsRetriever.SEND_PERMISSION)
    context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, Status(statusCode)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
    // The broadcast is delivered on the main looper, so idling it runs the receiver before this
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the running period of the work has finished. */
fun awaitWork(workManager: WorkManagerImpl, id: UUID) {
    // Polls up to 1000 times with 10 ms sleeps, roughly ten seconds, then returns silently even if
    // the work is still enqueued.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        // The processor keeps the id while the period is enqueued or running in it, so its absence
        // means the period has ended.
        if (!workManager.processor.isEnqueued(id.toString())) return
        Thread.sleep(10)
    }
}

/** Starts the next period at once, as work-testing's TestDriver does: the last enqueue time moves back one interval. */
fun runNextPeriod(workManager: WorkManagerImpl, id: UUID) {
    val dao = workManager.workDatabase.workSpecDao()
    val spec = dao.getWorkSpec(id.toString())!!
    // Moving the last enqueue time back one interval puts the next run time at or before now. For
    // example, a last time of 1000000 ms and an interval of 900000 give 100000, and 100000 plus
    // 900000 is 1000000 again, so the period is due.
    dao.setLastEnqueuedTime(spec.id, spec.lastEnqueueTime - spec.intervalDuration)
    // startWork hands the request straight to the processor with the spec's current generation,
    // without waiting for a scheduler.
    workManager.startWork(StartStopToken(WorkGenerationalId(spec.id, spec.generation)))
    awaitWork(workManager, id)
}

fun postedNotifications(context: Context): List<Notification> =
    shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val workManager = startWorkManager(app)
        val driver = System.getProperty("driver", "D100")
        storeDriverProfile(app, JSONObject().put("driverCode", driver).toString())
        println("Dart stored flutter.driver_profile for driver $driver")
        val dart = launch().flutterEngine.dartExecutor.binaryMessenger
        val work = workManager.getWorkInfosForUniqueWork(WORK_NAME).get().single()
        val spec = workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!
        println("MainActivity launched; scheduled $WORK_NAME (${spec.workerClassName}), every ${spec.intervalDuration / 60000} minutes")
        println("Dart -> startSmsListener: ${dart.callFromDart(SMS_CHANNEL, "startSmsListener").answer}")
        // Without -Dsms the split yields one empty message, which is still delivered and should
        // report nothing.
        for (sms in System.getProperty("sms", "").split('|')) {
            // Only calls added after this count belong to this SMS.
            val before = dart.sentToDart.size
            deliverSms(app, sms)
            println("SMS \"$sms\" -> Dart: " + dart.sentToDart.drop(before).joinToString { "${it.method}(${it.arguments})" }.ifEmpty { "nothing" })
        }
        for (period in 1..2) {
            // The launch already enqueued period one, so it is only awaited; period two is forced.
            if (period == 1) awaitWork(workManager, work.id) else runNextPeriod(workManager, work.id)
            val posted = postedNotifications(app).map {
                "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}"
            }
            // A count above zero after a period means it ended in retry.
            val outcome = if (workManager.getWorkInfoById(work.id).get().runAttemptCount > 0) "retry" else "success"
            println("Period $period done ($outcome); notifications posted so far: $posted")
        }
    }
}
