package com.galvanix.livekit.api.request;

import java.io.Serializable;
import java.util.Map;

/**
 * Members invited into a running meeting, id to name. It travels back from the picker in an Intent.
 */
public class MeetInviteRequest implements Serializable {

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
