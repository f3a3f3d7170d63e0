/*
 * Robolectric shadows that swap native static methods of two WebRTC classes for Java bodies with
 * fixed results. The audio-processing calls return handle 1L and ignore their arguments. Peer
 * connection factory creation returns an instance built through the class's long constructor on
 * handle 1L.
 */
package com.galvanix.livekit.testing;

import livekit.org.webrtc.ExternalAudioProcessingFactory;
import livekit.org.webrtc.PeerConnectionFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * WebRTC's native entry points, which have no library on the JVM: with these (and livekit.org.webrtc
 * instrumented, see robolectric.properties) a real LiveKit Room can be created in the tests.
 */
public final class WebRtcShadows {

    private WebRtcShadows() {
    }

    /**
     * isInAndroidSdk = false marks the shadowed class as coming from a library rather than the
     * Android SDK.
     */
    @Implements(value = ExternalAudioProcessingFactory.class, isInAndroidSdk = false)
    public static class ShadowExternalAudioProcessingFactory {

        @Implementation
        protected static long nativeGetDefaultApm() {
            // The fixed nonzero 1L is returned where a native pointer would be, and no argument is
            // read.
            return 1L;
        }

        @Implementation
        protected static long nativeSetCapturePostProcessing(ExternalAudioProcessingFactory.AudioProcessing p) {
            return 1L;
        }

        @Implementation
        protected static long nativeSetRenderPreProcessing(ExternalAudioProcessingFactory.AudioProcessing p) {
            return 1L;
        }
    }

    @Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
    public static class ShadowPeerConnectionFactory {

        @Implementation
        protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(android.content.Context c, PeerConnectionFactory.Options o,
                long a, long b, long d, livekit.org.webrtc.VideoEncoderFactory e, livekit.org.webrtc.VideoDecoderFactory f,
                long g, long h, long i, long j, long k) {
            // The factory's constructor taking a long is called reflectively with 1L, and every
            // one of the twelve native arguments is ignored.
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, ClassParameter.from(long.class, 1L));
        }
    }
}
