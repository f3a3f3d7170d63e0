package com.galvanix.livekit.api.response;

/**
 * The room a new one-to-one call takes place in, the caller's token for it, and the id of the
 * ringing message sent to the callee.
 */
public class P2PCallResponse {

    private String tag;
    private String token;
    private Long messageId;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
