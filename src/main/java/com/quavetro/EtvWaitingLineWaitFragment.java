/*
 * Shows an email entry screen whose submit button is enabled only while the typed text matches a
 * regex, with the last matching text kept in emailAddress. A value given through setEmailAddress
 * before the view is built fills in the field and can enable the button at once. Submit hands
 * emailAddress to the hosting ETVMainActivity, which must be the view's context. The reply from
 * that call is shown as a toast for success or for error.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.tasks.ETVApiTask;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EtvWaitingLineWaitFragment extends Fragment {

	private static final String EMAIL_PATTERN = "^[A-Za-z0-9_%+-]([A-Z0-9a-z._%+-]*[A-Za-z0-9_%+-])*@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";

	/**
	 * Holds the last address that passed validation in the text watcher, or the value given to
	 * setEmailAddress; submit sends this value.
	 */
	private String emailAddress;

	private Pattern validator;

	public EtvWaitingLineWaitFragment() {
		// The pattern is compiled once per instance, so each check in emailAddressIsValid only
		// creates a matcher.
		validator = Pattern.compile(EMAIL_PATTERN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.waiting_wait_, null);

		final WeakReference<EtvWaitingLineWaitFragment> selfRef = new WeakReference<EtvWaitingLineWaitFragment>(
				this);

		if (view != null) {
			// The cast requires the fragment to be hosted by ETVMainActivity; the screen width
			// sizes the email container below.
			int screenWidth = ((ETVMainActivity) view.getContext())
					.getScreenWidth();
			final Button submit = (Button) view
					.findViewById(R.id.waitingWaitSubmit);
			if (submit != null) {
				// The button is enabled here only for a valid prefilled address; otherwise it
				// keeps its layout state until the first edit.
				if (emailAddress != null) {
					if (emailAddressIsValid(emailAddress)) {
						submit.setEnabled(true);
					}
				}
				submit.setTypeface(ETVMainActivity.mTypeface);
				// The click sends whatever emailAddress holds when it happens, not a fresh read of
				// the field's text.
				submit.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(final View v) {
						((ETVMainActivity) v.getContext()).submitEmailAddress(
								emailAddress,
								new ETVApiTask.ApiResponseHandler() {
									@Override
									public void onApiResponse(
											Map<String, Object> params) {
										Toast.makeText(v.getContext(),
												"You should get a confirmation email soon!",
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onApiError(
											Map<String, Object> params) {
										Toast.makeText(
												v.getContext(),
												"There was an error processing your email, please try again later!",
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				});
			}
			final EtvTextView back = (EtvTextView) view
					.findViewById(R.id.waitingWaitBack);
			if (back != null) {
				back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ETVMainActivity) v.getContext()).onBackPressed();
					}

				});
			}
			final LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.waitingWaitEmailContainer);
			if (layout != null) {
				android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) layout
						.getLayoutParams();
				// The container takes 60 percent of the screen width, so 1080 px gives 648 px.
				lp.width = (int) (screenWidth * .6f);
			}
			final EditText email = (EditText) view
					.findViewById(R.id.waitingWaitEmail);
			if (email != null) {
				if (emailAddress != null) {
					email.setText(emailAddress);
				}
				email.setTypeface(ETVMainActivity.mTypeface);
				email.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Through the weak reference, the watcher does nothing once the fragment
						// has been collected.
						EtvWaitingLineWaitFragment self = selfRef.get();
						if (self != null) {
							// Empty or non-matching text disables submit, and only matching text
							// updates emailAddress, so typing here never stores an address that
							// failed the pattern.
							if (s.length() > 0 && submit != null) {
								if (emailAddressIsValid(s.toString())) {
									emailAddress = s.toString();
									submit.setEnabled(true);
								} else {
									submit.setEnabled(false);
								}
							} else {
								if (submit != null) {
									submit.setEnabled(false);
								}
							}
						}
					}
				});
			}
		}
		return view;
	}

	/**
	 * To take effect, this must be called before onCreateView, which fills in the field and sets
	 * the button state.
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	private boolean emailAddressIsValid(final String pEmail) {
		Matcher matcher = validator.matcher(pEmail);
		return matcher.matches();
	}
}
