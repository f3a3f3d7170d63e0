/*
 * Carries a meeting between screens and services as a Serializable intent extra. Apart from the
 * member map and the title fallback, every field is a plain getter and setter pair.
 */
package com.galvanix.livekit.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A meeting as the screens and services hand it on: tag is the server's room tag (null until the
 * room is created), uid and name the host, exactTitle the title the meeting was given, members id
 * to name in the order they were added.
 */
public class LivekitRoom implements Serializable {

    private String tag;
    /**
     * The host's uid. Screens compare it with AppConfig.CURR_UID to offer host-only actions, such
     * as ending the meeting or removing members.
     */
    private long uid;
    private String name;
    private String title;
    private String exactTitle;
    private boolean muted;
    private boolean localMicrophoneOn;
    private boolean localCameraOn;
    private String state;
    private long joinedAt;
    /**
     * LinkedHashMap keeps ids in first-insertion order. Putting an id again replaces its name but
     * keeps its place, so add never duplicates a member.
     */
    private final LinkedHashMap<Long, String> member = new LinkedHashMap<>();

    public void add(long uid, String name) {
        member.put(uid, name);
    }

    public void addAll(Map<Long, String> members) {
        member.putAll(members);
    }

    public void remove(long uid) {
        member.remove(uid);
    }

    /**
     * Returns the live map, not a copy, so changes made through it change the room.
     */
    public Map<Long, String> getMember() {
        return member;
    }

    /**
     * Clears before copying, so members missing from the argument are dropped; the new order is
     * the argument's iteration order.
     */
    public void setMember(Map<Long, String> members) {
        member.clear();
        member.putAll(members);
    }

    /**
     * A new list, so callers may change it without touching the members.
     */
    public List<Long> getIdList() {
        return new ArrayList<>(member.keySet());
    }

    /**
     * The given title, else the set one, else the host's name.
     */
    public String getTitle() {
        // isEmpty treats null and "" alike. An exactTitle of "Review" wins; with exactTitle empty
        // and title null, the host name is returned, and that may itself be null.
        if (!TextUtils.isEmpty(exactTitle)) {
            return exactTitle;
        }
        return TextUtils.isEmpty(title) ? name : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExactTitle() {
        return exactTitle;
    }

    public void setExactTitle(String exactTitle) {
        this.exactTitle = exactTitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isLocalMicrophoneOn() {
        return localMicrophoneOn;
    }

    public void setLocalMicrophoneOn(boolean localMicrophoneOn) {
        this.localMicrophoneOn = localMicrophoneOn;
    }

    public boolean isLocalCameraOn() {
        return localCameraOn;
    }

    public void setLocalCameraOn(boolean localCameraOn) {
        this.localCameraOn = localCameraOn;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(long joinedAt) {
        this.joinedAt = joinedAt;
    }
}
