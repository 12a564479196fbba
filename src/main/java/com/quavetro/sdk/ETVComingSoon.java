package com.quavetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.lang.ref.WeakReference;

/**
 * Shows a vertical "Up Next" card before playback: a channel logo, a page title and three video
 * titles, each invisible until it is animated. updateChannelInfo fills the texts and starts the
 * logo, either from a resource or after a download. The end of each animation starts the next:
 * logo, then page title, then either a pulse and changeChannel when the channel has no videos, or
 * the three titles one after another followed by a slide-out that hides the card and calls
 * startPlayback. Every listener holds the card through a WeakReference and does nothing once the
 * card has been collected.
 */
public class ETVComingSoon extends LinearLayout {
	private static final String TAG = "ETVComingSoon";
	private static final String TAG_CHANNEL_LOGO = "ETVCSchannelLogo";
	private static final String TAG_PAGE_TITLE = "ETVCSpageTitle";
	/**
	 * Three title slots. Index 0 to 2 is the full range that animateVideoTitle and the loop in
	 * updateChannelInfo may use.
	 */
	private static final String[] TAG_TITLES = { "ETVCStitle1", "ETVCStitle2", "ETVCStitle3" };

	private static final int LOGO_MARGIN = 20;
	private static final int LOGO_ANIMATE_IN_DURATION = 500;
	private static final int TRANSITION_OUT_DELAY = 1500;
	private static final int TRANSITION_OUT_DURATION = 150;

	/**
	 * One fifth of the screen height; at a height of 1920 it is 384, so the logo starts 384 + 20 =
	 * 404 px above its resting place.
	 */
	private int mLogoDimension;

	/**
	 * True while the logo animation runs, so a second call cannot restart it mid-flight. It is
	 * reset when the animation ends, so a later call can play it again.
	 */
	private boolean bLogoAnimated = false;
	/**
	 * Set by updateChannelInfo when the channel has no videos. Read when the page title animation
	 * ends, to choose between cancelPlayback and the title sequence.
	 */
	private boolean bNoVideos = false;
	/**
	 * Never cleared in the code shown, so the download branch of updateChannelInfo runs at most
	 * once for each card.
	 */
	private ETVDownloadImageTask mChannelLogoDownloader;

	public ETVComingSoon(Context pContext) {
		super(pContext);
		initComingSoon(pContext);
	}

	public ETVComingSoon(Context pContext, AttributeSet pAttrSet) {
		super(pContext, pAttrSet);
		initComingSoon(pContext);
	}

	public ETVComingSoon(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
		super(pContext, pAttrSet, pDefStyle);
		initComingSoon(pContext);
	}

