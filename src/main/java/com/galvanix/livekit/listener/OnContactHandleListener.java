package com.galvanix.livekit.listener;

import com.galvanix.livekit.entity.Friend;

public interface OnContactHandleListener {

    /**
     * False refuses the selection, and the contact is unticked again.
     */
    boolean onContactSelected(Friend contact);

    void onContactCanceled(Friend contact);

    void onContactClicked(Friend contact);
}
