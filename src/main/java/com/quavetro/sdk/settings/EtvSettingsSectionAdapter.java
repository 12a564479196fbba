package com.quavetro.sdk.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.R;

import java.util.ArrayList;

/**
 * Flat list of section rows. Header rows and value rows use different layouts.
 */
public class EtvSettingsSectionAdapter extends ArrayAdapter<EtvSettingsSectionItem> {
	/**
	 * Child indices in the ViewSwitcher: 0 shows off and 1 shows on.
	 */
	private final static byte TOGGLED_ON = 1;
	private final static byte TOGGLED_OFF = 0;

	public EtvSettingsSectionAdapter(Context pContext, int pResourceId) {
		super(pContext, pResourceId, new ArrayList<EtvSettingsSectionItem>());
		// add, insert, remove and clear then refresh the list on their own.
		setNotifyOnChange(true);
	}

	@Override
	public View getView(int pPosition, View pRecycledView, ViewGroup pContainer) {
		View view = pRecycledView;
		// A recycled view is kept only when it was made for this item and no update is pending;
		// otherwise a fresh view is inflated.
		final EtvSettingsSectionItem item = getItem(pPosition);

		// -- Check to see if we can reuse the list element.
		if (view == null ||
				view.getTag() == null ||
				view.getTag() != item ||
				item.needsUiUpdate()) {

			// -- Reset the UI update flag.
			item.setNeedsUiUpdate(false);

			// -- Determine which layout to load based upon the type of item.
			if (item.isHeader()) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_settings_header, null);
			} else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_settings_item, null);
			}

			if (view == null) {
				return null;
			}

			// -- Tag the view so we know what item it shows when its reused.
			view.setTag(item);

			// -- Check to see if we need to add a on-click listener.
			if (item.getOnClickListener() != null) {
				// Every path through this block works on a freshly inflated view, so rows without
				// a listener need nothing cleared.
				view.setOnClickListener(item.getOnClickListener());
				view.setBackgroundResource(R.drawable.list_item_settings_clickable);
			}

			// -- Update the labels with our new data.
			EtvTextView label = EtvTextView.class.cast(view.findViewById(R.id.settingsListLabel));
			if (label != null) {
				label.setText(item.getLabel());
			}

			// -- Update the string values.
			final EtvTextView valueString = EtvTextView.class.cast(view.findViewById(R.id.settingsListValue));
			// A null value leaves the value views as the layout inflates them.
			if (valueString != null && item.getValue() != null) {
				if (item.getValue() instanceof String) {
					valueString.setVisibility(ViewGroup.VISIBLE);
					valueString.setText(item.getValue().toString());
				} else {
					valueString.setVisibility(ViewGroup.GONE);
				}
			}

			// -- Update the boolean values.
			final ViewSwitcher valueBoolean = ViewSwitcher.class.cast(view.findViewById(R.id.settingsListValueBoolean));
			if (valueBoolean != null && item.getValue() != null) {
				if (item.getValue() instanceof Boolean) {
					final Boolean value = (Boolean) item.getValue();
					valueBoolean.setVisibility(ViewGroup.VISIBLE);
					valueBoolean.setClickable(true);

					if (value) {
						valueBoolean.setDisplayedChild(TOGGLED_ON);
					} else {
						valueBoolean.setDisplayedChild(TOGGLED_OFF);
					}

					valueBoolean.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pView) {
							// Flips first and then stores the displayed state, so the item's value
							// always matches what is shown.
							if (valueBoolean.getDisplayedChild() == TOGGLED_OFF) {
								valueBoolean.showNext();
							} else {
								valueBoolean.showPrevious();
							}
							
							item.setValue(valueBoolean.getDisplayedChild() == TOGGLED_ON ? true : false);
						}
					});
				} else {
					valueBoolean.setOnClickListener(null);
					valueBoolean.setVisibility(ViewGroup.GONE);
				}
			}
		}

		return view;
	}
}
