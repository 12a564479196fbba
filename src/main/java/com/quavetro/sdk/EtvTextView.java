/*
 * Applies the client's shared typeface in each constructor, so every way of creating or inflating
 * this view gets it. When ETVClient.getInstance() is null at construction, the platform default
 * typeface stays.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView painted with the SDK-wide typeface
 */
public class EtvTextView extends TextView {

    /**
     * {@inheritDoc}
     */
    public EtvTextView(Context context) {
        super(context);

        // Configure
        if (ETVClient.getInstance() != null) {
            // Read once at construction. A later change to mTypeface does not reach this view.
            setTypeface(ETVClient.getInstance().mTypeface);
        }
    }

    /**
     * {@inheritDoc}
     */
    public EtvTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Configure
        if (ETVClient.getInstance() != null) {
            setTypeface(ETVClient.getInstance().mTypeface);
        }
    }

    /**
     * {@inheritDoc}
     */
    public EtvTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Configure
        if (ETVClient.getInstance() != null) {
            setTypeface(ETVClient.getInstance().mTypeface);
        }
    }
}
