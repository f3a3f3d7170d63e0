/*
 * Wraps one LiveKit Room so Java code can drive it without coroutines. Every suspend call runs as
 * a job on a private supervisor scope bound to the main dispatcher, and the room's event flow is
 * collected on that scope and handed by onRoomEvent to two listener lists. Microphone and camera
 * requests are remembered in flags and replayed when Connected arrives. Beside the room, it keeps
 * its own id-to-name record of joined members and the join time used for the duration. Callers
 * create it, add listeners, then connect (prepareConnection may come first), toggle media, and
 * finally release it.
 */
package com.galvanix.livekit.room;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.entity.RoomMessage;
import com.galvanix.livekit.listener.OnLivekitRoomEventListener;
import com.galvanix.livekit.listener.OnRoomParticipantEventListener;

import io.livekit.android.AudioOptions;
import io.livekit.android.ConnectOptions;
import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.RoomOptions;
import io.livekit.android.audio.NoAudioHandler;
import io.livekit.android.events.RoomEvent;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.track.CameraPosition;
import io.livekit.android.room.track.DataPublishReliability;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

/**
 * A LiveKit room for the Java screens: runs the SDK's suspend functions on a main-thread scope
 * and hands the room's events to the listeners on the main thread.
 * <p>
 * Audio routing is left to the screens (AudioManager), so the room gets LiveKit's NoAudioHandler.
 * Microphone and camera switched on before the room is connected are published once it is.
 */
public class LivekitRoomCompat {

    private final Room room;
    /**
     * SupervisorJob keeps one failed task, such as a refused camera, from cancelling the others
     * and the event collector. The handler logs uncaught failures rather than letting them reach
     * the thread's default handler. Dispatchers.Main makes every task, and therefore every
     * listener callback, run on the main thread.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null)
            .plus(Dispatchers.getMain())
            .plus(CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, error) -> {
                Log.w("LIVEKIT", "room task failed", error);
                return Unit.INSTANCE;
            })));
    /**
     * Plain lists with no remove method: a listener stays until this object is dropped, and one
     * added twice is called twice.
     */
    private final List<OnLivekitRoomEventListener> roomListeners = new ArrayList<>();
    private final List<OnRoomParticipantEventListener> participantListeners = new ArrayList<>();
    /**
     * Filled only by addJoinedMember, never by room events. Insertion order is kept for
     * getUidList.
     */
    private final Map<Long, String> joinedMember = new LinkedHashMap<>();
    /**
     * Kept so reconnect can repeat the last connect.
     */
    private String token;
    /**
     * Zero until connect; getDuration counts from it.
     */
    private long joinedAt;
    /**
     * The last requested microphone and camera states. They are set even while disconnected and
     * replayed on Connected.
     */
    private boolean microphoneEnabled;
    private boolean cameraEnabled;

    public LivekitRoomCompat() {
        // NoAudioHandler keeps the SDK from managing audio focus and routing. The null arguments
        // leave the SDK defaults in place.
        AudioOptions audioOptions = new AudioOptions(null, new NoAudioHandler(), null, null, false, null);
        // Passes the EGL base from LivekitRoomConfig, the class that also initialises the
        // renderers, so both use the same EGL context.
        LiveKitOverrides overrides = new LiveKitOverrides(null, null, null, audioOptions, LivekitRoomConfig.getEglBase(), null);
        room = LiveKit.INSTANCE.create(AppConfig.APPLICATION, new RoomOptions(), overrides);
        // Collecting starts at once and suspends for the life of the scope, so events arrive one
        // at a time on the main thread until release cancels the collector.
        launch((scope, continuation) -> room.getEvents().getEvents().collect((event, next) -> {
            onRoomEvent(event);
            return Unit.INSTANCE;
        }, continuation));
    }

