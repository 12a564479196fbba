package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Appboy's news feed screen: a support fragment showing a plain, empty view.
 */
public class AppboyFeedFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		return new FrameLayout(pInflater.getContext());
	}
}
