package com.fw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView whose one header row is pulled down from the top to ask for older items.
 * The header stays open until onRefreshFinished.
 */
public class MListView extends ListView {

	public interface OnRefreshListener {
		void toRefresh();
	}

	private OnRefreshListener refreshListener;
	private LinearLayout header;
	private int headerHeight;
	private float startY = -1;
	private boolean refreshing;

	public MListView(Context context) {
		super(context);
		init(context);
	}

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		header.addView(new ProgressBar(context));
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshFinished() {
		refreshing = false;
		header.setPadding(0, -headerHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && !refreshing) {
				// The header follows half the finger's way down.
				header.setPadding(0, Math.max((int) (ev.getY() - startY) / 2 - headerHeight, -headerHeight), 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (startY >= 0 && !refreshing) {
				if (header.getPaddingTop() >= 0 && refreshListener != null) {
					refreshing = true;
					header.setPadding(0, 0, 0, 0);
					refreshListener.toRefresh();
				} else {
					header.setPadding(0, -headerHeight, 0, 0);
				}
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
