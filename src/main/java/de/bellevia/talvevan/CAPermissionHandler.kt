/*
 * Answers four Cordova actions about location and notification permissions, reporting each result
 * to a CallbackContext as a PermissionStatus raw string or as an error. Two activity result
 * launchers are registered up front. Each request method stores the caller's callback in a field
 * and then launches a request; the launcher's result lambda later completes that callback and
 * clears it. A private preferences file named "permissions" holds two booleans, "location" and
 * "notification", which decide whether the user sees the system prompt or is sent to the app's
 * details settings screen. Callers share a single handler obtained through getInstance.
 */
package de.bellevia.talvevan

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.apache.cordova.CallbackContext
import org.json.JSONArray

/**
 * Handles the location and notification permissions for the Cordova plugin sdk.
 *
 */
class CAPermissionHandler private constructor(private val cordovaPlugin: CACordovaPlugin) {
    /**
     * Status strings sent back to JavaScript. Within this class only GRANTED and DENIED are ever
     * sent, and parse maps a raw string back to its entry.
     */
    internal enum class PermissionStatus {
        DENIED,
        GRANTED,
        UNKNOWN,
        GRANTED_FOREGROUND;

        internal val rawValue: String
            get() = when (this) {
                DENIED -> "DENIED"
                GRANTED -> "GRANTED"
                GRANTED_FOREGROUND -> "GRANTED_FOREGROUND"
                UNKNOWN -> "UNKNOWN"
            }

        companion object {
            /**
             * The match is exact, so any string that equals no rawValue returns null, for example
             * "granted" in lower case.
             */
            internal fun parse(status: String): PermissionStatus? =
                entries.find { it.rawValue == status }
        }
    }

    /**
     * Both launchers stay null until registerForActivityResult runs, and every launch below
     * reaches them through a safe call.
     */
    private var locationPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null
    private var notificationsPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * A single slot for the caller of the pending location request, so a second request made
     * before the result arrives replaces it.
     */
    private var permissionRequestCallback: CallbackContext? = null
    private var notificationRequestCallback: CallbackContext? = null

