/*
 * Shows a channel logo that is measured using the height spec for both dimensions. Every non-null
 * bitmap, whether passed directly or decoded from a resource, is wrapped in an
 * EtvChannelLogoDrawable together with a density-scaled corner radius. A null bitmap, resource id
 * 0, the transparent color id and an undecodable resource all fall back to the transparent color.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ETVChannelLogoImageView extends ImageView {

    /**
     * Multiplied by display density before use, e.g. 10 at density 2.0 gives 20 pixels.
     */
    private static final float CORNER_RADIUS = 10.0f;
    private static final String TAG = "EtvChannelLogoImageView";

    public ETVChannelLogoImageView(Context pContext) {
        super(pContext);
    }

    public ETVChannelLogoImageView(Context pContext, AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
    }

    public ETVChannelLogoImageView(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
    }

    @Override
    public void onMeasure(int widthMeasuredSpec, int heightMeasuredSpec) {
        // Passing the height spec in place of the width spec makes the measured width follow the
        // height constraint rather than the layout's width.
        super.onMeasure(heightMeasuredSpec, heightMeasuredSpec);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            super.setImageResource(android.R.color.transparent);
        } else {
            super.setImageDrawable(new EtvChannelLogoDrawable(bitmap,
                    CORNER_RADIUS * getResources().getDisplayMetrics().density));
        }
    }

    @Override
    public void setImageResource(int resourceId) {
        if (resourceId == 0 || resourceId == android.R.color.transparent) {
            super.setImageResource(android.R.color.transparent);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            if (bitmap == null) {
                super.setImageResource(android.R.color.transparent);
            } else {
                super.setImageDrawable(new EtvChannelLogoDrawable(bitmap,
                        CORNER_RADIUS * getResources().getDisplayMetrics().density));
            }
        }
    }

} // END class ETVChannelLogoImageView
