// Stand-in for the AMap SDK's MapFragment (not served here): a plain Fragment whose view is an
// empty FrameLayout; its AMap exists from construction, so getMap() never returns null.
package com.amap.api.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final AMap map = new AMap();

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFF2EFE9);
		map.setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		map.setView(null);
		super.onDestroyView();
	}
}
