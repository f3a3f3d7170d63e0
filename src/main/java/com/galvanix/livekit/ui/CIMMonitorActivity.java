/*
 * Base activity that registers itself with CIMObserverManager for connection and message events
 * before super.onCreate, so it is already registered while subclasses run initComponents. It
 * unregisters after destroy and registers again on restart.
 */
package com.galvanix.livekit.ui;

import android.os.Bundle;

import com.galvanix.livekit.cim.CIMEventObserver;
import com.galvanix.livekit.cim.CIMObserverManager;
import com.galvanix.livekit.entity.Message;

/**
 *  CIM CIMMonitorActivity监听服务连接，接收的所有消息实现
 */
public abstract class CIMMonitorActivity extends BaseActivity implements CIMEventObserver {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        CIMObserverManager.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CIMObserverManager.unregister(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        CIMObserverManager.register(this);
    }

    /**
     * Ignores messages by default; subclasses override this to react.
     */
    @Override
    public void onMessageReceived(Bundle bundle, Message message) {

    }
}