	private void animateChannelLogo() {
		final ImageView channelLogoImageView = (ImageView) findViewWithTag(TAG_CHANNEL_LOGO);
		if (channelLogoImageView != null && !bLogoAnimated) {

			channelLogoImageView.setVisibility(View.VISIBLE);

			final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

			TranslateAnimation logoTranslateAnimation = new TranslateAnimation(0, 0,
					-(mLogoDimension + LOGO_MARGIN), 0);
			logoTranslateAnimation.setDuration(LOGO_ANIMATE_IN_DURATION);
			logoTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			// Fill-after keeps the logo at its final position instead of snapping back when the
			// animation ends.
			logoTranslateAnimation.setFillEnabled(true);
			logoTranslateAnimation.setFillAfter(true);
			logoTranslateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation pAnimation) {
					ETVComingSoon comingSoon = weakSelf.get();
					if (comingSoon != null) {
						// The flag is cleared before the next step so that a later call can
						// animate the logo again; then the chain moves on to the page title.
						comingSoon.bLogoAnimated = false;
						comingSoon.animatePageTitle();
					}
				}

				@Override
				public void onAnimationRepeat(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationStart(Animation pAnimation) {
					ETVComingSoon comingSoon = weakSelf.get();
					if (comingSoon != null) {
						comingSoon.bLogoAnimated = true;
					}
				}

			});
			channelLogoImageView.startAnimation(logoTranslateAnimation);
		}
	}

	private void animatePageTitle() {
		final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

		TextView pageTitle = (TextView) findViewWithTag(TAG_PAGE_TITLE);
		if (pageTitle != null) {

			// Passing true makes the children share the set's interpolator, and the set's duration
			// applies to both the scale and the translate.
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setFillEnabled(true);
			animationSet.setFillAfter(true);

			animationSet.setDuration(LOGO_ANIMATE_IN_DURATION);
			animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
			animationSet.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationRepeat(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationEnd(Animation pAnimation) {
					ETVComingSoon comingSoon = weakSelf.get();

					if (comingSoon != null) {
						if (comingSoon.bNoVideos) {
							comingSoon.cancelPlayback();
						} else {
							comingSoon.animateVideoTitle(0);
						}
					}
				}
			});

			// Grows from 25% to full size, pivoting on the horizontal centre of the top edge,
			// while the translate drops it the last 20 px into place.
			ScaleAnimation scAnim = new ScaleAnimation(0.25f, 1, 0.25f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
			animationSet.addAnimation(scAnim);

			TranslateAnimation trAnim = new TranslateAnimation(0, 0, -LOGO_MARGIN, 0);
			animationSet.addAnimation(trAnim);

			pageTitle.setVisibility(View.VISIBLE);
			pageTitle.startAnimation(animationSet);
		}
	}

	private void animateVideoTitle(final int pPosition) {
		if (ETVClient.getInstance().getDebugMode()) {
			Log.v(TAG, "animateVideoTitle: p=" + pPosition);
		}

		// pPosition must be 0, 1 or 2, or the array lookup throws; the end listener only ever
		// passes pPosition + 1 while pPosition is below 2.
		TextView title = (TextView) findViewWithTag(TAG_TITLES[pPosition]);
		if (title != null) {
			final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

			title.setVisibility(View.VISIBLE);
			// Starts one title width to the left, so the title slides in from beyond its own left
			// edge; if the view has not been laid out, its width is 0 and it does not move.
			TranslateAnimation translate = new TranslateAnimation(-title.getWidth(), 0, 0, 0);
			translate.setDuration(250);
			translate.setInterpolator(new AccelerateDecelerateInterpolator());

			translate.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationRepeat(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationEnd(Animation pAnimation) {
					ETVComingSoon comingSoon = weakSelf.get();

					if (comingSoon != null) {
						if (pPosition < 2) {
							comingSoon.animateVideoTitle(pPosition + 1);
						} else {
							comingSoon.transitionOutAndStartPlayback();
						}
					}
				}
			});

			// The first title waits 100 ms after the page title finishes, and each later title
			// waits 500 ms after the one before.
			if (pPosition == 0) {
				translate.setStartOffset(100);
			} else {
				translate.setStartOffset(500);
			}

			title.startAnimation(translate);
		}
	}

	private void cancelPlayback() {
		final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

		TextView pageTitle = (TextView) findViewWithTag(TAG_PAGE_TITLE);
		if (pageTitle != null) {
			Animation anim;

			// A short pulse to 120% about the centre, with overshoot, after a 500 ms pause. It
			// plays on "No Videos At This Time" before the channel is changed.
			anim = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(200);
			anim.setStartOffset(500);
			anim.setInterpolator(new OvershootInterpolator());

			// listen for the completion of the animation
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationRepeat(Animation pAnimation) {
					// do nothing
				}

				@Override
				public void onAnimationEnd(Animation pAnimation) {
					ETVComingSoon comingSoon = weakSelf.get();

					if (comingSoon != null) {
						ETVClient.getInstance().changeChannel();
					}

				}
			});

			pageTitle.startAnimation(anim);
		}
	}

	private void initComingSoon(Context pContext) {
		// setup this view
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setClickable(true);

		// Being clickable, the card consumes taps on itself; the listener only logs them, so they
		// do nothing.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View pV) {
				if (ETVClient.getInstance().getDebugMode()) {
					Log.d(TAG, "onClick: ignoring");
				}
			}
		});

		// The logo animation reads this value, so it is computed before the views are built.
		mLogoDimension = ETVClient.getInstance().getScreenHeight() / 5;

		// the logo
		ETVChannelLogoImageView logoImageView = new ETVChannelLogoImageView(pContext) {
			// Passes the height spec for both dimensions, so the logo is measured as a square
			// sized by its weighted height.
			public void onMeasure(int pW, int pH) {
				super.onMeasure(pH, pH);
			}
		};

		// The height comes from the weight; each of the five rows has weight 1, so they split the
		// card's height equally.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0);
		llp.setMargins(LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN);
		llp.weight = 1f;

		logoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		logoImageView.setTag(TAG_CHANNEL_LOGO);
		logoImageView.setLayoutParams(llp);
		logoImageView.setVisibility(View.INVISIBLE);
		this.addView(logoImageView);

		// the page title
		TextView pageTitle = new TextView(pContext);

		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		llp.weight = 1f;
		pageTitle.setLayoutParams(llp);
		pageTitle.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		pageTitle.setTag(TAG_PAGE_TITLE);
		pageTitle.setText("Up Next");
		pageTitle.setTypeface(ETVClient.getInstance().mTypeface);
		pageTitle.setVisibility(View.INVISIBLE);
		pageTitle.setTextSize(24);
		pageTitle.setTextColor(Color.WHITE);

		this.addView(pageTitle);

		// video titles
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		llp.weight = 1f;
		llp.setMargins(20, 20, 0, 0);

		TextView videoTitle = new TextView(pContext);
		videoTitle.setGravity(Gravity.NO_GRAVITY);
		videoTitle.setLayoutParams(llp);
		videoTitle.setPadding(10, 10, 10, 10);
		videoTitle.setTag(TAG_TITLES[0]);
		videoTitle.setTextColor(Color.WHITE);
		videoTitle.setTextSize(18);
		videoTitle.setTypeface(ETVClient.getInstance().mTypeface);
		videoTitle.setVisibility(View.INVISIBLE);

		this.addView(videoTitle);

		videoTitle = new TextView(pContext);
		videoTitle.setGravity(Gravity.NO_GRAVITY);
		videoTitle.setLayoutParams(llp);
		videoTitle.setPadding(10, 10, 10, 10);
		videoTitle.setTag(TAG_TITLES[1]);
		videoTitle.setTextColor(Color.WHITE);
		videoTitle.setTextSize(18);
		videoTitle.setTypeface(ETVClient.getInstance().mTypeface);
		videoTitle.setVisibility(View.INVISIBLE);

		this.addView(videoTitle);

		videoTitle = new TextView(pContext);
		videoTitle.setGravity(Gravity.NO_GRAVITY);
		videoTitle.setLayoutParams(llp);
		videoTitle.setPadding(10, 10, 10, 10);
		videoTitle.setTag(TAG_TITLES[2]);
		videoTitle.setTextColor(Color.WHITE);
		videoTitle.setTextSize(18);
		videoTitle.setTypeface(ETVClient.getInstance().mTypeface);
		videoTitle.setVisibility(View.INVISIBLE);

		this.addView(videoTitle);
	}

	@SuppressLint("NewApi")
	protected void transitionOutAndStartPlayback() {
		final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

		// After a 1500 ms hold, the card slides left by its full width in 150 ms.
		TranslateAnimation transitionOut = new TranslateAnimation(0, -this.getWidth(), 0, 0);
		transitionOut.setDuration(TRANSITION_OUT_DURATION);
		transitionOut.setInterpolator(new AccelerateDecelerateInterpolator());

		transitionOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation pAnimation) {
				// do nothing
			}

			@Override
			public void onAnimationRepeat(Animation pAnimation) {
				// do nothing
			}

			@Override
			public void onAnimationEnd(Animation pAnimation) {
				ETVComingSoon comingSoon = weakSelf.get();

				if (comingSoon != null) {
					// The card is hidden before playback starts, so it does not cover the player
					// once the slide-out ends.
					comingSoon.setVisibility(View.GONE);
					ETVClient.getInstance().startPlayback();
				}

			}
		});

		transitionOut.setStartOffset(TRANSITION_OUT_DELAY);

		this.startAnimation(transitionOut);

	}

	protected void updateChannelInfo(ETVChannelInfo pChannelInfo) {
		ImageView channelLogoImageView = (ImageView) findViewWithTag(TAG_CHANNEL_LOGO);

		final WeakReference<ETVComingSoon> weakSelf = new WeakReference<ETVComingSoon>(this);

		// A positive logo resource id wins over downloading, and the logo animates at once.
		if (pChannelInfo.getLogoResource() > 0 && channelLogoImageView != null
				&& this.getContext() != null && this.getContext().getResources() != null) {
			channelLogoImageView.setImageDrawable(this.getContext().getResources()
					.getDrawable(pChannelInfo.getLogoResource()));
			animateChannelLogo();
		} else if (channelLogoImageView != null && channelLogoImageView.getDrawable() == null
				&& mChannelLogoDownloader == null) {
			if (ETVClient.getInstance().getDebugMode()) {
				Log.v(TAG, "updateChannelInfo: downloading channel logo");
			}
			mChannelLogoDownloader = new ETVDownloadImageTask(channelLogoImageView);
			mChannelLogoDownloader.setCallback(new ETVDownloadImageTask.Callback() {
				@Override
				public void downloadCanceled() {
					// do nothing
				}

				@Override
				public void downloadComplete() {
					ETVComingSoon comingSoon = weakSelf.get();
					if (comingSoon != null) {
						comingSoon.animateChannelLogo();
					}
				}
			});
			mChannelLogoDownloader.execute(pChannelInfo.getLogoUrl());
		}

		// bNoVideos is only read after the logo finishes, so the flag and the text are ready
		// before the page title appears.
		if (pChannelInfo.getVideos().size() == 0) {
			TextView pageTitleTextView = (TextView) findViewWithTag(TAG_PAGE_TITLE);
			if (pageTitleTextView != null) {
				pageTitleTextView.setText("No Videos At This Time");
			}

			bNoVideos = true;
		}

		// Fills up to three slots from the current position; with position 4 and 6 videos, videos
		// 4 and 5 go into slots 0 and 1, and slot 2 keeps its previous text.
		for (int i = 0; i < 3; i++) {
			int videoNumber = i + pChannelInfo.getCurrentPosition();

			if (pChannelInfo.getVideos().size() > videoNumber) {
				TextView videoTitleTextView = (TextView) findViewWithTag(TAG_TITLES[i]);

				if (videoTitleTextView != null) {
					videoTitleTextView.setText(pChannelInfo.getVideos().get(videoNumber).getTitle());
				}
			}
		}
	}
}
