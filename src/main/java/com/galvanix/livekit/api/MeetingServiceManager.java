package com.galvanix.livekit.api;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.api.request.MeetCreateRequest;
import com.galvanix.livekit.api.request.MeetInviteRequest;
import com.galvanix.livekit.api.request.MeetRingRequest;
import com.galvanix.livekit.listener.HttpResponseListener;

/**
 * The group meeting requests. The join answers carry the room tag in data, the sender's LiveKit
 * token in token and the server's time of the answer (epoch ms, the join time) in timestamp.
 */
public class MeetingServiceManager {

    private MeetingServiceManager() {
    }

    /**
     * Creates a meeting hosted by the sender.
     */
    public static void createRoomAndToken(MeetCreateRequest request, HttpResponseListener<String> listener) {
        ApiClient.post("meeting/create", request, String.class, listener);
    }

    /**
     * A token to join the existing meeting tag.
     */
    public static void createToken(String tag, HttpResponseListener<String> listener) {
        ApiClient.post("meeting/token", new JSONObject().fluentPut("tag", tag), String.class, listener);
    }

    public static void invite(MeetInviteRequest request) {
        ApiClient.post("meeting/invite", request);
    }

    public static void ring(MeetRingRequest request) {
        ApiClient.post("meeting/ring", request);
    }

    public static void reject(String tag) {
        ApiClient.post("meeting/reject", new JSONObject().fluentPut("tag", tag));
    }

    /**
     * The host removes member uid from the meeting.
     */
    public static void remove(String tag, long uid) {
        ApiClient.post("meeting/remove", new JSONObject().fluentPut("tag", tag).fluentPut("uid", uid));
    }

    /**
     * The host ends the meeting for everyone.
     */
    public static void finish(String tag) {
        ApiClient.post("meeting/finish", new JSONObject().fluentPut("tag", tag));
    }
}
