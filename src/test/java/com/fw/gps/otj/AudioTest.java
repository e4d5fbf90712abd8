package com.fw.gps.otj;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fw.gps.otj.MediaSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fw.audio.AudioModel;
import com.fw.audio.MListView;
import com.fw.gps.otj.activity.Audio;
import com.fw.gps.otj.activity.Record;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Voice messages of tracker 2 (clips 1, 2 and 4 in the stand-in, 1 s each). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	private MediaPlayer player;

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(2);
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer p, ShadowMediaPlayer shadow) {
				player = p;
			}
		});
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	private static MListView list(Audio a) {
		return (MListView) a.findViewById(R.id.listview);
	}

	/** Waits until the list holds n clips (below its pull-down header). */
	private static void waitForClips(final Audio a, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(a).getCount() == n + 1;
			}
		});
	}

	private static AudioModel clip(Audio a, int i) {
		return (AudioModel) list(a).getItemAtPosition(i + 1);
	}

	@Test
	public void listsClipsOldestFirst() throws Exception {
		Record r = start(Record.class);
		click(r, R.id.rv3);
		final Audio a = (Audio) follow(r);
		waitForClips(a, 3);
		assertEquals("1", clip(a, 0).getId());
		assertFalse(clip(a, 0).isFromMe());
		assertTrue(clip(a, 1).isFromMe());
		assertEquals("2024-05-10 07:00:00", clip(a, 2).getDate());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data().getSelectedDeviceIcon() == 2031;
			}
		});
	}

	@Test
	public void pullingDownLoadsOlderPage() throws Exception {
		for (int id = 101; id <= 130; id++) {
			server.store.list("voices").put(new JSONObject().put("id", id).put("deviceID", 2).put("file", "voice1.wav")
					.put("createTime", "2024-05-11 08:00:00").put("length", 2).put("source", 1));
		}
		Audio a = start(Audio.class);
		waitForClips(a, 30);
		assertEquals("101", clip(a, 0).getId());
		// Scrolled to the top, the user drags the list down until its header opens.
		MListView l = list(a);
		l.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		int[] pull = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < pull.length; i++) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, pull[i], 50, 5 + Math.min(i, 3) * 300, 0));
		}
		waitForClips(a, 33);
		assertEquals("1", clip(a, 0).getId());
		assertEquals("101", clip(a, 3).getId());
	}

	@Test
	public void recordAsksTrackerAndNewClipArrivesOnTimer() throws Exception {
		Audio a = start(Audio.class);
		waitForClips(a, 3);
		click(a, R.id.btn_command);
		press(BUTTON_POSITIVE);
		waitForToast(R.string.commandsendsuccess);
		assertCommand("RECORD", "");
		waitForClips(a, 4);
		assertEquals("5", clip(a, 3).getId());
	}

	@Test
	public void playsClipThroughMediaPlayer() throws Exception {
		Audio a = start(Audio.class);
		waitForClips(a, 3);
		final File file = new File(a.getFilesDir(), "TestRecord/voice1.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		list(a).getChildAt(1).findViewById(R.id.rl).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.isPlaying();
			}
		});
		assertArrayEquals(AudioTest.class.getResourceAsStream("/files/voice1.wav").readAllBytes(), Files.readAllBytes(file.toPath()));
		list(a).getChildAt(1).findViewById(R.id.rl).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !player.isPlaying();
			}
		});
	}

	@Test
	public void clipStoppedByLeavingTheScreenPlaysAgainOnTap() throws Exception {
		Audio a = start(Audio.class);
		waitForClips(a, 3);
		File file = new File(a.getFilesDir(), "TestRecord/voice1.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		list(a).getChildAt(1).findViewById(R.id.rl).performClick();
		Callable<Boolean> playing = new Callable<Boolean>() {
			public Boolean call() {
				return player.isPlaying();
			}
		};
		waitFor(playing);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		assertFalse(player.isPlaying());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		list(a).getChildAt(1).findViewById(R.id.rl).performClick();
		waitFor(playing);
	}

	@Test
	public void longPressDeletesClip() throws Exception {
		Audio a = start(Audio.class);
		waitForClips(a, 3);
		MListView l = list(a);
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, l.getChildAt(1).getTop() + 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		press(BUTTON_POSITIVE);
		waitForClips(a, 2);
		assertEquals("2", clip(a, 0).getId());
		assertNull(server.store.find("voices", "id", 1));
	}

	@Test
	public void trackerWithoutClipsSaysNoResult() throws Exception {
		data().setSelectedDevice(3);
		start(Audio.class);
		waitForToast(R.string.no_result);
	}
}
