package com.galvanix.livekit.entity;

/**
 * A data message sent through the meeting room as JSON. action is a RoomAction name; format tells
 * how a MESSAGE's content is shown ("text").
 */
public class RoomMessage {

    private String action;
    private String content;
    private String format;
    private long fromUid;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getFromUid() {
        return fromUid;
    }

    public void setFromUid(long fromUid) {
        this.fromUid = fromUid;
    }
}
