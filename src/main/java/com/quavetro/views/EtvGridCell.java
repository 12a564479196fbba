package com.quavetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Minor extension of RelativeLayout that measures itself as a square cell,
 * using the width for both dimensions.
 */
public class EtvGridCell extends RelativeLayout {

    public EtvGridCell(Context pContext) {
        super(pContext);
    }

    public EtvGridCell(Context pContext, AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
    }

    public EtvGridCell(Context pContext, AttributeSet pAttrSet, int pStyle) {
        super(pContext, pAttrSet, pStyle);
    }

    /**
     * A width spec of exactly 120px yields a 120x120 cell. The parent's height spec is ignored
     * entirely.
     */
    @Override
    public void onMeasure(int pWidthSpec, int pHeightSpec) {
        // The width spec is used for the height too, keeping the cell square
        super.onMeasure(pWidthSpec, pWidthSpec);
    }

}
