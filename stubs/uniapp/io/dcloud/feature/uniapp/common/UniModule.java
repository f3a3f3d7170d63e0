// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the base
// class of a module whose @UniJSMethod methods JavaScript calls. The runtime sets mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {

    public AbsSDKInstance mUniSDKInstance;
}
