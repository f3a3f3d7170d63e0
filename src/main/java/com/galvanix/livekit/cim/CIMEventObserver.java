package com.galvanix.livekit.cim;

import android.os.Bundle;

import com.galvanix.livekit.entity.Message;

/**
 * Told of every signalling message while registered with CIMObserverManager.
 */
public interface CIMEventObserver {

    void onMessageReceived(Bundle bundle, Message message);
}
