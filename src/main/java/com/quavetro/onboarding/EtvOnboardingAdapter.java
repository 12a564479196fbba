/*
 * Supplies `ViewPager` pages from an array of layout ids. Position 0 is a choices page: four
 * images pop in one after another, and commute, work and home checkboxes and labels report their
 * state to a weakly held `InteractionListener`. Every other position is an email page. On it, a
 * banner shows `mMessage`, a regex check on each edit enables the submit or accept button, and
 * submitting sends the stored address through `ETVMainActivity` and notifies the listener.
 * `setScreens` and `setInteractionListener` must be called before pages are shown or clicked.
 */
package com.quavetro.onboarding;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavetro.ETVApplication;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.tasks.ETVApiTask;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EtvOnboardingAdapter extends PagerAdapter implements View.OnClickListener {
  private static final String EMAIL_PATTERN = "^[A-Za-z0-9_%+-]([A-Z0-9a-z._%+-]*[A-Za-z0-9_%+-])?@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";
  private Pattern validator = Pattern.compile(EMAIL_PATTERN);
  /**
   * Holds the last field value that matched; an invalid edit leaves the previous valid value in
   * place. It is null until a valid entry is typed, and `mSubmitListener` sends whatever it holds.
   */
  private String emailAddress;
  private int[] mScreens;
  private String mMessage;
  private String mButtonText;
  /**
   * Null until `setInteractionListener` is called. The click handlers dereference it directly.
   */
  private WeakReference<InteractionListener> mInteractionListener;

  /**
   * Acts only when the clicked view's context is an `ETVMainActivity`. The listener is notified as
   * soon as the request is issued, not when the response arrives; the response only picks which
   * toast appears.
   */
  private final View.OnClickListener mSubmitListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if(v.getContext() != null) {
        if(v.getContext() instanceof ETVMainActivity) {
          ((ETVMainActivity) v.getContext()).submitEmailAddress(emailAddress, new ETVApiTask.ApiResponseHandler() {
            @Override
            public void onApiResponse(Map<String, Object> data) {
              Toast.makeText(v.getContext(), "Thanks for signing up!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiError(Map<String, Object> data) {
              Toast.makeText(v.getContext(), "There was an error processing your email, please try again later!", Toast.LENGTH_SHORT).show();
            }
          });
          InteractionListener listener = mInteractionListener.get();
          if (listener != null) {
            listener.onSubmittedEmail(emailAddress);
          }
        }

      }
    }
  };

  public EtvOnboardingAdapter() {  }

  @Override
  public int getCount() {
    // No screens set means no pages, so `instantiateItem` is never asked for an index into a null
    // array.
    return mScreens == null ? 0 : mScreens.length;
  }

  @Override
  public boolean isViewFromObject(View v, Object o) {
    // The page object returned by `instantiateItem` is the inflated view itself, so identity is
    // the whole test.
    return v == o;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View layout = null;

    if(container != null) {
      Context context = container.getContext();

      if (context != null) {
        // Inflating with a null parent and then calling `addView` means the layout root's XML
        // `layout_` attributes are not applied.
        layout = LayoutInflater.from(context).inflate(mScreens[position], null);
      }

      if (layout != null) {
        container.addView(layout);

        // Only the first page is treated as the choices page; every later position is wired as an
        // email page.
        if (position == 0) {
          ScaleAnimation scaleAnim;

          ImageView image;
          image = (ImageView) layout.findViewById(R.id.onboardingOfflineSubway);

          if(image != null) {
            image.setVisibility(View.VISIBLE);
            // Each image scales from 0 to full size about its own centre over 600 ms, and the
            // overshoot briefly grows it past full size. Start offsets of 500, 650, 800 and 950 ms
            // stagger the four by 150 ms, so the last finishes at 1550 ms.
            scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setStartOffset(500);
            scaleAnim.setDuration(600);
            scaleAnim.setInterpolator(new OvershootInterpolator());
            image.startAnimation(scaleAnim);
          }

          image = (ImageView) layout.findViewById(R.id.onboardingOfflineBoat );
          if(image != null) {
            image.setVisibility(View.VISIBLE);
            scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setStartOffset(650);
            scaleAnim.setDuration(600);
            scaleAnim.setInterpolator(new OvershootInterpolator());
            image.startAnimation(scaleAnim);
          }

          image = (ImageView) layout.findViewById(R.id.onboardingOfflineBus  );

          if(image != null) {
            image.setVisibility(View.VISIBLE);
            scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setStartOffset(800);
            scaleAnim.setDuration(600);
            scaleAnim.setInterpolator(new OvershootInterpolator());
            image.startAnimation(scaleAnim);
          }

          image = (ImageView) layout.findViewById(R.id.onboardingOfflinePlane);

          if(image != null) {
            image.setVisibility(View.VISIBLE);
            scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setStartOffset(950);
            scaleAnim.setDuration(600);
            scaleAnim.setInterpolator(new OvershootInterpolator());
            image.startAnimation(scaleAnim);
          }

          View choice;

          {
            // Each checkbox and its text label share this adapter's `onClick`, which tells them
            // apart by tag and view type.
            choice = layout.findViewById(R.id.onboardingCommuteCheckbox);
            if(choice != null) {
              choice.setOnClickListener(this);
            }
            choice = layout.findViewById(R.id.onboardingWorkCheckbox);
            if(choice != null) {
              choice.setOnClickListener(this);
            }

            choice = layout.findViewById(R.id.onboardingHomeCheckbox);
            if(choice != null) {
              choice.setOnClickListener(this);
            }

            choice = layout.findViewById(R.id.onboardingCommute);
            if(choice != null) {
              choice.setOnClickListener(this);
            }
            choice = layout.findViewById(R.id.onboardingWork  );
            if(choice != null) {
              choice.setOnClickListener(this);
            }

            choice = layout.findViewById(R.id.onboardingHome  );
            if(choice != null) {
              choice.setOnClickListener(this);
            }
          }
        } else {
          final Button reject = (Button) layout.findViewById(R.id.onboardingEmailNo);
          if(reject != null) {
            reject.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                InteractionListener listener = mInteractionListener.get();
                if (listener != null) {
                  listener.onRejectEmail();
                }
              }
            });
          }

          final Button submitButton = (Button) layout.findViewById(R.id.onboardingEmailSubmit);

          if(submitButton != null) {
            // `mTypeface` is read from a static field of `ETVMainActivity`, so it must already be
            // set when the page is built.
            submitButton.setTypeface(ETVMainActivity.mTypeface);
            submitButton.setOnClickListener(mSubmitListener);
          }

          final EtvTextView emailBanner = (EtvTextView) layout.findViewById(R.id.onboardingEmailBanner);
          if(emailBanner != null) {
            emailBanner.setText(mMessage);
          }

          final EditText emailEditText = (EditText) layout.findViewById(R.id.onboardingEmail);
          final Button acceptBtn = (Button) layout.findViewById(R.id.onboardingEmailYes);

          if(emailEditText != null) {
            ETVApplication.log("EtvOnboardingAdapter", "Adding text changed listener to email field");
            emailEditText.setTypeface(ETVMainActivity.mTypeface);
            emailEditText.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                  boolean valid = emailAddressIsValid(s.toString());
                  if(submitButton != null) {

                    if(valid) {
                      emailAddress = s.toString();
                    }

                    submitButton.setEnabled(valid);
                  } else if(acceptBtn != null) {
                    if(valid) {
                      emailAddress = s.toString();
                    }
                    acceptBtn.setEnabled(valid);
                  }
                } else {
                  // Empty text disables the button without running the regex, and `emailAddress`
                  // keeps its earlier value.
                  if(submitButton != null) {
                    submitButton.setEnabled(false);
                  } else if(acceptBtn != null) {
                    acceptBtn.setEnabled(false);
                  }
                }
              }
            });
          }

          if(acceptBtn != null) {
            acceptBtn.setText(mButtonText);
            // The first click turns the accept button into a disabled SUBMIT button, hides the
            // reject button and shows the email field. It then swaps its own listener for
            // `mSubmitListener`, so the next click submits. On pages without a separate submit
            // button, the email watcher re-enables it once valid text is typed.
            acceptBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                acceptBtn.setText("SUBMIT");
                acceptBtn.setEnabled(false);
                reject.setVisibility(View.GONE);
                emailEditText.setVisibility(View.VISIBLE);
                acceptBtn.setOnClickListener(mSubmitListener);
              }
            });
          }
        }
      }
    }
    return layout;
  }

  private boolean emailAddressIsValid(String email) {
    // `matches()` requires the whole string to fit the pattern, so text around a valid address
    // still fails.
    Matcher m = validator.matcher(email);

    return m.matches();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The check mirrors `instantiateItem`, which returns either an inflated `View` or null.
    if(object instanceof View) {
      container.removeView((View) object);
    }
  }

  /**
   * Routes clicks by the string tags "commute", "work" and "home". A checkbox click reports the
   * state the checkbox has already toggled to. A label click finds the matching checkbox in the
   * same parent, toggles it and reports the new state, so label and checkbox must share a parent.
   * With no listener or no tag, the click is ignored.
   */
  @Override
  public void onClick(View view) {
    InteractionListener listener = mInteractionListener.get();

    if(listener != null && view.getTag() != null) {
      ViewGroup parent = (ViewGroup) view.getParent();

      if(parent != null) {
        if(view.getTag().equals("commute")) {
          if(view instanceof CheckBox) {
            listener.onCheckedCommute(((CheckBox) view).isChecked());
          } else {
            CheckBox checkBox = (CheckBox) parent.findViewById(R.id.onboardingCommuteCheckbox);

            if (checkBox != null) {
              checkBox.toggle();
              listener.onCheckedCommute(checkBox.isChecked());
            }
          }
        } else if(view.getTag().equals("work")) {
          if(view instanceof CheckBox) {
            listener.onCheckedWork(((CheckBox) view).isChecked());
          } else {
            CheckBox checkBox = (CheckBox) parent.findViewById(R.id.onboardingWorkCheckbox);

            if (checkBox != null) {
              checkBox.toggle();
              listener.onCheckedWork(checkBox.isChecked());
            }
          }
        } else if(view.getTag().equals("home")) {
          if(view instanceof CheckBox) {
            listener.onCheckedHome(((CheckBox) view).isChecked());
          } else {
            CheckBox checkBox = (CheckBox) parent.findViewById(R.id.onboardingHomeCheckbox);

            if (checkBox != null) {
              checkBox.toggle();
              listener.onCheckedHome(checkBox.isChecked());
            }
          }
        }
      }
    }
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  public void setButtonText(String buttonText) {
    mButtonText = buttonText;
  }

  public void setInteractionListener(InteractionListener listener) {
    // Only a weak reference is kept, so the caller must hold the listener strongly for callbacks
    // to keep arriving.
    this.mInteractionListener = new WeakReference<>(listener);
  }

  public void setScreens(int[] screens) {
    this.mScreens = screens;
    // Notifying makes the pager re-read `getCount` and rebuild its pages for the new array.
    this.notifyDataSetChanged();
  }

  public int[] getScreens() {
    return this.mScreens;
  }

  public String getMessage() {
    return this.mMessage;
  }

  public String getButtonText() {
    return this.mButtonText;
  }

  /**
   * Implemented by the pager's owner; receives choice toggles and the email page's submit and
   * reject actions.
   */
  protected interface InteractionListener {
    void onCheckedCommute(boolean isChecked);
    void onCheckedWork(boolean isChecked);
    void onCheckedHome(boolean isChecked);
    void onSubmittedEmail(String emailAddress);
    void onRejectEmail();
  }
}
