package com.galvanix.livekit.entity;

import java.io.Serializable;

/**
 * A signalling message from the app's JavaScript: action is the code (902, 906, 603...), sender the
 * user it comes from.
 */
public class Message implements Serializable {

    public Long id;
    public String action;
    public String content;
    public String extra;
    public Long sender;
    public Long createTime;
}
