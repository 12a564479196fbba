/*
 * Paints a bitmap through a clamped BitmapShader inside a rounded rectangle that always fills the
 * drawable's bounds. onBoundsChange copies the bounds into mRect and rebuilds the shader matrix so
 * the whole bitmap maps onto them, and draw then only paints the round rect with that shader.
 * Until bounds are set, mRect is empty and draw paints nothing.
 */
package com.quavetro.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A channel logo bitmap drawn with rounded corners. The bitmap is stretched to the bounds.
 */
public class EtvChannelLogoDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mCornerRadius;

    /**
     * @param pBitmap The logo.
     * @param pCornerRadius The corner radius, in pixels.
     */
    public EtvChannelLogoDrawable(Bitmap pBitmap, float pCornerRadius) {
        mBitmap = pBitmap;
        mCornerRadius = pCornerRadius;
        // CLAMP repeats edge pixels beyond the bitmap; because the matrix maps the bitmap exactly
        // onto mRect, only antialiased edge samples ever reach them.
        mShader = new BitmapShader(pBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect pBounds) {
        super.onBoundsChange(pBounds);
        mRect.set(pBounds);

        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so aspect ratio is not kept: a 200x100 logo in 100x100
        // bounds gets x scaled by 0.5 and y by 1.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect, Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas pCanvas) {
        pCanvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int pAlpha) {
        mPaint.setAlpha(pAlpha);
    }

    @Override
    public void setColorFilter(ColorFilter pColorFilter) {
        mPaint.setColorFilter(pColorFilter);
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, so the result is never opaque whatever the
        // bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}
