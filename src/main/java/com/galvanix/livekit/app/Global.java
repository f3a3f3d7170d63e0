/*
 * Stores two call-state integers in a private preferences file, one for a phone call and one for
 * an incoming call. Each getter returns 0 when nothing was stored, so a fresh install reads as
 * idle.
 */
package com.galvanix.livekit.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Call states kept in the app's preferences: 0 idle, anything else in use.
 */
public class Global {

    /**
     * All four accessors share this file name; renaming it makes any previously stored states read
     * as 0.
     */
    private static final String PREFERENCES_NAME = "livekit_global";
    private static final String KEY_PHONE_CALL_STATE = "PHONE_CALL_STATE";
    private static final String KEY_INCOMING_CALL_STATE = "INCOMING_CALL_STATE";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setPhoneCallState(Context context, int state) {
        // apply updates the in-memory preferences at once and writes to disk later, so a get that
        // follows in the same process sees the new state.
        getPreferences(context).edit().putInt(KEY_PHONE_CALL_STATE, state).apply();
    }

    public static int getPhoneCallState(Context context) {
        return getPreferences(context).getInt(KEY_PHONE_CALL_STATE, 0);
    }

    public static void setIncomingCallState(Context context, int state) {
        getPreferences(context).edit().putInt(KEY_INCOMING_CALL_STATE, state).apply();
    }

    public static int getIncomingCallState(Context context) {
        return getPreferences(context).getInt(KEY_INCOMING_CALL_STATE, 0);
    }
}
