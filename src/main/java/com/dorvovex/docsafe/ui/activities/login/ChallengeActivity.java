/*
 * Collects an SMS code or a passphrase and submits it through the session tasks. The challenge
 * type, optional new phone number and safe-switch flag come from the intent on first creation and
 * from saved state after recreation. onCreate sets labels and tracking per type. onSessionInit
 * wires the buttons and, for SMS safe access, requests the first SMS. The validate button and the
 * keyboard send action both submit to authCallback, which finishes, possibly opening the next
 * screen, or clears the input for another try. Leaving drops the session except in safe-switch or
 * phone-registration flows.
 */
package com.dorvovex.docsafe.ui.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.AuthMethod;
import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.ServiceTaskBase;
import unnamed.SessionTasks;

public final class ChallengeActivity extends SessionBaseActivity {

	/**
	 * On success it sets RESULT_OK and always finishes. When finishOnSuccess is false it first
	 * starts the screen chosen by the navigation helper, unless this is a safe switch and that
	 * screen is HomeActivity.
	 */
	private final ServiceTaskBase.SuccessCallback authCallback = new ServiceTaskBase.SuccessCallback() {

		@Override
		public final void onSuccess() {
			hideProgress();
			setResult(RESULT_OK);
			if (!finishOnSuccess) {
				final Intent intent = navigationHelper.buildIntent(sessionProvider.getSession(), sessionProvider.isTokenEmpty(), ChallengeActivity.this);
				if (intent != null) {
					intent.putExtra("EXTRA_IS_SAFE_SWITCH", isSafeSwitch);
					// FLAG_ACTIVITY_FORWARD_RESULT hands the result target of this activity to the
					// new one, because this activity finishes right after starting it.
					intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					if (!isSafeSwitch || !intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
						startActivity(intent);
					}
				}
			}
			finish();
		}

		@Override
		public final void onError(final DocsafeError error) {
			hideProgress();
			ChallengeActivity.super.onError(error);
			// The input is cleared and validate re-enabled so a new code can be entered. The
			// failure is tracked under the passphrase or 2FA process according to challengeType.
			codeInput.setText(null);
			validateButton.setEnabled(true);

			if (AuthMethod.PASSPHRASE.equals(challengeType)) {
				siteCatalystHelper.trackProcessFailed("enterPassphrase");
			}
			else {
				siteCatalystHelper.trackProcessFailed("enter2FAChallenge");
			}
		}
	};
	/**
	 * Used only for code requests: progress is hidden in both outcomes and errors go to the base
	 * handler, with no other state changed.
	 */
	private final ServiceTaskBase.SuccessCallback smsCallback = new ServiceTaskBase.SuccessCallback() {

		@Override
		public final void onSuccess() {
			hideProgress();
		}

		@Override
		public final void onError(final DocsafeError error) {
			ChallengeActivity.super.onError(error);
			hideProgress();
		}
	};

	@Inject
	private LoginTasks phoneRegistrationService;
	@Inject
	private SessionTasks authService;

	private AuthMethod challengeType;
	private EditText codeInput;
	private TextView validateButton;
	private boolean finishOnSuccess;
	private TextView explanationText;
	private TextView newSmsButton;
	/**
	 * Starts false on every creation, including recreation, since onSaveInstanceState does not
	 * store it.
	 */
	private boolean smsSent;
	private String newPhoneNumber;
	private boolean isSafeSwitch;

	/**
	 * v is null when called from onSessionInit, so the keyboard is hidden only after a real tap.
	 * Safe access requests a code for the session, and phone registration registers newPhoneNumber
	 * again. Callers reach this only for the two SMS types.
	 */
	private void resendCode(final View v) {
		if (v != null) {
			uiHelper.hideKeyboard(v);
		}

		showProgress();

		if (AuthMethod.SMS_SAFE_ACCESS.equals(challengeType)) {
			authService.requestSmsCode(smsCallback);
		}
		else if (AuthMethod.SMS_PHONE_REGISTRATION.equals(challengeType)) {
			phoneRegistrationService.registerMobileNumber(newPhoneNumber, smsCallback);
		}
	}

	/**
	 * Invalidates the session unless this is a safe switch or a phone registration. For example,
	 * SMS_SAFE_ACCESS without the safe-switch flag drops the session, while SMS_PHONE_REGISTRATION
	 * keeps it.
	 */
	private void dropSessionOnExit() {
		if (!isSafeSwitch && !AuthMethod.SMS_PHONE_REGISTRATION.equals(challengeType)) {
			sessionProvider.invalidate();
		}
	}

