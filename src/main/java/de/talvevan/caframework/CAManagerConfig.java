/*
 * Immutable holder for the initial content string, the license key and the server connection
 * config that are passed at initialization. The getters return the stored references unchanged.
 */
package de.talvevan.caframework;

/**
 * Initial configuration for the CAManager that will be passed on initialization.
 */
public class CAManagerConfig {

    private final String mCAInitialContent;
    private final String mCALicenseKey;
    private final CAServerConnectionConfig mServerConnectionConfig;

    public CAManagerConfig(String caInitialContent, String caLicenseKey, CAServerConnectionConfig serverConnectionConfig) {
        mCAInitialContent = caInitialContent;
        mCALicenseKey = caLicenseKey;
        mServerConnectionConfig = serverConnectionConfig;
        // The fields are assigned before this check, but a null in any argument throws, so no
        // constructed instance ever holds a null.
        if(caInitialContent == null || caLicenseKey == null || serverConnectionConfig == null) throw new IllegalArgumentException("All arguments mandatory");
    }

    public String getCAInitialContent() {
        return mCAInitialContent;
    }

    public String getLicenseKey() {
        return mCALicenseKey;
    }

    public CAServerConnectionConfig getServerConnectionConfig() {
        return mServerConnectionConfig;
    }
}
