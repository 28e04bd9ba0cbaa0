/*
 * A trip message for the user, tagged with one of two codes about the trip's maximum duration.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable

/**
 * A message for the user about the current trip, with its text in the current language.
 */
@Serializable
data class Notification(val code: NotificationCode, val text: String)

/**
 * Constant names form translation keys via Keys.notification.
 */
enum class NotificationCode {
    /** The trip nears its maximum duration. */
    CheckOutReminder,

    /** The trip reached its maximum duration and was checked out. */
    ForcedCheckOut,
}
