/*
 * Body of the meeting create request; fastjson serializes it through its getters as the name and
 * title fields.
 */
package com.galvanix.livekit.api.request;

public class MeetCreateRequest {

    private String name;
    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
