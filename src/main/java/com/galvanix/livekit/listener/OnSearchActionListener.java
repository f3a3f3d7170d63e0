/*
 * Reports the keyword the user submitted as a search.
 */
package com.galvanix.livekit.listener;

public interface OnSearchActionListener {

    void onSearchKeyword(String keyword);
}
