package com.quavetro.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.quavetro.sdk.ETVClient;

/**
 * Button that applies the SDK-wide typeface from ETVClient in every constructor. When no client
 * instance exists yet, the theme's default typeface stays, and later client setup does not restyle
 * buttons already built.
 */
public class EtvButton extends Button {

    public EtvButton(Context context) {
        super(context);

        // Automatically apply the configured Typeface to this TextView component.
        if (ETVClient.getInstance() != null) {
            this.setTypeface(ETVClient.getInstance().mTypeface);
        }
    }

    public EtvButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Automatically apply the configured Typeface to this TextView component.
        if (ETVClient.getInstance() != null) {
            this.setTypeface(ETVClient.getInstance().mTypeface);
        }

    }

    public EtvButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Automatically apply the configured Typeface to this TextView component.
        if (ETVClient.getInstance() != null) {
            this.setTypeface(ETVClient.getInstance().mTypeface);
        }

    }
}
