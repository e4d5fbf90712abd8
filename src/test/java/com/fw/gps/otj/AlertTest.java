package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fw.gps.otj.activity.DeviceMessage;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.otj.service.FCMMessageService;
import com.fw.gps.util.Noti;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private ServiceController<Alert> alert;

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		waitForReplies();
		if (alert != null)
			alert.destroy();
		tearDown();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Notification push(String title, String body) {
		Bundle b = new Bundle();
		b.putString("gcm.notification.title", title);
		b.putString("gcm.notification.body", body);
		Robolectric.buildService(FCMMessageService.class).create().get().onMessageReceived(new RemoteMessage(b));
		return notifications().getNotification(10001);
	}

	@Test
	public void timerPostsTheNewAlarmWhichOpensTheDevicesAlarms() throws Exception {
		signIn(1, "demo", "demo2024");
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
		assertEquals(20000, timer.getIntervalMs());
		alarms.fireAlarm(timer);
		idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().getNotification(10006) != null;
			}
		});
		Notification n = notifications().getNotification(10006);
		assertEquals("Car 01Geofence in alarm", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2024-05-10 09:00:05", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Noti.channel_Sound_Vibration_Id, n.getChannelId());
		Intent open = tap(n);
		assertEquals(DeviceMessage.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("deviceId", 0));

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitForReplies();
		assertEquals(2, notifications().size());
	}

	@Test
	public void noAlarmIsAskedForWhenAlertsAreOff() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setAlarmAlert(false);
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitForReplies();
		assertEquals(1, notifications().size());
	}

	@Test
	public void pushMessagePostsANotificationThatOpensMain() throws Exception {
		data().setLoginType(0);
		data().setAlarmAlert(true);
		Notification n = push("Car 01", "SOS alarm");
		assertEquals("Car 01", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("SOS alarm", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Main.class.getName(), tap(n).getComponent().getClassName());
	}

	@Test
	public void channelFollowsSoundAndVibrationAndAlertsOffPostNothing() throws Exception {
		data().setAlarmAlert(true);
		String[] channels = { Noti.channel_Id, Noti.channel_Sound_Id, Noti.channel_Vibration_Id, Noti.channel_Sound_Vibration_Id };
		for (int i = 0; i < 4; i++) {
			data().setAlertSound((i & 1) != 0);
			data().setAlertVibration((i & 2) != 0);
			assertEquals(channels[i], push("Car 01", "SOS alarm").getChannelId());
		}
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		data().setAlarmAlert(false);
		assertNull(push("Car 01", "SOS alarm"));
	}

	@Test
	public void newTokenIsStoredAndReportedWhenSignedIn() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setLogin(true);
		Field handler = Noti.class.getDeclaredField("updateHandler");
		handler.setAccessible(true);
		handler.set(null, null);
		Robolectric.buildService(FCMMessageService.class).create().get().onNewToken("token-1");
		assertEquals("token-1", data().getPushId());
		assertEquals("FCM", data().getPushType());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store) {
					return "token-1".equals(server.store.user(1).optString("appID"));
				}
			}
		});
	}
}
