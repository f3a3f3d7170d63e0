package com.galvanix.livekit.api;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.api.response.P2PCallResponse;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.listener.HttpResponseListener;

/**
 * The one-to-one call requests. uid is always the other party; the server knows the sender from
 * the identity header.
 */
public class LivekitP2PServiceManager {

    private LivekitP2PServiceManager() {
    }

    /**
     * Rings uid. The answer holds the new room's tag, the caller's token and the ringing message's
     * id; code 403 when uid is already in a call.
     */
    public static void call(long uid, P2PCallType type, HttpResponseListener<P2PCallResponse> listener) {
        ApiClient.post("p2p/call", new JSONObject().fluentPut("uid", uid).fluentPut("type", type.getValue()),
                P2PCallResponse.class, listener);
    }

    /**
     * Accepts uid's call; the answer's data is the callee's token for the room.
     */
    public static void accept(long uid, String roomTag, Long messageId, HttpResponseListener<String> listener) {
        ApiClient.post("p2p/accept", new JSONObject().fluentPut("uid", uid).fluentPut("tag", roomTag)
                .fluentPut("messageId", messageId), String.class, listener);
    }

    public static void reject(long uid, Long messageId) {
        ApiClient.post("p2p/reject", new JSONObject().fluentPut("uid", uid).fluentPut("messageId", messageId));
    }

    public static void cancel(long uid) {
        ApiClient.post("p2p/cancel", new JSONObject().fluentPut("uid", uid));
    }

    public static void busy(long uid, Long messageId) {
        ApiClient.post("p2p/busy", new JSONObject().fluentPut("uid", uid).fluentPut("messageId", messageId));
    }

    public static void finish(long uid, String roomTag, Long messageId) {
        ApiClient.post("p2p/finish", new JSONObject().fluentPut("uid", uid).fluentPut("tag", roomTag)
                .fluentPut("messageId", messageId));
    }
}
