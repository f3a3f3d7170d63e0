/*
 * Tests that LivekitP2PServiceManager and MeetingServiceManager send the expected JSON bodies and
 * headers to the stub API server and deliver each answer on the main looper. Answer records the
 * response or exception a listener gets. assertSent waits until the server records a path, then
 * compares its body and headers. room reads the room out of a token's claims. identity holds the
 * expected identity header and changes when the config switches to a token.
 */
package com.galvanix.livekit.api;

import static org.junit.Assert.*;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.api.request.MeetCreateRequest;
import com.galvanix.livekit.api.request.MeetInviteRequest;
import com.galvanix.livekit.api.request.MeetRingRequest;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.api.response.P2PCallResponse;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.constant.P2PCallType;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.testing.PluginTestBase;

import org.junit.Test;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import stubs.server.StubApiServer;

public class ServiceManagerTest extends PluginTestBase {

    /**
     * Expected identity header name and value; meetingRequests replaces it after setting an
     * api.token.
     */
    private String[] identity = {"x-uid", "1"};

    /**
     * Fields are volatile because the callbacks write them and the waitFor polls read them.
     */
    static class Answer<T> implements HttpResponseListener<T> {
        volatile ApiResponse<T> response;
        volatile Exception error;
        volatile boolean onMain;

        public void onHttpResponse(ApiResponse<T> r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            response = r;
        }

        public void onHttpException(Exception e) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            error = e;
        }

