package com.fw.gps.otj;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fw.gps.otj.CommandSupport.rows;
import static com.fw.gps.otj.CommandSupport.tap;
import static com.fw.gps.otj.MediaSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.CommandNew;
import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.Pic;
import com.fw.gps.otj.activity.Pic2;
import com.nostra13.universalimageloader.core.ImageLoader;

import standin.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Photos: Pic with tracker 2 (channels 1 and 2), Pic2 with tracker 4 (channels 1 to 3; its command
 * menu opens it). Photos load when the window first gets focus.
 */
@RunWith(RobolectricTestRunner.class)
public class PicTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		// The loader is static and keeps the first run's application (and cache folder).
		ImageLoader.getInstance().destroy();
		Application.getInstance().onCreate();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	private static <T extends Activity> T open(Class<T> cls, int device) throws Exception {
		data().setSelectedDevice(device);
		data().setSelectedDeviceName("Tracker " + device);
		return shown(start(cls));
	}

	/** Gives the screen focus and waits until its photos are shown. */
	private static <T extends Activity> T shown(final T a) throws Exception {
		a.onWindowFocusChanged(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.imageView_Main).getTag() != null;
			}
		});
		waitClosed();
		return a;
	}

	private static ViewFlipper flipper(Activity a, int id) {
		return (ViewFlipper) a.findViewById(id);
	}

	/** The thumbnail at place i of the flipper's current page. */
	private static View thumb(Activity a, int flipper, int i) {
		return ((ViewGroup) flipper(a, flipper).getCurrentView()).getChildAt(i);
	}

	private static byte[] served(String name) throws Exception {
		InputStream in = PicTest.class.getResourceAsStream("/files/" + name);
		return in.readAllBytes();
	}

	private static void online(int device) throws Exception {
		server.store.device(device).put("status", 1);
	}

	@Test
	public void showsPhotosOfBothCameras() throws Exception {
		server.store.list("photos").put(Store.obj("id", 9, "deviceID", 2, "file", "photo2.png",
				"createTime", "2024-05-10 07:00:00", "mode", 1, "channel", 3));
		final Pic p = open(Pic.class, 2);
		assertEquals("Tracker 2", text(p, R.id.textView_Title));
		assertEquals("2024-05-10 07:50:00", text(p, R.id.tv_Time));
		assertEquals(p.getString(R.string.photo_type_1), text(p, R.id.tv_Type));
		assertEquals(2, flipper(p, R.id.vf_1).getChildCount());
		assertEquals(1, flipper(p, R.id.vf_2).getChildCount());
		assertEquals(2, ((ViewGroup) flipper(p, R.id.vf_2).getChildAt(0)).getChildCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = ((ImageView) p.findViewById(R.id.imageView_Main)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 96;
			}
		});
	}

	@Test
	public void pagesThumbnails() throws Exception {
		Pic p = open(Pic.class, 2);
		click(p, R.id.btn_next_1);
		assertEquals(1, flipper(p, R.id.vf_1).getDisplayedChild());
		click(p, R.id.btn_pre_1);
		assertEquals(0, flipper(p, R.id.vf_1).getDisplayedChild());
	}

	@Test
	public void selectsThumbnail() throws Exception {
		Pic p = open(Pic.class, 2);
		thumb(p, R.id.vf_1, 2).performClick();
		assertEquals("2024-05-10 07:20:00", text(p, R.id.tv_Time));
		assertEquals(p.getString(R.string.photo_type_3), text(p, R.id.tv_Type));
		assertTrue(((String) p.findViewById(R.id.imageView_Main).getTag()).endsWith("/files/photo2.png"));
	}

	@Test
	public void opensPhotoInViewer() throws Exception {
		final Pic p = open(Pic.class, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ImageLoader.getInstance().getDiscCache().get((String) p.findViewById(R.id.imageView_Main).getTag()).exists();
			}
		});
		click(p, R.id.imageView_Main);
		Intent view = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("com.fw.gps.otj.fileprovider", view.getData().getAuthority());
		InputStream in = p.getContentResolver().openInputStream(view.getData());
		assertArrayEquals(served("photo1.png"), in.readAllBytes());
	}

	@Test
	public void deletesSelectedPhoto() throws Exception {
		final Pic p = open(Pic.class, 2);
		thumb(p, R.id.vf_1, 2).performClick();
		click(p, R.id.btn_del);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.deleteSuccess);
		assertNull(server.store.find("photos", "id", 4));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flipper(p, R.id.vf_1).getChildCount() == 1;
			}
		});
		// the last photo: the list empties
		for (int id : new int[] { 2, 3, 5 }) {
			server.store.remove("photos", "id", id);
		}
		click(p, R.id.btn_del);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.no_result);
		assertEquals(0, flipper(p, R.id.vf_1).getChildCount());
		assertEquals(0, flipper(p, R.id.vf_2).getChildCount());
	}

	@Test
	public void takesPhotoNowAndShowsItAfterRefresh() throws Exception {
		final Pic p = open(Pic.class, 2);
		click(p, R.id.btn_take_2);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808PHOTO1", "2");
		click(p, R.id.btn_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flipper(p, R.id.vf_2).getChildCount() == 1
						&& ((ViewGroup) flipper(p, R.id.vf_2).getChildAt(0)).getChildCount() == 2;
			}
		});
	}

	@Test
	public void setsDefaultCamera() throws Exception {
		Pic p = open(Pic.class, 2);
		click(p, R.id.btn_set);
		View set = shadowOf(dialog()).getView();
		assertTrue(((CheckBox) set.findViewById(R.id.cb_camera_2)).isChecked());
		set.findViewById(R.id.rl_photo_4).performClick();
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808PHOTO2", "3");
		waitClosed();
		click(p, R.id.btn_set);
		assertTrue(((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.cb_camera_4)).isChecked());
	}

	@Test
	public void pic2FromTheCommandMenuShowsThreeCamerasAndDeletesOne() throws Exception {
		signIn(0, "358899000000044", "trk2024");
		DeviceTracking t = start(DeviceTracking.class);
		click(t, R.id.rl_Command);
		CommandNew c = (CommandNew) start(CommandNew.class, DeviceTrackingTest.next(t));
		tap(rows(c.findViewById(R.id.lv)), "Photos");
		final Pic2 p = shown((Pic2) follow(c));
		assertEquals("2024-05-09 12:00:00", text(p, R.id.tv_Time));
		assertEquals(p.getString(R.string.newphoto_camera_1), text(p, R.id.tv_Type));
		for (int id : new int[] { R.id.vf_1, R.id.vf_2, R.id.vf_3 }) {
			assertEquals(1, flipper(p, id).getChildCount());
		}
		click(p, R.id.ll_del);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.deleteSuccess);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(p, R.id.tv_Time).equals("2024-05-09 11:00:00");
			}
		});
		assertEquals(0, flipper(p, R.id.vf_1).getChildCount());
	}

	@Test
	public void pic2DownloadsPhotoIntoMediaStore() throws Exception {
		Pic2 p = open(Pic2.class, 4);
		click(p, R.id.ll_download);
		press(BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("download success");
			}
		});
		Cursor c = p.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		// The name's extension matches the data's type (JPEG).
		assertTrue(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).matches("\\d{14}\\.jpg"));
		assertEquals("DCIM/photo", c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
		Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
		assertEquals(96, BitmapFactory.decodeStream(p.getContentResolver().openInputStream(photo)).getWidth());
	}

	@Test
	public void pic2TakesPhotoNow() throws Exception {
		online(4);
		Pic2 p = open(Pic2.class, 4);
		click(p, R.id.btn_take_1);
		shadowOf(dialog()).getView().findViewById(R.id.Button_confirm).performClick();
		idle();
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808PHOTO5", "");
	}

	@Test
	public void pic2SetsTimedPhotos() throws Exception {
		online(4);
		Pic2 p = open(Pic2.class, 4);
		click(p, R.id.btn_take_2);
		View set = shadowOf(dialog()).getView();
		assertTrue(((CheckBox) set.findViewById(R.id.cb_camera_2)).isChecked());
		assertEquals("08:00", ((android.widget.TextView) set.findViewById(R.id.tv_startTime)).getText().toString());
		((EditText) set.findViewById(R.id.ed_time)).setText("60");
		set.findViewById(R.id.Button_confirm).performClick();
		idle();
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808PHOTO6", "60,08:00");
	}

	@Test
	public void pic2IntervalFrom5To1440() throws Exception {
		online(4);
		Pic2 p = open(Pic2.class, 4);
		int before = commands();
		for (String interval : new String[] { "", "4" }) {
			click(p, R.id.btn_take_2);
			View set = shadowOf(dialog()).getView();
			((EditText) set.findViewById(R.id.ed_time)).setText(interval);
			set.findViewById(R.id.Button_confirm).performClick();
			idle();
		}
		assertTrue(ShadowToast.showedToast(p.getString(R.string.newphoto_camera_2s6)));
		assertTrue(ShadowToast.showedToast(p.getString(R.string.newphoto_camera_2s5)));
		assertEquals(before, commands());
	}

	@Test
	public void pic2SetsPhotoMode() throws Exception {
		online(4);
		Pic2 p = open(Pic2.class, 4);
		click(p, R.id.btn_take_3);
		View set = shadowOf(dialog()).getView();
		assertTrue(((CheckBox) set.findViewById(R.id.cb_camera_3)).isChecked());
		set.findViewById(R.id.rl_photo_1).performClick();
		set.findViewById(R.id.Button_confirm).performClick();
		idle();
		waitForToast(R.string.commandsendsuccess);
		assertCommand("808PHOTO7", "0");
	}
}
