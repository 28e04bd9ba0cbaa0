package de.talvevan.caframework.administrativemanager.profile

import com.google.gson.annotations.SerializedName

/**
 * Wrapper to get the list of profile information and properties.
 *
 * @param properties A list of properties.
 */
data class Profile(
    @SerializedName("profile")
    var properties: List<ProfileProperty>
)
