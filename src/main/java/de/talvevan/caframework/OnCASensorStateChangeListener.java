/*
 * Callback that receives the sensor manager's combined sensors status whenever it changes.
 */
package de.talvevan.caframework;

import de.talvevan.caframework.sensing.CASensorManagerSensorsStatus;

public interface OnCASensorStateChangeListener {
	public void onCASensorStateChanged(CASensorManagerSensorsStatus sensorsStatus);
}
