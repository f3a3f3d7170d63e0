package com.galvanix.livekit.api.response;

/**
 * The server's answer: code 200 on success, 403 when a call is refused, 500 with a message when a
 * request cannot be served. timestamp and token come with the meeting's join answers.
 */
public class ApiResponse<T> {

    public int code;
    public String message;
    public T data;
    public long timestamp;
    public String token;
}
