// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the SDK
// instance a module is bound to. The runtime hands global events on to the app's JavaScript; this
// stand-in does nothing with them, and a host (the example, the tests) overrides the call to see them.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
