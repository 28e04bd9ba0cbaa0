/*
 * Supplies the built-in English texts as an I18nSource: one language map under "en", keyed by the
 * strings Keys builds from error and notification codes. Some errors have a general text plus
 * variants for the check-in and check-out locations. Texts may hold placeholders between percent
 * signs, which are not filled here.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

/** The built-in texts, English. */
public class I18nDefaultImpl : I18nSource {
    /**
     * Keys come from Keys rather than literals, so they match the keys Keys builds for lookups;
     * two entries with the same key would leave only the later one in the map.
     */
    override val translations: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            Keys.error(ErrorCode.UnknownError) to "Something went wrong.",
            Keys.error(ErrorCode.NotLoggedIn) to "Please log in.",
            Keys.error(ErrorCode.NotLoggedIn, ErrorLocation.CheckIn) to "Please log in to check in.",
            Keys.error(ErrorCode.NotLoggedIn, ErrorLocation.CheckOut) to "Please log in to check out.",
            Keys.error(ErrorCode.NetworkError) to "The ticket service can't be reached.",
            Keys.error(ErrorCode.ServerError) to "The ticket service refused the request.",
            Keys.error(ErrorCode.ServerError, ErrorLocation.CheckIn) to "The ticket service refused the check-in.",
            Keys.error(ErrorCode.ServerError, ErrorLocation.CheckOut) to "The ticket service refused the check-out.",
            Keys.error(ErrorCode.AlreadyCheckedIn) to "You are already checked in.",
            Keys.error(ErrorCode.NotCheckedIn) to "You are not checked in.",
            Keys.error(ErrorCode.CheckOutRunning) to "The check-out is under way.",
            Keys.error(ErrorCode.NoLocation) to "Your location is unknown.",
            Keys.notification(NotificationCode.CheckOutReminder) to
                "You have been checked in at %Stop% for %CurrentDuration% minutes. You will be checked out in %RemainingDuration% minutes.",
            Keys.notification(NotificationCode.ForcedCheckOut) to
                "You have been checked out after the longest trip of %MaxDuration% minutes.",
        )
    )
}
