/*
 * A contact picker screen: it builds the offered friend list from intent extras, shows it in a
 * main list with a letter side bar, and mirrors checked contacts in a horizontal strip. Adapter
 * callbacks (onContactSelected, onContactCanceled) keep the strip and the confirm button in step.
 * Tapping a strip item unchecks the contact in the main list. A search keyword narrows database
 * matches to the offered list. Confirm returns the adapter's selected list under "ATTR_LIST" with
 * RESULT_OK.
 */
package com.galvanix.livekit.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.livekit.adapter.FriendSelectorAdapter;
import com.galvanix.livekit.adapter.SelectedFriendAdapter;
import com.galvanix.livekit.app.FriendDatabase;
import com.galvanix.livekit.entity.Friend;
import com.galvanix.livekit.listener.OnContactHandleListener;
import com.galvanix.livekit.listener.OnItemClickedListener;
import com.galvanix.livekit.listener.OnTextChangedListener;
import com.galvanix.livekit.listener.OnTouchMoveCharListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.widget.CharSelectorBar;
import com.galvanix.livekit.widget.RightPaddingDecoration;
import com.galvanix.livekit.widget.ToolbarSearchView;
import com.galvanix.meeting.plugin.R;

import java.util.LinkedList;
import java.util.List;

public class FriendSelectorActivity extends BaseActivity implements OnContactHandleListener, OnTouchMoveCharListener, OnItemClickedListener<Friend>, OnTextChangedListener {

    private RecyclerView recyclerView;
    private RecyclerView selectedListView;
    protected Button button;
    private ToolbarSearchView searchView;
    protected FriendSelectorAdapter adapter;
    private SelectedFriendAdapter selectedAdapter;
    protected boolean fromGroupMode;

    protected View emptyView;
    private LinearLayoutManager layoutManager;
    // The contacts this screen offers: the optional or not excluded ones, else all.
    private List<Friend> contactList;

    @Override
    public int getContentLayout() {
        return R.layout.activity_friend_selecotr;
    }

    @Override
    public int getToolbarTitle() {
        return R.string.title_choice_contact;
    }

