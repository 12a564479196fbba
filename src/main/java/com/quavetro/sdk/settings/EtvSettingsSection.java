/*
 * Groups settings rows under a header: the constructor puts a header row at index 0, so rows added
 * later start at index 1, and getItems returns the live list itself.
 */
package com.quavetro.sdk.settings;

import java.util.ArrayList;

public class EtvSettingsSection {
	private final ArrayList<EtvSettingsSectionItem> mSectionItems;

	private final String mHeader;

	public EtvSettingsSection(String pHeader) {
		mHeader = pHeader;

		mSectionItems = new ArrayList<EtvSettingsSectionItem>();
		mSectionItems.add(new EtvSettingsSectionItem.Builder().setLabel(pHeader).setHeader(true).build());
	}

	public void addItem(EtvSettingsSectionItem pSectionItem) {
		mSectionItems.add(pSectionItem);
	}

	public String getHeader() {
		return mHeader;
	}

	public ArrayList<EtvSettingsSectionItem> getItems() {
		return mSectionItems;
	}
}