    private val requiredPermissions = arrayOf(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Creates both launchers on the Cordova activity. AndroidX only allows this registration
     * before the activity is started, and it must also happen before any request action.
     */
    fun registerForActivityResult() {
        val activity = cordovaPlugin.cordova.activity
        locationPermissionsLauncher =
            activity
                .registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                    // An interrupted request returns an empty map, which grants nothing.
                    if (permissions.isNotEmpty() && permissions.values.all { it == true }) {
                        // All granted
                        markLocationPermissionAsked(false)
                        // A full grant clears the "location" flag, so a later requestPermissions
                        // call shows the system prompt again instead of opening settings.
                        permissionRequestCallback?.success(PermissionStatus.GRANTED.rawValue)
                    } else {
                        // At least one denied; an interrupted request leaves the flag as it was
                        if (permissions.isNotEmpty()) markLocationPermissionAsked(true)
                        // A partial grant also counts as a denial here, for example coarse granted
                        // but fine denied. A real denial sets the flag, so the next request opens
                        // settings unless both permissions are granted by then.
                        permissionRequestCallback?.success(PermissionStatus.DENIED.rawValue)
                    }
                    // The callback is cleared so that a later result cannot answer the same caller
                    // a second time.
                    permissionRequestCallback = null
                }
        notificationsPermissionLauncher = activity
            .registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                val sharedPref = activity.getSharedPreferences("permissions", AppCompatActivity.MODE_PRIVATE)
                // Records that the notification prompt has completed at least once, whatever the
                // answer. requestNotificationPermission uses this to tell a permanent refusal
                // apart from a first ask.
                with(sharedPref.edit()) {
                    putBoolean("notification", true)
                    apply()
                }

                if (isGranted) {
                    notificationRequestCallback?.success(PermissionStatus.GRANTED.rawValue)
                } else {
                    notificationRequestCallback?.success(PermissionStatus.DENIED.rawValue)
                }
                notificationRequestCallback = null
            }
    }

    /**
     * Returns true for exactly the four action names that handle dispatches.
     */
    fun canHandle(action: String): Boolean =
        when (action) {
            "requestNotificationPermission" -> true
            "getNotificationsPermissionStatus" -> true
            "requestPermissions" -> true
            "getPermissionsStatus" -> true
            else -> false
        }

    /**
     * Every branch yields true, and results reach JavaScript only through callbackContext.
     */
    fun handle(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean =
        when (action) {
            "requestNotificationPermission" -> requestNotificationPermission(callbackContext)
            "getNotificationsPermissionStatus" -> getNotificationPermissionStatus(callbackContext)
            "requestPermissions" -> requestPermissions(callbackContext)
            "getPermissionsStatus" -> getPermissionStatus(callbackContext)
            else -> true
        }

    /**
     * Reports GRANTED only when both fine and coarse location are granted, so coarse alone reports
     * DENIED.
     */
    private fun getPermissionStatus(callbackContext: CallbackContext?): Boolean {
        if (allPermissionsGranted()) {
            callbackContext?.success(PermissionStatus.GRANTED.rawValue)
        } else {
            callbackContext?.success(PermissionStatus.DENIED.rawValue)
        }
        return true
    }

    private fun requestPermissions(callbackContext: CallbackContext): Boolean {
        // The system prompt is used on a first request or when both permissions are already
        // granted. After a recorded denial with permissions still missing, the settings screen
        // opens instead, and the callback gets a plain success with no status.
        if (!didAskForLocationPermission() || allPermissionsGranted()) {
            this.permissionRequestCallback = callbackContext
            locationPermissionsLauncher?.launch(requiredPermissions)
        } else {
            this.openAppSettings(callbackContext)
        }
        return true
    }

    private fun allPermissionsGranted(): Boolean =
        requiredPermissions.all {
            ContextCompat.checkSelfPermission(cordovaPlugin.cordova.activity, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Answers success with no value once the settings activity has started. NEW_TASK lets a
     * non-activity context start it, and the other flags keep it out of the back stack and
     * recents.
     */
    private fun openAppSettings(callbackContext: CallbackContext?) {
        try {
            val context = cordovaPlugin.cordova.context
            if (context != null) {
                // A "package" URI selects this app's own details page.
                val uri = Uri.fromParts("package", context.packageName, null)
                val intent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                context.startActivity(intent)
                callbackContext?.success()
            } else {
                callbackContext?.error("Cannot continue without a context.")
            }
        } catch (e: Exception) {
            // Catches failures to start the settings screen, such as ActivityNotFoundException
            // when no activity handles the intent.
            callbackContext?.error("Unable to open the app settings.")
        }
    }

    /**
     * True after the last completed location request was denied, and false before any request or
     * after a full grant.
     */
    private fun didAskForLocationPermission() =
        cordovaPlugin
            .cordova
            .activity
            .getSharedPreferences("permissions", AppCompatActivity.MODE_PRIVATE)
            .getBoolean("location", false)

    private fun markLocationPermissionAsked(value: Boolean) {
        cordovaPlugin
            .cordova
            .activity
            .getSharedPreferences("permissions", AppCompatActivity.MODE_PRIVATE)
            .edit()
            .putBoolean("location", value)
            .apply()
    }

    private fun requestNotificationPermission(callbackContext: CallbackContext): Boolean {
        val activity = cordovaPlugin.cordova.activity
        if (activity == null) {
            callbackContext.error("Cannot continue without a activity.")
            return true
        }

        // Below API 33 there is no runtime notification permission, so notifications can only be
        // turned on in settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val notificationManager = NotificationManagerCompat.from(activity.applicationContext)
            if (!notificationManager.areNotificationsEnabled()) {
                this.openAppSettings(callbackContext)
            } else {
                callbackContext.success(PermissionStatus.GRANTED.rawValue)
            }
            return true
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // permission granted
            callbackContext.success(PermissionStatus.GRANTED.rawValue)
            return true
        }

        // shouldShowRationale is false both before the first ask and after a permanent refusal.
        // The stored "notification" flag separates these two cases.
        val shouldShowRationale =
            activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        val permissionAsked =
            activity.getSharedPreferences("permissions", AppCompatActivity.MODE_PRIVATE)
                .getBoolean("notification", false)
        if (!shouldShowRationale && permissionAsked) {
            // don't ask again has been selected
            this.openAppSettings(callbackContext)
            return true
        }

        // getIdentifier returns 0 when the app defines no such string resource, and that selects
        // the fallback message below.
        val needId: Int =
            activity.resources.getIdentifier(
                "ca_notification_needed",
                "string",
                activity.packageName,
            )
        if (shouldShowRationale) {
            // Dialogs must be built and shown on the UI thread, and the Cordova action may arrive
            // on a different thread.
            activity.runOnUiThread {
                val builder: AlertDialog.Builder = AlertDialog.Builder(cordovaPlugin.cordova.activity)
                if (needId == 0) {
                    builder.setMessage("Default dialog content.")
                } else {
                    builder.setMessage(needId)
                }
                // The dialog cannot be cancelled and has only an OK button, so the request starts
                // only after the user taps OK.
                builder.setCancelable(false)
                builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    // The callback is stored only when the user taps OK, just before the launch,
                    // so the result lambda answers this caller.
                    notificationRequestCallback = callbackContext
                    this.notificationsPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        } else {
            // Directly ask for the permission
            this.notificationRequestCallback = callbackContext
            this.notificationsPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        return true
    }

    /**
     * Reads the current notification state without prompting and without touching the stored
     * flags.
     */
    private fun getNotificationPermissionStatus(callbackContext: CallbackContext): Boolean {
        val context = cordovaPlugin.cordova.context
        if (context == null) {
            callbackContext.error("Cannot continue without a context.")
            return true
        }

        // Below API 33 the app-wide notification switch stands in for the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val notificationManager = NotificationManagerCompat.from(context.applicationContext)
            if (notificationManager.areNotificationsEnabled()) {
                callbackContext.success(PermissionStatus.GRANTED.rawValue)
            } else {
                callbackContext.success(PermissionStatus.DENIED.rawValue)
            }
            return true
        }

        val status =
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionStatus.GRANTED
            } else {
                PermissionStatus.DENIED
            }
        callbackContext.success(status.rawValue)
        return true
    }

    internal companion object {
        @Volatile
        private var instance: CAPermissionHandler? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the inner check stops two threads from both constructing one. The first plugin passed in
         * is kept, and later arguments are ignored.
         */
        fun getInstance(cordovaPlugin: CACordovaPlugin): CAPermissionHandler =
            instance ?: synchronized(this) {
                instance ?: CAPermissionHandler(cordovaPlugin).also { instance = it }
            }
    }
}