    /**
     * Builds the main adapter before loading contacts, because loadContactsList marks preselected
     * contacts on that adapter.
     */
    protected void initCommonComponents() {
        adapter = new FriendSelectorAdapter();
        adapter.setCharVisible(isCharSelectorEnable());
        adapter.setSingleMode(isSingleMode());
        adapter.setOnContactHandleListener(this);
        // The same list object is kept in contactList so that searches can filter against it and
        // an empty keyword can restore it.
        adapter.onDataSetChanged(contactList = loadContactsList(), null);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.emptyView);
        emptyView.setOnClickListener(this);
        CharSelectorBar selector = findViewById(R.id.sideBar);
        selector.setTextView(findViewById(R.id.dialog));
        selector.setOnTouchMoveCharListener(this);
    }

    @Override
    protected void initComponents() {

        // Read before initCommonComponents runs, since loadContactsList passes this flag to every
        // FriendDatabase query.
        this.fromGroupMode = getIntent().getBooleanExtra("ATTR_GROUP_MODE", false);

        selectedListView = findViewById(R.id.selectedListView);
        selectedListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        selectedListView.addItemDecoration(new RightPaddingDecoration(AppTools.dip2px(5)));
        selectedListView.setItemAnimator(new DefaultItemAnimator());
        // The strip adapter must exist before initCommonComponents, because loadContactsList adds
        // preselected contacts to it.
        selectedListView.setAdapter(selectedAdapter = new SelectedFriendAdapter());
        selectedAdapter.setOnItemClickedListener(this);

        searchView = findViewById(R.id.searchView);
        searchView.setOnTextChangedListener(this);
        searchView.setHint(R.string.common_search);

        initCommonComponents();
    }

    boolean isCharSelectorEnable() {
        return true;
    }

    boolean isSingleMode() {
        return false;
    }

    /**
     * Builds the list in three steps. The excluded query runs first. A non-empty optional array
     * then clears that result and replaces it. If the list is still empty, all friends are loaded.
     * For example, excluded [1,2] with optional [3] leaves only the optional query's result.
     * Finally each contact whose id is in the selected array is marked in both adapters.
     */
    protected List<Friend> loadContactsList() {

        Intent intent = getIntent();
        List<Friend>  contactList = new LinkedList<>();
        long[] excludedUIDs = intent.getLongArrayExtra("ATTR_EXCLUDED_UID_LIST");
        if (excludedUIDs != null && excludedUIDs.length > 0) {
            contactList.addAll(FriendDatabase.findList(fromGroupMode, excludedUIDs, false));
        }
        //仅允许选择
        long[] optionalUIDs = intent.getLongArrayExtra("ATTR_OPTIONAL_UID_LIST");
        if (optionalUIDs != null && optionalUIDs.length > 0) {
            contactList.clear();
            contactList.addAll(FriendDatabase.findList(fromGroupMode, optionalUIDs, true));
        }

        if (contactList.isEmpty()) {
            contactList.addAll(FriendDatabase.findList(fromGroupMode));
        }

        long[] selecteds = intent.getLongArrayExtra("ATTR_SELECTED_UID_LIST");
        for (Friend contact : contactList) {
            if (AppTools.contains(selecteds, contact.id)) {
                adapter.addSelected(contact);
                selectedAdapter.add(contact);
            }
        }

        return contactList;
    }

    @Override
    public void onCharChanged(char c) {
        // A result of -1 means no section starts with this letter, so the list stays where it is.
        // Otherwise offset 0 puts the section's first row at the top.
        int position = adapter.getPositionForSection(c);
        if (position != -1) {
            layoutManager.scrollToPositionWithOffset(position,0);
        }
    }

    @Override
    public void onClick(View v) {

        // Both checks run independently, so one handler serves the confirm button and the empty
        // view.
        if (v == button) {
            onConfirmMenuClicked();
        }

        if (v == emptyView) {
            // Tapping the empty view hides it and clears the search field.
            emptyView.setVisibility(View.GONE);
            searchView.setText(null);
        }
    }

    @Override
    public void onContactCanceled(Friend contact) {
        selectedAdapter.remove(contact);
        // The confirm button is disabled only once the main adapter holds no selected contacts.
        if (adapter.getSelectedList().isEmpty()) {
            button.setEnabled(false);
        }
    }

    @Override
    public void onContactClicked(Friend contact) {
    }

    @Override
    public boolean onContactSelected(Friend contact) {
        selectedAdapter.add(contact);
        button.setEnabled(true);
        // Scrolls the strip toward its end, where the newly added contact appears.
        selectedListView.smoothScrollToPosition(selectedAdapter.getItemCount());
        return true;
    }

    /**
     * Hook for subclasses to adjust the confirm button after its default setup.
     */
    protected void onCreateMenuButton(Button button) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_button, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_button);
        View customView = menuItem.getActionView();
        button = customView.findViewById(R.id.button);
        // Fixes the button width at 64dp converted to pixels.
        button.getLayoutParams().width = AppTools.dip2px(64);
        button.setOnClickListener(this);
        button.setText(R.string.common_confirm);
        // Confirm starts enabled only with preselected contacts, else the first onContactSelected
        // enables it.
        button.setEnabled(!adapter.getSelectedList().isEmpty());
        onCreateMenuButton(button);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClicked(Friend contact, View itemView) {
        // The row's checkbox is found by its tag, which is the contact itself.
        View checkBox = recyclerView.findViewWithTag(contact);
        AppTools.setCheckBoxState(checkBox, false);
        // Removed here before onContactCanceled runs, so its emptiness check sees the updated
        // selection.
        adapter.getSelectedList().remove(contact);
        onContactCanceled(contact);
    }

    @Override
    public void onKeywordChanged(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            List<Friend> result = FriendDatabase.findList(fromGroupMode, keyword);
            // Keeps only matches that are also offered contacts. For example, if the keyword
            // matches A, B and C but contactList holds only B, just B is shown.
            result.retainAll(contactList);

            // With no matches, the empty view replaces the list, and the adapter keeps its
            // previous data.
            if (result.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.onDataSetChanged(result, keyword);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // An empty keyword reloads the list built at start-up.
            adapter.onDataSetChanged(contactList, keyword);
        }
    }

    protected void onConfirmMenuClicked() {
        Intent data = new Intent();
        data.putExtra("ATTR_LIST", adapter.getSelectedList());
        setResult(RESULT_OK, data);
        this.finish();
    }
}
