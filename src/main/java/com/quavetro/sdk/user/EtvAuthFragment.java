/*
 * Collects an email address and password, enables the submit button only while both pass
 * validation, and sends them as JSON to a register or login route chosen by the call-to-action
 * text. The text watchers keep mEmailAddress and mPassword up to date, onClick builds and sends
 * the request, and the response callbacks notify every listener in a static list shared by all
 * instances. mSubmitting blocks a second submission until a response or error arrives. The
 * password field also toggles between hidden and visible text when its right-hand icon is tapped.
 */
package com.quavetro.sdk.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.R;
import com.quavetro.sdk.tasks.ETVApiTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EtvAuthFragment extends Fragment implements View.OnClickListener {

    // TAG for debugging.
    private static final String TAG = "EtvAuthFragment";

    // API routes
    private static final String API_ROUTE_LOGIN = "https://accounts.vendor.example/api/login";
    private static final String API_ROUTE_REGISTER = "https://accounts.vendor.example/api/register";

    // Valid email pattern.
    private static final String EMAIL_PATTERN = "^[A-Za-z0-9_%+-]([A-Z0-9a-z._%+-]*[A-Za-z0-9_%+-])?@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";

    // Listeners
    public interface InteractionListener {
        public void onAuthSubmitted();
        public void onAuthSuccessful(String pEmailAddress);
        public void onAuthFailure();
    }
    /**
     * Static, so the same listeners are notified by every instance of this fragment and stay
     * registered until detachListener removes them.
     */
    private static final List<InteractionListener> mListeners = new ArrayList<InteractionListener>();

    // Variables
    private static Pattern mValidator = Pattern.compile(EMAIL_PATTERN);

    public static final String KEY_CTA = "cta";

    /**
     * The default "SIGN UP" selects the register route and adds a device id to the request; any
     * other value selects the login route. The comparison is exact, so "Sign up" would log in.
     */
    private String mCta = "SIGN UP";
    private String mEmailAddress;
    private String mPassword;
    /**
     * Set when a request is sent and cleared by either response callback; while set, further
     * submit clicks are only logged.
     */
    private boolean mSubmitting = false;


    public EtvAuthFragment() {
        super();
        // Keeps this instance across configuration changes, so the stored email, password and
        // mSubmitting survive while the views are rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);

        // Saved state takes precedence; without the key there, the arguments are read.
        if (pSavedState != null && pSavedState.containsKey(KEY_CTA)) {
            mCta = pSavedState.getString(KEY_CTA);
        } else if (this.getArguments() != null && this.getArguments().containsKey(KEY_CTA)) {
            // Check for any passed arguments.
            mCta = this.getArguments().getString(KEY_CTA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        View view = pInflater.inflate(R.layout.fragment_auth, pContainer, false);
        if (view != null) {
            // Setup button.
            final Button submit = (Button) view.findViewById(R.id.authSubmit);
            if (submit != null) {
                // Update button text.
                submit.setText(mCta);

                submit.setOnClickListener(this);
                if (ETVClient.getInstance() != null) {
                    submit.setTypeface(ETVClient.getInstance().mTypeface);
                }

                // Determine if the button should be enabled or disabled.
                if (isValidEmail(mEmailAddress) && isValidPassword(mPassword)) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
            }

            // Setup password form field.
            final EditText password = (EditText) view.findViewById(R.id.authPassword);
            if (password != null) {
                if (ETVClient.getInstance() != null) {
                    password.setTypeface(ETVClient.getInstance().mTypeface);
                }
                password.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing.
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Tests the new password text together with the stored email, then stores
                        // the password; the email watcher does the mirror image, so the button is
                        // enabled only when both fields are valid.
                        if (isValidPassword(s.toString()) && isValidEmail(mEmailAddress)) {
                            submit.setEnabled(true);
                        } else {
                            submit.setEnabled(false);
                        }
                        mPassword = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing.
                    }
                });
                password.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Handle toggling of password visibility.
                        boolean handled = false;

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Index 2 of the compound drawables is the right-hand one; a touch
                            // release whose raw X lies within that drawable's width of the field's
                            // right edge counts as a tap on the icon.
                            if (event.getRawX() >= (password.getRight() - password.getCompoundDrawables()[2].getBounds().width())) {
                                // Switch the icon and the inputType of the password field
                                Drawable drawable = password.getCompoundDrawables()[2];
                                Drawable newDrawable;
                                // Requires all bits of the visible-password variation, since the
                                // hidden variation shares some of them and a single-bit test could
                                // not tell the two apart.
                                if ((password.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) { // Already visible
                                    newDrawable = password.getContext().getResources().getDrawable(R.drawable.ic_form_input_password_show_off);
                                    // The text class is set again with the variation because
                                    // setInputType replaces the whole type.
                                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                } else {
                                    newDrawable = password.getContext().getResources().getDrawable(R.drawable.ic_form_input_password_show_on);
                                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                }
                                // setCompoundDrawables draws each drawable with its own bounds, so
                                // the new icon takes the old one's bounds to appear at the same
                                // size and place.
                                newDrawable.setBounds(drawable.getBounds());
                                password.setCompoundDrawables(password.getCompoundDrawables()[0], password.getCompoundDrawables()[1],
                                        newDrawable, password.getCompoundDrawables()[3]);
                                password.postInvalidate();
                                // Returning true consumes the release, so the field's own touch
                                // handling does not also run for an icon tap.
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
            }

            // Setup email form field.
            final EditText email = (EditText) view.findViewById(R.id.authEmail);
            if (email != null) {
                if (ETVClient.getInstance() != null) {
                    email.setTypeface(ETVClient.getInstance().mTypeface);
                }
                email.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing.
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (isValidPassword(mPassword) && isValidEmail(s.toString())) {
                            submit.setEnabled(true);
                        } else {
                            submit.setEnabled(false);
                        }
                        // Stored after the check, for use by the password watcher and the request
                        // body.
                        mEmailAddress = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing.
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The click is ignored, apart from a log entry, when either the clicked view or this
        // fragment's root view is missing.
        if (view == null || this.getView() == null) {
            Log.e(TAG, "Missing view.");
        } else {
            if (view.getId() == R.id.authSubmit) {
                if (mSubmitting) {
                    Log.e(TAG, "Already submitting");
                } else {
                    // Enable submission mode.
                    enableSubmissionMode();

                    // Notify listeners that user has submitted.
                    for (InteractionListener listener : mListeners) {
                        listener.onAuthSubmitted();
                    }

                    // Authenticate via the API.
                    if (ETVClient.isDebugEnabled()) {
                        Log.d(TAG, "Submitting email address and password to Acmevision.");
                    }

                    // The response callbacks hold only a weak reference, so a pending request does
                    // not keep the fragment alive; if it has been collected, the callbacks do
                    // nothing and no listener is notified.
                    final WeakReference<EtvAuthFragment> weakSelf = new WeakReference<EtvAuthFragment>(this);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("email", mEmailAddress);
                        data.put("password", mPassword);
                        if (mCta.equals("SIGN UP")) {
                            data.put("device_id", EtvUtils.getUniqueId(this.getActivity()));
                        }
                    } catch (JSONException e) {
                        // Should never reach this part of the code.
                        for (InteractionListener listener : mListeners) {
                            listener.onAuthFailure();
                        }
                        return;
                    }
                    ETVApiTask apiTask = new ETVApiTask(data.toString());
                    apiTask.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
                        @Override
                        public void onApiResponse(Map<String, Object> response) {
                            // Submission mode is cleared first so a later click can submit again,
                            // then every listener receives the email held by the surviving
                            // fragment.
                            EtvAuthFragment self = weakSelf.get();
                            if (self != null) {
                                // Disable submission mode.
                                self.disableSubmissionMode();

                                // Notify listeners of success.
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, "Success.");
                        }
                                for (InteractionListener listener : mListeners) {
                                    listener.onAuthSuccessful(self.mEmailAddress);
                                }
                            }
                        }

                        @Override
                        public void onApiError(Map<String, Object> error) {
                            // Mirrors the success path but reports failure, whatever the error map
                            // holds.
                            EtvAuthFragment self = weakSelf.get();
                            if (self != null) {
                                // Disable submission mode.
                                self.disableSubmissionMode();

                                // Notify listeners of failure.
                                if (ETVClient.isDebugEnabled()) {
                                    Log.d(TAG, "Failure.");
                                }
                                for (InteractionListener listener : mListeners) {
                                    listener.onAuthFailure();
                                }
                                // The same toast is shown for any API error, whatever its cause,
                                // while the fragment is still in its activity.
                                if (self.getActivity() != null) {
                                    Toast.makeText(self.getActivity(), "Incorrect email or password.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    // Same test as for the device id: "SIGN UP" posts to the register route,
                    // anything else to the login route.
                    if (mCta.equals("SIGN UP")) {
                        apiTask.execute(API_ROUTE_REGISTER);
                    } else {
                        apiTask.execute(API_ROUTE_LOGIN);
                    }
                }
            }
        }
    }

    public static void attachListener(InteractionListener pListener) {
        // The contains check keeps a listener from being added twice, so each attached listener is
        // called once per event.
        if (!mListeners.contains(pListener)) {
            mListeners.add(pListener);
        }
    }

    public static void detachListener(InteractionListener pListener) {
        // Removes the first matching entry; detaching a listener that was never attached does
        // nothing.
        if (mListeners.contains(pListener)) {
            mListeners.remove(pListener);
        }
    }

    private void disableSubmissionMode() {
        mSubmitting = false;
    }

    private void enableSubmissionMode() {
        mSubmitting = true;
    }

    /**
     * Null yields false without touching the pattern; otherwise the whole string must match, not
     * just a part of it.
     */
    public static boolean isValidEmail(String pEmailAddress) {
        boolean result = false;

        if (pEmailAddress != null) {
            Matcher matcher = mValidator.matcher(pEmailAddress);
            result = matcher.matches();
        }

        return result;
    }

    public static boolean isValidPassword(String pPassword) {
        // Any non-empty string passes, including one made only of spaces; null and "" fail.
        return pPassword != null && pPassword.length() > 0;
    }
}
