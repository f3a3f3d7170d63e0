/*
 * Hands out one shared loader, created once when the class loads.
 */
package com.galvanix.livekit.tools;

public class CloudImageLoaderFactory {

    private static final CloudImageLoader LOADER = new GlideImageLoader();

    public static CloudImageLoader get() {
        return LOADER;
    }
}
