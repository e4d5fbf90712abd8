package com.fw.gps.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard showing and hiding, judged from the window's visible frame.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface KeyBoardListener {
		void onKeyboardChange(boolean isShow, int keyboardHeightInPx);
	}

	private View rootView;
	private KeyBoardListener keyBoardListener;
	private boolean showing;

	public KeyboardChangeListener(Activity activity) {
		rootView = activity.getWindow().getDecorView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
		this.keyBoardListener = keyBoardListener;
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int height = rootView.getHeight() - r.bottom;
		// More than a quarter of the window covered counts as the keyboard.
		boolean show = height > rootView.getHeight() / 4;
		if (show != showing) {
			showing = show;
			if (keyBoardListener != null) {
				keyBoardListener.onKeyboardChange(show, show ? height : 0);
			}
		}
	}
}
