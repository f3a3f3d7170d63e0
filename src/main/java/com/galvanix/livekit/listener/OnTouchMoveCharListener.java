/*
 * Reports the character a touch has moved onto.
 */
package com.galvanix.livekit.listener;

public interface OnTouchMoveCharListener {

    void onCharChanged(char c);
}
