package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;

import com.fw.MProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Dialogs and the stand-in's command records, for the tests of the media screens. */
class MediaSupport {

	/** Waits until every loading or waiting dialog has closed. */
	static void waitClosed() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d.isShowing() && (d instanceof MProgressDialog || d instanceof ProgressDialog)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The first view inside the latest alert dialog's own view (its Spinner or EditText). */
	static View field() {
		return ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static int commands() {
		return server.store.list("commands").length();
	}

	/** Checks the command the tracker got last. */
	static void assertCommand(String type, String paramter) {
		JSONArray a = server.store.list("commands");
		JSONObject c = a.optJSONObject(a.length() - 1);
		assertEquals(type, c.optString("commandType"));
		assertEquals(paramter, c.optString("paramter"));
	}
}
