// Stand-in for the AMap SDK's MapsInitializer (not served here): nothing to load.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public final class MapsInitializer {
	public static void initialize(Context context) throws RemoteException {
	}
}
