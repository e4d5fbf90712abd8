/*
 * Searches users by keyword through the "SearchUsers" web service, lists the matches, and lets
 * each row be picked, given a new sub-user or have its password reset. A search starts from the
 * search button, the keyboard's search action or a "keyWord" intent extra, and all three go
 * through onClick into searchDevice. The reply arrives in onWebServiceReceive, which fills
 * UserLists, and MyAdapter draws that list. UserLists is the shared state: the adapter reads it,
 * and each ViewHolder click handler looks up its row there by position. Picking a row loads that
 * user's devices, makes them the current user and finishes with RESULT_OK; back or the back button
 * finishes with RESULT_CANCELED.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class UserSearch extends BActivity implements
		android.view.View.OnClickListener, WebService.WebServiceListener {

	/**
	 * Holds this activity itself, used as the Context for the adapter.
	 */
	private Activity mContext;
	private EditText et_search;
	private ListView lv;
	private MyAdapter myAdapter;

	/**
	 * Current search results in display order; cleared at the start of each search and read by the
	 * adapter and by every row click handler.
	 */
	private List<UserModel> UserLists = new ArrayList<UserModel>();
	/**
	 * Request ids passed to WebService; onWebServiceReceive switches on them, though only
	 * _GetUserDevices replies reach that method here.
	 */
	private final int _GetUserDevices = 0;
	private final int _GetDeviceList = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);
		mContext = this;
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.et_search);
		lv = (ListView) findViewById(R.id.lv);
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		// Maps the soft keyboard's search key to a click on btn_search, so both paths run the same
		// empty-keyword check in onClick.
		et_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							findViewById(R.id.btn_search).performClick();
						}
						// Returning false leaves the editor's default action handling in place.
						return false;
					}
				});
		// A non-empty "keyWord" extra fills the box and starts a search right away, so the screen
		// can open with results already requested.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("keyWord"))) {
			et_search.setText(getIntent().getStringExtra("keyWord"));
			findViewById(R.id.btn_search).performClick();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// The keyword is trimmed, so input made only of spaces sends no request.
			String keyWord = et_search.getText().toString().trim();
			if (!TextUtils.isEmpty(keyWord)) {
				searchDevice(keyWord);
			}
			break;
		case R.id.button_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	void searchDevice(String keyWord) {
		// The keyword is sent in lower case, e.g. "Fleet A" is sent as "fleet a".
		keyWord = keyWord.toLowerCase();
		// Clearing and notifying before the request removes the previous results at once, so old
		// rows never stay on screen beside new ones.
		UserLists.clear();
		myAdapter.notifyDataSetChanged();
		WebService webService = new WebService(UserSearch.this, _GetUserDevices,
				true, "SearchUsers", true);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppData.GetInstance(this).getOUserId());
		map.put("Searchkey", keyWord);
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back gives the same RESULT_CANCELED result as the on-screen back button;
		// returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the SearchUsers reply. Users are added only when both "state" and "userState" are 0.
	 * A JSONException, such as a missing required key, is caught and printed, and any users
	 * already added for that reply stay in the list.
	 */
	@Override
	public void onWebServiceReceive(String method, final int id,
			String _Result) {
		try {
			JSONObject _jObj = new JSONObject(_Result);
			switch (id) {
			case _GetUserDevices:
				int state = _jObj.getInt("state");
				int userState = _jObj.getInt("userState");
				if (state == 0 && userState == 0) {
					JSONArray _jArr = _jObj.getJSONArray("userList");
					for (int i = 0; i < _jArr.length(); i++) {
						JSONObject _tmp = _jArr.getJSONObject(i);
						UserModel user = new UserModel();
						// Only the first returned user gets isOpen 1, which selects the down-arrow
						// image in getView; every other row gets the right arrow.
						if (i == 0) {
							user.isOpen = 1;
						} else {
							user.isOpen = 0;
						}
						user.userID = _tmp.getInt("userID");
						user.userName = _tmp.getString("userName");
						user.parentID = _tmp.getInt("parentID");
						user.loginName = _tmp.getString("loginName");
						user.userType = _tmp.getInt("userType");
						// "num" and "numAll" are optional; when absent the model keeps its default
						// values, which are then shown in the row label.
						if (_tmp.has("num")) {
							user.num = _tmp.getInt("num");
						}
						if (_tmp.has("numAll")) {
							user.numAll = _tmp.getInt("numAll");
						}
						// Level is 0 for the signed-in account, taken from AppData's getOUserId.
						// Otherwise it is one more than the parent's level in Application.UserMap,
						// or 1 when the parent is not in that map. Example: a parent stored at
						// level 2 gives level 3.
						if (_tmp.getInt("userID") == AppData.GetInstance(this)
								.getOUserId()) {
							user.level = 0;
						} else {
							if (!Application.UserMap
									.containsKey(user.parentID)) {
								user.level = 1;
							} else {
								user.level = Application.UserMap
										.get(user.parentID).level + 1;
							}
						}
						UserLists.add(user);
						// The adapter is notified after each added user, not once at the end.
						myAdapter.notifyDataSetChanged();
					}
				}
				break;
			case _GetDeviceList:
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders UserLists rows. The item and its id are both just the position, so a row's data is
	 * always looked up in UserLists by index.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context;

		public MyAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return UserLists.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Views are found and click listeners set only when a row is first inflated; recycled
			// rows reuse the holder kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.user_list_item, parent, false);
				holder.rl_item = (RelativeLayout) convertView
						.findViewById(R.id.rl_item);
				holder.ib_arrow = (ImageButton) convertView
						.findViewById(R.id.ib_arrow);
				// The arrow button is hidden on every row, although its image is still set in each
				// bind.
				holder.ib_arrow.setVisibility(View.GONE);
				holder.iv_account = (ImageView) convertView
						.findViewById(R.id.iv_account);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.ib_password = (ImageButton) convertView
						.findViewById(R.id.ib_password);
				holder.ib_add = (ImageButton) convertView
						.findViewById(R.id.ib_add);
				holder.ib_arrow.setOnClickListener(holder);
				holder.ib_password.setOnClickListener(holder);
				holder.ib_add.setOnClickListener(holder);
				holder.iv_account.setOnClickListener(holder);
				holder.tv_name.setOnClickListener(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The holder's position is refreshed on every bind, so its click handlers act on the
			// row now shown and not the one it was first inflated for.
			holder.position = position;
			if (UserLists.get(position).isOpen == 1) {
				holder.ib_arrow.setImageResource(R.mipmap.ic_arrow_down);
			} else {
				holder.ib_arrow.setImageResource(R.mipmap.ic_arrow_right);
			}
			// userType 1 rows hide the add-user button and show the blue account icon; every other
			// type can add sub-users and shows the green icon.
			if (UserLists.get(position).userType == 1) {
				holder.ib_add.setVisibility(View.GONE);
				holder.iv_account.setImageResource(R.mipmap.ic_blue_account);
			} else {
				holder.ib_add.setVisibility(View.VISIBLE);
				holder.iv_account.setImageResource(R.mipmap.ic_greed_account);
			}
			// The label reads name(num/numAll), e.g. "Depot(3/10)".
			holder.tv_name.setText(UserLists.get(position).userName + "("
					+ UserLists.get(position).num + "/"
					+ UserLists.get(position).numAll + ")");
			return convertView;
		}

	}

	/**
	 * One per row view; handles clicks on that row's icon, name, add and password buttons, using
	 * position to find its UserModel.
	 */
	class ViewHolder implements android.view.View.OnClickListener {

		private RelativeLayout rl_item;
		private ImageButton ib_arrow;
		private ImageView iv_account;
		private ImageButton ib_password;
		private ImageButton ib_add;
		private TextView tv_name;
		int position;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_account:
			case R.id.tv_name:
				// Tapping the icon or the name asks GetDeviceList for this user's devices. This
				// reply goes to the listener below and not to onWebServiceReceive.
				WebService webservice1 = new WebService(UserSearch.this,
						_GetDeviceList, false, "GetDeviceList", true);
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("ID", UserLists.get(position).userID);
				// Page 1 with a page size of 999999 asks for the whole list in one reply.
				map1.put("PageNo", 1);
				map1.put("PageCount", 999999);
				map1.put("TypeID", 0);
				map1.put("IsAll", true);
				// The locale is sent in Locale.toString form, e.g. "en_US".
				map1.put("Language", Locale.getDefault().toString());

				webservice1
						.addWebServiceListener(new WebService.WebServiceListener() {
							@Override
							public void onWebServiceReceive(String method,
									int id, String result) {
								try {
									JSONObject _jObj = new JSONObject(result);
									// On state 0 the device array and raw reply are stored in
									// Application, then the selected user's id and name become
									// AppData's current user before finishing with RESULT_OK. Any
									// other state shows the no-device toast and stays on this
									// screen.
									if (_jObj.getInt("state") == 0) {
										((Application) getApplication())
												.SetDeviceListArray(
														_jObj.getJSONArray("arr"),
														result);
										AppData.GetInstance(UserSearch.this)
												.setUserId(
														UserLists
																.get(position).userID);
										AppData.GetInstance(UserSearch.this).setUserName(UserLists.get(position).userName);
										setResult(RESULT_OK);
										finish();
									} else {
										Toast.makeText(UserSearch.this,
												R.string.nodevice, 3000)
												.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				webservice1.SyncGet(map1);

				break;
			// Builds the add-user dialog; the new user's parent is the row that was clicked.
			case R.id.ib_add:
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						UserSearch.this);
				View inp_layout = LayoutInflater.from(UserSearch.this).inflate(
						R.layout.activity_add_user, null, false);

				final EditText et_name = (EditText) inp_layout
						.findViewById(R.id.et_name);
				final EditText et_login_name = (EditText) inp_layout
						.findViewById(R.id.et_login_username);
				final EditText et_set_password = (EditText) inp_layout
						.findViewById(R.id.et_set_password);
				final EditText et_confirm_password = (EditText) inp_layout
						.findViewById(R.id.et_confirm_password);
				final Spinner sp_user_type = (Spinner) inp_layout
						.findViewById(R.id.sp_user_type);
				final EditText et_contact = (EditText) inp_layout
						.findViewById(R.id.et_contact);
				final EditText et_contactphone = (EditText) inp_layout
						.findViewById(R.id.et_contactphone);
				final EditText et_address = (EditText) inp_layout
						.findViewById(R.id.et_address);

				// The spinner's two entries map to UserType by position + 1, so user_type_1 sends
				// 1 and user_type_2 sends 2.
				String[] typeStr = {
						getResources().getString(R.string.user_type_1),
						getResources().getString(R.string.user_type_2) };
				sp_user_type.setAdapter(new ArrayAdapter<String>(UserSearch.this,
						android.R.layout.simple_spinner_item, typeStr));

				builder.setTitle(R.string.add_user);
				builder.setView(inp_layout);

				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									// Setting mShowing keeps the dialog open after the click; clearing it lets it close
									Field field = arg0.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(arg0, true);
									// Checks run in this order and stop at the first failure:
									// name, login name and password must be non-empty, the
									// confirmation must be at least 6 characters, and the two
									// passwords must match. Example: "abc" in both fields fails
									// the length check before the match check.
									if (et_name.getText().toString().length() == 0) {
										// The keyboard is hidden before each error toast.
										hideInput();
										Toast.makeText(UserSearch.this,
												R.string.add_user_name_is_require,
												Toast.LENGTH_LONG).show();
										field.set(arg0, false);
										return;
									}
									if (et_login_name.getText().toString()
											.length() == 0) {
										hideInput();
										Toast.makeText(
												UserSearch.this,
												R.string.add_user_login_name_is_require,
												Toast.LENGTH_LONG).show();
										field.set(arg0, false);
										return;
									}
									if (et_set_password.getText().toString()
											.length() == 0) {
										hideInput();
										Toast.makeText(UserSearch.this,
												R.string.add_user_password_is_require,
												Toast.LENGTH_LONG).show();
										field.set(arg0, false);
										return;
									}
									if (et_confirm_password.getText().toString()
											.length() < 6) {
										hideInput();
										Toast.makeText(UserSearch.this,
												R.string.intput_password_length_error,
												Toast.LENGTH_LONG).show();
										field.set(arg0, false);
										return;
									}
									if (!et_set_password
											.getText()
											.toString()
											.equals(et_confirm_password
													.getText().toString())) {
										hideInput();
										Toast.makeText(UserSearch.this,
												R.string.confirm_password_error,
												Toast.LENGTH_LONG).show();
										field.set(arg0, false);
										return;
									}

									// AddUser replies go only to the listener below; the search
									// results are not reloaded after a user is added.
									WebService webService = new WebService(
											UserSearch.this, 0, true, "AddUser");

									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("ParentID",
											UserLists.get(position).userID);
									map.put("UserName", et_name.getText()
											.toString().trim());
									map.put("LoginName", et_login_name.getText()
											.toString().trim());
									map.put("Pass", et_set_password.getText()
											.toString().trim());
									map.put("UserType",
											sp_user_type.getSelectedItemPosition() + 1);
									map.put("FirstName", et_contact.getText()
											.toString().trim());
									map.put("CellPhone", et_contactphone
											.getText().toString().trim());
									map.put("Address", et_address.getText()
											.toString().trim());

									webService
											.addWebServiceListener(new WebService.WebServiceListener() {

												@Override
												public void onWebServiceReceive(
														String method, int id,
														String Result) {
													try {
														JSONObject _jObj = new JSONObject(
																Result);
														int state = _jObj
																.getInt("state");
														// Reply state 0 means success, -1 selects the
														// add_user_failed_1 message, and any other state
														// selects the generic failure message.
														if (state == 0) {
															Toast.makeText(
																	UserSearch.this,
																	R.string.add_user_success,
																	Toast.LENGTH_SHORT)
																	.show();
														} else if (state == -1) {
															Toast.makeText(
																	UserSearch.this,
																	R.string.add_user_failed_1,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	UserSearch.this,
																	R.string.add_user_failed,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
									webService.SyncGet(map);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									// Gets the same mShowing field as the confirm button before
									// dismissing; any reflection failure is printed, and dismiss
									// still runs.
									Field field = arg0.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(arg0, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								arg0.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();

				break;
			// Asks for confirmation, then sends ResetUserPass with only the row's userID.
			case R.id.ib_password:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						UserSearch.this);
				builder1.setMessage(R.string.reset_user_password_alert);
				builder1.setTitle(R.string.notice);
				builder1.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The confirm dialog closes before the request is sent.
								dialog.dismiss();
								WebService webService = new WebService(
										UserSearch.this, 0, true,
										"ResetUserPass");
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("UserID", UserLists.get(position).userID);

								webService
										.addWebServiceListener(new WebService.WebServiceListener() {
											@Override
											public void onWebServiceReceive(
													String method, int id,
													String Result) {
												// This reply is compared as plain text and not
												// parsed as JSON: exactly "1" means success, and
												// anything else, including "1" with surrounding
												// whitespace, counts as failure.
												if (Result.equals("1")) {
													Toast.makeText(
															UserSearch.this,
															R.string.reset_password_success,
															1).show();
												} else {
													Toast.makeText(
															UserSearch.this,
															R.string.reset_user_password_failed,
															1).show();
												}
											}
										});
								webService.SyncGet(map);
							}
						});
				builder1.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog2 = builder1.create();
				dialog2.show();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Hides the soft keyboard for this window. peekDecorView returns null if the window's decor
	 * view has not been created, and then nothing is done.
	 */
	protected void hideInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getWindow().peekDecorView();
		if (null != v) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
