package com.quavetro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.util.ArrayList;

/**
 *
 * GridView that implements a number of animations for interactions with a set of
 * ETVChannelInfo objects represented by an ETVChannelGridAdapter
 *
 */
public class ETVGridView extends GridView {

    /**
     * Tag value to identify the activity's log messages quickly
     */
    private static final String TAG = "EtvGridView";    
    /**
     * Duration of the animation which fades out the cover view displayed
     * over a channel when the channel is enabled
     */
    private static final long ENABLE_CHANNEL_ANIMATION_DURATION = 200;

    /**
     * Duration for edit mode animations
     */
    private static final long CHANNEL_EDIT_DURATION = 200;
	
    /**
     * Interface to listen for when the GridView is scrolled to the top or 
     * bottom of the grid (i.e. when the vertical scroll offset is zero or the
     * maximum value).
     */
    public interface OnScrolledToEndListener {
        public void scrolledToTop();
        public void scrolledToBottom();
    }

    private OnScrolledToEndListener mOnScrolledToEndListener;	
	
    /**
     * Constructor
     * @param pContext Calling context
     */
    public ETVGridView(final Context pContext) {
        super(pContext);
    }

    /**
     * Constructor
     * @param pContext Calling context
     * @param pAttrSet Attribute set containing values for layout
     */
    public ETVGridView(final Context pContext, final AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
    }

    /**
     * Constructor
     * @param pContext Calling context
     * @param pAttrSet Attribute set containing values for layout
     * @param pDefStyle Default style for the GridView
     */
    public ETVGridView(final Context pContext, final AttributeSet pAttrSet, final int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
    }
	
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    // With no children there is no last child to measure, so the bottom check is skipped but
	    // the superclass is still notified.
	    if (getChildCount() == 0) {
	        super.onScrollChanged(l, t, oldl, oldt);
	        return;
	    }
	    
	    View lastChild = getChildAt(getChildCount()-1);

		if (lastChild != null && getLastVisiblePosition() == getCount() - 1) {
			// Space left below the last child, once it shows the last item. For example, a bottom
			// of 1200 in a 1000-high grid with scrollY 0 gives 200, so the grid is not at the end.
			// A bottom of 980 gives -20, which counts as reaching the bottom.
			int bottomDiff = lastChild.getBottom() - this.getHeight() - this.getScrollY();		
			// Only landscape reports the bottom. The listener is called on every scroll change
			// while the condition holds, so it can fire several times for one scroll.
			if (bottomDiff <= 0 && mOnScrolledToEndListener != null
				&& this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mOnScrolledToEndListener.scrolledToBottom();
			}		
		}
	    
