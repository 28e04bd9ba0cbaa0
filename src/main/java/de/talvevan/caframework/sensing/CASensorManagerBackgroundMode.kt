/*
 * Three background modes, each tied to an integer code from 0 to 2. fromValue maps a code back to
 * its constant and returns null for any other number.
 */
package de.talvevan.caframework.sensing

enum class CASensorManagerBackgroundMode(val value: Int) {

    ACTIVE_IN_BACKGROUND(0),

    ACTIVE_IN_FOREGROUND(1),

    ACTIVE_IN_BACKGROUND_AND_FOREGROUND(2);

    companion object {

        fun fromValue(value: Int): CASensorManagerBackgroundMode? {
            return when (value) {
                0 -> ACTIVE_IN_BACKGROUND
                1 -> ACTIVE_IN_FOREGROUND
                2 -> ACTIVE_IN_BACKGROUND_AND_FOREGROUND
                else -> null
            }
        }
    }
}
