/*
 * Builds a dialog form from the model's config string and turns what the user enters back into one
 * parameter string. The config is split on '|' into one entry per control, and each entry on '-'
 * into fields: field 1 picks the control type, field 2 its hint or caption, field 3 its width as a
 * percent of the dialog width, and later fields hold options, values, input type and bounds.
 * getView creates the controls and fills viewList and viewIndex in config order. initDialogData
 * and getCommandPar then walk those lists by the same position, so getView has to run first and
 * only once.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.model.CommandModel;
import com.fw.gps.otj.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CommandView {

    //控件配置，每个控件一项，各参数以"-"分隔
    private String[] viewStrList;
    //存储View对象
    private List<View> viewList;
    //存储各个控件的类型
    private List<Integer> viewIndex;
    private int widthMax;
    public CommandModel mCommandModel;
    Activity mContext;
    /**
     * Only splits the config here; no control exists until getView is called.
     */
    public CommandView(Activity mContext, CommandModel mCommandModel) {
        this.mContext=mContext;

        this.mCommandModel=mCommandModel;

        viewList=new ArrayList<View>();

        // split takes a regex, so the '|' separator has to be escaped; each entry keeps its '-'
        // separated fields until a method needs them.
        viewStrList=mCommandModel.getConfig().split("\\|");

        viewIndex=new ArrayList<Integer>();
    }

    /**
     * 动态赋予对话框控件
     */
    public View getView() {

        //获取界面比例宽度
        int dialogWidth= (int) mContext.getResources().getDimension(R.dimen.dialog_width);

        // Outer vertical container returned to the caller; each horizontal row is added to it once
        // the row is full or the last entry is reached.
        LinearLayout mLinearLayout=new LinearLayout(mContext);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // This first row gets no margins; only rows created when wrapping get the 15/10 margins.
        LinearLayout mLineLayout=new LinearLayout(mContext);
        mLineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLineLayout.setGravity(Gravity.CENTER);
        mLineLayout.setOrientation(LinearLayout.HORIZONTAL);

        //当前行已占用的百分比
        int lineWidth=0;

        //循环添加控件
        for(int i=0;i<viewStrList.length;i++) {

            // Fields are read by position, so an entry with fewer fields than its type reads
            // throws ArrayIndexOutOfBoundsException.
            String[] tempStrs=viewStrList[i].split("-");

            //累加占用整行的百分比
            lineWidth+=Integer.valueOf(tempStrs[3])+5;
            // Pixel width is the percent share of dialog_width: with a 600 px dialog, an entry of
            // 40 is 240 px wide and adds 45 (40 plus 5) to the row total.
            int tempWidth=(Integer.valueOf(tempStrs[3])*dialogWidth)/100;

            //如果总和大于100，自动添加到下一行
            if(lineWidth>100) {
                //将布局添加
                mLinearLayout.addView(mLineLayout);
                //将总和设置为当前行的控件百分比
                lineWidth=Integer.valueOf(tempStrs[3])+5;

                //重新创建layout
                mLineLayout=new LinearLayout(mContext);
                // Example: three entries of 40 bring the total to 45, 90, then 135, which is over
                // 100, so the filled row is attached and the third control starts a new row whose
                // total restarts at 45.
                LinearLayout.LayoutParams mLineLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mLineLayoutParams.setMargins(15, 10, 15, 10);
                mLineLayout.setLayoutParams(mLineLayoutParams);
                mLineLayout.setGravity(Gravity.CENTER);
                mLineLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            // The last row is attached before its final control is added; the control still shows,
            // because it is added to a layout already in the tree.
            if(i==viewStrList.length-1) {
                mLinearLayout.addView(mLineLayout);
            }

            //输入框
            if(tempStrs[1].equals("0")) {
                // Type 0 is a free text field; field 5 picks its keyboard: 3 gives password text,
                // 2 numbers, 1 phone, and any other value keeps the default.
                EditText mEditText=new EditText(mContext);
                LinearLayout.LayoutParams mEditTextParams=new LinearLayout.LayoutParams(tempWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                mEditTextParams.setMargins(15, 0, 15, 0);
                mEditText.setLayoutParams(mEditTextParams);
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                mEditText.setHint(tempStrs[2]);

                if(tempStrs[5].equals("3")) {
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if(tempStrs[5].equals("2")) {
                    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if(tempStrs[5].equals("1")) {
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                }

                // viewList and viewIndex grow together, so position i in both describes config
                // entry i; index 0 marks a text field for initDialogData and getCommandPar.
                viewList.add(mEditText);
                viewIndex.add(0);
                mLineLayout.addView(mEditText);
            } else if(tempStrs[1].equals("99")) {
                // Type 99 is a radio group; its caption is shown only when the form has more than
                // one entry.
                if(viewStrList.length>1) {
                    TextView mTextView=new TextView(mContext);
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    mTextView.setText(tempStrs[2]);
                    mLineLayout.addView(mTextView);
                }


                RadioGroup mRadioGroup=new RadioGroup(mContext);
                mRadioGroup.setOrientation(LinearLayout.VERTICAL);


                // Field 4 holds the button labels; each button's id is its position, which
                // getCommandPar uses as the index into the value list in field 5.
                String[] tempIntents=tempStrs[4].split(",");
                for (int j = 0; j < tempIntents.length; j++) {
                    RadioButton mRadioButton=new RadioButton(mContext);
                    mRadioButton.setText(tempIntents[j]);
                    mRadioButton.setId(j);
                    mRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    mRadioGroup.addView(mRadioButton);
                }
                viewList.add(mRadioGroup);
                // Index 3: getCommandPar reads radio groups, while initDialogData leaves them
                // unchanged.
                viewIndex.add(3);
                mLineLayout.addView(mRadioGroup);
            }
            //下拉列表
            else if(tempStrs[1].equals("1")) {
                // Type 1 is a drop-down; field 4 gives the labels shown and field 5 the values
                // submitted, matched by position.
                final String[] tempIntents=tempStrs[4].split(",");
                final ArrayAdapter<String> mArrayAdapter=new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, tempIntents);

                final Spinner spin=new Spinner(mContext);
                LinearLayout.LayoutParams mSpinParams=new LinearLayout.LayoutParams(tempWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                mSpinParams.setMargins(15, 0, 15, 0);
                spin.setLayoutParams(mSpinParams);
                spin.setAdapter(mArrayAdapter);
                // The tag starts false, so the first onItemSelected call shows no toast; every
                // later call toasts the label of the chosen position.
                spin.setTag(false);

                spin.setOnItemSelectedListener(new OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                        if((Boolean)spin.getTag())
                        {
                            Toast.makeText(mContext, tempIntents[arg2], Toast.LENGTH_LONG).show();
                        }
                        spin.setTag(true);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {}

                });

                viewList.add(spin);
                viewIndex.add(1);
                mLineLayout.addView(spin);
            }
            //时间选择器
            else if(tempStrs[1].equals("2")) {
                // Type 2 is a time field; it cannot take focus, so a tap opens a TimePickerDialog
                // instead of a keyboard.
                final EditText mEditText=new EditText(mContext);
                LinearLayout.LayoutParams mEditTextParams=new LinearLayout.LayoutParams(tempWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                mEditTextParams.setMargins(15, 0, 15, 0);
                mEditText.setLayoutParams(mEditTextParams);
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                mEditText.setHint(tempStrs[2]);
                mEditText.setGravity(Gravity.CENTER);
                mEditText.setCursorVisible(false);
                mEditText.setFocusable(false);
                mEditText.setFocusableInTouchMode(false);

                // Field 5 equal to "1" adds a ':00' seconds part to the chosen time.
                final boolean isSecond=tempStrs[5].equals("1");

                mEditText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        TimePickerDialog mTimePickerDialog;

                        // An empty field opens the picker at 00:00 in 24-hour mode.
                        if(TextUtils.isEmpty(((EditText)v).getText().toString())) {
                            mTimePickerDialog=new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // The "00" pattern pads each part to two digits: 7 and 5
                                    // become '07:05', or '07:05:00' with seconds.
                                    DecimalFormat df = new DecimalFormat("00");
                                    if(isSecond) {
                                        ((EditText)v).setText(df.format(hourOfDay)+":"+df.format(minute)+":00");
                                    } else {
                                        ((EditText)v).setText(df.format(hourOfDay)+":"+df.format(minute));
                                    }
                                }
                            }, 0, 0, true);
                        } else {
                            // A filled field reopens at its current value: '08:30' or '08:30:00'
                            // splits on ':' into hour 8 and minute 30; any seconds part is not
                            // used.
                            String[] tempStrs=((EditText)v).getText().toString().split(":");
                            if(isSecond) {
                                mTimePickerDialog=new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        DecimalFormat df = new DecimalFormat("00");
                                        ((EditText)v).setText(df.format(hourOfDay)+":"+df.format(minute)+":00");
                                    }
                                }, Integer.valueOf(tempStrs[0]), Integer.valueOf(tempStrs[1]), true);
                            } else {
                                mTimePickerDialog=new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        DecimalFormat df = new DecimalFormat("00");
                                        ((EditText)v).setText(df.format(hourOfDay)+":"+df.format(minute));
                                    }
                                }, Integer.valueOf(tempStrs[0]), Integer.valueOf(tempStrs[1]), true);
                            }

                        }
                        mTimePickerDialog.show();

                    }
                });

                viewList.add(mEditText);
                viewIndex.add(2);
                mLineLayout.addView(mEditText);
            }
            // TextView
            else if(tempStrs[1].equals("4")){
                // Type 4 is a fixed caption; both initDialogData and getCommandPar skip index 4,
                // though getCommandPar still writes a separator for it.
                TextView mTextView=new TextView(mContext);
                LinearLayout.LayoutParams mEditTextParams=new LinearLayout.LayoutParams(tempWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                mEditTextParams.setMargins(15, 0, 15, 0);
                mTextView.setLayoutParams(mEditTextParams);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                mTextView.setText(tempStrs[2]);
                viewList.add(mTextView);
                viewIndex.add(4);
                mLineLayout.addView(mTextView);
            }
        }

        // Positions line up only while every entry uses type 0, 1, 2, 4 or 99; any other code adds
        // no view and shifts later entries against viewStrList in the other methods.
        return mLinearLayout;
    }

    /**
     * 初始化对话框数据
     */
    public void initDialogData(String strs) {

        try {

            // Null or empty input leaves the form as it is.
            if(strs==null||strs.length()==0) return;

            // Values are comma-separated and match the controls by position, e.g. 'abc,1,08:30'
            // fills a text field, selects a drop-down value and sets a time field.
            String[] splitVaules=strs.split(",");

            Log.i("Strs", ""+splitVaules.length);

            // Controls past the last value keep their content; extra values are ignored.
            for(int i=0;i<viewIndex.size();i++)
            {
                switch (viewIndex.get(i)) {
                    //输入框
                    case 0:
                        EditText editText=(EditText)viewList.get(i);

                        if(i<splitVaules.length) {
                            editText.setText(splitVaules[i]);
                        }

                        break;

                    case 1:
                        Spinner spin=(Spinner)viewList.get(i);

                        if(i<splitVaules.length) {
                            //寻找需要的位置
                            String tempList[]=viewStrList[i].split("-")[5].split(",");
                            // The stored value is looked up in the value list of field 5, not in
                            // the labels: with values '0,1,2' a stored '2' selects position 2;
                            // with no match the selection stays as it is.
                            for(int j=0;j<tempList.length;j++)
                            {
                                if(tempList[j].equals(splitVaules[i])) {
                                    spin.setSelection(j);
                                    break;
                                }
                            }
                        }
                        break;

                    case 2:
                        editText=(EditText)viewList.get(i);

                        if(i<splitVaules.length) {
                            editText.setText(splitVaules[i]);
                        }

                        break;

                    // Radio groups (3) and captions (4) are not restored.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception, such as an entry short of field 5, is printed and stops the remaining
            // controls from being filled.
            e.printStackTrace();
        }

    }

    /**
     * 获取对话框其他参数，返回null，参数有误
     */
    public String getCommandPar() {
        // Values are joined with '|' in control order, e.g. text '12', drop-down value '1' and a
        // trailing caption give '12|1|'; a failed check returns null instead.
        String result="";

        for(int i=0;i<viewIndex.size();i++)
        {
            switch (viewIndex.get(i)) {
                //输入框
                case 0:

                    EditText editText=(EditText)viewList.get(i);

                    //判断是否支持空值，是，就不需要判断，否，就需要判断
                    if(ETrequired(viewStrList[i], editText.getText().toString())) {

                    } else {
                        // The check runs before appending, so the first failing field ends the
                        // build and its toast is the only one shown.
                        Toast.makeText(mContext, R.string.entered_correctly_please, 2000).show();
                        return null;
                    }

                    result+=editText.getText().toString();

                    break;

                case 1:

                    Spinner spin=(Spinner)viewList.get(i);

                    // The selected position indexes the value list in field 5, so the labels in
                    // field 4 and the values need the same count.
                    result+=viewStrList[i].split("-")[5].split(",")[spin.getSelectedItemPosition()];

                    break;

                case 2:

                    editText=(EditText)viewList.get(i);

                    //判断是否支持空值，是，就不需要判断，否，就需要判断
                    if(TPrequired(viewStrList[i], editText.getText().toString())) {

                    } else {
                        Toast.makeText(mContext, R.string.no_empty, 2000).show();
                        return null;
                    }

                    result+=editText.getText().toString();
                    break;

                case 3:

                    int checkedId=((RadioGroup)viewList.get(i)).getCheckedRadioButtonId();
                    // With no button checked the id is -1, so nothing is added and the slot stays
                    // empty between separators.
                    if(checkedId>=0) {
                        result+=viewStrList[i].split("-")[5].split(",")[checkedId];
                    }
                    break;

                default:
                    break;
            }

            // The separator follows every control but the last, including captions that add no
            // text.
            if(i<viewIndex.size()-1)
                result+="|";
        }

        return result;
    }

    /**
     * 判断是否输入合格
     */
    public boolean ETrequired(String ETStr, String str) {
        // For text fields, field 4 is "1" to allow empty input, field 5 is the input type, and
        // fields 6 and 7 are the lower and upper bounds, with '!' meaning no bound.
        String[] strs=ETStr.split("-");

        if(TextUtils.isEmpty(str)) {
            //为空时，第5项为1才允许空值
            if(strs[4].equals("1")) {
                return true;
            } else {
                return false;
            }
        }

        //数字
        if(strs[5].equals("2")) {
            // Numeric type 2 bounds the value itself: with bounds '1' and '!', '0' fails and '25'
            // passes; text that Integer.valueOf rejects, including numbers outside int range,
            // fails.
            int number;
            try {
                number=Integer.valueOf(str);
            } catch (NumberFormatException e) {
                return false;
            }
            if((strs[6].equals("!")||number>=Integer.valueOf(strs[6]))&&(strs[7].equals("!")||number<=Integer.valueOf(strs[7]))) {
                return true;
            } else {
                return false;
            }
        } else {
            // Other types bound the length instead: with bounds '6' and '!', 'abc' (length 3)
            // fails.
            int number=str.length();
            if((strs[6].equals("!")||number>=Integer.valueOf(strs[6]))&&(strs[7].equals("!")||number<=Integer.valueOf(strs[7]))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 判断是否输入合格
     */
    public boolean TPrequired(String ETStr, String str) {
        // Time fields get only the emptiness rule of field 4; any non-empty text passes.
        String[] strs=ETStr.split("-");

        if(TextUtils.isEmpty(str)) {
            //为空时，第5项为1才允许空值
            if(strs[4].equals("1")) {
                return true;
            } else {
                return false;
            }
        }

        return true;

    }
}
