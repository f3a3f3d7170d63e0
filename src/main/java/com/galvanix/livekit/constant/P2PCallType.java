/*
 * Maps each call type to the string carried in signalling and back.
 */
package com.galvanix.livekit.constant;

public enum P2PCallType {

    VOICE("voice"),
    VIDEO("video");

    private final String value;

    P2PCallType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for an unknown value.
     */
    public static P2PCallType of(String value) {
        // A linear scan over values(): of("video") gives VIDEO, while "Video" or null match
        // nothing and give null.
        for (P2PCallType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