        /**
         * Only a response ends this wait; the exception test polls error itself.
         */
        ApiResponse<T> await() {
            waitFor("answer", () -> response != null);
            // Every answer must arrive on the main looper.
            assertTrue(onMain);
            return response;
        }
    }

    private void assertSent(String path, String body) {
        waitFor(path, () -> server.last(path) != null);
        StubApiServer.Recorded r = server.last(path);
        assertEquals(json(body), JSON.parseObject(r.body()));
        // The recorded headers must equal this map exactly, so an extra header fails the test.
        assertEquals(Map.of(identity[0], identity[1], "x-app-type", "5", "x-app-version", "100",
                "x-app-language", "en_US"), r.headers());
    }

    private static String room(String token) {
        // Takes the middle dot-separated part of the token, base64url-decodes it and reads
        // video.room from the JSON claims.
        String claims = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
        return JSON.parseObject(claims).getJSONObject("video").getString("room");
    }

    /** Alice's app rings me; 200 only while I am in no live call. */
    private JSONObject aliceCalls() {
        // Acts as ALICE_ID so the call is placed toward SELF_ID, then restores SELF_ID before
        // checking the result.
        AppConfig.CURR_UID = ALICE_ID;
        Answer<P2PCallResponse> a = new Answer<>();
        LivekitP2PServiceManager.call(SELF_ID, P2PCallType.VOICE, a);
        a.await();
        AppConfig.CURR_UID = SELF_ID;
        assertEquals(200, a.response.code);
        // Converts the typed response back to JSON to read tag and messageId by name.
        return (JSONObject) JSON.toJSON(a.response.data);
    }

    @Test
    public void p2pRequests() {
        Answer<P2PCallResponse> call = new Answer<>();
        LivekitP2PServiceManager.call(ALICE_ID, P2PCallType.VIDEO, call);
        P2PCallResponse data = call.await().data;
        assertSent("/p2p/call", "{'uid':1001,'type':'video'}");
        // The call's tag is the room named in its token.
        assertEquals(data.getTag(), room(data.getToken()));
        assertNotNull(data.getMessageId());
        LivekitP2PServiceManager.cancel(ALICE_ID);
        assertSent("/p2p/cancel", "{'uid':1001}");

        // An incoming call from ALICE_ID; accepting it returns a token for the same room.
        JSONObject in = aliceCalls();
        String tag = in.getString("tag");
        String ids = "'uid':1001,'messageId':" + in.getLong("messageId");
        Answer<String> accept = new Answer<>();
        LivekitP2PServiceManager.accept(ALICE_ID, tag, in.getLong("messageId"), accept);
        assertEquals(tag, room(accept.await().data));
        assertSent("/p2p/accept", "{" + ids + ",'tag':'" + tag + "'}");
        // finish ends the live call, so the next aliceCalls gets 200 again; the same holds after
        // reject and busy, and the final aliceCalls checks that busy ended it too.
        LivekitP2PServiceManager.finish(ALICE_ID, tag, in.getLong("messageId"));
        assertSent("/p2p/finish", "{" + ids + ",'tag':'" + tag + "'}");

        in = aliceCalls();
        LivekitP2PServiceManager.reject(ALICE_ID, in.getLong("messageId"));
        assertSent("/p2p/reject", "{'uid':1001,'messageId':" + in.getLong("messageId") + "}");
        in = aliceCalls();
        LivekitP2PServiceManager.busy(ALICE_ID, in.getLong("messageId"));
        assertSent("/p2p/busy", "{'uid':1001,'messageId':" + in.getLong("messageId") + "}");
        aliceCalls();
    }

    @Test
    public void meetingRequests() {
        MeetCreateRequest create = new MeetCreateRequest();
        create.setName("Me");
        create.setTitle("Sync");
        Answer<String> created = new Answer<>();
        // Taken before the request to bound the response timestamp from below.
        long before = System.currentTimeMillis();
        MeetingServiceManager.createRoomAndToken(create, created);
        String tag = created.await().data;
        assertSent("/meeting/create", "{'name':'Me','title':'Sync'}");
        assertEquals(tag, room(created.response.token));
        assertTrue(created.response.timestamp >= before && created.response.timestamp <= System.currentTimeMillis());
        Answer<String> joined = new Answer<>();
        MeetingServiceManager.createToken(tag, joined);
        assertEquals(tag, joined.await().data);
        assertEquals(tag, room(joined.response.token));
        assertTrue(joined.response.timestamp >= created.response.timestamp);
        assertSent("/meeting/token", "{'tag':'" + tag + "'}");

        MeetInviteRequest invite = new MeetInviteRequest();
        invite.setRoomTag(tag);
        invite.setMember(Map.of(ALICE_ID, "Alice"));
        MeetingServiceManager.invite(invite);
        assertSent("/meeting/invite", "{'roomTag':'" + tag + "','member':{'1001':'Alice'}}");
        // Also checks the raw body, so the member map's key must be written as a quoted string.
        assertTrue(server.last("/meeting/invite").body().contains("{\"1001\":\"Alice\"}"));
        MeetRingRequest ring = new MeetRingRequest();
        ring.setRoomTag(tag);
        ring.setMember(Map.of(BOB_ID, "Bob"));
        MeetingServiceManager.ring(ring);
        assertSent("/meeting/ring", "{'roomTag':'" + tag + "','member':{'1002':'Bob'}}");
        MeetingServiceManager.remove(tag, ALICE_ID);
        assertSent("/meeting/remove", "{'tag':'" + tag + "','uid':1001}");
        MeetingServiceManager.reject(tag);
        assertSent("/meeting/reject", "{'tag':'" + tag + "'}");
        MeetingServiceManager.finish(tag);
        assertSent("/meeting/finish", "{'tag':'" + tag + "'}");
        Answer<String> late = new Answer<>();
        MeetingServiceManager.createToken(tag, late);
        // After finish, a token for the same tag is answered with code 500.
        assertEquals(500, late.await().code);

        // Reconfigures with an api.token, after which requests carry access-token instead of
        // x-uid; the server answers 500 but still records the body.
        module.setupAppConfig(json("{'api.host':'" + server.baseUrl() + "','api.token':'T0K','self.id':1}"));
        identity = new String[]{"access-token", "T0K"};
        Answer<String> byToken = new Answer<>();
        MeetingServiceManager.createRoomAndToken(create, byToken);
        assertEquals(500, byToken.await().code);
        assertSent("/meeting/create", "{'name':'Me','title':'Sync'}");
    }

    @Test
    public void nothingListeningEndsInOnHttpException() throws Exception {
        // Port 0 picks a free port; stopping the server leaves an address with nothing listening.
        StubApiServer gone = new StubApiServer().start(0);
        String url = gone.baseUrl();
        gone.stop();
        module.setupAppConfig(json("{'api.host':'" + url + "','self.id':1}"));
        Answer<P2PCallResponse> call = new Answer<>();
        LivekitP2PServiceManager.call(ALICE_ID, P2PCallType.VOICE, call);
        waitFor("exception", () -> call.error != null);
        assertTrue(call.onMain);
        // The failure arrives as an IOException through onHttpException on the main looper, and no
        // response is delivered.
        assertTrue(call.error instanceof IOException);
        assertNull(call.response);
    }
}
