/*
 * Callback receiving a new sensing state together with the module it concerns.
 */
package de.talvevan.caframework.sensing

import de.talvevan.caframework.LibraryInterface

interface LocationSensingStateChangeListener {

    fun onStateChanged(state: LocationSensingState, module: LibraryInterface)
}
