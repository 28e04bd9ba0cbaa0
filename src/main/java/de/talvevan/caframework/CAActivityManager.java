/*
 * Contract for registering and removing activity observers and for asking whether the app is in
 * the background.
 */
package de.talvevan.caframework;

public interface CAActivityManager {

	public void registerActivityObserver(CAActivityObserver caActivityObserver);

	public void unregisterActivityObserver(CAActivityObserver caActivityObserver);

	public boolean isInBackground();

}
