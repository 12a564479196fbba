/*
 * Holds one row of a settings section, either a header or a labeled value, built through the
 * nested Builder and then changed by setters. Setters that change what the row shows raise a
 * needs-UI-update flag, which stays set until a caller clears it with setNeedsUiUpdate(false).
 * setValue also notifies the change listener and passes the label as the key.
 */
package com.quavetro.sdk.settings;

import android.view.View;

public class EtvSettingsSectionItem {
    private boolean mHeader;
    private String mLabel;
    private OnChangeListener mOnChangeListener;
    private View.OnClickListener mOnClickListener;
    private Object mValue;
    /**
     * Starts false after construction; only setLabel, setOnClickListener, a setValue that changes
     * the value, or setNeedsUiUpdate change it.
     */
    private boolean mNeedsUiUpdate;

    public interface OnChangeListener {
        /**
         * pKey receives the item's label, not a separate key.
         */
        public void onChange(String pKey, Object pValue);
    }

    public EtvSettingsSectionItem(Builder pBuilder) {
        mHeader = pBuilder.bHeader;
        mLabel = pBuilder.bLabel;
        mOnChangeListener = pBuilder.bOnChangeListener;
        mOnClickListener = pBuilder.bOnClickListener;
        mValue = pBuilder.bValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public OnChangeListener getOnChangeListener() {
        return mOnChangeListener;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean isHeader() {
        return mHeader;
    }

    public boolean needsUiUpdate() {
        return mNeedsUiUpdate;
    }

    public void setLabel(String pLabel) {
        this.mLabel = pLabel;
        mNeedsUiUpdate = true;
    }

    public void setNeedsUiUpdate(boolean pNeedsUiUpdate) {
        this.mNeedsUiUpdate = pNeedsUiUpdate;
    }

    public void setOnClickListener(View.OnClickListener pOnClickListener) {
        this.mOnClickListener = pOnClickListener;
        mNeedsUiUpdate = true;
    }

    public void setValue(Object pValue) {
        // Setting an equal value does nothing. When the current value is null the branch is always
        // taken, so null to null still flags an update and fires the listener.
        if (this.mValue == null || (!(this.mValue.equals(pValue)))) {
            this.mValue = pValue;
            mNeedsUiUpdate = true;

            if (mOnChangeListener != null) {
                // Fires after the new value is stored, so the listener gets the updated value, the
                // same one getValue now returns.
                mOnChangeListener.onChange(mLabel, mValue);
            }
        }
    }

    /**
     * Fields are package-private and default to false or null; build() copies them into a new
     * item, so one Builder can produce several items.
     */
    public static class Builder {
        boolean bHeader;
        String bLabel;
        OnChangeListener bOnChangeListener;
        View.OnClickListener bOnClickListener;
        Object bValue;

        public EtvSettingsSectionItem build() {
            return new EtvSettingsSectionItem(this);
        }

        public Builder setHeader(boolean pHeader) {
            bHeader = pHeader;
            return this;
        }

        public Builder setLabel(String pLabel) {
            bLabel = pLabel;
            return this;
        }

        public Builder setOnChangeListener(OnChangeListener pOnChangeListener) {
            bOnChangeListener = pOnChangeListener;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener pOnClickListener) {
            bOnClickListener = pOnClickListener;
            return this;
        }

        public Builder setValue(Object pValue) {
            bValue = pValue;
            return this;
        }
    }
}
