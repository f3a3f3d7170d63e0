/*
 * Robolectric tests of the contact-picker screens, covering the create-meeting screen opened
 * through onCreateMeeting and the invite screen. They check that the list groups contacts under
 * pinyin letter headers with "#" last, that the keyword filters the list, and that the empty view
 * replaces it when nothing matches. Ticking rows updates the confirm label and the chip list.
 * Confirming either starts the caller screen with the room's members or returns the picked members
 * as a result. The helpers open a screen and drain the main looper, read all list rows through the
 * adapter, and click visible rows by name.
 */
package com.galvanix.livekit.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.api.request.MeetInviteRequest;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.testing.PluginTestBase;
import com.galvanix.meeting.plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendSelectorTest extends PluginTestBase {

    @Before
    public void contacts() {
        // Five contacts replace the base's two: two Latin names, two Chinese names, and one
        // starting with a digit, which should land under "#".
        module.setupContactList(json("{'friends':[{'id':1001,'name':'Alice'},{'id':1002,'name':'Bob'},"
                + "{'id':1003,'name':'张三'},{'id':1004,'name':'李四'},{'id':1005,'name':'8号'}]}"));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Draining the main looper lets work posted during setup fill the list before any
        // assertion reads it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private FriendSelectorActivity createMeeting() {
        module.onCreateMeeting(json("{}"));
        // The opened CreateFastMeetingActivity is returned as a FriendSelectorActivity, which
        // compiles only because it is a subclass.
        return open(CreateFastMeetingActivity.class, shadowOf(application).getNextStartedActivity());
    }

    private static List<String> items(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) {
            // Every position is bound into a fresh holder instead of reading on-screen children,
            // so rows off screen are listed too. Header rows have no R.id.name view, so their item
            // view itself is read as the TextView.
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            TextView name = h.itemView.findViewById(R.id.name);
            out.add(String.valueOf((name != null ? name : (TextView) h.itemView).getText()));
        }
        return out;
    }

    private static View row(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Only laid-out children are searched, so the named row must be on screen, or an
        // AssertionError is thrown.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tick(Activity a, String... names) {
        for (String name : names) {
            row(a, name).performClick();
        }
        // The looper is drained once after all clicks, not after each one.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsContactsUnderPinyinHeadersAndSearches() {
        FriendSelectorActivity a = createMeeting();
        // Each letter header precedes its contacts, sorted by pinyin initial, so 李四 falls under L
        // and 张三 under Z. 8号 starts with a digit and goes under "#" at the end.
        assertEquals(List.of("A", "Alice", "B", "Bob", "L", "李四", "Z", "张三", "#", "8号"), items(a));

        TextView keyword = a.findViewById(R.id.keyword);
        keyword.setText("张");
        // Items are read right after setText with no looper idle, so filtering happens
        // synchronously on the text change.
        assertEquals(List.of("Z", "张三"), items(a));
        keyword.setText("nobody");
        // With no match, the empty view is shown and the list is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void tickingCountsAndChipUnticksThenConfirmStartsMeeting() {
        FriendSelectorActivity a = createMeeting();
        Button confirm = a.findViewById(R.id.button);
        assertFalse(confirm.isEnabled());
        tick(a, "Alice", "Bob");
        assertTrue(confirm.isEnabled());
        // The confirm label carries the tick count, which is 2 after Alice and Bob.
        assertEquals("OK (2)", confirm.getText().toString());

        RecyclerView chips = a.findViewById(R.id.selectedListView);
        // The first chip belongs to Alice, ticked first. Clicking it unticks her row, drops the
        // count to 1 and leaves one chip.
        chips.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) row(a, "Alice").findViewById(R.id.checkBox)).isChecked());
        assertEquals("OK (1)", confirm.getText().toString());
        assertEquals(1, chips.getChildCount());

        confirm.performClick();
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(LivekitMeetingCallerActivity.class.getName(), next.getComponent().getClassName());
        LivekitRoom room = (LivekitRoom) next.getSerializableExtra(LivekitRoom.class.getName());
        // Members are keyed by id and include the caller, named "Me" by setupAppConfig, alongside
        // the picked Bob.
        assertEquals(Map.of(SELF_ID, "Me", BOB_ID, "Bob"), room.getMember());
        assertTrue(a.isFinishing());
    }

    @Test
    public void inviteLeavesOutExcludedAndReturnsPicked() {
        // Alice's id is excluded, so she never appears, and "B" is the first header.
        Intent intent = new Intent(application, MeetingInviteMemberActivity.class)
                .putExtra("ATTR_EXCLUDED_UID_LIST", new long[]{ALICE_ID});
        MeetingInviteMemberActivity a = open(MeetingInviteMemberActivity.class, intent);
        assertEquals(List.of("B", "Bob", "L", "李四", "Z", "张三", "#", "8号"), items(a));
        TextView keyword = a.findViewById(R.id.keyword);
        keyword.setText("Ali");
        // Searching an excluded name finds nothing, so the empty view is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        keyword.setText("");
        assertEquals(List.of("B", "Bob", "L", "李四", "Z", "张三", "#", "8号"), items(a));

        tick(a, "Bob", "李四");
        a.findViewById(R.id.button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        MeetInviteRequest request = (MeetInviteRequest) shadowOf(a).getResultIntent()
                .getSerializableExtra(MeetInviteRequest.class.getName());
        // The result maps each picked id to its name: Bob and 李四.
        assertEquals(Map.of(BOB_ID, "Bob", 1004L, "李四"), request.getMember());
    }

    @Test
    public void sideBarScrollsToLetterHeader() {
        FriendSelectorActivity a = createMeeting();
        View bar = a.findViewById(R.id.sideBar);
        // This y lies at the center of the second of 27 equal bands of the side bar, which the
        // test expects to be the 'B' band.
        float y = bar.getHeight() * 1.5f / 27; // 'B'
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x = 1 is enough to select a letter. No move or up event follows.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        ShadowLooper.idleMainLooper();
        TextView dialog = a.findViewById(R.id.dialog);
        assertEquals("B", dialog.getText().toString());
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Position 2 is the "B" header, because the list starts A, Alice, B.
        assertEquals(2, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
