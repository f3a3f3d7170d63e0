package com.galvanix.livekit.api.request;

import java.util.Map;

/**
 * The members to ring once the meeting's room is joined, id to name.
 */
public class MeetRingRequest {

    private String roomTag;
    private Map<Long, String> member;

    public String getRoomTag() {
        return roomTag;
    }

    public void setRoomTag(String roomTag) {
        this.roomTag = roomTag;
    }

    public Map<Long, String> getMember() {
        return member;
    }

    public void setMember(Map<Long, String> member) {
        this.member = member;
    }
}
