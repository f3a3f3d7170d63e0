package com.galvanix.livekit.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.tools.AppTools;

/**
 * The same gap between cells and around the grid's edges, so a row of n cells leaves
 * (n + 1) * getPadding() of its width to the gaps. Needs a GridLayoutManager.
 */
public class MeetingGridDecoration extends RecyclerView.ItemDecoration {

    private final int padding = AppTools.dip2px(4);

    public int getPadding() {
        return padding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = params.getSpanIndex();
        // Each cell gives up the same width: the first column p + p/2, the second p/2 + p with 2 spans.
        outRect.left = padding - column * padding / spanCount;
        outRect.right = (column + 1) * padding / spanCount;
        outRect.top = params.getViewLayoutPosition() < spanCount ? padding : 0;
        outRect.bottom = padding;
    }
}
