/*
 * Shows a list of chat message entities as rows, choosing one of four layouts by the entity's type
 * ("1" gets the voice layout, anything else an image) and by whether it is from me. Tapping a
 * voice row downloads the clip on a new thread, which posts a Message to the handler; the handler
 * builds the local file path and calls playMusic. playMusic shares one MediaPlayer and the name_a
 * field with stopPlay to toggle playback. Tapping an image opens ImageShow with its URL, and
 * long-pressing any row runs delMsg, which confirms and then deletes through a web service.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.ImageShow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = "ChatMsgViewAdapter";

	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;

	private Context ctx;
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sent rows map to 0 and received rows to 1, so the values stay below the count of 2 that
	 * getViewTypeCount reports.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity entity = coll.get(position);
		if (entity.isFromMe()) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvTime;
		public ImageView iv_chatcontent;
		public boolean isFromMe = false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		boolean isFromMe = entity.isFromMe();

		// A fresh row is inflated every time; the layout depends on message type and sender
		if (entity.getType().equals("1")) {
			if (!isFromMe)
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			else
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
		} else {
			if (!isFromMe)
				convertView = mInflater.inflate(
						R.layout.chatting_item_img_text_left, null);
			else
				convertView = mInflater.inflate(
						R.layout.chatting_item_img_text_right, null);
		}
		// The holder goes into an adapter-wide field and is not set as the row's tag, so after
		// each call it describes only the most recently built row.
		viewHolder = new ViewHolder();

		viewHolder.tvSendTime = (TextView) convertView
				.findViewById(R.id.tv_sendtime);

		viewHolder.iv_chatcontent = (ImageView) convertView
				.findViewById(R.id.iv_chatcontent);
		viewHolder.tvTime = (TextView) convertView
				.findViewById(R.id.tv_time);
		viewHolder.isFromMe = isFromMe;

		viewHolder.tvSendTime.setText(entity.getDate());
		if (entity.getType().equals("1")) {
			if (!isFromMe)
				viewHolder.iv_chatcontent
						.setImageResource(R.drawable.chatto_voice_playing_f33);
			else
				viewHolder.iv_chatcontent
						.setImageResource(R.drawable.chatto_voice_playing_f3);
			viewHolder.tvTime.setText(entity.getTime());
			viewHolder.iv_chatcontent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
							// The local file name is the last path segment, for example
							// ".../voice/abc.amr" gives "abc.amr"; the same name is sent to the
							// handler to rebuild the saved path.
							String[] s = coll.get(position).getPath()
									.split("/");
							String name = s[s.length - 1];
							int backstatus = DownloadVoice.downloadmp(
									coll.get(position).getPath(),
									"TestRecord/", name);
							// A -1 from downloadmp makes the handler skip playback; any other what
							// value lets it play the file named in the Bundle.
							if (backstatus == -1) {
								msg.what = -1;

							} else {
								msg.what = Integer.valueOf((coll.get(position)
										.getId()));
								Bundle data = new Bundle();
								data.putString("name", name);
								msg.setData(data);
							}
							// The handler runs on the thread that built the adapter, so playback
							// starts there, not on this download thread.
							handler.sendMessage(msg);
						}
					}).start();
				}
			});
		} else {
			ImageLoader.getInstance().displayImage(
					coll.get(position).getPath(), viewHolder.iv_chatcontent,
					new AnimateFirstDisplayListener());
			viewHolder.iv_chatcontent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(ctx, ImageShow.class);
					it.putExtra("url", coll.get(position).getPath());
					ctx.startActivity(it);
				}
			});

			viewHolder.iv_chatcontent
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// Returns false, so the long press on the image is reported as not
							// consumed.
							return false;
						}
					});

		}
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				delMsg(position);
				// Only opens the confirmation dialog; nothing is deleted until the user confirms.
				return false;
			}
		});

		return convertView;
	}

	private void delMsg(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, 3);
		builder.setTitle(R.string.notice)
				.setMessage(ctx.getString(R.string.sure_to_delete))
				.setNegativeButton(ctx.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
													int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(ctx.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
													int whichButton) {
								WebService mWebService = new WebService(ctx, 0,
										true, "DelDeviceVoiceTxt");
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("ID", coll.get(position).getId());
								mWebService
										.addWebServiceListener(new WebService.WebServiceListener() {

											@Override
											public void onWebServiceReceive(
													String methodName,
													int id,
													String result) {
												// Only a reply of exactly "1" counts as success; the
												// entry at that position is then removed and
												// notifyDataSetChanged rebuilds the rows.
												if (result.equals("1")) {
													coll.remove(position);
													notifyDataSetChanged();
													Toast.makeText(ctx, R.string.deleteSuccess, Toast.LENGTH_LONG).show();
												} else {
													Toast.makeText(ctx, R.string.deleteFailed, Toast.LENGTH_LONG).show();
												}
											}
										});
								// The request carries the message ID in the map, and its reply
								// comes back through the listener registered above.
								mWebService.SyncGet(map);

							}
						});
		builder.create();
		builder.show();
	}

	AnimationDrawable animationDrawable;
	ThreeBtnDialog mThreeBtnDialog;
	String photoName;

	ViewHolder viewHolder = null;

	/**
	 * Holds the path of the clip now playing, or "" when none is, so that playMusic can tell a
	 * repeat tap on the same clip.
	 */
	String name_a = "";

	private void playMusic(String name) {
		try {
			// The player is null after stopPlay, so a new one is created before use.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// Tapping the clip that is already playing stops it
			if (name_a.equals(name)) {
				name_a = "";
				return;
			}
			// Resetting returns the player to its idle state, which setDataSource needs after an
			// earlier clip.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			// prepare blocks until the file is ready, so a long or broken file delays this call;
			// any exception is printed and name_a keeps its old value.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							// Clearing the name when a clip ends lets the next tap on that same
							// clip play it again rather than count as a stop.
							name_a = "";
						}
					});
			name_a = name;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the player and drops it, so the next playMusic call has to build a new one.
	 */
	public void stopPlay() {
		if (mMediaPlayer == null) {
			return;
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		mMediaPlayer = null;
		name_a = "";
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != -1) {
				// Rebuilds the path the download used, the app files directory plus "/TestRecord/"
				// plus the file name, for example ".../files/TestRecord/abc.amr".
				playMusic(Application.getInstance().getContext().getFilesDir()
						.getAbsolutePath()
						+ "/TestRecord/"
						+ msg.getData().getString("name"));
			}
		}
	};

}
