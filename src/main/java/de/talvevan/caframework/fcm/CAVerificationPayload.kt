/*
 * Carries the user ID, license key and confirmation token that Gson writes as the verification
 * request body.
 */
package de.talvevan.caframework.fcm

import com.google.gson.annotations.SerializedName

data class CAVerificationPayload(
    @SerializedName("userId") val userId: String,
    @SerializedName("licenseKey") val licenseKey: String,
    @SerializedName("confirmationToken") val confirmationToken: String
)
