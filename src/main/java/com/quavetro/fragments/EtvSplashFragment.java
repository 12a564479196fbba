/*
 * Splash screen fragment that inflates the main layout and adds no behaviour of its own.
 */
package com.quavetro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavetro.R;

/**
 * Splash fragment
 */
public class EtvSplashFragment
    extends Fragment
{
	// ----- Public methods --------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle pSavedState) {
		super.onCreate(pSavedState);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return pInflater.inflate(R.layout.main, pContainer, false);
	}
}
