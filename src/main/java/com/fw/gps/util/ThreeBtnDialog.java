/*
 * Shows a dialog with a title and three buttons that slides up and down at the bottom of the
 * screen. The title comes from a string resource id or from a plain string, depending on which
 * constructor was used. onCreate inflates dialog_three_btn and assigns the public btn_a, btn_b and
 * btn_c fields. Because of this, callers can attach their own listeners only after the dialog has
 * been created. btn_c is wired to this dialog's onClick, which dismisses it.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fw.gps.otj.R;

public class ThreeBtnDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * -1 marks that no resource id was given, so onCreate shows titleStr instead.
     */
    private int title = -1;
    private String titleStr;
    private Context context;

    public Button btn_a, btn_b, btn_c;

    public ThreeBtnDialog(Context context, int title) {
        super(context, R.style.transparentFrameWindowStyle);
        this.title = title;
        this.context = context;
    }

    public ThreeBtnDialog(Context context, String titleStr) {
        super(context, R.style.transparentFrameWindowStyle);
        this.titleStr = titleStr;
        this.context = context;
    }

    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.dialog_three_btn, null);
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.slide_up_down);
        p.x = 0;
        // The context is cast to Activity here, so passing any other kind of Context fails when
        // the dialog is created.
        p.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(p);
        setCanceledOnTouchOutside(true);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_a = (Button) findViewById(R.id.btn_a);
        btn_b = (Button) findViewById(R.id.btn_b);
        btn_c = (Button) findViewById(R.id.btn_c);
        if (title != -1) {
            tv_title.setText(title);
        } else {
            tv_title.setText(titleStr);
        }

        btn_c.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from other views reach this method only if a caller registers this dialog as
        // their listener. Even then they are ignored.
        if (id == R.id.btn_c) {
            this.dismiss();
        }
    }

}
