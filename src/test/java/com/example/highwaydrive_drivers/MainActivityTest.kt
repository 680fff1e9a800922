/*
 * Launches MainActivity under Robolectric and checks what it sets up: one unique periodic request
 * for NotificationWorker, and an SMS method channel whose startSmsListener call turns
 * SMS_RETRIEVED broadcasts into onSmsReceived calls to Dart carrying the code. Each test gets its
 * own WorkManager from startWorkManager before any launch. listen starts the listener and asserts
 * its answer, and sent reads what the messenger recorded for Dart.
 */
package com.example.highwaydrive_drivers

import com.google.android.gms.common.api.CommonStatusCodes
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val workManager = startWorkManager(app)

    @Test
    fun launchSchedulesNotificationCheckOnce() {
        launch()
        val first = workManager.getWorkInfosForUniqueWork(WORK_NAME).get().single()
        val spec = workManager.workDatabase.workSpecDao().getWorkSpec(first.id.toString())!!
        assertEquals(NotificationWorker::class.java.name, spec.workerClassName)
        // 15 minutes in milliseconds: 900000.
        assertEquals(15 * 60_000L, spec.intervalDuration)
        // Relaunching must keep the first request rather than add or replace one.
        launch()
        assertEquals(listOf(first.id), workManager.getWorkInfosForUniqueWork(WORK_NAME).get().map { it.id })
    }

    private fun listen(activity: MainActivity = launch()) = activity.flutterEngine.dartExecutor.binaryMessenger.also {
        assertEquals("success(null)", it.callFromDart(SMS_CHANNEL, "startSmsListener").answer)
    }

    private fun sent(messenger: BinaryMessenger) = messenger.sentToDart.map { it.method to it.arguments }

    @Test
    fun smsCodeReachesDartOnAndroid14Target() {
        app.applicationInfo.targetSdkVersion = 34
        val dart = listen()
        deliverSms(app, "Your code is 482913.")
        assertEquals(listOf("onSmsReceived" to "482913"), sent(dart))
    }

    @Test
    fun smsWithoutStandaloneCodeOrSuccessSendsNothing() {
        val dart = listen()
        // A seven-digit run holds no standalone six-digit code, the second message has no digits,
        // and a TIMEOUT status is dropped despite a valid code.
        deliverSms(app, "Your code is 4829130.")
        deliverSms(app, "No code here")
        deliverSms(app, "Your code is 482913.", CommonStatusCodes.TIMEOUT)
        assertEquals(emptyList<Any>(), sent(dart))
    }

    @Test
    fun oneReceiverStaysUntilDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = listen(controller.get())
        // A second startSmsListener on the same activity must not double delivery.
        listen(controller.get())
        deliverSms(app, "Code 111111")
        assertEquals(listOf("onSmsReceived" to "111111"), sent(dart))
        controller.pause().stop().destroy()
        deliverSms(app, "Code 222222")
        // The count is still one after destroy, because the receiver no longer gets the second
        // SMS.
        assertEquals(1, dart.sentToDart.size)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        assertEquals("notImplemented", launch().flutterEngine.dartExecutor.binaryMessenger.callFromDart(SMS_CHANNEL, "stopSmsListener").answer)
    }
}
