/*
 * Gson target for a server schedule: the sessions list under the "sessions" key.
 */
package de.talvevan.caframework.sfl.crowd.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side crowdsensing data schedule.
 */
public class CACrowdScheduleData {

    @SerializedName("sessions")
    private List<CACrowdSession> mSessions;

    /**
     * Gson uses this constructor, so JSON that has no "sessions" key still yields an empty list.
     */
    public CACrowdScheduleData() {
        mSessions = new ArrayList<>();
    }

    public List<CACrowdSession> getSessions() {
        return mSessions;
    }

}
