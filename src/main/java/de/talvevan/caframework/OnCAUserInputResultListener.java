/*
 * Callback that delivers a serializable answer tagged with the id of its user input.
 */
package de.talvevan.caframework;

import java.io.Serializable;

public interface OnCAUserInputResultListener {
	public void onCAUserInputResultReady (int userInputId, Serializable answer);
}
