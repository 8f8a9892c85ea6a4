/*
 * Handles Firebase Cloud Messaging callbacks. Each non-empty registration token is handed to
 * BSGameSdkCenter. For an incoming message, the title and body are read from its notification
 * part. Only when the game is not in the background, a high-importance notification is posted.
 * Tapping it opens AppNotificationActivity, which receives the title and body as extras.
 * sendNotification builds a similar notification, but with a fixed extra and the fixed
 * notification id 0.
 */
package com.calravik.zzgp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sdk.zzzj.bili.BSGameSdkCenter;
import com.unity3d.player.UnityPlayer;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "FirebaseMessage";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
            // Null or empty tokens are dropped, so setPushToken only ever receives a non-empty
            // string.
            if (token != null && token.length() > 0){
                Log.d(TAG, "onNewToken: " + token);
                BSGameSdkCenter.setPushToken(token);
            }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // These stay empty when the message has no notification part; getTitle and getBody may
        // still return null when the payload lacks that field.
        String title = "";
        String body = "";
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null){
            title = notification.getTitle();
            body = notification.getBody();
        }

        // Firebase shows notification messages itself while the app is in the background, so this
        // branch handles the foreground case; in the background nothing is posted here.
        if (!BSGameSdkCenter.IsBackground(UnityPlayer.currentActivity)) {
            //如果在前台的情况
            createNotificationForHigh(title,body);
        }
    }

    /**
     * Posts a notification on the default channel with the default notification sound; tapping it
     * opens AppNotificationActivity with one fixed extra.
     */
    private void sendNotification(String title,String messageBody) {
        Log.d(TAG, "sendNotification: 发送消息 ");
        Intent intent = new Intent(this, AppNotificationActivity.class);
        intent.putExtra("111111111111111", "22222222222222222");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent that matches on request code 0
        // and the same target keeps its earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26; creating an existing channel id again updates its
            // name but keeps the importance it already has.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each call replace the notification this method posted before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * 针对高版本的通知栏开关关闭的处理
     **/
    public void createNotificationForHigh(String title, String msg) {
        Log.d("Main ", "createNotificationForHigh  创建");
        //点击后打开的界面
        Intent intent = new Intent(this, AppNotificationActivity.class);
        // Both keys come from string resources, and AppNotificationActivity copies every extra
        // into JSON, so these keys become the field names Unity receives.
        intent.putExtra(getString(R.string.default_notification_key_title),title);
        intent.putExtra(getString(R.string.default_notification_key_body),msg);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 更新已有 PendingIntent 的 extras，避免点击时拿到旧消息内容
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both methods use the same channel id, so both post to one channel, whose name here comes
        // from resources.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_charSequence);

//        SDK_INT  >= 26的时候使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }

        //消息展示的 builder
        NotificationCompat.Builder builder;
        // On API 26 and above the channel's IMPORTANCE_HIGH decides how the notification is shown;
        // PRIORITY_LOW only takes effect on older versions.
        builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.fb_stat_notification)
                .setAutoCancel(true)
                .setNumber(999)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // The id comes from resources and is the same on every call, so a newer message replaces
        // the older one. FLAG_UPDATE_CURRENT above keeps the tap extras in step with it.
        int notificationId = getResources().getInteger(R.integer.default_notification_id);
        manager.notify(notificationId, builder.build());
    }

}
