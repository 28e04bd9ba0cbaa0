/*
 * Callback that receives the status when initialization finishes, implemented here by the resume
 * and notifier adapters.
 */
package de.talvevan.caframework;

public interface OnInitializationDoneListener {
	void onInitializationDone(CAStatus initializationStatus);
}
