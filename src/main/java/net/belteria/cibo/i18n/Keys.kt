/*
 * Builds translation keys from enum constant names.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

/** The translation keys: "error.<code>[.<location>]" and "notification.<code>". */
public object Keys {
    /**
     * ServerError with CheckIn gives "error.ServerError.CheckIn"; without a location it gives
     * "error.ServerError". Renaming an enum constant changes its key.
     */
    public fun error(errorCode: ErrorCode, errorLocation: ErrorLocation? = null): String =
        "error.${errorCode.name}" + (errorLocation?.let { ".${it.name}" } ?: "")

    public fun notification(code: NotificationCode): String = "notification.${code.name}"
}
