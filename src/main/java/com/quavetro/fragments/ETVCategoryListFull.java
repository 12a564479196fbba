/*
 * Shows a category's channels in a grid with a back control. onCreate restores the category info
 * and subscribed ids from saved state, falling back to the arguments. It picks 4 columns in
 * landscape and 3 otherwise, and builds the grid adapter once. onCreateView attaches that adapter
 * to the inflated grid, and onSaveInstanceState writes the same two keys back for the next
 * onCreate.
 */
package com.quavetro.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.quavetro.ETVCategoryListFullAdapter;
import com.quavetro.ETVGridView;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ETVCategoryInfo;

import java.util.Arrays;
import java.util.HashSet;

public class ETVCategoryListFull extends Fragment implements OnClickListener
{
    /**
     * These keys serve both the fragment arguments and the saved state bundle.
     */
    public final static String KEY_SCREEN_WIDTH = "screenWidth";
    public final static String KEY_NUM_COLUMNS = "numColumns";
    public final static String KEY_SUBSCRIBED_IDS = "subscribedIds";
    public final static String KEY_CATEGORY_INFO = "categoryInfo";
    /**
     * The back view gets this tag so onClick can tell it apart from other views sharing this
     * listener.
     */
    private final static String TAG_BACK = "categoryListFullBack";

    private ETVCategoryListFullAdapter mChannelGridAdapter;
    private ETVCategoryInfo mCategoryInfo;
    private HashSet<String> mSubscribedIds;
    private int mNumColumns;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
            Bundle pSavedInstanceState)
    {
	ViewGroup view = (ViewGroup) pInflater.inflate(R.layout.category_full_,
	    pContainer, false);

	if (view != null) {
	    ETVGridView gridView = (ETVGridView) view
		.findViewById(R.id.categoryListFullGridView);
	    if (gridView != null) {
		gridView.setAdapter(mChannelGridAdapter);
		// The column count was chosen in onCreate, which runs before this method.
		gridView.setNumColumns(mNumColumns);
	    }
	    View back = view.findViewById(R.id.categoryListFullBack);
	    if (back != null) {
		back.setTag(TAG_BACK);
		back.setOnClickListener(this);
	    }
	}
	return view;
    }

    @Override
    public void onCreate(Bundle pSavedState)
    {
	super.onCreate(pSavedState);
	// Orientation is read at creation, so a rotation that recreates the fragment recomputes the
	// column count.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    mNumColumns = 4;
	} else {
	    mNumColumns = 3;
	}
	mSubscribedIds = new HashSet<String>();
	String[] subscribedIds = null;
	// Saved state takes priority over arguments; with neither, mCategoryInfo stays null and the id
	// set stays empty.
	if (pSavedState != null) {
	    mCategoryInfo = ETVCategoryInfo.fromBundle(pSavedState
		.getBundle(KEY_CATEGORY_INFO));
	    subscribedIds = pSavedState.getStringArray(KEY_SUBSCRIBED_IDS);
	} else if (getArguments() != null) {
	    mCategoryInfo = ETVCategoryInfo.fromBundle(getArguments()
		.getBundle(KEY_CATEGORY_INFO));
	    subscribedIds = getArguments().getStringArray(KEY_SUBSCRIBED_IDS);
	}
	if (subscribedIds != null && subscribedIds.length > 0) {
	    mSubscribedIds.addAll(Arrays.asList(subscribedIds));
	}
	// The adapter is built only if none exists yet, using the category info read above.
	if (mChannelGridAdapter == null) {
	    mChannelGridAdapter = new ETVCategoryListFullAdapter(
		(ETVMainActivity) getActivity(),
		R.layout.channel_grid_channel_item, mCategoryInfo);
	}
	mChannelGridAdapter.setNumColumns(mNumColumns);
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState)
    {
	super.onSaveInstanceState(pOutState);
	if (pOutState == null) {
	    pOutState = new Bundle();
	}
	// Save the subscribedIds
	if (mSubscribedIds.size() > 0) {
	    // The set is copied to an array in HashSet iteration order; an empty set is stored as
	    // null, which onCreate treats as no ids.
	    String[] subscribedIds = new String[mSubscribedIds.size()];
	    int index = 0;
	    for (String id : mSubscribedIds) {
		subscribedIds[index++] = id;
	    }
	    pOutState.putStringArray(KEY_SUBSCRIBED_IDS, subscribedIds);
	} else {
	    pOutState.putStringArray(KEY_SUBSCRIBED_IDS, null);
	}
	// Save the category info
	pOutState.putBundle(KEY_CATEGORY_INFO, mCategoryInfo.toBundle());
    }

    @Override
    public void onClick(View view)
    {
	// The tag is checked for null first because views may carry no tag.
	if (view.getTag() != null && view.getTag().equals(TAG_BACK)) {
	    getActivity().onBackPressed();
	}
    }

    /**
     * Returns null when neither saved state nor arguments supplied a category.
     */
    public ETVCategoryInfo getCategoryInfo()
    {
	return mCategoryInfo;
    }

}
