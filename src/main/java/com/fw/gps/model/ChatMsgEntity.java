package com.fw.gps.model;

import com.fw.audio.AudioModel;

/**
 * A chat row: a voice message (type "1") or an image (path is its url).
 */
public class ChatMsgEntity extends AudioModel {
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
