/*
 * Builds OkHttp clients for API calls, each with fixed connect and read timeouts, TLS checked
 * against the platform's default trust store, and two interceptors that add identity and app
 * headers to every request. The trust manager is resolved once when the class loads and is shared
 * by every client built. Both interceptors read their values per request, so a token or locale
 * change reaches clients that already exist.
 */
package com.galvanix.livekit.tools;

import android.content.res.Resources;
import android.text.TextUtils;

import com.galvanix.livekit.app.AppConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpFactory {

    private static String HEADER_UID = "x-uid";
    private static String HEADER_TOKEN = "access-token";
    private static String HEADER_APP_TYPE="x-app-type";
    private static String HEADER_APP_VERSION="x-app-version";
    private static String HEADER_APP_LANGUAGE="x-app-language";


   /**
    * Resolved during class initialisation, so a failure here surfaces as an initialisation error
    * on first use of the class, not from getOkHttpClient.
    */
   static X509TrustManager trustManager = getDefaultTrustManager();

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's installed CA
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * Returns a new client on each call, each with its own connection pool, so callers that want
     * reuse must keep the instance.
     */
    public static OkHttpClient getOkHttpClient(){
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            TrustManager[] trustManagers = new TrustManager[]{trustManager};
            sslContext.init(null, trustManagers, new SecureRandom());
            // OkHttp takes the trust manager alongside the socket factory; it is the same one the
            // SSL context was initialised with.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            // Interceptors run in the order added, so the token or uid header is added before the
            // app headers.
            builder.addInterceptor(new TokenInterceptor());
            builder.addInterceptor(new AppInterceptor());
           return builder.build();

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }


    private static class TokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String token = AppConfig.API_TOKEN;
            Request.Builder builder =  chain.request().newBuilder();
            // A null or empty token falls back to identifying the caller by CURR_UID, so exactly
            // one of the two identity headers is added.
            if (TextUtils.isEmpty(token)){
                builder.addHeader(HEADER_UID, String.valueOf(AppConfig.CURR_UID));
            }else{
                builder.addHeader(HEADER_TOKEN, token);
            }
            return chain.proceed(builder.build());
        }
    }

    private static class AppInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(chain.request().newBuilder()
                    .addHeader(HEADER_APP_TYPE, "5")
                    .addHeader(HEADER_APP_VERSION, "100")
                    .addHeader(HEADER_APP_LANGUAGE, Resources.getSystem().getConfiguration().locale.toString())
                    .build());
        }
    }
}
