package com.galvanix.livekit.cim;

import android.os.Bundle;

import com.galvanix.livekit.entity.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The observers of signalling messages. Each is kept once however often it registers, and may
 * unregister while a message is handed out.
 */
public class CIMObserverManager {

    private static final CopyOnWriteArrayList<CIMEventObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    public static void register(CIMEventObserver observer) {
        OBSERVERS.addIfAbsent(observer);
    }

    public static void unregister(CIMEventObserver observer) {
        OBSERVERS.remove(observer);
    }

    /**
     * Hands the message to the observers registered when it arrives; the iteration runs over a
     * snapshot, so an observer may unregister meanwhile.
     */
    public static void notifyObservers(Bundle bundle, Message message) {
        for (CIMEventObserver observer : OBSERVERS) {
            observer.onMessageReceived(bundle, message);
        }
    }
}
