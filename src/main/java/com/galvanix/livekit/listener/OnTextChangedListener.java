/*
 * Reports the current keyword after the search text changes.
 */
package com.galvanix.livekit.listener;

public interface OnTextChangedListener {

    void onKeywordChanged(String keyword);
}
