/*
 * Wraps an EditText as a toolbar search field that reports trimmed keyword edits to one listener
 * and keyboard actions to another. The EditText with id keyword and the clear button with id clear
 * are looked up in onFinishInflate, so every other method needs the view inflated from a layout
 * with those ids first. Text watching can be paused and resumed around programmatic edits.
 */
package com.galvanix.livekit.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvanix.livekit.listener.OnSearchActionListener;
import com.galvanix.livekit.listener.OnTextChangedListener;
import com.galvanix.meeting.plugin.R;

public class ToolbarSearchView extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private EditText editText;
    private OnTextChangedListener onTextChangedListener;
    private OnSearchActionListener onSearchActionListener;

    public ToolbarSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void clear() {
        editText.setText(null);
    }

    /**
     * Returns the text with leading and trailing whitespace removed, so input of only spaces
     * yields an empty string.
     */
    public String getText(){
      return editText.getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        editText.setText(null);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (onSearchActionListener != null) {
            onSearchActionListener.onSearchKeyword(getText());
        }
        return false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        editText = findViewById(R.id.keyword);
        editText.setOnEditorActionListener(this);
        editText.addTextChangedListener(this);
        // Shows a search key on the soft keyboard, which triggers onEditorAction.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        findViewById(R.id.clear).setOnClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both zero means no characters were replaced or inserted, so nothing is reported;
        // otherwise the whole trimmed text is sent, and clearing the field sends an empty string.
        if (before == 0 && count == 0) {
            return;
        }
        if (onTextChangedListener != null) {
            onTextChangedListener.onKeywordChanged(s.toString().trim());
        }
    }

    /**
     * Lets callers change the text without notifying the keyword listener until
     * resumeTextChangedListener is called.
     */
    public void removeTextChangedListener(){
        editText.removeTextChangedListener(this);
    }

    public void requestInputFocus() {
        editText.requestFocus();
    }

    public void resumeTextChangedListener(){
        // Removing first keeps the watcher from being registered twice, which would report each
        // edit twice.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
    }

    public void setBoldText(boolean isBold){
        editText.getPaint().setFakeBoldText(isBold);
    }

    public void setHint(int hint){
        editText.setHint(hint);
    }

    public void setHint(Spanned hint){
        editText.setHint(hint);
    }

    public void setInputType(int type){
        editText.setInputType(type);
    }

    public void setMaxLength(int max){
        // Replaces every existing input filter with this single length limit.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(max);
        editText.setFilters(new InputFilter[]{filter});
    }

    public void setOnSearchActionListener(OnSearchActionListener onSearchActionListener) {
        this.onSearchActionListener = onSearchActionListener;
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public void setText(String text){
        editText.setText(text);
    }

    /**
     * Makes the view visible and then moves input focus to the field.
     */
    public void show() {
        setVisibility(VISIBLE);
        requestInputFocus();
    }


}
