/*
 * A list adapter that shows voice messages as chat bubbles, on the right or left by sender, with a
 * head icon chosen by an int code and a bubble width scaled by the clip's length. Tapping a bubble
 * starts a 500 ms timer that cycles that bubble's speaker frames while the shared MediaPlayer
 * plays. A background thread then fetches the clip and reports to a handler, which either resets
 * the animation on -1 or plays the file from the app's files directory. The player, timer,
 * animation handler and current-clip name are shared by all rows, so only one clip and one
 * animation run at a time.
 */
package com.fw.audio;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.util.DownloadVoice;
import com.fw.gps.util.TextUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<AudioModel> coll;

	/**
	 * One player for the whole list; starting a clip replaces whatever was playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Path of the clip now playing, or "" when none; playMusic compares against it to toggle.
	 */
	String name_a = "";
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	/**
	 * Frame counter shared with the timer task; it cycles through 0, 1 and 2 while audio plays.
	 */
	int index = 1;
	
	/**
	 * Animates the bubble that was tapped most recently; a new tap replaces it.
	 */
	AudioAnimationHandler audioAnimationHandler = null;
	/**
	 * Head-icon code passed in by the caller and read in getView.
	 */
	int icon;
	AnimationDrawable animationDrawable;
	public AudioAdapter(Context context, int icon, List<AudioModel> coll) {
		this.coll = coll;
		this.icon = icon;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AudioModel entity = coll.get(position);
		final boolean isFromMe = entity.isFromMe();
		// Own messages use the right-hand layout, all others the left-hand one.
		if (isFromMe) {
			convertView = mInflater.inflate(R.layout.audio_item_right, null);
		} else {
			convertView = mInflater.inflate(R.layout.audio_item_left, null);
		}

		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvSendTime = (TextView) convertView
				.findViewById(R.id.tv_sendtime);
		viewHolder.iv_chatcontent = (ImageView) convertView
				.findViewById(R.id.iv_chatcontent);
		viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
		viewHolder.tv_length = (TextView) convertView
				.findViewById(R.id.tv_length);
		viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);

		
		// Codes without a case, such as 4, keep the head image the layout already shows.
		switch (icon) {
		case 1:
			viewHolder.iv_head.setImageResource(R.drawable.white_car);
			break;
		case 2:
			viewHolder.iv_head.setImageResource(R.drawable.white_dog);
			break;
		case 3:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_suv);
			break;
		case 5:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_boat);
			break;
		case 6:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_excavator);
			break;
		case 7:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_book);
			break;
		case 8:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_tv);
			break;
		case 9:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_appliances);
			break;
		case 10:
			viewHolder.iv_head.setImageResource(R.mipmap.side_white_solar);
			break;
		case 21:
			viewHolder.iv_head.setImageResource(R.drawable.white_pickup);
			break;
		case 22:
			viewHolder.iv_head.setImageResource(R.drawable.white_bus);
			break;
		case 23:
			viewHolder.iv_head.setImageResource(R.drawable.white_taxi);
			break;
		case 24:
			viewHolder.iv_head.setImageResource(R.drawable.white_truck);
			break;
		case 25:
			viewHolder.iv_head.setImageResource(R.drawable.white_motor);
			break;
		case 26:
			viewHolder.iv_head.setImageResource(R.drawable.white_cat);
			break;
		case 30:
			viewHolder.iv_head.setImageResource(R.mipmap.arrow_white);
			break;
		default:
			break;
		}
		viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		viewHolder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
		viewHolder.isFromMe = isFromMe;
		String name = "";
		viewHolder.tv_name.setText(TextUtil.MaxTextLengthChange(4, name));
		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.iv_chatcontent.setImageBitmap(null);
		if (viewHolder.isFromMe) {
			viewHolder.iv_chatcontent
					.setImageResource(R.drawable.audio_voice_left_c);
		} else {
			viewHolder.iv_chatcontent
					.setImageResource(R.drawable.audio_voice_left_c);
		}
		// The time is parsed as whole seconds; a non-numeric value throws NumberFormatException
		// here.
		int len = Integer.valueOf(entity.getTime());
		viewHolder.rl.setTag(entity.getPath());
		if (viewHolder.rl != null
				&& viewHolder.rl.getTag().equals(entity.getPath())) {
			ViewGroup.LayoutParams paramsText = viewHolder.rl.getLayoutParams();
			// The width is 50 px per second, clamped to 200–450: 3 s gives 150, so 200; 6 s gives
			// 300; 12 s gives 600, so 450.
			int rl_length = len * 50;
			if (rl_length > 450) {
				paramsText.width = 450;
			} else if (rl_length < 200) {
				paramsText.width = 200;
			} else {
				paramsText.width = rl_length;
			}
			viewHolder.rl.setLayoutParams(paramsText);
		}
		// Shows the seconds followed by a double-quote mark, for example 6".
		viewHolder.tv_length.setText(entity.getTime() + "\"");
		viewHolder.iv_chatcontent.setTag(entity.getPath());

		viewHolder.rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation starts before the download. Until the player is playing, the timer
				// keeps showing the still frame.
				playAudioAnimation(viewHolder.iv_chatcontent,
						viewHolder.isFromMe);
				new Thread(new Runnable() {

					@Override
					public void run() {
						Message message = new Message();
						// The local name is the last path segment, so "x/y/clip.amr" gives
						// "clip.amr".
						String[] arr = coll.get(position).getPath().split("/");
						String mp3name = arr[arr.length - 1];
						int ret = DownloadVoice.downloadmp(
								coll.get(position).getPath(), "TestRecord/",
								mp3name);
						// A -1 from the download asks the handler to stop. Any other result sends
						// the clip id as what and the file name in the bundle, which the handler
						// treats as play.
						if (ret == -1) {
							message.what = ret;
						} else {
							message.what = Integer.valueOf(coll.get(position)
									.getId());
							Bundle bd = new Bundle();
							bd.putString("name", mp3name);
							message.setData(bd);
						}

						// The handler, not this download thread, runs playback and the animation
						// reset.
						handler.sendMessage(message);
					}
				}).start();

			}
		});
		viewHolder.rl.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		return convertView;
	}


	private void playMusic(String name) {
		try {
			// Tapping the clip that is playing stops it. The completion listener clears name_a, so
			// a finished clip plays again on its next tap.
			if (this.name_a.equals(name)) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					this.name_a = "";
				}
			} else {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				// reset returns the player to its idle state, the only state in which
				// setDataSource is allowed after an earlier clip.
				mMediaPlayer.reset();// 把各项参数恢复到初始状态
				mMediaPlayer.setDataSource(name);
				// prepare is synchronous, so start follows only once the file is ready.
				mMediaPlayer.prepare(); // 进行缓冲
				mMediaPlayer.start();
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer Player) {
								AudioAdapter.this.name_a = "";
							}
						});
				this.name_a = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playAudioAnimation(ImageView imageView, boolean isFromMe) {
		// Cancels the previous bubble's timer, and the message 3 puts that bubble back on its
		// still frame before this bubble takes over.
		stopTimer();
		mTimer = new Timer();
		if (audioAnimationHandler != null) {
			Message message = new Message();
			message.what = 3;
			audioAnimationHandler.sendMessage(message);
		}
		audioAnimationHandler = new AudioAnimationHandler(imageView, isFromMe);
		mTimerTask = new TimerTask() {
			// Stays false while the clip is still loading, so the task keeps ticking instead of
			// stopping before playback begins.
			public boolean hasPlayed = false;

			@Override
			public void run() {
				if (mMediaPlayer.isPlaying()) {
					hasPlayed = true;
					// Starting from 1, the ticks give 2, 0, 1, 2…, which show frames b, a, a, b.
					index = ++index % 3;
					Message message = new Message();
					message.what = index;
					audioAnimationHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 3;
					audioAnimationHandler.sendMessage(message);
					if (hasPlayed)
						stopTimer();
				}
			}
		};
		// Ticks at once and then every 500 ms on the timer's thread; the handler applies the
		// frames.
		mTimer.schedule(mTimerTask, 0, 500);
	}

	class AudioAnimationHandler extends Handler {
		boolean isleft;
		ImageView imageView;

		public AudioAnimationHandler(ImageView imageView, boolean isFromMe) {
			this.imageView = imageView;
			this.isleft = !isFromMe;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Frames 0 and 1 show the same image, 2 shows the second, and any other value shows
			// the still image.
			switch (msg.what) {
			case 0:
				imageView.setImageResource(R.drawable.audio_voice_left_a);
				break;
			case 1:
				imageView.setImageResource(R.drawable.audio_voice_left_a);
				break;
			case 2:
				imageView.setImageResource(R.drawable.audio_voice_left_b);
				break;
			default:
				imageView.setImageResource(R.drawable.audio_voice_left_c);
				break;
			}
		}
	}

	/**
	 * Calling this when nothing is running does nothing, so callers can invoke it without checks.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

	}


	/**
	 * Clears name_a so the next tap on the same clip plays it. The animation task ends itself once
	 * it sees the player stopped.
	 */
	public void stopPlay() {
		if (mMediaPlayer.isPlaying()) {
			
			mMediaPlayer.stop();
		}
		this.name_a = "";
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				// On a failed download, the timer stops and the tapped bubble returns to its still
				// frame.
				stopTimer();
				if (audioAnimationHandler != null) {
					audioAnimationHandler.sendEmptyMessage(3);
				}
				break;
			default:
				// The file name is read from the bundle under the path filesDir/TestRecord/.
				String name = Application.getInstance().getContext()
						.getFilesDir().getAbsolutePath()
						+ "/TestRecord/"
						+ msg.getData().getString("name");

				playMusic(name);
				break;
			}

		}

	};
	/**
	 * References for one row; isFromMe is read again by the click listener.
	 */
	public class ViewHolder {
		public TextView tvSendTime;
		public ImageView iv_chatcontent;
		public TextView tv_length;
		public RelativeLayout rl;
		public boolean isFromMe;
		public TextView tv_name;
		public ImageView iv_head;
	}

}
