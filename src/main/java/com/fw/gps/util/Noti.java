/*
 * Sets up Android notification channels and push registration, and posts alarm notifications. init
 * creates four channels on Android O and later (plain, sound, vibration, sound plus vibration),
 * builds a handler, and asks Firebase for a token, which it stores in AppData and uploads when the
 * user is logged in. UpdatePushId either queues the upload through that handler or runs it at
 * once, and doUpdatePushId sends the ID, login type, token and push type to the server. send posts
 * a notification on a channel whose ID it derives from the sound and vibration preferences, so it
 * depends on the channel names created by init.
 */
package com.fw.gps.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.service.Alert;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

public class Noti {

    /**
     * send builds a channel ID by appending "_Sound" and then "_Vibration" to channel_Id, so these
     * four IDs must keep exactly that pattern; with both preferences on, the result is
     * "Notification_Sound_Vibration".
     */
    public static String channel_Id = "Notification";
    public static String channel_Sound_Id = "Notification_Sound";
    public static String channel_Vibration_Id = "Notification_Vibration";
    public static String channel_Sound_Vibration_Id = "Notification_Sound_Vibration";

    private static String TAG = "Push";

    @SuppressLint("NewApi")
    public static void init(final Context content) {
        // Channels exist only from API 26. On older versions, send sets sound and vibration on
        // each notification instead. The system keeps a channel's sound and vibration once it is
        // created, so changes here do not reach a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) content.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channel_Id, channel_Id, NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            // A null sound makes this channel silent. The sound channels below skip this call and
            // keep the default sound.
            notificationChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // This channel keeps the default sound and turns vibration off.
            NotificationChannel notificationChannel2 = new NotificationChannel(channel_Sound_Id, channel_Sound_Id, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel2.enableLights(false);
            notificationChannel2.setShowBadge(false);
            notificationChannel2.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel2);
            }

            NotificationChannel notificationChannel3 = new NotificationChannel(channel_Vibration_Id, channel_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel3.enableLights(false);
            notificationChannel3.setShowBadge(false);
            notificationChannel3.enableVibration(true);
            notificationChannel3.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel3);
            }

            NotificationChannel notificationChannel4 = new NotificationChannel(channel_Sound_Vibration_Id, channel_Sound_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel4.enableLights(false);
            notificationChannel4.setShowBadge(false);
            notificationChannel4.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel4);
            }

        }


        // A Handler built without a Looper binds to the calling thread's Looper, so init must run
        // on a thread that has one. Each message triggers one upload, and any exception is printed
        // and swallowed.
        updateHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    doUpdatePushId();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        // The token arrives asynchronously. On failure nothing is stored, and the previous push ID
        // in AppData stays as it was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("PUSH", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log
                        Log.d("PUSH", "FCM token received");

                        // The type and token are saved even when nobody is logged in, but they are
                        // only uploaded when isLogin is true.
                        AppData.GetInstance(content).setPushType("FCM");
                        AppData.GetInstance(content).setPushId(token);

                        // An empty or null token is stored but never sent.
                        if (!TextUtils.isEmpty(token) && AppData.GetInstance(content).isLogin()) {
                            UpdatePushId();
                        }

                    }
                });
    }

    static Handler updateHandler;

    /**
     * updateHandler is null until init runs; a process that the push service starts has not run
     * it, so the update is made at once then.
     */
    public static void UpdatePushId() {
        if (updateHandler == null) {
            doUpdatePushId();
            return;
        }
        // Message 0 carries no data, so the upload runs later on the handler's thread instead of
        // inside the caller.
        updateHandler.sendEmptyMessage(0);

    }

    public static void doUpdatePushId() {


        // The Alert service is stopped before every upload, whichever path calls it.
        Intent intnetserviceAlert = new Intent();
        intnetserviceAlert.setClass(Application.getInstance().getContext(),
                Alert.class);
        Application.getInstance().getContext().stopService(intnetserviceAlert);

        final Context context = Application.getInstance().getContext();


        WebService webServiceMethod2 = new WebService(
                context, 0, false, "UpdateAppIDByAndroid", true);

        HashMap<String, Object> properties2 = new HashMap<String, Object>();


        // Login type 0 sends the user ID, and any other type sends the selected device. TypeID
        // carries the same type so the two kinds of ID can be told apart.
        if (AppData.GetInstance(context).getLoginType() == 0)
            properties2.put("ID", AppData.GetInstance(context).getUserId());
        else
            properties2.put("ID", AppData.GetInstance(context)
                    .getSelectedDevice());

        properties2.put("TypeID", AppData.GetInstance(context).getLoginType());
        properties2.put("AppID",
                AppData.GetInstance(context).getPushId());
        properties2.put("LoginAPP",
                Application.App);


        // ChannelType is whatever init last stored, "FCM" on the shown path.
        properties2.put("ChannelType",
                AppData.GetInstance(context).getPushType());

        // The listener ignores the result, so a failed upload is neither reported nor retried.
        webServiceMethod2.addWebServiceListener(
                new WebService.WebServiceListener() {

                    @Override
                    public void onWebServiceReceive(String method, int id,
                                                    String result) {

                    }
                });

        webServiceMethod2.SyncGet(properties2);
    }

    public static boolean isGooglePlayServicesAvailable(final Context content) {

        // Returns true only for SUCCESS. Any other result, such as a missing or outdated Play
        // services, gives false.
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(content) == ConnectionResult.SUCCESS);
    }

    public static void send(Context context, int id, PendingIntent pendingIntent, String title, String text) {

        // When the alarm preference is off, nothing is posted at all, whatever the sound and
        // vibration settings are.
        if (!AppData.GetInstance(context).getAlarmAlert()) {

            return;
        }

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // For example, with sound on and vibration off, the ID is "Notification_Sound"; with both
        // off, it stays "Notification". Each result matches a channel made in init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = channel_Id;
            if (AppData.GetInstance(context).getAlertSound()) {
                channelId += "_Sound";
            }

            if (AppData.GetInstance(context).getAlertVibration()) {
                channelId += "_Vibration";
            }
            builder.setChannelId(channelId);
        }

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing false means the full-screen intent is not marked high priority. The same
            // pendingIntent serves both the tap action and the full-screen action.
            builder.setFullScreenIntent(pendingIntent, false);
        }


        // getNotification is the older name for build and returns the built Notification.
        Notification notification = builder.getNotification();

        // An ongoing notification cannot be swiped away by the user. setAutoCancel still removes
        // it when it is tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Before O there are no channels, so the default vibrate and sound flags carry the user's
        // preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (AppData.GetInstance(context).getAlertVibration()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (AppData.GetInstance(context).getAlertSound()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }


        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing an id replaces the notification already shown under that id, rather than adding
        // a second one.
        if (notificationManager != null)
            notificationManager.notify(id, notification);
    }
}
