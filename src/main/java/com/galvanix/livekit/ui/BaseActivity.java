/*
 * Base for screens with a Toolbar: onCreate inflates the subclass layout, installs the Toolbar
 * with id toolbar as the action bar, then calls initComponents, in that order. Titles and
 * subtitles go only to that Toolbar and are dropped when the layout has none. Also offers
 * immersive full screen on focus, edge-to-edge toggles, status bar colouring, local broadcast
 * helpers and a finish-on-back policy.
 */
package com.galvanix.livekit.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvanix.livekit.tools.AppTools;

/**
 * 包含Toolbar的Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener  {

    protected Toolbar toolbar;

    protected abstract int getContentLayout();

    /**
     * Returning true makes onWindowFocusChanged re-apply the immersive flags each time the window
     * gains focus.
     */
    protected boolean isWindowFullscreen(){
        return false;
    }

    /**
     * 初始化组件
     */
    protected abstract void initComponents();

    public void onAppInBackground(){

    }


    private void initToolbar() {
        toolbar = findViewById(com.galvanix.meeting.plugin.R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            setDisplayHomeAsUpEnabled(true);
        }

        // Only positive ids count as titles; the default 0 leaves the title unset.
        if (getToolbarTitle() > 0) {
            setTitle(getToolbarTitle());
        }
    }

    protected void setDisplayHomeAsUpEnabled(boolean state) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(state);
        }
    }

    /**
     * 获取Toolbar标题栏的文本资源ID，返回0时不设置标题
     */
    protected int getToolbarTitle() {
        return 0;
    }

    @Override
    public void setTitle(int message) {
        // getString returns a String, so this resolves to the setTitle(String) overload below.
        setTitle(getString(message));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Activity.setTitle without calling super, so the Activity's own title is never
        // changed.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setSubtitle(String subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    public void setSubtitle(int subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolbar looks up the Toolbar, and initComponents runs
        // last so subclasses see both.
        setContentView(getContentLayout());
        initToolbar();
        initComponents();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isWindowFullscreen()) {
            // Hides the navigation bar and lays content out under the system bars; sticky
            // immersive lets swiped bars show briefly and then hide again.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so fragment back stacks and registered back callbacks are skipped
        // and the activity simply closes.
        finish();
    }

    public void showToastView(String message) {
        AppTools.showToastView(this,message);
    }

    public void showToastView(int message) {
        showToastView(getString(message));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same finish path; returning true marks the event
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 切换沉浸式显示
     */
    public void enableEdgeToEdge(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // From API 28 the window may draw into the display cutout on short edges; on older
            // versions only the system bars are hidden.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(),getWindow().getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * 退出沉浸式显示
     */
    public void exitEdgeToEdge(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Restores the default cutout mode on API 28 and above before showing the bars again.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(lp);
        }

        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(),getWindow().getDecorView());
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    }
    
    public void setStatusBarColor(@ColorInt int color){
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws system bar backgrounds, so
        // that flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Local broadcasts stay inside this app process; receivers are removed with
        // unregisterLocalReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }


    public void sendLocalBroadcast(Intent intent){
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        // A null receiver is ignored, so callers can pass one that was never created.
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    public void stopService(Class<? extends Service> cls){
        stopService(new Intent(this,cls));
    }
    

}
