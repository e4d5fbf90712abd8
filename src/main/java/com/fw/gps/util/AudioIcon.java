/*
 * Turns an image name into a mipmap resource id by lowercasing it and looking it up in this
 * package. When the name is null or empty, or no such mipmap exists, it returns the audio_head
 * drawable.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.Log;

import com.fw.gps.otj.R;

public class AudioIcon {
    /**
     * 通过资源名字获取资源的ID
     *
     * @param context 上下文
     * @param imgName 资源名字
     * @return 资源的ID
     */
    public int getIcon(Context context, String imgName) {
        if (imgName == null || imgName.length() <= 0) {
            return R.drawable.audio_head;
        }
        //通过Resource.getIdentifier获得图标：
        int resId = context.getResources().getIdentifier(imgName.toLowerCase(), "mipmap", context.getPackageName());
        Log.i("icon", imgName);
        // getIdentifier returns 0 when no mipmap with that lowercased name exists.
        if (resId != 0) {
            return resId;
        }
        return R.drawable.audio_head;
    }
}