	@Override
	protected final void onSessionInit() {
		if (AuthMethod.SMS_SAFE_ACCESS.equals(challengeType) && !smsSent) {
			resendCode(null);
			smsSent = true; // make sure the request is not triggered more than one time on activity start
		}

		// The resend listener is set only for the SMS types; for PASSPHRASE the button is hidden
		// in onCreate.
		if (AuthMethod.SMS_SAFE_ACCESS.equals(challengeType) || AuthMethod.SMS_PHONE_REGISTRATION.equals(challengeType)) {
			newSmsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					resendCode(v);
				}
			});
		}

		if (AuthMethod.PASSPHRASE.equals(challengeType)) {
			// Passphrases use masked text input, and every other type uses numeric input.
			codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else {
			codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
				uiHelper.hideKeyboard(v);
				validateButton.setEnabled(false);
				showProgress();

				if (AuthMethod.PASSPHRASE.equals(challengeType)) {
					authService.sendPassphrase(codeInput.getText().toString(), authCallback);
					siteCatalystHelper.trackProcessConfirmed("enterPassphrase");
				}
				else {
					authService.submitSmsCode(codeInput.getText().toString(), authCallback);
					siteCatalystHelper.trackProcessConfirmed("enter2FAChallenge");
				}
			}
		});

		// Mirrors the validate button for the keyboard send action. It returns true to consume
		// that action and false for any other action, so default handling runs.
		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					uiHelper.hideKeyboard(view);
					validateButton.setEnabled(false);
					showProgress();

					if (AuthMethod.PASSPHRASE.equals(challengeType)) {
						authService.sendPassphrase(codeInput.getText().toString(), authCallback);
						siteCatalystHelper.trackProcessConfirmed("enterPassphrase");
					}
					else {
						authService.submitSmsCode(codeInput.getText().toString(), authCallback);
						siteCatalystHelper.trackProcessConfirmed("enter2FAChallenge");
					}
					return true;
				}

				return false;
			}
		});
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			dropSessionOnExit();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed() {
		// The session is dropped before the base class handles back, which differs from
		// AgbActivity's order.
		dropSessionOnExit();
		super.onBackPressed();
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge);
		requestRefresh();

		validateButton = (TextView) findViewById(R.id.validate_auth_code);
		codeInput = (EditText) findViewById(R.id.text_auth_code);
		explanationText = (TextView) findViewById(R.id.text_auth_challenge_explanation);
		newSmsButton = (TextView) findViewById(R.id.new_sms_code);

		// The saved bundle uses the same keys that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			// valueOf throws if the type extra is missing or not an AuthMethod name, so callers
			// must always supply it.
			challengeType = AuthMethod.valueOf(getIntent().getExtras().getString("EXTRA_CHALLENGE_TYPE"));
			newPhoneNumber = getIntent().getExtras().getString("EXTRA_NEW_PHONENUMBER");
			isSafeSwitch = getIntent().getExtras().getBoolean("EXTRA_IS_SAFE_SWITCH", false);
		}
		else {
			challengeType = AuthMethod.valueOf(savedInstanceState.getString("EXTRA_CHALLENGE_TYPE"));
			isSafeSwitch = savedInstanceState.getBoolean("EXTRA_IS_SAFE_SWITCH", false);
			newPhoneNumber = savedInstanceState.getString("EXTRA_NEW_PHONENUMBER");
		}

		// Always read from the intent, even on recreation; the value saved under the same key is
		// not read back.
		finishOnSuccess = getIntent().getExtras().getBoolean("FINISH_ON_SUCCESS", false);

		if (AuthMethod.PASSPHRASE.equals(challengeType)) {
			newSmsButton.setVisibility(View.GONE);
			setAppBarTitle(getString(R.string.passphrase_auth_title_label));
			explanationText.setText(R.string.passphrase_auth_detail_label);
			codeInput.setHint(R.string.passphrase_auth_code_field_placeholder);
			validateButton.setText(R.string.passphrase_auth_validate_button_title);

			siteCatalystHelper.trackProcessStarted("enterPassphrase");
		}
		else {
			newSmsButton.setVisibility(View.VISIBLE);
			setAppBarTitle(getString(R.string.sms_auth_title_label));
			codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			codeInput.setHint(R.string.sms_auth_code_field_placeholder);
			validateButton.setText(R.string.sms_auth_validate_sms_code_bar_button_title);

			siteCatalystHelper.trackProcessStarted("enter2FAChallenge");

			if (AuthMethod.SMS_SAFE_ACCESS.equals(challengeType)) {
				// The explanation shows the mobile number of the session's current user, while
				// registration shows the new number being registered.
				explanationText.setText(String.format(getString(R.string.sms_auth_detail_label_safeaccess), sessionProvider.getSession().getCurrentUser().getMobile()));
			}
			else if (AuthMethod.SMS_PHONE_REGISTRATION.equals(challengeType)) {
				explanationText.setText(String.format(getString(R.string.sms_auth_detail_label_mobile_registration), newPhoneNumber));
			}
		}
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// name() round-trips through AuthMethod.valueOf in onCreate.
		outState.putString("EXTRA_CHALLENGE_TYPE", challengeType.name());
		outState.putString("EXTRA_NEW_PHONENUMBER", newPhoneNumber);
		outState.putBoolean("EXTRA_IS_SAFE_SWITCH", isSafeSwitch);
		outState.putBoolean("FINISH_ON_SUCCESS", finishOnSuccess);
	}
}
