/*
 * Turns a command's icon name into a mipmap resource id by a lower-cased name lookup, and uses
 * ic_settings_deviceinfo for null, empty or unknown names.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.Log;

import com.fw.gps.otj.R;

public class CommandIcon {

    public int getIcon(Context context, String Icon) {
        int iconID = R.mipmap.ic_settings_deviceinfo;
        if (Icon != null && Icon.length() > 0) {
            String packageName = context.getPackageName();
            iconID = context.getResources().getIdentifier(Icon.toLowerCase(),
                    "mipmap", packageName);
            Log.i("icon", Icon);
            // getIdentifier returns 0 when no resource matches.
            if (iconID == 0) {
                iconID = R.mipmap.ic_settings_deviceinfo;
            }
        }
        return iconID;
    }

}
