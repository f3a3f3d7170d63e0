/*
 * Draws 27 index characters in equal-height cells down the view and turns the finger's vertical
 * position into one of them. While the finger is down, each move into a new cell highlights that
 * character, shows it in the given TextView and reports it to the listener. Release or cancel
 * clears the highlight and hides the TextView. touchedIndex is the state that touch handling and
 * drawing share, and each change calls invalidate so onDraw repaints it.
 */
package com.galvanix.livekit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvanix.livekit.listener.OnTouchMoveCharListener;
import com.galvanix.meeting.plugin.R;

/**
 * The A-Z and # index bar beside the contact list. Both setTextView and
 * setOnTouchMoveCharListener must be called before the bar can be touched.
 */
public class CharSelectorBar extends View {

    /**
     * The array order is the cell order from top to bottom, with '#' in the last cell.
     */
    private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int normalColor = Color.GRAY;
    private final int touchedColor;
    /**
     * -1 means no cell is touched, so no character is drawn in touchedColor.
     */
    private int touchedIndex = -1;
    private TextView textView;
    private OnTouchMoveCharListener onTouchMoveCharListener;

    public CharSelectorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchedColor = ContextCompat.getColor(context, R.color.livekit_primary);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each character gets an equal share of the height: 540 px gives 20 px per cell.
        float cellHeight = (float) getHeight() / CHARS.length;
        // Offset from a cell's centre to the text baseline.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < CHARS.length; i++) {
            paint.setColor(i == touchedIndex ? touchedColor : normalColor);
            // Character i is centred in cell i: with 20 px cells, 'B' sits at 20 + 10 + baseline.
            canvas.drawText(String.valueOf(CHARS[i]), getWidth() / 2f, cellHeight * i + cellHeight / 2 + baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            textView.setVisibility(GONE);
            invalidate();
            return true;
        }
        // The index is taken from the finger's share of the height: y = 250 in a 540 px bar gives
        // 250 / 540 * 27 = 12.5, truncated to 12, which is 'M'.
        int index = (int) (event.getY() / getHeight() * CHARS.length);
        // A finger dragged past either end keeps the last letter.
        if (index != touchedIndex && index >= 0 && index < CHARS.length) {
            touchedIndex = index;
            textView.setText(String.valueOf(CHARS[index]));
            textView.setVisibility(VISIBLE);
            // The listener fires only when the cell changes, not on every move inside one cell.
            onTouchMoveCharListener.onCharChanged(CHARS[index]);
            invalidate();
        }
        // Every event is consumed, including ACTION_DOWN, so the view keeps receiving the moves of
        // the gesture.
        return true;
    }

    public void setOnTouchMoveCharListener(OnTouchMoveCharListener onTouchMoveCharListener) {
        this.onTouchMoveCharListener = onTouchMoveCharListener;
    }

    /**
     * The view that shows the touched letter; it is hidden again on release.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
