package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.fw.gps.otj.activity.AlarmSet;
import com.fw.gps.otj.activity.ImageShow;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Password;
import com.fw.gps.otj.activity.Profile;
import com.fw.gps.otj.activity.Provider;
import com.fw.gps.otj.activity.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	static void waitForStored(final JSONObject o, final String key, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store) {
					return value.equals(o.optString(key));
				}
			}
		});
	}

	static String opened(Activity a, int row) {
		click(a, row);
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps the row, types into the dialog it opens and confirms. */
	static void edit(Activity a, int row, String text) {
		click(a, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void changePassword(Password p, String old, String pass, String again) {
		type(p, R.id.editText_password, old);
		type(p, R.id.editText_newpassword, pass);
		type(p, R.id.editText_newpassword2, again);
		click(p, R.id.button_save);
	}

	@Test
	public void profileShowsTheAccountAndItsRowsOpenTheirScreens() throws Exception {
		signIn(1, "demo", "demo2024");
		server.store.user(1).put("headimg", "{base}/files/photo1.png");
		Profile profile = start(Profile.class);
		waitForText(profile, R.id.tv_name, "Demo Fleet");
		assertEquals(server.store.base + "/files/photo1.png", profile.findViewById(R.id.iv_avator).getTag());
		ImageView badge = (ImageView) profile.findViewById(R.id.iv_userType);
		assertEquals(R.mipmap.ic_blue_account, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertEquals("V1.0.0", text(profile, R.id.tv_Version));
		assertEquals(UserInfo.class.getName(), opened(profile, R.id.rl_user));
		assertEquals(AlarmSet.class.getName(), opened(profile, R.id.rl_alert));
		click(profile, R.id.rl_contact_us);
		Intent contact = shadowOf(profile).getNextStartedActivity();
		assertEquals("support@mail.example", contact.getStringExtra("email"));
		assertEquals("400-000-0000", contact.getStringExtra("phone"));

		click(profile, R.id.rl_prouider);
		Activity provider = follow(profile);
		assertTrue(provider instanceof Provider);
		assertEquals("Demo Provider", text(provider, R.id.tv_name));
		assertEquals("provider@mail.example", text(provider, R.id.tv_email));
		assertEquals("400-000-0001", text(provider, R.id.tv_phone));
		click(provider, R.id.btn_left);
		assertTrue(provider.isFinishing());
	}

	@Test
	public void logoutFromProfileSignsOutToLogin() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setLogin(true);
		Profile profile = start(Profile.class);
		click(profile, R.id.rl_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(Login.class);
		assertFalse(server.store.user(1).has("appID"));
		assertFalse(data().isLogin());
		assertEquals("", data().getkey2018());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void userInfoLoadsAndSavesNicknamePhoneAndEmail() throws Exception {
		signIn(1, "demo", "demo2024");
		UserInfo info = start(UserInfo.class);
		waitForText(info, R.id.tv_nickname, "Demo Fleet");
		assertEquals("demo", text(info, R.id.tv_username));
		assertEquals("13700000001", text(info, R.id.tv_phone));
		assertEquals("demo@mail.example", text(info, R.id.tv_email));
		JSONObject user = server.store.user(1);
		edit(info, R.id.rl_nickname, "Fleet One");
		waitForToast(R.string.saveSucess);
		waitForStored(user, "userName", "Fleet One");
		edit(info, R.id.rl_phone, "13700000009");
		waitForStored(user, "cellPhone", "13700000009");
		edit(info, R.id.rl_email, "fleet@mail.example");
		waitForStored(user, "email", "fleet@mail.example");

		edit(info, R.id.rl_email, "north@mail.example");
		waitForToast(R.string.carno_exists);
		assertEquals("fleet@mail.example", user.optString("email"));
	}

	@Test
	public void avatarFromTheAlbumIsUploadedAndShown() throws Exception {
		signIn(1, "demo", "demo2024");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		final UserInfo info = start(UserInfo.class);
		Intent crop = cropOfAlbumPhoto(info);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		final JSONObject user = server.store.user(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store) {
					return server.store.url(user.optString("headimg")).equals(info.findViewById(R.id.iv_avator).getTag());
				}
			}
		});
		assertTrue(user.optString("headimg").endsWith(".png"));
	}

	@Test
	public void avatarCropStillArrivesAfterTheScreenIsRecreated() throws Exception {
		signIn(1, "demo", "demo2024");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		UserInfo info = start(UserInfo.class);
		Intent crop = cropOfAlbumPhoto(info);
		Bundle state = new Bundle();
		info.onSaveInstanceState(state);
		UserInfo again = Robolectric.buildActivity(UserInfo.class).setup(state).get();
		shadowOf(again).receiveResult(crop, Activity.RESULT_OK, new Intent());
		final JSONObject user = server.store.user(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store) {
					return user.optString("headimg").endsWith(".png");
				}
			}
		});
	}

	/**
	 * Picks the served photo from the album in UserInfo and lets the crop app write it. Returns the
	 * crop request, not yet answered.
	 */
	private static Intent cropOfAlbumPhoto(UserInfo info) throws Exception {
		click(info, R.id.ib_avator);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_b).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File photo = new File(info.getCacheDir(), "album.png");
		InputStream in = StandInServer.class.getResourceAsStream("/files/photo1.png");
		Files.write(photo.toPath(), in.readAllBytes());
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(photo.toPath(), new File(out.getPath()).toPath());
		return crop.intent;
	}

	@Test
	public void accountPasswordChangeSignsInWithTheNewOne() throws Exception {
		signIn(1, "demo", "demo2024");
		UserInfo info = start(UserInfo.class);
		click(info, R.id.rl_password);
		Password password = (Password) follow(info);
		changePassword(password, "demo2024", "fleet2025", "fleet2025");
		waitForToast(R.string.change_password_success);
		assertTrue(password.isFinishing());
		assertEquals("fleet2025", data().getUserPass());
		signIn(1, "demo", "fleet2025");
	}

	@Test
	public void devicePasswordChangeSignsInWithTheNewOne() throws Exception {
		signIn(0, "358899000000011", "car2024");
		UserInfo info = start(UserInfo.class);
		waitForText(info, R.id.tv_username, "358899000000011");
		click(info, R.id.rl_password);
		Password password = (Password) follow(info);
		changePassword(password, "car2024", "car2025", "car2025");
		waitForToast(R.string.change_password_success);
		signIn(0, "358899000000011", "car2025");
	}

	@Test
	public void passwordChecksStopBeforeTheServerAndAWrongOldPasswordFails() throws Exception {
		data().setOUserId(1);
		Password password = start(Password.class, new Intent(RuntimeEnvironment.getApplication(), Password.class).putExtra("Type", "0"));
		String[][] cases = { { " ", "fleet2025", "fleet2025" }, { "demo2024", " ", "" }, { "demo2024", "12345", "12345" },
				{ "demo2024", "123456", "123456" }, { "demo2024", "fleet2025", "fleet2026" } };
		int[] toasts = { R.string.old_password_cannot_be_empty, R.string.new_password_cannot_be_empty,
				R.string.new_password_length_error, R.string.password_simple_ps2, R.string.confirm_password_error };
		for (int i = 0; i < cases.length; i++) {
			changePassword(password, cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(password.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		changePassword(password, "wrong2024", "fleet2025", "fleet2025");
		waitForToast(R.string.change_password_fail);
		assertFalse(password.isFinishing());
		assertEquals("demo2024", server.store.user(1).optString("pass"));
	}

	@Test
	public void imageShowLoadsTheServedPicture() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShow.class)
				.putExtra("url", server.store.base + "/files/photo2.png");
		ImageShow show = start(ImageShow.class, intent);
		final ImageView image = (ImageView) show.findViewById(R.id.iv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96;
			}
		});
		click(show, R.id.iv);
		assertTrue(show.isFinishing());
	}
}
