/*
 * Shows a tree of user accounts as an indented list backed by the shared static
 * Application.UserList and Application.UserMap, and lets the operator pick, extend, add to or
 * reset accounts. GetUserDevices asks the server for one user's subtree, and onWebServiceReceive
 * splices that reply into UserList at the row of the same user while recording each user in
 * UserMap for level lookups. MyAdapter reads UserList directly, so every change to that list is
 * followed by notifyDataSetChanged. Each row's ViewHolder handles its own buttons using the row
 * position stored at bind time. Picking a user loads that user's device list into Application and
 * closes the activity.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.UserModel;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户列表的activity
 */
public class UserList extends BActivity implements WebService.WebServiceListener,
        View.OnClickListener {
    // 搜索栏
    private EditText et_search;
    // listview
    private ListView lv;
    // listview的适配器
    private MyAdapter myAdapter;
    /**
     * Not read or written by any code here; the adapter and the callbacks all work on
     * Application.UserList instead.
     */
    private List<UserModel> UserLists = new ArrayList<UserModel>();

    /**
     * Builds the screen, wires the back button and the keyboard search action, and binds the
     * adapter to the shared list. It asks the server for the logged-in account's tree only when
     * the shared map or list is missing or empty. When data is already cached, the rows come
     * straight from Application.UserList with no request.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置显示界面
        setContentView(R.layout.user_list);
        // 设置返回的点击事件
        findViewById(R.id.btn_left).setOnClickListener(this);
        // 得到搜索的文本编辑框
        et_search = (EditText) findViewById(R.id.et_search);
        // 设置键盘监听
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /*
             * 监听键盘的搜索键
             *
             * */
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the keyboard's search action starts a search; other editor actions such as
                // done or next are ignored.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                // Returning false reports the action as not consumed, so the editor still runs its
                // default handling after search() has run.
                return false;
            }
        });
        //得到listview
        lv = (ListView) findViewById(R.id.lv);
        // 设置适配器
        myAdapter = new MyAdapter(this);
        // 将适配器绑定到lv中
        lv.setAdapter(myAdapter);
        //如果用户map为空，用户list中内没有数据
        if (Application.UserMap == null
                || Application.UserMap.size() == 0
                || Application.UserList == null
                || Application.UserList.size() == 0) {
            //加载当前的用户信息
            GetUserDevices(AppData.GetInstance(UserList.this)
                    .getOUserId());
            // Resets the selected user id to the logged-in account, because picking a row later
            // overwrites it with that row's user.
            AppData.GetInstance(UserList.this).setUserId(
                    AppData.GetInstance(UserList.this).getOUserId());
        }

    }

    /*
     * 隐藏软键盘
     * */
    protected void hideInput() {
        // Closes the soft keyboard before each validation toast in the add-user dialog.
        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        // peekDecorView returns null when the window's decor view has not been created yet, and
        // then there is no window token to hide the keyboard from.
        if (null != v) {
            inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * ListView的适配器
     */
    private class MyAdapter extends BaseAdapter {
        // 上下文

        private Context mContext;



        /**
         * Stores the context only so getView can build a LayoutInflater from it.
         */
        public MyAdapter(final Context _context) {
            this.mContext = _context;
        }

        /**
         * The row count is the live size of Application.UserList, so any insert or removal there
         * must be followed by notifyDataSetChanged before the list view redraws.
         */
        @Override
        public int getCount() {
            return Application.UserList.size();
        }

        /**
         * Returns the position itself rather than a UserModel, so callers look rows up in
         * Application.UserList by position.
         */
        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Binds row position to the shared list's entry, reusing the recycled view and its
         * ViewHolder when one is passed in.
         */
        @Override
        public View getView(final int position, View view, final ViewGroup arg2) {
            ViewHolder holder;
            // A new row inflates the item layout once and registers the holder as click listener
            // for the arrow, password, add, icon and name views. Recycled rows keep those
            // listeners through the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.user_list_item, arg2, false);
                holder.rl_item = (RelativeLayout) view.findViewById(R.id.rl_item);
                holder.ib_arrow = (ImageButton) view.findViewById(R.id.ib_arrow);
                holder.iv_account = (ImageView) view.findViewById(R.id.iv_account);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.ib_password = (ImageButton) view.findViewById(R.id.ib_password);
                holder.ib_add = (ImageButton) view.findViewById(R.id.ib_add);
                holder.ib_arrow.setOnClickListener(holder);
                holder.ib_password.setOnClickListener(holder);
                holder.ib_add.setOnClickListener(holder);
                holder.iv_account.setOnClickListener(holder);
                holder.tv_name.setOnClickListener(holder);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The position must be refreshed on every bind because a recycled holder may last have
            // shown another row, and its click handler reads this field.
            holder.position = position;
            // Indents the row by its tree depth at 50 pixels per level; a user at level 2 gets a
            // left padding of 100 while the other paddings stay as laid out.
            holder.rl_item.setPadding(Application.UserList.get(position).level * 50,
                    holder.rl_item.getPaddingTop(),
                    holder.rl_item.getPaddingRight(),
                    holder.rl_item.getPaddingBottom());
            // A down arrow marks a row whose children are currently shown (isOpen 1); any other
            // value shows a right arrow.
            if ((Application.UserList.get(position)).isOpen == 1) {
                holder.ib_arrow.setImageResource(R.mipmap.ic_arrow_down);
            } else {
                holder.ib_arrow.setImageResource(R.mipmap.ic_arrow_right);
            }
            // userType 1 gets the blue account icon, and any other type gets the green one.
            if ((Application.UserList.get(position)).userType == 1) {
                holder.ib_add.setVisibility(View.GONE);
                holder.iv_account.setImageResource(R.mipmap.ic_blue_account);
            } else {
                holder.ib_add.setVisibility(View.GONE);
                holder.iv_account.setImageResource(R.mipmap.ic_greed_account);
            }

            // Shows the name followed by the two counters in brackets, for example a user named
            // Depot with num 3 and numAll 10 reads "Depot(3/10)".
            holder.tv_name.setText((Application.UserList.get(position)).userName + "(" + (Application.UserList.get(position)).num + "/" + (Application.UserList.get(position)).numAll + ")");
            return view;
        }
    }

    /**
     * 关闭子账户
     */
    private void closeUser(final int arg2) {
        // Removes the rows just below arg2 whose level is deeper than its own, which are the
        // children shown under it, and stops at the first row at the same or a shallower level.
        // With levels [0,1,2,2,1] and arg2 = 1, the rows at indexes 2 and 3 go and the list
        // becomes [0,1,1].
        for (int i = arg2 + 1; i < Application.UserList.size(); i++) {
            if ((Application.UserList.get(i)).level > (Application.UserList.get(arg2)).level) {
                Application.UserList.remove(i);
                // After a removal the next row has shifted into index i, so the index is stepped
                // back to test that row on the next pass.
                i--;
            } else {
                break;
            }
        }
    }

    /**
     * Trims the search box and does nothing when the result is empty. Otherwise it opens
     * UserSearch with the keyword under request code 1.
     */
    private void search() {
        String s = et_search.getText().toString().trim();

        if (!TextUtils.isEmpty(s)) {
            Intent intent = new Intent(UserList.this, UserSearch.class);
            intent.putExtra("keyWord", s);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * btn_left closes the screen and btn_search runs the same search as the keyboard action; any
     * other id is ignored.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_search:
                search();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the search screen returns RESULT_OK for request code 1, this list closes too, so
        // control goes back to whatever opened it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The request id tells the shared callback which request answered. Only _GetUserDevices is
     * handled there, and the other requests bring their own listeners.
     */
    private final int _GetUserDevices = 0;
    /**
     * Request id given to the GetDeviceList request made when a row's icon or name is tapped; its
     * reply goes to its own inline listener.
     */
    private final int _GetDeviceList = 1;

    /**
     * 触发webService,获取用户信息
     * <p>
     * GetUserDevices
     *
     * @param userid
     */
    private void GetUserDevices(final int userid) {
        // Builds a GetUserDevices request that shows the loading text and reports back to
        // onWebServiceReceive with id _GetUserDevices.
        WebService w = new WebService(UserList.this, _GetUserDevices,
                (String) getResources().getText(R.string.loading),
                "GetUserDevices");
        HashMap<String, Object> pairs = new HashMap<String, Object>();
        pairs.put("UserID", userid);
        w.addWebServiceListener(UserList.this);
        // The reply is handled in onWebServiceReceive, which replaces the row for the first
        // returned user with the whole returned list.
        w.SyncGet(pairs);
    }

    /**
     * Turns a GetUserDevices reply into UserModel rows and merges them into the shared list.
     * Nothing changes unless both state and userState are 0. Replies with any other id, and JSON
     * that cannot be parsed, are ignored apart from the printed stack trace.
     */
    @Override
    public void onWebServiceReceive(final String method, final int id,
                                    final String jsondata) {
        try {
            JSONObject json = new JSONObject(jsondata);
            switch (id) {
                // 触发GetUserDevices后的回调
                case _GetUserDevices:
                    // 如果json的key为"state"的值为0，并且"userState"的值为0
                    if (json.getInt("state") == 0
                            && json.getInt("userState") == 0) {
                        // 储存当前用户信息
                        List<UserModel> list = new ArrayList<UserModel>();
                        // 从json中得到用户账户的json数组
                        JSONArray UserList = json.getJSONArray("userList");
                        // 遍历userlist中的json
                        for (int i = 0; i < UserList.length(); i++) {
                            // 得到json数组中的第id个json元素
                            JSONObject element = UserList
                                    .getJSONObject(i);
                            // 实例化json对应的usermodel对象
                            UserModel u = new UserModel();
                            // 如果是json数据的第一个元素
                            if (i == 0) {
                                // The first element of a reply is marked open, since the rows that
                                // follow it are shown as its children.
                                u.isOpen = 1;
                            } else {
                                u.isOpen = 0;
                            }
                            // 给每个用户设置他的数据
                            u.userID = element.getInt("userID");
                            u.userName = element.getString("userName");
                            u.parentID = element.getInt("parentID");
                            u.loginName = element.getString("loginName");
                            u.userType = element.getInt("userType");
                            u.num = element.getInt("num");
                            u.numAll = element.getInt("numAll");
                            // 如果元素的userid等于登录用户的id
                            if (element.getInt("userID") == AppData
                                    .GetInstance(UserList.this)
                                    .getOUserId()) {
                                // The logged-in account is the root at level 0. A user whose
                                // parent is not yet in UserMap sits at level 1. Any other user
                                // sits one level below its parent, so a child of a level-1 user
                                // gets level 2.
                                u.level = 0;
                            } else if (!Application.UserMap
                                    .containsKey(u.parentID)) {
                                u.level = 1;
                            } else {
                                u.level = Application.UserMap
                                        .get(u.parentID).level + 1;
                            }
                            // Each user is put into UserMap as soon as it is read, so a later
                            // element in the same reply whose parent came earlier takes its level
                            // from that parent.
                            list.add(u);
                            // 将每个用户存入用户的map中
                            Application.UserMap.put(u.userID, u);
                            // 通知适配器去刷新数据
                            myAdapter.notifyDataSetChanged();
                        }
                        // When rows already exist, the row whose userID matches the reply's first
                        // element is replaced in place by the whole reply. If no row matches, the
                        // list is left unchanged. For example, tapping the arrow of user B in
                        // [A,B,C] and getting back [B,B1,B2] yields [A,B,B1,B2,C].
                        if (Application.UserList.size() != 0) {
                            for (int i = 0; i < Application.UserList.size(); i++) {

                                if ((Application.UserList.get(i)).userID == (list
                                        .get(0)).userID) {
                                    // Replacing a middle row inserts the reply at that index;
                                    // replacing the last row appends it, which puts it in the same
                                    // position.
                                    if (i != Application.UserList
                                            .size() - 1) {
                                        Application.UserList.remove(i);
                                        Application.UserList.addAll(i,
                                                list);
                                    } else {
                                        Application.UserList.remove(i);
                                        Application.UserList.addAll(list);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // On an empty list the whole reply becomes the tree, as on first load.
                            Application.UserList.addAll(list);
                        }
                        // 通知适配器去刷新数据
                        myAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Handler的作用是同步去刷新数据
     * */
    private Handler refreshHandler = new Handler() {
        // Redraws the list from the shared data whenever a message reaches this handler; any
        // exception during the redraw is printed and swallowed.
        @Override
        public void handleMessage(final Message msg) {
            try {
                super.handleMessage(msg);
                myAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One holder per row view: it keeps the row's child views and the position last bound in
     * getView, and serves as the click listener for those views.
     */
    class ViewHolder implements View.OnClickListener {
        RelativeLayout rl_item;
        ImageButton ib_arrow;
        ImageView iv_account;
        TextView tv_name;
        ImageButton ib_password;
        ImageButton ib_add;

        /**
         * Index into Application.UserList of the row this holder currently shows; set by getView
         * on each bind.
         */
        int position;

        @Override
        public void onClick(final View v) {
            // Dispatches on which view of the row was tapped: the arrow, the add button, the icon
            // or name, or the password button.
            switch (v.getId()) {
                case R.id.ib_arrow:
                    // An open row is collapsed locally by clearing isOpen in both the list and the
                    // map and removing its child rows. A closed row is expanded by asking the
                    // server for its subtree, which arrives with its first row marked open.
                    if ((Application.UserList.get(position)).isOpen == 1) {
                        (Application.UserList.get(position)).isOpen = 0;
                        Application.UserMap.get((Application.UserList.get(position)).userID).isOpen = 0;
                        closeUser(position);
                        myAdapter.notifyDataSetChanged();
                    } else {
                        GetUserDevices((Application.UserList.get(position)).userID);
                    }
                    break;

                case R.id.ib_add:
                    // Builds an add-user form in a dialog whose confirm button checks the fields
                    // and sends AddUser with the tapped row's user as parent.
                    AlertDialog.Builder add_user_dialog = new AlertDialog.Builder(
                            UserList.this);
                    View layout = LayoutInflater.from(UserList.this).inflate(
                            R.layout.activity_add_user, null, false);
                    final EditText et_name = (EditText) layout
                            .findViewById(R.id.et_name);
                    final EditText et_login_name = (EditText) layout
                            .findViewById(R.id.et_login_username);
                    final EditText et_set_password = (EditText) layout
                            .findViewById(R.id.et_set_password);
                    final EditText et_confirm_password = (EditText) layout
                            .findViewById(R.id.et_confirm_password);
                    final Spinner sp_user_type = (Spinner) layout
                            .findViewById(R.id.sp_user_type);
                    final EditText et_contact = (EditText) layout
                            .findViewById(R.id.et_contact);
                    final EditText et_contactphone = (EditText) layout
                            .findViewById(R.id.et_contactphone);
                    final EditText et_address = (EditText) layout
                            .findViewById(R.id.et_address);
                    // Spinner entries in order: position 0 is user_type_1 and position 1 is
                    // user_type_2.
                    final String[] userTypes = {
                            UserList.this.getResources().getString(
                                    R.string.user_type_1),
                            UserList.this.getResources().getString(
                                    R.string.user_type_2)};
                    sp_user_type.setAdapter(new ArrayAdapter(UserList.this,
                            android.R.layout.simple_spinner_item, userTypes));

                    add_user_dialog.setTitle(R.string.add_user);
                    add_user_dialog.setView(layout);
                    add_user_dialog.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    try {
                                        // Reads the dialog's superclass field through reflection
                                        // and sets it before validation. If the lookup or the set
                                        // throws, the catch prints the trace and skips both
                                        // validation and the request.
                                        Field field = dialog.getClass()
                                                .getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        // 将mShowing变量设为true，使对话框可以关闭；输入有误时设为false，使对话框保持显示
                                        field.set(dialog, true);
                                        // Checks run in order: name, login name, password, the
                                        // confirmation length, then that both passwords match. The
                                        // first failure hides the keyboard, shows its message and
                                        // sets the field to false; later checks are not run.
                                        if (et_name.getText().toString()
                                                .length() == 0) {

                                            hideInput();
                                            Toast.makeText(
                                                    UserList.this,
                                                    R.string.add_user_name_is_require,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            field.set(dialog, false);
                                        } else if (et_login_name.getText()
                                                .toString()
                                                .length() == 0) {

                                            hideInput();
                                            Toast.makeText(
                                                    UserList.this,
                                                    R.string.add_user_login_name_is_require,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            field.set(dialog, false);
                                        } else if (et_set_password.getText()
                                                .toString()
                                                .length() == 0) {

                                            hideInput();
                                            Toast.makeText(
                                                    UserList.this,
                                                    R.string.add_user_password_is_require,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            field.set(dialog, false);
                                        } else if (et_confirm_password.length() < 6) {
                                            hideInput();
                                            Toast.makeText(UserList.this, R.string.intput_password_length_error,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            field.set(dialog, false);

                                        } else if (!(et_set_password.getText().toString().equals(et_confirm_password.getText().toString()))) {
                                            hideInput();
                                            Toast.makeText(UserList.this, R.string.confirm_password_error, Toast.LENGTH_LONG)
                                                    .show();
                                            field.set(dialog, false);
                                        } else {
                                            // Only reached when every check passes. The request's
                                            // reply is handled by the inline listener below rather
                                            // than by onWebServiceReceive.
                                            WebService w = new WebService(
                                                    UserList.this, 0, true,
                                                    "AddUser");
                                            HashMap<String, Object> pairs = new HashMap();
                                            // The new user is created under the user of the tapped
                                            // row.
                                            pairs.put("ParentID",
                                                    (Application.UserList
                                                            .get(position)).userID);
                                            pairs.put("UserName", et_name
                                                    .getText().toString()
                                                    .trim());
                                            pairs.put("LoginName",
                                                    et_login_name.getText()
                                                            .toString().trim());
                                            pairs.put("Pass",
                                                    et_set_password.getText()
                                                            .toString()
                                                            .trim());
                                            // 将选中的类型（从0开始，用户的类型从1开始，故+1）作为类型传给服务器
                                            pairs.put("UserType",
                                                    sp_user_type.getSelectedItemPosition() + 1);

                                            pairs.put("FirstName", et_contact
                                                    .getText().toString()
                                                    .trim());

                                            pairs.put("CellPhone",
                                                    et_contactphone.getText()
                                                            .toString()
                                                            .trim());
                                            pairs.put("Address", et_address
                                                    .getText().toString()
                                                    .trim());
                                            // Reads "state" from the reply: 0 is success, -1 shows
                                            // the add_user_failed_1 message, and any other value
                                            // shows the generic failure message.
                                            w.addWebServiceListener(new WebService.WebServiceListener() {

                                                @Override
                                                public void onWebServiceReceive(
                                                        String method,
                                                        int requestCode,
                                                        String data) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);
                                                        int d = jsonObject.getInt("state");
                                                        if (d ==
                                                                0) {
                                                            // Removes the row's current children before asking
                                                            // again for its subtree. The reply re-inserts the
                                                            // refreshed children, including the new user, and
                                                            // without the removal the old children would stay as
                                                            // well.
                                                            closeUser(position);
                                                            myAdapter.notifyDataSetChanged();
                                                            GetUserDevices((Application.UserList
                                                                    .get(position)).userID);
                                                            Toast.makeText(
                                                                    UserList.this,
                                                                    R.string.add_user_success,
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        } else if (d
                                                                == -1) {
                                                            Toast.makeText(
                                                                    UserList.this,
                                                                    R.string.add_user_failed_1,
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        } else {
                                                            Toast.makeText(
                                                                    UserList.this,
                                                                    R.string.add_user_failed,
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                            w.SyncGet(pairs);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                    add_user_dialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    try {
                                        Field field = dialog.getClass()
                                                .getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        // 将mShowing变量设为true，使对话框可以关闭
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    add_user_dialog.create().show();
                    break;
                case R.id.iv_account:
                case R.id.tv_name:
                    // Loads the full device list of the tapped user in one page: PageNo 1 with
                    // PageCount 999999, all types (TypeID 0, IsAll true), in the device's current
                    // locale.
                    final WebService w5 = new WebService(UserList.this, _GetDeviceList,
                            false, "GetDeviceList", true);
                    HashMap<String, Object> p5 = new HashMap<String, Object>();
                    p5.put("ID", (Application.UserList
                            .get(position)).userID);
                    p5.put("PageNo", 1);
                    p5.put("PageCount", 999999);
                    p5.put("TypeID", 0);
                    p5.put("IsAll", true);
                    p5.put("Language", Locale.getDefault().toString());
                    // On state 0 the device array and the raw reply go to Application, the tapped
                    // user becomes the current user id and name, and the screen closes. Any other
                    // state shows the no-device message and keeps the list open.
                    w5.addWebServiceListener(new WebService.WebServiceListener() {
                        @Override
                        public void onWebServiceReceive(final String method, final int id,
                                                        final String jsondata) {

                            try {
                                JSONObject json = new JSONObject(jsondata);
                                // 监听到数据
                                if (json.getInt("state") == 0) {
                                    ((Application) getApplication())
                                            .SetDeviceListArray(json
                                                            .getJSONArray("arr"),
                                                    jsondata);
                                    AppData.GetInstance(UserList.this)
                                            .setUserId((Application.UserList.get(position)).userID);
                                    AppData.GetInstance(UserList.this)
                                            .setUserName((Application.UserList.get(position)).userName);
                                    finish();

                                } else {
                                    Toast.makeText(UserList.this, R.string.nodevice, 3000)
                                            .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // Nothing else happens on this screen until the reply arrives in the listener
                    // above.
                    w5.SyncGet(p5);
                    break;
                case R.id.ib_password:
                    // Asks for confirmation before resetting the tapped user's password; cancel
                    // only closes the dialog.
                    final AlertDialog.Builder setPasswordBuilder = new AlertDialog.Builder(
                            UserList.this);
                    setPasswordBuilder.setMessage(R.string.reset_user_password_alert);
                    setPasswordBuilder.setTitle(R.string.notice);
                    setPasswordBuilder.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                    // Sends ResetUserPass for the tapped row's user and reports
                                    // the outcome in a toast.
                                    WebService w = new WebService(
                                            UserList.this, 0, true,
                                            "ResetUserPass");
                                    HashMap<String, Object> pairs = new HashMap();
                                    pairs.put("UserID",
                                            (Application.UserList
                                                    .get(position)).userID);
                                    w.addWebServiceListener(new WebService.WebServiceListener() {

                                        @Override
                                        public void onWebServiceReceive(
                                                String method,
                                                int requestCode,
                                                String data) {
                                            // The reply is compared as a raw string, not parsed as
                                            // JSON: exactly "1" counts as success, and any other
                                            // text shows the failure message.
                                            if (data.equals("1")) {
                                                Toast.makeText(
                                                        UserList.this,
                                                        R.string.reset_password_success,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                Toast.makeText(
                                                        UserList.this,
                                                        R.string.reset_user_password_failed,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    });
                                    w.SyncGet(pairs);
                                }
                            });
                    setPasswordBuilder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            });
                    setPasswordBuilder.create().show();
                    break;

            }
        }
    }
}
