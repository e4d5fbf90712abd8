package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers of the command tests: rows, dialogs, and the commands the stand-in server recorded. */
class CommandSupport {

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Gives the device a model and status in the store, and selects it as the device list does. */
	static void device(int id, int model, int status) throws Exception {
		server.store.device(id).put("model", model).put("status", status);
		data().setSelectedDevice(id);
		data().setSelectedDeviceModel(model);
	}

	/** True while a progress or wait dialog is up (a call, or the replies and reloads after a send). */
	static boolean busy() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && (d instanceof ProgressDialog || !(d instanceof AlertDialog)))
				return true;
		return false;
	}

	/** Waits until the list shows rows and no call is running. */
	static ListView rows(final View list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) list).getAdapter().getCount() > 0 && !busy();
			}
		});
		return (ListView) list;
	}

	/** The texts of the row views, in order. */
	static List<String> names(ListView lv) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(views(lv.getAdapter().getView(i, null, lv), TextView.class).get(0).getText().toString());
		return r;
	}

	/** Taps the row showing the text; returns the latest dialog. */
	static Dialog tap(ListView lv, String text) {
		int i = names(lv).indexOf(text);
		if (i < 0)
			throw new AssertionError("no row " + text + " in " + names(lv));
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		Dialog d = ShadowDialog.getLatestDialog();
		idle();
		return d;
	}

	static void confirm(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** True while the dialog's window is up (a refused confirm keeps it so). */
	static boolean showing(Dialog d) {
		return d.getWindow().getDecorView().isAttachedToWindow();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> r = new ArrayList<T>();
		if (cls.isInstance(v))
			r.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				r.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return r;
	}

	/** The dialog's spinners and edit fields, in layout order. */
	static List<View> fields(Dialog d) {
		List<View> r = new ArrayList<View>();
		for (View v : views(d.getWindow().getDecorView(), View.class))
			if ((v instanceof Spinner || v instanceof EditText) && v.isShown())
				r.add(v);
		return r;
	}

	/** Spinner positions and field texts, joined by ";". */
	static String state(Dialog d) {
		List<String> r = new ArrayList<String>();
		for (View v : fields(d))
			r.add(v instanceof Spinner ? "" + ((Spinner) v).getSelectedItemPosition() : ((EditText) v).getText().toString());
		return String.join(";", r);
	}

	/**
	 * Fills the fields from "a;b;c": a spinner takes the position, a time field (not focusable)
	 * is set through its time picker ("" clears it), any other field takes the text.
	 */
	static void fill(Dialog d, String values) {
		String[] s = values.split(";", -1);
		List<View> f = fields(d);
		for (int i = 0; i < s.length && i < f.size(); i++) {
			View v = f.get(i);
			if (v instanceof Spinner)
				((Spinner) v).setSelection(Integer.parseInt(s[i]));
			else if (v.isFocusable())
				((EditText) v).setText(s[i]);
			else if (!s[i].equals(((EditText) v).getText().toString()))
				pick((EditText) v, s[i]);
			idle();
		}
	}

	/** Taps a time field and sets "HH:mm" in the picker, or clears the field for "". */
	static void pick(EditText et, String time) {
		et.performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		if (time.isEmpty()) {
			t.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			t.updateTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
			t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	static JSONArray commands() {
		return server.store.list("commands");
	}

	/**
	 * Waits for the command after the first n and for the replies that follow it; returns it as
	 * "TYPE:parameter".
	 */
	static String sent(final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return commands().length() > n && !busy();
			}
		});
		JSONObject c = commands().optJSONObject(n);
		return c.optString("commandType") + ":" + c.optString("paramter");
	}
}
