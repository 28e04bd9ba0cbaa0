/*
 * Callbacks signalling a switch into background mode or back to foreground mode.
 */
package de.talvevan.caframework;

public interface CAActivityObserver {

	void onBackgroundMode();

	void onForegroundMode();
}
