/*
 * Checks that a listener removing itself from CAInitializationListenersHelper while it is being
 * notified does not stop later listeners from hearing the status.
 */
package de.talvevan.caframework.utils

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.OnInitializationDoneListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CAInitializationListenersHelperTest {
    @Test
    fun aListenerThatUnregistersItselfWhenToldLeavesTheOthersTold() {
        val helper = CAInitializationListenersHelper()
        val told = mutableListOf<String>()
        helper.registerInitializationListener(object : OnInitializationDoneListener {
            override fun onInitializationDone(initializationStatus: CAStatus) {
                told += "first $initializationStatus"
                helper.unregisterInitializationListener(this)
            }
        })
        helper.registerInitializationListener { told += "second $it" }
        helper.setInitializationStatus(CAStatus.OK)
        // Both listeners are told once, in registration order, so the self-removal during
        // setInitializationStatus neither skips the second listener nor throws.
        assertEquals(listOf("first OK", "second OK"), told)
    }
}