	    super.onScrollChanged(l, t, oldl, oldt);
    }   
    
    private static final long COVER_PLAY_OFFSET_BASE = 5000;
    private static final long COVER_PLAY_ANIMATION = 500;
    private static final long COVER_PLAY_OFFSET_INCREMENT = 400;
    
    private static final float CHANNEL_LOGO_SCALE_EDIT = 0.8f;
    private static final float CHANNEL_LOGO_SCALE_FULL = 1.00f;
    private static final float CHANNEL_REMOVE_ALPHA_EDIT = 1.0f;
    private static final float CHANNEL_REMOVE_ALPHA_HIDDEN = 0.00f;

    /**
     * Resets any earlier animation and alpha so a reused cover always starts from the same state.
     * It then fades the play icon in while shrinking it from ten times its size to its own size
     * around its centre, starting pOffset ms later.
     */
    private void animatePlayCover(final ImageView pCover, final long pOffset) {
        pCover.clearAnimation();
        pCover.setAlpha(1.0f);
        pCover.setImageResource(R.drawable.ic_action_play);
        pCover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        pCover.setVisibility(View.VISIBLE);
		
        // Passing true makes the set's interpolator apply to both children. The set's duration is
        // also applied to both the fade and the scale.
        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(COVER_PLAY_ANIMATION);
        animSet.setStartOffset(pOffset);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        animSet.addAnimation(alphaAnimation);
        // Fill-after keeps the cover fully opaque at normal size once the animation ends.
        animSet.setFillAfter(true);
        animSet.setInterpolator(new AccelerateInterpolator());
		
        // an additional animation shrinking the cover down to its full size
        float scale = 10.0f;
        ScaleAnimation scaleAnimation = new ScaleAnimation(
            scale, 1.0f, // float fromX, float toX 
            scale, 1.0f, // float fromY, float toY 
        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, // float pivotXType, float pivotXValue 
        ScaleAnimation.RELATIVE_TO_SELF, 0.5f  // float pivotYType, float pivotYValue 
        );
        animSet.addAnimation(scaleAnimation);
		
        animSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
			}
		});
		
	
        pCover.startAnimation(animSet);
    }
	
    /**
     * Animation to show the channel image and remove the cover view that was 
     * displayed over the channel
     * @param pChannelInfo Channel for which the cover view should be removed
     * @param pNumNew Integer to display over the channel thumbnail indicating
     * the number of new videos in the channel currently available.
     */
    protected void enableChannel(
        final ETVChannelInfo pChannelInfo,
        final int pNumNew) {
        // Channel titles double as view tags, so two channels with the same title resolve to the
        // same row. A row that is not on screen gives null and the call does nothing.
        RelativeLayout item = (RelativeLayout)findViewWithTag( pChannelInfo.getTitle() );
        if (item == null) {
            return;
        }
		
        // Favorites and offline channels keep their own look and never get a background thumbnail.
        if (ETVChannelGridAdapter.shouldShowBackgroundThumbnail() && 
            !pChannelInfo.getId().equals("favorites") && !pChannelInfo.getId().equals("offline")) {
            // The thumbnail comes from the first video. An empty video list skips the download,
            // but the thumbnail cover and white label below are still applied.
            if (pChannelInfo.getVideos().size() > 0) {
        		ImageView imageView = (ImageView)item.findViewById(R.id.channelItemThumbnailView);
        		if (imageView != null) {
        			ETVDownloadImageTask dlTask = new ETVDownloadImageTask(imageView, item, pChannelInfo.getTitle());
        			dlTask.execute(pChannelInfo.getVideos().get(0).getThumbnailUrl());	
        		}
            }
    		View channelItemThumbnailViewCover = item.findViewById(R.id.channelItemThumbnailViewCover);
    		if (channelItemThumbnailViewCover != null) {
				channelItemThumbnailViewCover.setVisibility(View.VISIBLE);
    		}
    		TextView channelItemLabel = (TextView)item.findViewById(R.id.channelItemLabel);
    		if (channelItemLabel != null) {
    			channelItemLabel.setTextColor(getContext().getResources().getColor(android.R.color.white));
    		}
        }
        
        
        // Without a cover view the method stops here, so the label and new-count badge are not
        // updated either.
        final ImageView cover = (ImageView)item.findViewById(R.id.channelItemCover);
        if (cover == null) {
            return;
        }

        // The fade starts at 0.6 rather than 1.0. Fill-after holds the cover transparent until the
        // end listener sets it GONE, which also takes it out of layout.
        AlphaAnimation coverAnimation = new AlphaAnimation(0.6f, 0.0f);
        coverAnimation.setFillEnabled(true);
        coverAnimation.setFillAfter(true);
        coverAnimation.setInterpolator(new DecelerateInterpolator());
        coverAnimation.setDuration(ENABLE_CHANNEL_ANIMATION_DURATION);
        coverAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				cover.setVisibility(android.view.View.GONE);
			}
	    });
        cover.startAnimation(coverAnimation);
        
        TextView label = (TextView)item.findViewById(R.id.channelItemLabel);
        if (label != null) {
            label.setText(pChannelInfo.getTitle());
        }

        EtvTextView newLabel = (EtvTextView)item.findViewById(R.id.channelItemNew);
        if (newLabel != null) {
            // A positive count shows the number, for example 3 shows "3". Zero hides the badge but
            // keeps its space. A negative count shows the badge with no text.
            if (pNumNew > 0) {
                // String.format uses the default locale, so the digits follow the device's number
                // format.
                newLabel.setText(String.format("%d", pNumNew));
                newLabel.setVisibility(android.view.View.VISIBLE);
            }
            else if (pNumNew == 0) {
                newLabel.setVisibility(android.view.View.INVISIBLE);
            }
            else {
                newLabel.setVisibility(android.view.View.VISIBLE);
                newLabel.setText("");
            }
        }
        
    }

    /**
     * Animation to enter edit mode, scaling down the channel image slightly
     * and revealing a deletion cover over each of the channels in the grid
     * which are mutable by the user.
     * @param pChannels List of channels in the grid
     */
    protected void enterEditMode(final ArrayList<ETVChannelInfo> pChannels) {
        if (ETVApplication.getDebugMode()) {
            Log.v(TAG, String.format("enterEditMode: entered with %d channels", pChannels.size()));
        }
		
        // The add tile is found by its tag, and changing the tag to "DoneEditing" is how
        // leaveEditMode finds it again. If the tile is not on screen, its icon and text stay as
        // they are.
        RelativeLayout item = (RelativeLayout)findViewWithTag("AddChannel");
        if (item != null && item.getResources() != null) {
            item.setTag("DoneEditing");
            ImageView image = (ImageView)item.findViewById(R.id.channelItemAddSaveImage);
            image.setImageResource(R.drawable.ic_action_accept);
            TextView text = (TextView)item.findViewById(R.id.channelItemAddSaveText);
            text.setText(item.getResources().getString(R.string.channel_grid_done_editing));
        }
		
        // One animation instance is shared by every channel image, so they all start together.
        // Fill-after holds the images at 0.8 scale until leaveEditMode replaces the animation.
        ScaleAnimation scaleDownAnimation = new ScaleAnimation(
            1.0f, CHANNEL_LOGO_SCALE_EDIT,
            1.0f, CHANNEL_LOGO_SCALE_EDIT,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        scaleDownAnimation.setInterpolator(new DecelerateInterpolator());
        scaleDownAnimation.setDuration(CHANNEL_EDIT_DURATION);
        scaleDownAnimation.setFillEnabled(true);
        scaleDownAnimation.setFillAfter(true);

        // This fade has no fill-after. Once it ends, the remove view shows at its own alpha, which
        // stays visible because it was set VISIBLE.
        AlphaAnimation alphaAnimation = new AlphaAnimation(
            CHANNEL_REMOVE_ALPHA_HIDDEN, CHANNEL_REMOVE_ALPHA_EDIT
        );
        alphaAnimation.setDuration(CHANNEL_EDIT_DURATION);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
		
        for (ETVChannelInfo channel : pChannels) {
            // Favorites and offline channels are not editable and get no scaling or remove cover.
            if (channel.getId().equals("favorites") || channel.getId().equals("offline"))
                continue;
            RelativeLayout layout = (RelativeLayout)findViewWithTag(channel.getTitle());
            if (layout == null) {
                continue;
            }
            ImageView imageView = (ImageView)layout.findViewById(R.id.channelItemImage);
            if (imageView != null) {
                imageView.clearAnimation();
                imageView.startAnimation(scaleDownAnimation);			
            }
			
            View channelRemove = layout.findViewById(R.id.channelItemRemove);
            if (channelRemove != null) {
                channelRemove.clearAnimation();
				// This must be made VISIBLE before fading in, because leaveEditMode leaves it
				// GONE.
				channelRemove.setVisibility(android.view.View.VISIBLE);
				channelRemove.startAnimation(alphaAnimation);
            }			
        }
    }

    /**
     * Animation to leave edit mode, scaling up the channel images to full
     * scale and removing any deletion covers on the mutable channels in the
     * grid.
     * @param pChannels List of channels in the grid
     */
    protected void leaveEditMode(final ArrayList<ETVChannelInfo> pChannels) {
        if (ETVApplication.getDebugMode()) {
            Log.v(TAG, String.format("leaveEditMode: left with %d channels", pChannels.size()));
        }

        RelativeLayout item = (RelativeLayout)findViewWithTag("DoneEditing");
        if (item != null && item.getResources() != null) {
            item.setTag("AddChannel");
            ImageView image = (ImageView)item.findViewById(R.id.channelItemAddSaveImage);
            image.setImageResource(R.drawable.ic_action_new);
            TextView text = (TextView)item.findViewById(R.id.channelItemAddSaveText);
            text.setText(item.getResources().getString(R.string.channel_grid_add_channel));
        }

		
        // Starts from the 0.8 scale that enterEditMode leaves behind, so there is no jump.
        // Fill-after holds the images at full size.
        ScaleAnimation scaleUpAnimation = new ScaleAnimation(
            CHANNEL_LOGO_SCALE_EDIT, CHANNEL_LOGO_SCALE_FULL,
            CHANNEL_LOGO_SCALE_EDIT, CHANNEL_LOGO_SCALE_FULL,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        scaleUpAnimation.setInterpolator(new DecelerateInterpolator());
        scaleUpAnimation.setDuration(CHANNEL_EDIT_DURATION);
        scaleUpAnimation.setFillEnabled(true);
        scaleUpAnimation.setFillAfter(true);

        for (ETVChannelInfo channel : pChannels) {
            if (channel.getId().equals("favorites") || channel.getId().equals("offline"))
            	continue;
            RelativeLayout layout = (RelativeLayout)findViewWithTag( channel.getTitle() );
            if (layout == null) {
                continue;
            }
            ImageView imageView = (ImageView)layout.findViewById(R.id.channelItemImage);
            if (imageView != null) {
                imageView.clearAnimation();
                imageView.startAnimation(scaleUpAnimation);			
            }
			
            final View channelRemove = layout.findViewById(R.id.channelItemRemove);
            if (channelRemove != null) {
                channelRemove.clearAnimation();
                // Each remove view gets its own fade because its end listener must hide that
                // particular view. A shared instance could only reference one of them.
                AlphaAnimation alphaAnimation = new AlphaAnimation(
                    CHANNEL_REMOVE_ALPHA_EDIT, CHANNEL_REMOVE_ALPHA_HIDDEN
                );
                alphaAnimation.setDuration(CHANNEL_EDIT_DURATION);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					
                    public void onAnimationStart(Animation animation) {
                    }
					
                    public void onAnimationRepeat(Animation animation) {
                    }
					
                    public void onAnimationEnd(Animation animation) {
                        // GONE is required here. Without fill-after, the view would snap back to
                        // full opacity when the fade ends.
                        channelRemove.setVisibility(android.view.View.GONE);
                    }
                });
                channelRemove.startAnimation(alphaAnimation);
            }			
        }
    }

    /**
     * Setter for the OnScrolledToEndListener so that the ETVGridView can 
     * notify whomever contains the view when the grid is scrolled to the
     * bottom of its scrollable length in landscape orientation.
     * @param pOnScrolledToEndListener Listener/callback to invoke when the 
     * grid is scrolled to the bottom of its scrollable length.
     */
    public void setOnScrolledToEndListener(final OnScrolledToEndListener pOnScrolledToEndListener) {
        // Passing null removes the listener; onScrollChanged checks for null before calling it.
        this.mOnScrolledToEndListener = pOnScrolledToEndListener;
    }
}
