package com.fw.gps.otj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.util.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

/** Shared set-up: the in-process stand-in server, the app's static state, and waiting for replies. */
public class TestSupport {

	public static StandInServer server;
	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/** Starts (or resets) the server, points the app at it and clears the app's static caches. */
	public static void setUp() throws Exception {
		if (server == null) {
			server = StandInServer.start(0);
		} else {
			server.reset();
		}
		System.setProperty("webservice.url", server.getUrl());
		setStatic(AppData.class, "_object", null);
		for (String name : new String[] { "_deviceListArray", "_lanyadeviceListArray", "_lanyadeviceListArray1" }) {
			setStatic(Application.class, name, null);
		}
		Application.UserList.clear();
		Application.UserMap.clear();
	}

	/** Waits for the replies still on their way, then ends every activity a test started, so their timers and threads stop. */
	public static void tearDown() throws Exception {
		waitForReplies();
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		controllers.clear();
		System.clearProperty("capture.image");
	}

	public static AppData data() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	/** Starts the activity that the given one asked for last; fails if it asked for none. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
		}
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(next.getComponent().getClassName());
			return start(cls, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (replies arrive from worker threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
			idle();
		}
	}

	/** Waits for the next activity that the given one starts. */
	public static Intent waitForStarted(final Activity from) throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				got[0] = shadowOf(from).peekNextStartedActivity();
				return got[0] != null;
			}
		});
		return got[0];
	}

	/** Signs in through Login (tab 0 device, 1 account) and waits for the screen it opens. */
	public static void signIn(int tab, String name, String pass) throws Exception {
		Login login = start(Login.class);
		login.getTabHost().setCurrentTab(tab);
		type(login, R.id.editText_UserName, name);
		type(login, R.id.editText_Password, pass);
		click(login, R.id.button_login);
		waitForScreen(tab == 1 ? Main.class : DeviceTracking.class);
	}

	/** Waits until a screen of this class is asked for; late replies to ended screens may ask for others. */
	public static Intent waitForScreen(final Class<?> cls) throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
						got[0] = i;
				return got[0] != null;
			}
		});
		return got[0];
	}

	/** Waits for a toast with the given text resource. */
	public static void waitForToast(final int resId) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Waits until no request of the app is in flight, then delivers the replies. */
	public static void waitForReplies() throws Exception {
		Thread.sleep(50);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement e : stack)
						if (e.getClassName().startsWith("com.fw.gps.util.WebService"))
							return false;
				return true;
			}
		});
		idle();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Waits until the view shows this text. */
	public static void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		idle();
	}

	/** Writes a QR picture of the text and names it to the scanner stand-in, as the camera would see it. */
	public static void showToCamera(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		File f = File.createTempFile("qrcode", ".png");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.setProperty("capture.image", f.getPath());
	}

	/** Taps the scan button, runs the scanner it starts and hands the scanner's answer back. */
	public static void scan(Activity a, int buttonId) {
		scan(a, a.findViewById(buttonId));
	}

	public static void scan(Activity a, View button) {
		button.performClick();
		idle();
		Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
		Activity capture = follow(a);
		shadowOf(a).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
