package com.fw.map;

import android.app.Fragment;

/**
 * Base of the map fragments: FMapView and the concrete maps it hosts.
 */
public abstract class FMapFragment extends Fragment {
}
