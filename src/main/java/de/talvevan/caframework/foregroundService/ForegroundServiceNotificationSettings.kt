/*
 * Collects optional notification title, text, icon resource id and big-style flag in a builder,
 * then copies them into an immutable settings object; every value may stay null.
 */
package de.talvevan.caframework.foregroundService

class ForegroundServiceNotificationSettings(val notificationTitle: String?, val notificationContent: String?, val notificationIconResource: Int?, val notificationBigStyleEnabled: Boolean?) {
    data class Builder(
        internal var messagingServiceNotificationTitle: String? = null,
        internal var messagingServiceNotificationContent: String? = null,
        internal var messagingServiceNotificationIconResource: Int? = null,
        internal var messagingServiceNotificationBigStyleEnabled: Boolean? = null
    ) {

        /**
         * Sets all four fields in one call, so any argument left out resets its field to null,
         * even one set earlier; apply returns this same builder for chaining.
         */
        fun notificationSettings(
            title: String? = null,
            content: String? = null,
            iconResource: Int? = null,
            bigStyleEnabled: Boolean? = null
        ) = apply {
            messagingServiceNotificationTitle = title
            messagingServiceNotificationContent = content
            messagingServiceNotificationIconResource = iconResource
            messagingServiceNotificationBigStyleEnabled = bigStyleEnabled
        }

        /**
         * Each call makes a new settings object from the builder's current values.
         */
        fun build() = ForegroundServiceNotificationSettings(
            messagingServiceNotificationTitle,
            messagingServiceNotificationContent,
            messagingServiceNotificationIconResource,
            messagingServiceNotificationBigStyleEnabled
        )
    }
}
