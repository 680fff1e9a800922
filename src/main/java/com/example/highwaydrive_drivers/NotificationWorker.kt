/*
 * Runs as a periodic background job that reads the stored driver profile from Flutter's
 * SharedPreferences file and fetches that driver's notifications over HTTP on the IO dispatcher.
 * It posts a system notification for each unread entry whose ID is not already in a stored JSON
 * array of shown IDs, then writes the grown array back so later runs skip those entries. A missing
 * profile or an empty driver code ends in success with nothing fetched, while a non-200 response
 * or any exception returns retry so WorkManager schedules the job again.
 */
package com.example.highwaydrive_drivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "NotificationWorker"
        private const val CHANNEL_ID = "transactional_channel"
        /**
         * A getter, so the system property is read on every access, with the built-in default used
         * when the property is unset.
         */
        private val BASE_URL get() = System.getProperty("roadfleet.base_url", "https://api.roadfleet.example")
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "Background notification check started.")

        // 1. Get drivercode from SharedPreferences
        val sharedPrefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        
        // Note: Flutter adds "flutter." prefix to SharedPreferences keys
        var driverProfileJson = sharedPrefs.getString("flutter.driver_profile", null)
        
        if (driverProfileJson == null) {
            // Fallback in case prefix isn't used
            driverProfileJson = sharedPrefs.getString("driver_profile", null)
        }

        if (driverProfileJson == null) {
            Log.d(TAG, "No driver profile found. Skipping.")
            return@withContext Result.success()
        }

        // Malformed JSON and a profile without "driverCode" both end up as an empty string, which
        // the next check treats like having no profile.
        val driverId = try {
            val driverProfile = JSONObject(driverProfileJson)
            driverProfile.optString("driverCode", "")
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing driver profile: ${e.message}")
            ""
        }

        if (driverId.isEmpty()) {
            Log.d(TAG, "Driver ID is empty. Skipping.")
            return@withContext Result.success()
        }

        var connection: HttpURLConnection? = null
        try {
            // 2. Make HTTP GET request
            val url = URL("$BASE_URL/drivers/$driverId/notifications")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // Reading responseCode sends the request, so a connect or read timeout of ten seconds
            // throws here and falls into the catch, which asks for a retry.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
                reader.close()

                // 3. Parse Notifications JSON Array
                val notificationsArray = JSONArray(response.toString())
                
                // Get list of dynamically shown native notification IDs from SharedPreferences
                val shownIdsJson = sharedPrefs.getString("flutter.shown_notification_ids_native", "[]") ?: "[]"
                val shownIdsArray = JSONArray(shownIdsJson)
                
                val shownIds = mutableSetOf<String>()
                for (i in 0 until shownIdsArray.length()) {
                    shownIds.add(shownIdsArray.getString(i))
                }

                var newlyShown = 0

                for (i in 0 until notificationsArray.length()) {
                    val notif = notificationsArray.getJSONObject(i)
                    val notifId = notif.optString("id")
                    // Entries without an ID are skipped because they could not be recorded as
                    // shown.
                    if (notifId.isEmpty()) continue

                    // If it is not read and not previously shown, trigger it
                    val isRead = notif.optBoolean("read", false) || notif.optString("read") == "true" || notif.optString("read") == "1"
                    if (!isRead && !shownIds.contains(notifId)) {
                        val title = notif.optString("title", "New Notification")
                        // The text comes from "message", otherwise from "body", otherwise it is
                        // empty.
                        val body = notif.optString("message", notif.optString("body", ""))

                        // The system notification ID is the string ID's hashCode, so the same
                        // string always maps to the same int and posting it again replaces the
                        // earlier notification.
                        showNotification(title, body, notifId.hashCode())
                        // Adding the ID at once also stops a duplicate ID later in the same
                        // response from being shown twice.
                        shownIds.add(notifId)
                        newlyShown++
                    }
                }

                // Save updated shown notifications back to SharedPreferences
                if (newlyShown > 0) {
                    // Preferences are written only when something new was shown; apply saves
                    // asynchronously, so the save is not confirmed before the worker returns.
                    val newShownIdsArray = JSONArray(shownIds.toList())
                    sharedPrefs.edit().putString("flutter.shown_notification_ids_native", newShownIdsArray.toString()).apply()
                }

                Log.d(TAG, "Background check complete. Newly shown: $newlyShown")
                return@withContext Result.success()
            } else {
                Log.e(TAG, "HTTP error response: $responseCode")
                // Any non-200 status, including client errors, is retried rather than treated as
                // done.
                return@withContext Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check notifications: ${e.message}", e)
            return@withContext Result.retry()
        } finally {
            // Closes the response stream too, on every path.
            connection?.disconnect()
        }
    }

    private fun showNotification(title: String, message: String, notifId: Int) {
        val context = applicationContext
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Transactional Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts for booking assignment, trip status updates, etc."
            }
            // Creating the channel before every notification is harmless, because creating a
            // channel whose ID already exists does not reset the user's settings for it.
            notificationManager.createNotificationChannel(channel)
        }

        // Try getting app icon from app resources
        val appIcon = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
        val iconToUse = if (appIcon != 0) appIcon else android.R.drawable.ic_dialog_info

        // The priority setting applies only before Android O; from O on, the channel's high
        // importance decides how the notification is shown.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconToUse)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        notificationManager.notify(notifId, builder.build())
    }
}
