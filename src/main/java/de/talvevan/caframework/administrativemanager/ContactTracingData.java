/*
 * Holds contact tracing settings parsed from the "contactTracing" JSON object. Periods and flags
 * use primitive int and boolean, so a missing key yields 0 or false rather than null. No getter
 * converts units: each period comes back in whatever unit the JSON carries. The two texts are
 * CALocatedText objects, and the auth key and URLs are plain strings, all null when absent.
 */
package de.talvevan.caframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import de.talvevan.caframework.data.CALocatedText;

public class ContactTracingData {
    /**
     * Primitive int, so an absent key reads as 0.
     */
    @SerializedName("contactCheckingPeriod")
    private int contactCheckingPeriod;
    @SerializedName("contactRetentionPeriod")
    private int contactRetentionPeriod;
    @SerializedName("contactThresholdPeriod")
    private int contactThresholdPeriod;
    @SerializedName("infectionUpdateInterval")
    private int infectionUpdateInterval;
    @SerializedName("testMaxInterval")
    private int testMaxInterval;
    /**
     * Returned unconverted, like every period in this class.
     */
    @SerializedName("testReminderLead")
    private int testReminderLead;
    /**
     * CALocatedText, null if the key is absent.
     */
    @SerializedName("testReminder")
    private CALocatedText testReminder;
    /**
     * Defaults to false, so reminders stay off unless the JSON sets this key to true.
     */
    @SerializedName("testRemindersActive")
    private boolean testRemindersActive;
    @SerializedName("contactAdvisory")
    private CALocatedText contactAdvisory;
    /**
     * Filled from the JSON key "tracingAuthKey" and returned by getTracingAuthToken.
     */
    @SerializedName("tracingAuthKey")
    private String mTracingAuthToken;
    @SerializedName("tracingUpdateUrl")
    private String  mTracingUpdateUrl;
    @SerializedName("tracingUploadUrl")
    private String mTracingUploadUrl ;

    public int getContactCheckingPeriod() {
        return contactCheckingPeriod;
    }

    public int getContactRetentionPeriod() {
        return contactRetentionPeriod;
    }

    public int getContactThresholdPeriod() {
        return contactThresholdPeriod;
    }

    public int getInfectionUpdateInterval() {
        return infectionUpdateInterval;
    }

    public int getTestMaxInterval() {
        return testMaxInterval;
    }

    public int getTestReminderLead() {
        return testReminderLead;
    }

    public CALocatedText getTestReminder() {
        return testReminder;
    }

    public boolean isTestRemindersActive() {
        return testRemindersActive;
    }

    public CALocatedText getContactAdvisory() {
        return contactAdvisory;
    }

    /**
     * Returns the value of "tracingAuthKey" unchanged.
     */
    public String getTracingAuthToken() {
        return mTracingAuthToken;
    }

    public String getTracingUpdateUrl() {
        return mTracingUpdateUrl;
    }

    public String getTracingUploadUrl() {
        return mTracingUploadUrl;
    }
}
