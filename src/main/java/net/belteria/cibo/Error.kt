/*
 * A failure carrying an ErrorCode, a numeric code and a localized message.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n

/**
 * A failure with its code and its text in the current language.
 */
@Serializable
data class Error(val errorCode: ErrorCode, val code: Int?, val message: String) {
    /**
     * The message comes from I18n. code defaults to the ErrorCode's number, but HTTP failures pass
     * their status, so a 503 gives ServerError with code 503.
     */
    internal constructor(errorCode: ErrorCode, errorLocation: ErrorLocation?, code: Int? = errorCode.code) :
        this(errorCode, code, I18n.get(errorCode, errorLocation, code))
}

enum class ErrorCode(val code: Int) {
    UnknownError(1),
    NotLoggedIn(2),
    NetworkError(3),
    ServerError(4),
    AlreadyCheckedIn(5),
    NotCheckedIn(6),
    CheckOutRunning(7),
    NoLocation(8),
}
