/*
 * A plain bean for one chat line in the panel, holding the sender, the text and its format, with
 * getters and setters and no logic.
 */
package com.galvanix.livekit.entity;

/**
 * A chat line in the meeting's message panel.
 */
public class MeetingMessage {

    /**
     * The sender's uid as a string, whereas RoomMessage carries it as a long.
     */
    private String uid;
    private String name;
    private String content;
    private String format;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
