package com.galvanix.livekit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.meeting.plugin.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AvatarTest extends PluginTestBase {

    @Test
    public void avatarsLoadThroughTheFactoryAndShowTheDefaultHeadMeanwhile() {
        WebImageView view = new WebImageView(application);
        // The drawable is set at once, before any download can finish.
        view.load(App.getLogo(ALICE_ID), R.drawable.icon_def_head);
        assertNotNull(view.getDrawable());

        List<Object> failed = new ArrayList<>();
        CloudImageLoaderFactory.get().downloadOnly(application, App.getLogo(ALICE_ID), new CloudImageLoadListener() {
            @Override
            public void onImageLoadFailure(Object key) {
                failed.add(key);
            }

            @Override
            public void onImageLoadSucceed(Object key, Bitmap bitmap) {
                fail("nothing serves avatars here");
            }
        });
        waitFor("the avatar's load to fail", () -> !failed.isEmpty());
        // The failure key is the URL that App.getLogo builds for uid 1001.
        assertEquals("http://127.0.0.1:9/logo/1001.png", failed.get(0));
    }
}
