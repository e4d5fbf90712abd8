package com.fw.gps.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.otj.R;

/**
 * Confirmation dialog: the message with Cancel and OK. The caller sets btn_OK's click
 * listener; Cancel closes the dialog.
 */
public class MakeSureDialog extends Dialog {
	public Button btn_OK;

	public MakeSureDialog(Context context, int message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(context);
		text.setText(message);
		text.setPadding(40, 40, 40, 40);
		Button btn_cancel = new Button(context);
		btn_cancel.setText(R.string.cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btn_OK = new Button(context);
		btn_OK.setText(R.string.confirm);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(btn_cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(btn_OK, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(text);
		root.addView(buttons);
		setContentView(root);
	}
}
