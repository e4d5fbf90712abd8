/*
 * A centred loading dialog whose layout holds a frame-animated image and a message text.
 * createDialog builds an instance with a style and layout and stores it in a static field. Both
 * the focus-change handler and setMessage look up their views through that stored instance rather
 * than through this, so createDialog must run before either of them is used.
 */
package com.fw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.otj.R;

/**
 * 自定义ProgressDialog
 *
 */
public class MProgressDialog extends Dialog {
	/**
	 * The last dialog built by createDialog, shared by every instance's view lookups.
	 */
	private static MProgressDialog mProgressDialog;
	private Context context = null;
	

	public MProgressDialog(Context context) {
		super(context);
		this.context = context;
	}
	public MProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MProgressDialog createDialog(Context context ) {
		mProgressDialog = new MProgressDialog(context, R.style.MProgressDialog);
		mProgressDialog.setContentView(R.layout.mprogressdialog);
		mProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return mProgressDialog;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Before any createDialog call there is no dialog to animate, so focus changes do nothing.
		if (mProgressDialog == null) {
			return;
		}
		ImageView loadingImageView = (ImageView) mProgressDialog
				.findViewById(R.id.loadingImageView);
		// 帧动画
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView
				.getBackground();
		// The frame animation starts when the window gains focus, once the dialog is on screen.
		animationDrawable.start();
	}

	
	/**
	 * strTitle is not used; the method only returns the shared dialog so calls can be chained.
	 */
	public MProgressDialog setTitile(String strTitle) {
		return mProgressDialog;
	}

	/**
	 * 
	 * @param strMessage 提示内容
	 */
	public MProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) mProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		// If the layout has no message view, the text stays as it is and the dialog is still
		// returned.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return mProgressDialog;
	}
}
