/*
 * Loads a bitmap for a URL off the UI thread and puts it into an ImageView that is held only
 * weakly. doInBackground first asks the ETVClient cache; otherwise it downloads the image,
 * downscaling when both maximum dimensions are positive, and stores fresh downloads in that cache.
 * onPostExecute sets the bitmap and fades it in unless it came from the cache. When a parent view
 * was given, it does so only if the parent's tag still equals the tag captured at construction, so
 * a reused row does not show another row's image.
 */
package com.quavetro.sdk.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.quavetro.sdk.ETVClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ETVDownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
    private static final String TAG = "ETVDownloadImageTask";

    public interface Callback {
        public void downloadCanceled();

        public void downloadComplete();
    }

    /**
     * Weak references let the views be collected if the task outlives them; a cleared reference
     * makes replaceBitmap do nothing.
     */
    private final WeakReference<ImageView> viewReference;
    private final WeakReference<View> parentReference;

    private final int maxHeight;
    private final int maxWidth;
    private Object mTag;
    private Callback mCallback;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
     * background step visible to the UI-thread step.
     */
    private boolean mReturnedFromCache;

    public ETVDownloadImageTask() {
        this(null);
    }

    public ETVDownloadImageTask(ImageView pImageView) {
        if (pImageView != null) {
            viewReference = new WeakReference<ImageView>(pImageView);
        } else {
            // A reference to null still gives a non-null field, so replaceBitmap can call
            // viewReference.get() without a null check.
            viewReference = new WeakReference<ImageView>(null);
        }

        parentReference = null;
        mTag = null;
        maxWidth = 0;
        maxHeight = 0;
    }

    public ETVDownloadImageTask(ImageView pImageView, View pParentView, Object pTag) {
        viewReference = new WeakReference<ImageView>(pImageView);
        if (pParentView != null) {
            parentReference = new WeakReference<View>(pParentView);
        } else {
            parentReference = null;
        }
        mTag = pTag;
        maxWidth = 0;
        maxHeight = 0;
    }

    public ETVDownloadImageTask(ImageView pImageView, View pParentView, Object pTag, int pMaxHeight, int pMaxWidth) {
        viewReference = new WeakReference<ImageView>(pImageView);
        if (pParentView != null) {
            parentReference = new WeakReference<View>(pParentView);
        } else {
            parentReference = null;
        }
        mTag = pTag;
        maxWidth = pMaxWidth;
        maxHeight = pMaxHeight;
    }

    @Override
    protected Bitmap doInBackground(String... pUrls) {
        Bitmap bitmap = null;

        // A null or empty URL skips all loading and returns null, which onPostExecute then sets,
        // clearing the image.
        if (pUrls[0] != null && pUrls[0].length() != 0) {
            bitmap = ETVClient.getInstance().retrieveBitmapFromCache(pUrls[0]);
            if (bitmap != null) {
                if (ETVClient.isDebugEnabled()) {
                    Log.d(TAG, String.format("doInBackground: from cache: %s", pUrls[0]));
                }
                mReturnedFromCache = true;
            } else {
                try {
                    if (maxHeight > 0 && maxWidth > 0) {
                        bitmap = downloadImageWithRestrictedBounds(pUrls[0]);
                    } else {
                        bitmap = downloadImage(pUrls[0]);
                    }
                } catch (MalformedURLException murle) {
                    // Failures, including running out of memory while decoding, leave bitmap null
                    // instead of failing the task.
                    murle.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap pResult) {
        if (parentReference == null) {
            replaceBitmap(pResult);
            // The callback runs only in the no-parent case; with a parent view it is never
            // notified, even when the tag matches.
            if (mCallback != null) {
                mCallback.downloadComplete();
            }
        } else {
            View parentView = parentReference.get();
            // Tags are compared with equals; a null tag on the parent means no update.
            if (parentView != null && parentView.getTag() != null && parentView.getTag().equals(mTag)) {
                replaceBitmap(pResult);
            }
        }
    }

    private void replaceBitmap(Bitmap pResult) {
        ImageView imageView = viewReference.get();
        if (imageView != null) {
            if (!mReturnedFromCache) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(200);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                imageView.startAnimation(alphaAnimation);
            }
            imageView.setImageBitmap(pResult);
            imageView.postInvalidate();
        }
    }

    private Bitmap downloadImageWithRestrictedBounds(String pUrl) throws IOException, OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only the image size without allocating pixels, which is why the
        // stream is opened twice.
        options.inJustDecodeBounds = true;

        InputStream stream = new URL(pUrl).openStream();
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }

        // Example: a 2000x1000 image with maxHeight 250 and maxWidth 400 is wider than tall, so
        // inSampleSize = round(1000 / 250) = 4, which decodes at about 500x250. An image within
        // both bounds leaves inSampleSize unset and decodes at full size.
        if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
            if (options.outWidth > options.outHeight) {
                options.inSampleSize = Math.round((float) options.outHeight / (float) maxHeight);
            } else {
                options.inSampleSize = Math.round((float) options.outWidth / (float) maxWidth);
            }
        }

        options.inJustDecodeBounds = false;

        Bitmap bitmap;
        stream = new URL(pUrl).openStream();
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }

        // decodeStream returns null for data it cannot decode, and null results are not cached.
        if (bitmap != null) {
            ETVClient.getInstance().storeBitmapInCache(pUrl, bitmap);
        }

        return bitmap;
    }

    private Bitmap downloadImage(String pUrl) throws IOException, OutOfMemoryError {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, "downloadImage: " + pUrl);
        }
        Bitmap bitmap;
        InputStream stream = new URL(pUrl).openStream();
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }

        if (bitmap != null) {
            ETVClient.getInstance().storeBitmapInCache(pUrl, bitmap);
        }

        return bitmap;
    }

    public void setCallback(Callback pCallback) {
        mCallback = pCallback;
    }
}
