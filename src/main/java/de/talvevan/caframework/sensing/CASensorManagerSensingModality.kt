/*
 * Three sensing sources with fixed integer codes. fromValue maps 0 to 2 back to a constant and
 * returns null otherwise.
 */
package de.talvevan.caframework.sensing

enum class CASensorManagerSensingModality(val value: Int) {
    GPS(0),
    WIFI(1),
    CELLPHONE(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): CASensorManagerSensingModality? {
            return when (value) {
                0 -> GPS
                1 -> WIFI
                2 -> CELLPHONE
                else -> null
            }
        }
    }
}