    /**
     * Every suspend call goes through here. After release the scope's job is cancelled, so a job
     * launched then is cancelled before it runs.
     */
    private Job launch(Function2<CoroutineScope, Continuation<? super Unit>, Object> block) {
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    /**
     * Null means the job completed normally. Cancellation, for example from release, is treated as
     * a normal end and not as a failure.
     */
    private static boolean isFailure(Throwable cause) {
        return cause != null && !(cause instanceof CancellationException);
    }

    /**
     * RECONNECTING counts as connected, so media toggles during a brief drop are sent at once as
     * well as recorded.
     */
    private boolean isConnected() {
        return room.getState() == Room.State.CONNECTED || room.getState() == Room.State.RECONNECTING;
    }

    public Room getRoom() {
        return room;
    }

    public void addRoomEventListener(OnLivekitRoomEventListener listener) {
        roomListeners.add(listener);
    }

    public void addParticipantEventListener(OnRoomParticipantEventListener listener) {
        participantListeners.add(listener);
    }

    /**
     * An optional warm-up before connect. It has no completion handler, so its failures only reach
     * the scope's log.
     */
    public void prepareConnection(String token) {
        launch((scope, continuation) -> room.prepareConnection(AppConfig.LIVEKIT_URI, token, continuation));
    }

    /**
     * A failed connect reaches the listeners as a FailedToConnect event.
     *
     * @param timestamp when the meeting was joined, the start of getDuration
     */
    public void connect(long timestamp, String token) {
        // Both are stored before launching, so reconnect can repeat the same call and getDuration
        // counts from the timestamp even if the connect later fails.
        this.joinedAt = timestamp;
        this.token = token;
        // A failure before the connect suspends is thrown here; a later one ends the job.
        launch((scope, continuation) -> {
            try {
                return room.connect(AppConfig.LIVEKIT_URI, token, new ConnectOptions(), continuation);
            } catch (Exception e) {
                // Returning Unit instead of rethrowing ends the job normally, so the completion
                // handler below does not report the same failure a second time.
                onRoomEvent(new RoomEvent.FailedToConnect(room, e));
                return Unit.INSTANCE;
            }
        }).invokeOnCompletion(cause -> {
            // A failure after the connect suspends completes the job exceptionally and lands here.
            // isFailure filters out cancellation by release, so leaving the screen raises no
            // connect failure.
            if (isFailure(cause)) {
                onRoomEvent(new RoomEvent.FailedToConnect(room, cause));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Connects again with the last token; the join time is kept.
     */
    public void reconnect() {
        // Before any connect, token is null and joinedAt is 0, so this is meant to follow a
        // connect.
        connect(joinedAt, token);
    }

    public void release() {
        // Stops the event collector and all pending tasks before disconnecting the SDK room and
        // freeing it. Because the scope stays cancelled, the object cannot be reused afterwards.
        CoroutineScopeKt.cancel(scope, null);
        room.disconnect();
        room.release();
    }

    /**
     * Hands one room event to the listeners. The room's event collector calls it on the main
     * thread; so may a test standing in for the media server. Local track events tell
     * onLocalTrackStateChangeEvent, remote ones onRemoteTrackStateChangeEvent; a remote track counts
     * from its subscription, not its publication.
     */
    public void onRoomEvent(RoomEvent event) {
        // The remembered microphone and camera requests are replayed first. They only launch
        // publish jobs, so the listeners below run before those tracks exist.
        if (event instanceof RoomEvent.Connected connected) {
            if (microphoneEnabled) {
                setMicrophoneEnabled(true);
            }
            if (cameraEnabled) {
                setCameraEnabled(true);
            }
            roomListeners.forEach(l -> l.onRoomConnectedEvent(connected));
        } else if (event instanceof RoomEvent.FailedToConnect failed) {
            roomListeners.forEach(l -> l.onRoomConnectFailedEvent(failed));
        } else if (event instanceof RoomEvent.Disconnected disconnected) {
            roomListeners.forEach(l -> l.onRoomDisconnectedEvent(disconnected));
        } else if (event instanceof RoomEvent.Reconnected reconnected) {
            roomListeners.forEach(l -> l.onRoomReconnectedEvent(reconnected));
        } else if (event instanceof RoomEvent.ParticipantConnected connected) {
            // Participant joins and leaves go to both lists, room listeners first.
            roomListeners.forEach(l -> l.onRoomMemberConnectedEvent(connected));
            participantListeners.forEach(l -> l.onParticipantConnectedEvent(connected));
        } else if (event instanceof RoomEvent.ParticipantDisconnected disconnected) {
            roomListeners.forEach(l -> l.onRoomMemberDisconnectedEvent(disconnected));
            participantListeners.forEach(l -> l.onParticipantDisconnectedEvent(disconnected));
        } else if (event instanceof RoomEvent.DataReceived received) {
            roomListeners.forEach(l -> l.onRoomDataReceivedEvent(received));
        } else if (event instanceof RoomEvent.RoomMetadataChanged changed) {
            roomListeners.forEach(l -> l.onRoomMetadataEvent(changed));
        } else if (event instanceof RoomEvent.ActiveSpeakersChanged changed) {
            roomListeners.forEach(l -> l.onRoomSpeakersChangedEvent(changed));
        } else if (event instanceof RoomEvent.ConnectionQualityChanged changed) {
            // Connection quality goes only to the participant listeners.
            participantListeners.forEach(l -> l.onConnectionQualityChanged(changed));
        } else if (event instanceof RoomEvent.TrackPublished published && published.getParticipant() instanceof LocalParticipant) {
            onTrackStateChanged(published.getParticipant(), published.getPublication(), true);
        } else if (event instanceof RoomEvent.TrackUnpublished unpublished && unpublished.getParticipant() instanceof LocalParticipant) {
            onTrackStateChanged(unpublished.getParticipant(), unpublished.getPublication(), false);
        } else if (event instanceof RoomEvent.TrackSubscribed subscribed) {
            onTrackStateChanged(subscribed.getParticipant(), subscribed.getPublication(), true);
        } else if (event instanceof RoomEvent.TrackUnsubscribed unsubscribed) {
            onTrackStateChanged(unsubscribed.getParticipant(), unsubscribed.getPublications(), false);
        } else if (event instanceof RoomEvent.TrackMuted muted) {
            // Mute and unmute apply to local and remote tracks alike, reported as disabled and
            // enabled.
            onTrackStateChanged(muted.getParticipant(), muted.getPublication(), false);
        } else if (event instanceof RoomEvent.TrackUnmuted unmuted) {
            onTrackStateChanged(unmuted.getParticipant(), unmuted.getPublication(), true);
        }
    }

    private void onTrackStateChanged(Participant participant, TrackPublication publication, boolean enabled) {
        // The local/remote check runs for each listener, so every participant listener gets
        // exactly one of the two callbacks per event.
        for (OnRoomParticipantEventListener listener : participantListeners) {
            if (participant instanceof LocalParticipant) {
                listener.onLocalTrackStateChangeEvent(participant, publication, enabled);
            } else {
                listener.onRemoteTrackStateChangeEvent(participant, publication, enabled);
            }
        }
    }

    public void setMicrophoneEnabled(boolean enabled) {
        // The request is stored even when not connected, and Connected replays only true values.
        // For example, setMicrophoneEnabled(true) while connecting launches nothing now, sets the
        // flag, and the microphone is published on Connected.
        microphoneEnabled = enabled;
        if (isConnected()) {
            launch((scope, continuation) -> room.getLocalParticipant().setMicrophoneEnabled(enabled, continuation));
        }
    }

    public void setCameraEnabled(boolean enabled) {
        // Follows the same store-then-maybe-publish rule as the microphone.
        cameraEnabled = enabled;
        if (isConnected()) {
            launch((scope, continuation) -> room.getLocalParticipant().setCameraEnabled(enabled, continuation));
        }
    }

    public boolean isCameraClosed() {
        // Reads the SDK participant rather than cameraEnabled, so this stays true (closed) while a
        // camera request waits for Connected.
        return !room.getLocalParticipant().isCameraEnabled();
    }

    public void switchCamera(CameraPosition position) {
        TrackPublication publication = room.getLocalParticipant().getTrackPublication(Track.Source.CAMERA);
        // Does nothing when no camera track is published yet. No device id is passed, so only the
        // position selects the camera.
        if (publication != null && publication.getTrack() instanceof LocalVideoTrack) {
            ((LocalVideoTrack) publication.getTrack()).switchCamera(null, position);
        }
    }

    /**
     * Publishes the screen captured through the MediaProjection permission result; onRefused runs
     * on the activity's thread when that fails.
     */
    public void setScreenShareEnable(Activity activity, Intent projectionResult, Function0<Unit> onRefused) {
        launch((scope, continuation) -> room.getLocalParticipant().setScreenShareEnabled(true, projectionResult, continuation))
                .invokeOnCompletion(cause -> {
                    // onRefused runs only on a real failure, and cancellation through release is
                    // ignored. runOnUiThread runs it at once when already on the main thread.
                    if (isFailure(cause)) {
                        activity.runOnUiThread(onRefused::invoke);
                    }
                    return Unit.INSTANCE;
                });
    }

    public void setScreenShareStop() {
        // Turning sharing off needs no projection data, hence null. Unlike enabling, it has no
        // failure callback, so its failures only reach the scope's log.
        launch((scope, continuation) -> room.getLocalParticipant().setScreenShareEnabled(false, null, continuation));
    }

    /**
     * Sends the message's JSON to everyone in the room, reliably.
     */
    public void sendData(RoomMessage message) {
        // Serialised with fastjson before launching, so later changes to the message do not affect
        // what is sent.
        byte[] data = JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8);
        // The two nulls are the destination list and the topic; with no destination the data goes
        // to every participant.
        launch((scope, continuation) -> room.getLocalParticipant().publishData(data, DataPublishReliability.RELIABLE, null, null, continuation));
    }

    public void addJoinedMember(Map<Long, String> members) {
        // Merges: a known uid gets the new name and keeps its place. No method here removes a
        // member.
        joinedMember.putAll(members);
    }

    public void addJoinedMember(long uid, String name) {
        joinedMember.put(uid, name);
    }

    /**
     * Everyone who joined while this room was in use, id to name; the local user is not among
     * them.
     */
    public Map<Long, String> getJoinedMember() {
        return joinedMember;
    }

    public List<Long> getUidList() {
        // A copy of the ids in the order they were added.
        return new ArrayList<>(joinedMember.keySet());
    }

    public String getUserName(String uid) {
        // uid must be a decimal number string, for example "42"; otherwise Long.valueOf throws
        // NumberFormatException. An unknown id gives null.
        return joinedMember.get(Long.valueOf(uid));
    }

    /**
     * The members in the room now, the local user included.
     */
    public int getMemberCount() {
        // Counts the live remote participants from the SDK, unlike joinedMember, which keeps
        // members who have left. Two others connected gives 3.
        return room.getRemoteParticipants().size() + 1;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    /**
     * Milliseconds since the join time; 0 before connect.
     */
    public long getDuration() {
        // Counts from the timestamp passed to connect, not from the actual connection: joinedAt
        // 1000 and a clock of 61000 give 60000.
        return joinedAt == 0 ? 0 : System.currentTimeMillis() - joinedAt;
    }

    public String getState() {
        // The SDK state's enum name, for example "CONNECTED" or "RECONNECTING".
        return room.getState().name();
    }

    /**
     * Null-tolerant helpers for screens that may have no room yet. A null room counts as having
     * its camera closed, and the other helpers then do nothing.
     */
    public static boolean isCameraClosed(LivekitRoomCompat room) {
        return room == null || room.isCameraClosed();
    }

    public static void setCameraEnabled(LivekitRoomCompat room, boolean enabled) {
        if (room != null) {
            room.setCameraEnabled(enabled);
        }
    }

    public static void switchCamera(LivekitRoomCompat room, CameraPosition position) {
        if (room != null) {
            room.switchCamera(position);
        }
    }

    public static void setMicrophoneEnabled(LivekitRoomCompat room, boolean enabled) {
        if (room != null) {
            room.setMicrophoneEnabled(enabled);
        }
    }

    public static void release(LivekitRoomCompat room) {
        if (room != null) {
            room.release();
        }
    }
}
