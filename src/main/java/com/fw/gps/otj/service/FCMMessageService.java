package com.fw.gps.otj.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceMessage;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Noti;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows a notification for each incoming FCM message. It also stores the push token and, for a
 * logged-in user, registers it with the server.
 */
public class FCMMessageService extends FirebaseMessagingService {
    private static final String TAG = "Push";
    /**
     * Called when the FCM registration token changes. Stores the token and
     * sends it to the server if a user is logged in.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        AppData.GetInstance(Application.getInstance().getContext()).setPushType("FCM");
        AppData.GetInstance(Application.getInstance().getContext()).setPushId(token);
        // The token is stored even when empty, but it is only sent when non-empty and a user is
        // logged in.
        if(!TextUtils.isEmpty(token)) {
            if(AppData.GetInstance(Application.getInstance().getContext()).isLogin()){
                Noti.UpdatePushId();
            }
        }
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    int alarmId = 0;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Per-instance counter, so numbering restarts at 1 whenever the service is recreated and
        // new notifications reuse earlier ids.
        alarmId++;
        Intent alertIntent = new Intent();

        // Open the main screen or the device messages depending on login type
        if (AppData.GetInstance(Application.getInstance().getContext()).getLoginType() == 0) {
            alertIntent.setClass(this, Main.class);

        } else {
            alertIntent.setClass(this, DeviceMessage.class);
        }

        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity;
        if (Build.VERSION.SDK_INT >= 23) {
            // For example, the third message gets request code 100003 and notification id 10003.
            activity = PendingIntent.getActivity(this, alarmId + 100000 , alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            activity = PendingIntent.getActivity(this, alarmId + 100000 , alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Data-only messages are just logged, and no notification is shown for them.
        if (remoteMessage.getNotification() != null) {
            Noti.send(this, alarmId + 10000, activity, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

}
