/*
 * Exposes JS-callable entry points to the uni-app host. Some launch call or meeting screens
 * through App. Some turn a JSON event payload into a Message and pass it with a Bundle to
 * MessagePipelineHandler. The rest keep contacts, group members and connection settings in
 * AppConfig's static state. setupAppConfig is what fills the server, token, LiveKit and self
 * fields, along with the host instance, from the host's config object.
 */
package com.galvanix.livekit;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.Message;
import com.galvanix.livekit.message.receive.MessagePipelineHandler;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class LivekitAppModule extends UniModule  {

    @UniJSMethod(uiThread = true)
    public void onJoinMeeting(JSONObject options) {
        App.startJoinRoomActivity(options);
    }

    @UniJSMethod(uiThread = true)
    public void onCreateMeeting(JSONObject options) {
        App.startCreateMeetingActivity(options);
    }

    @UniJSMethod(uiThread = true)
    public void onWebrtcEventMessage(JSONObject response) {
        Message message = new Message();
        // The payload keys map one to one onto Message fields, except that "timestamp" fills
        // createTime.
        message.id = response.getLong("id");
        message.action = response.getString("action");
        message.content = response.getString("content");
        message.extra = response.getString("extra");
        message.sender = response.getLong("sender");
        message.createTime = response.getLong("timestamp");
        // This event adds no extra context, so the pipeline receives an empty Bundle.
        MessagePipelineHandler.handle(new Bundle(),message);
    }

    @UniJSMethod(uiThread = true)
    public void onSingleIncomingCall(JSONObject response) {
        Message message = new Message();
        message.id = response.getLong("id");
        message.action = response.getString("action");
        message.content = response.getString("content");
        message.extra = response.getString("extra");
        message.sender = response.getLong("sender");
        message.createTime = response.getLong("timestamp");

        // The sender's profile is looked up among the locally known friends so the pipeline can
        // show who is calling.
        Friend friend =  App.getFriend(message.sender);

        Bundle bundle = new Bundle();
        // The friend is stored under the Friend class name, so whatever reads it back must use
        // that same key.
        bundle.putSerializable(Friend.class.getName(),friend);
        MessagePipelineHandler.handle(bundle,message);
    }


    @UniJSMethod(uiThread = true)
    public void onReceiveMeetingRing(JSONObject response) {
        // Unlike the other two events, a meeting ring does not read the "extra" field.
        Message message = new Message();
        message.id = response.getLong("id");
        message.action = response.getString("action");
        message.content = response.getString("content");
        message.sender = response.getLong("sender");
        message.createTime = response.getLong("timestamp");
        MessagePipelineHandler.handle(new Bundle(),message);
    }
    @UniJSMethod(uiThread = false)
    public void addContact(JSONObject user) {
        Friend friend = user.toJavaObject(Friend.class);
        // Adding is skipped when AppConfig already holds an equal friend, so repeated calls with
        // the same user add it only once.
        if(AppConfig.containsFriend(friend)){
            return;
        }
        AppConfig.addFriend(friend);
    }
    @UniJSMethod(uiThread = false)
    public void removeContact(JSONObject options) {
        // A blank Friend carrying only the id is the value handed to removeFriend; no other field
        // from the options is read.
        Friend friend = new Friend();
        friend.id = options.getLongValue("id");
        AppConfig.removeFriend(friend);
    }

    @UniJSMethod(uiThread = true)
    public void setupAppConfig(JSONObject config) {
        // Keeping the host instance in AppConfig lets code outside this module reach the host
        // context later.
        AppConfig.UNI_SDK_INSTANCE = this.mUniSDKInstance;
        // fastjson's getString looks up the key as written, so "api.host" must be a flat key named
        // with the dot, not a nested object.
        AppConfig.API_SERVER_URL = config.getString("api.host");
        AppConfig.API_TOKEN = config.getString("api.token");
        AppConfig.LIVEKIT_URI = config.getString("livekit.uri");
        AppConfig.CURR_UID = config.getLong("self.id");
        AppConfig.CURR_NAME = config.getString("self.name");
        AppConfig.USER_LOGO_URI = config.getString("logo.uri");
        App.checkNotificationsEnabled(mUniSDKInstance.getContext());
    }
    @UniJSMethod(uiThread = true)
    public void callSingleVoice(JSONObject data) {
        App.startCallAudioActivity(data);
    }

    @UniJSMethod(uiThread = true)
    public void callSingleVideo(JSONObject data) {
        App.startCallVideoActivity(data);
    }

    @UniJSMethod(uiThread = false)
    public void setupContactList(JSONObject options) {
        // The list is cleared before it is set, so each call replaces the contacts rather than
        // merging into them.
        AppConfig.clearFriendList();
        AppConfig.setFriendList(options.getJSONArray("friends").toJavaList(Friend.class));
    }

    @UniJSMethod(uiThread = false)
    public void setupGroupMemberList(JSONObject options) {
        // Members are replaced wholesale in the same way as contacts, and each entry is parsed
        // into a Friend.
        AppConfig.clearMemberList();
        AppConfig.setMemberList(options.getJSONArray("members").toJavaList(Friend.class));
    }

}
