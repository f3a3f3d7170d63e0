/*
 * Keeps an ongoing meeting alive in the background with a foreground notification and, given
 * overlay permission, a floating window showing the room title, member count and avatars.
 * onStartCommand reads the room and a target activity class from the intent and builds one
 * NEW_TASK intent, which both the notification and the window open. Tapping the window also stops
 * the service. onDestroy hides the window and removes the notification.
 */
package com.galvanix.livekit.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galvanix.livekit.app.App;
import com.galvanix.livekit.entity.LivekitRoom;
import com.galvanix.livekit.listener.CloudImageLoadListener;
import com.galvanix.livekit.tools.AppTools;
import com.galvanix.livekit.tools.CloudImageLoaderFactory;
import com.galvanix.livekit.widget.FloatWindowView;
import com.galvanix.livekit.widget.WebImageView;
import com.galvanix.meeting.plugin.R;

import java.util.List;

public class RoomLivingNotificationService extends Service {
    private Bitmap notifySmallIcon;


    // 保持后台运行时所打开的悬浮窗口
    private FloatWindowView floatWindowView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifySmallIcon = AppTools.getAppLogo(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LivekitRoom room = (LivekitRoom) intent.getSerializableExtra(LivekitRoom.class.getName());
        // The target activity's Class object arrives as a serializable extra under
        // ATTR_TARGET_CLASS.
        Intent targetIntent = new Intent(this, (Class<?>) intent.getSerializableExtra("ATTR_TARGET_CLASS"));
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        buildNotification(room, targetIntent);
        buildFloatWindow(room, targetIntent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatWindowView != null) {
            floatWindowView.hide();
        }
        // true removes the notification along with foreground status.
        stopForeground(true);
    }

    protected void buildFloatWindow(LivekitRoom room, Intent targetIntent) {

        // A new start replaces the window of the one before.
        if (floatWindowView != null) {
            floatWindowView.hide();
        }
        // Without overlay permission only the notification is shown.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        floatWindowView = (FloatWindowView) LayoutInflater.from(this).inflate(R.layout.layout_meeting_float_view, null, false);
        floatWindowView.show();

        ViewGroup iconBox = floatWindowView.findViewById(R.id.icon_box);
        List<Long> idList = room.getIdList();
        // Loads at most one avatar per slot. With three image children and five ids, three load.
        // With two ids, the third slot keeps its layout content.
        for (int i = 0; i < Math.min(iconBox.getChildCount(), idList.size()); i++) {
            WebImageView imageView = (WebImageView) iconBox.getChildAt(i);
            imageView.load(App.getLogo(idList.get(i)));
        }

        TextView count = floatWindowView.findViewById(R.id.count);
        // Uses the full list size, five in that example, not the number of avatars shown.
        count.setText(getString(R.string.label_meeting_member_count, idList.size()));

        TextView title = floatWindowView.findViewById(R.id.title);
        title.setText(room.getTitle());

        floatWindowView.setOnClickListener(v -> {
            startActivity(targetIntent);
            // After the meeting screen opens the service stops, and onDestroy hides the window and
            // removes the notification.
            stopSelf();
        });
    }

    protected void buildNotification(LivekitRoom room, Intent targetIntent) {
        // The request code is the room tag's hash, so each room gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the target for the same room, and FLAG_IMMUTABLE is
        // required from Android 12.
        PendingIntent intent = PendingIntent.getActivity(this, room.getTag().hashCode(), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "REALTIME_CALL_NOTIFICATION");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(IconCompat.createWithBitmap(notifySmallIcon));
        // Low priority when the floating window can be drawn, high when the notification is the
        // only visible way back to the meeting.
        builder.setPriority(Settings.canDrawOverlays(this) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);
        builder.setContentText(getString(R.string.title_meeting_keep_live));
        builder.setTicker(getString(R.string.title_meeting_keep_live));

        builder.setContentTitle(room.getTitle());
        builder.setContentIntent(intent);

        CloudImageLoadListener loadListener = new CloudImageLoadListener() {
            @Override
            public void onImageLoadFailure(Object key) {
                onImageLoadSucceed(key, notifySmallIcon);
            }

            @Override
            public void onImageLoadSucceed(Object key, Bitmap bitmap) {
                // Runs twice: at once with the app logo, and again when the avatar download ends.
                // Each run reposts under the same id.
                builder.setLargeIcon(bitmap);
                try {
                    // If startForeground throws SecurityException, a toast is shown instead.
                    startForeground(46434342, builder.build());
                } catch (SecurityException e) {
                    Toast.makeText(getApplicationContext(), R.string.tips_click_minimize_use_background_audio, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Foreground at once with the app logo; the avatar replaces it when its load ends.
        loadListener.onImageLoadFailure(null);
        // The avatar is fetched for the room uid. A failure passes through onImageLoadFailure and
        // reposts with the logo again.
        CloudImageLoaderFactory.get().downloadOnly(this, App.getLogo(room.getUid()), loadListener);
    }
}
