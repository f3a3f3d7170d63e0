/*
 * A RecyclerView item decoration that gives every item the same right offset and no other.
 */
package com.galvanix.livekit.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same right padding, in pixels, to every item.
 */
public class RightPaddingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Used as pixels with no conversion.
     */
    private final int padding;

    public RightPaddingDecoration(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.right = padding;
    }
}
