/*
 * Reports a tapped list item together with the view that was tapped.
 */
package com.galvanix.livekit.listener;

import android.view.View;

public interface OnItemClickedListener<T> {

    void onItemClicked(T item, View view);
}
