package de.talvevan.caframework;

/**
 * Status codes passed to callbacks such as OnInitializationDoneListener and OnFileStatusListener.
 */
public enum CAStatus {
	OK,
	GENERAL_ERROR, // internal error
	ALREADY_INITIALIZED,
	NOT_INITIALIZED, // this interface was not initialized
	/**
	 * This is separate from NOT_INITIALIZED, which refers to the called interface itself.
	 */
	CAMANAGER_NOT_INITIALIZED,
	INITIALIZATION_IN_PROGRESS,
    STORAGE_MANAGER_ERROR,
    ALREADY_DOWNLOADING,
    FILE_NOT_EXISTS,
	CONNECTION_ERROR, // e.g. no network connection
	ALREADY_SET, // object was already set, a call is executed again
	NO_DATA_PROVIDED, // a method was called with an empty parameter or invalid parameter
	NOT_SUPPORTED,
    OFFLINE_MODE_ACTIVE,
    PROVIDER_DISABLED,
    LICENSE_SYNTAX_ERROR, // license key can not be analyzed
    GOOGLE_PLAY_SERVICES_ERROR, // problem with google play services
    LOCATION_PERMISSION_ERROR, // location permission has not been granted to the app
    STORAGE_PERMISSION_ERROR, // storage permission has not been granted to the app
    MISSING_LICENSE_KEY,
    MISSING_INITIAL_FILE,
    /**
     * @hide
     * The app doesn't have the necessary permissions
     * to post notifications.
     */
    MISSING_NOTIFICATIONS_PERMISSION,
    /**
     * @hide
     * The app doesn't have the necessary permissions
     * to access the location of the user.
     */
    MISSING_LOCATION_PERMISSIONS
}
