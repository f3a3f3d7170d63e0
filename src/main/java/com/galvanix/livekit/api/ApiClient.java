package com.galvanix.livekit.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.galvanix.livekit.api.response.ApiResponse;
import com.galvanix.livekit.app.AppConfig;
import com.galvanix.livekit.listener.HttpResponseListener;
import com.galvanix.livekit.tools.OkHttpFactory;
import com.galvanix.livekit.tools.ThreadHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a JSON body to AppConfig.API_SERVER_URL + path (the URL ends with "/", paths have no
 * leading one) and hands the parsed answer to the listener on the main thread. The answer is
 * parsed whatever the HTTP status: the server's own code is in the body.
 */
final class ApiClient {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = OkHttpFactory.getOkHttpClient();

    private ApiClient() {
    }

    /**
     * Sends the request and ignores the answer.
     */
    static void post(String path, Object body) {
        post(path, body, Object.class, null);
    }

    /**
     * A null listener still sends the request and ignores the answer.
     */
    static <T> void post(String path, Object body, Class<T> dataType, HttpResponseListener<T> listener) {
        // Map keys such as member ids are written as strings, so the body is plain JSON.
        String json = JSON.toJSONString(body, SerializerFeature.WriteNonStringKeyAsString);
        Request request = new Request.Builder()
                .url(AppConfig.API_SERVER_URL + path)
                .post(RequestBody.create(json, JSON_TYPE))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onException(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ApiResponse<T> answer;
                try (Response r = response) {
                    answer = JSON.parseObject(r.body().string(), new TypeReference<ApiResponse<T>>(dataType) {});
                    if (answer == null) {
                        throw new JSONException("empty answer from " + path);
                    }
                } catch (IOException | RuntimeException e) {
                    onException(listener, e);
                    return;
                }
                if (listener != null) {
                    ThreadHandler.postMainThread(() -> listener.onHttpResponse(answer));
                }
            }
        });
    }

    private static void onException(HttpResponseListener<?> listener, Exception e) {
        if (listener != null) {
            ThreadHandler.postMainThread(() -> listener.onHttpException(e));
        }
    }
}
