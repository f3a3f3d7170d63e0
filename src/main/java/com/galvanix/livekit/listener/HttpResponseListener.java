package com.galvanix.livekit.listener;

import com.galvanix.livekit.api.response.ApiResponse;

/**
 * Both methods are called on the main thread.
 */
public interface HttpResponseListener<T> {

    void onHttpResponse(ApiResponse<T> response);

    void onHttpException(Exception e);
}
