package com.galvanix.livekit.message.receive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.entity.Message;
import com.galvanix.livekit.service.P2PIncomingNotificationService;
import com.galvanix.livekit.service.RoomIncomingNotificationService;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.ThreadHandler;

/**
 * Where every signalling message from the app's JavaScript arrives. An incoming call or meeting
 * invitation starts its ringing service; then every message goes to the registered observers.
 */
public class MessagePipelineHandler {

    /**
     * An incoming one-to-one call: content is the call type ("voice" or "video"), extra the room
     * tag; the caller's Friend is in the bundle.
     */
    public static final String ACTION_P2P_INCOMING = "901";

    /**
     * An invitation to a meeting: content is the room as LivekitRoom's JSON (tag, uid, name,
     * title, exactTitle, member, muted...), the sender the one who invites.
     */
    public static final String ACTION_MEETING_INCOMING = "601";

    public static void handle(Bundle bundle, Message message) {
        if (ACTION_P2P_INCOMING.equals(message.action)) {
            onP2PIncoming(bundle, message);
        }
        if (ACTION_MEETING_INCOMING.equals(message.action)) {
            onMeetingIncoming(message);
        }
        ThreadHandler.postMainThread(() -> CIMObserverManager.notifyObservers(bundle, message));
    }

    private static void onP2PIncoming(Bundle bundle, Message message) {
        Context context = AppConfig.APPLICATION;
        Intent intent = new Intent(context, P2PIncomingNotificationService.class);
        if (App.isPhoneCallBusy(context)) {
            intent.setAction("com.galvanix.meeting.plugin.ACTION_CALL_INCOMING_BUSY");
        }
        intent.putExtra("ATTR_TYPE", message.content);
        intent.putExtra("ATTR_ROOM_TAG", message.extra);
        intent.putExtra("ATTR_MESSAGE_ID", message.id.longValue());
        intent.putExtra(Friend.class.getName(), bundle.getSerializable(Friend.class.getName()));
        ContextCompat.startForegroundService(context, intent);
    }

    private static void onMeetingIncoming(Message message) {
        Context context = AppConfig.APPLICATION;
        Intent intent = new Intent(context, RoomIncomingNotificationService.class);
        intent.putExtra(Friend.class.getName(), App.getFriend(message.sender));
        intent.putExtra(LivekitRoom.class.getName(), AppTools.parseData(message.content, LivekitRoom.class));
        ContextCompat.startForegroundService(context, intent);
    }
}
