// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the
// runtime calls a plug-in's hooks class when the app starts. Only what the plug-in calls.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
