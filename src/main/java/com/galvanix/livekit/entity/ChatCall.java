package com.galvanix.livekit.entity;

/**
 * What ACTION_CALL_FINISHED reports of a one-to-one call: type is P2PCallType's value, role 0 for
 * the caller and 1 for the callee, state -1 never connected, 0 connected, 1 cancelled, 2 rejected,
 * 3 busy, 4 timed out, 5 ignored, and duration in milliseconds.
 */
public class ChatCall {

    public String type;
    public byte role;
    public byte state;
    public long duration;
}
