/*
 * Asks the server, on the IO dispatcher, to delete this user's data by POSTing to a forget
 * endpoint. It gathers the license key, the stored user IDs and a TOTP from CAManager, and fails
 * before any network call if one is missing. Only a successful HTTP response clears the stored
 * flag that says the server holds user data for the local tag.
 */
package de.talvevan.caframework.gpl.connectionmanager.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.talvevan.caframework.CAManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Worker class for wiping user data from the server.
 *
 * @param context The context of the worker.
 * @param workerParams The parameters for the worker.
 */
class WipeUserDataWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val wipeUrl: String
        get() {
            val uploadHost = if (CAManager.instance != null) {
                CAManager.instance!!.connectionManager.getUploadHost()
            } else {
                null
            }
            return if (uploadHost != null) {
                "https://$uploadHost/forget"
            } else {
                URL_WIPE
            }
        }

    /**
     * Executes the work to wipe user data from the server.
     * @return The result of the work: success or failure.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Resolved once, so the whole run posts to a single URL.
        val url = wipeUrl

        try {
            // Retrieve necessary data
            val licenseKey = CAManager.authenticationManager?.licenseKey
            // The same tag loads the user IDs and later clears the server-data flag, so both steps
            // refer to one user store.
            val localTag = CAManager.instance?.localTAG ?: "defaultTAG"
            // A missing manager or registrar gives an empty list, which then fails the user-id
            // check below.
            val userIds = CAManager.authenticationManager?.userRegistrar?.loadUserIds(localTag) ?: emptyList()
            // The newest stored ID is sent as userId and the full list goes alongside it; for
            // example, ["u1","u2"] sends userId "u2".
            val lastUserId = userIds.lastOrNull()
            // The TOTP becomes the bearer token in the Authorization header, not part of the body.
            val totp = CAManager.authenticationManager?.userRegistrar?.getTotp()

            // Validate preconditions
            if (licenseKey == null) {
                Timber.e("Missing licence key.")
                // Each missing input ends with failure(), which WorkManager does not retry.
                return@withContext Result.failure()
            }
            if (lastUserId == null) {
                Timber.e("Missing user id.")
                return@withContext Result.failure()
            }
            if (totp == null) {
                Timber.e("Missing TOTP.")
                return@withContext Result.failure()
            }

            // Prepare HTTP request
            val client = OkHttpClient()
            // Produces {"licenseKey":…, "userIds":[…], "userId":…}. A JSONException thrown by put
            // is caught below.
            val uploadData = JSONObject().apply {
                put("licenseKey", licenseKey)
                put("userIds", JSONArray(userIds))
                put("userId", lastUserId)
            }

            val requestBody = uploadData.toString()
                .toRequestBody("application/json".toMediaTypeOrNull())

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $totp")
                .post(requestBody)
                .build()

            // Execute request
            val response = client.newCall(request).execute()

            // A rejected response ends as failure below, which is not retried either, and the
            // stored flag stays set.
            if (!response.isSuccessful) {
                Timber.e("Failed to send wipe request: ${response.message} code: ${response.code}")
            } else {
                Timber.i("User data wiped successfully")
                CAManager.instance?.storageManager?.markServerContainsUserData(false, localTag)
            }
            // The body is never read; closing the response releases its connection.
            response.close()

            // Any 2xx status maps to success and anything else to failure.
            return@withContext if (response.isSuccessful) Result.success() else Result.failure()
        } catch (e: IOException) {
            // A network error from execute() also ends as a failure without retry, and the flag
            // stays set.
            Timber.e("Error wiping user data: $e")
            return@withContext Result.failure()
        } catch (e: JSONException) {
            Timber.e(e)
            return@withContext Result.failure()
        }
    }

    companion object {
        /**
         * Fallback endpoint used when no upload host is available.
         */
        private const val URL_WIPE = "https://in.upload-backend.example/forget"
    }
}
