/*
 * Reports an item the user chose to remove, such as a member.
 */
package com.galvanix.livekit.listener;

public interface OnItemOperationListener<T> {

    void onItemRemoved(T item);
}
