/*
 * Lets the user enter a mobile number and registers it, then hands the SMS challenge to
 * ChallengeActivity and passes that screen's result back to its own caller. onSessionInit
 * pre-fills the field with the current user's number. It wires both the register button and the
 * keyboard send action to registerClickListener, which checks the number's prefix before calling
 * the registration service. registrationCallback starts the challenge on success or re-enables the
 * button on error. onActivityResult then finishes with whatever result code the challenge
 * returned.
 */
package com.dorvovex.docsafe.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.login.ChallengeActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.AuthMethod;
import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.ServiceTaskBase;

public class MobileRegistrationActivity extends SessionBaseActivity {

    private String phoneNumber;

    @Inject
    private LoginTasks registrationService;

    private TextView registerButton;
    private EditText phoneNumberInput;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_registration);
        setAppBarTitle(getString(R.string.mobile_registration_title));
    }

    @Override
    protected final void onSessionInit() {
        this.registerButton = (TextView) findViewById(R.id.register_mobile_number);
        this.phoneNumberInput = (EditText) findViewById(R.id.text_mobile_number);
        phoneNumberInput.setText(sessionProvider.getSession().getCurrentUser().getMobile());
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The listener never reads its view argument, so passing null lets the
                    // keyboard's send action run the same check and request as a tap.
                    registerClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });
        registerButton.setOnClickListener(registerClickListener);

    }

    /**
     * Field initializers run during construction, before onSessionInit, so this listener already
     * exists when it is attached there.
     */
    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            phoneNumber = phoneNumberInput.getText().toString();
            // Only the first character is checked: "0123" or "+123" pass, while an empty field or
            // "123" shows the format error and sends nothing.
            if (!(phoneNumber.startsWith("0") || phoneNumber.startsWith("+"))) {
                uiHelper.showStringError(R.string.mobile_number_format_invalid, MobileRegistrationActivity.this);
                return;
            }
            showProgress();
            // Disabled so that a second tap can't send a second registration; only the error path
            // enables it again.
            registerButton.setEnabled(false);
            registrationService.registerMobileNumber(phoneNumber, registrationCallback);
            siteCatalystHelper.trackProcessStarted("registerMobileNumber");
        }
    };

    private final ServiceTaskBase.SuccessCallback registrationCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            // Progress is left showing here, because this screen finishes as soon as the challenge
            // returns.
            final Intent startIntent = new Intent(MobileRegistrationActivity.this, ChallengeActivity.class);
            startIntent.putExtra("EXTRA_CHALLENGE_TYPE", AuthMethod.SMS_PHONE_REGISTRATION.name());
            startIntent.putExtra("EXTRA_NEW_PHONENUMBER", phoneNumber);
            startIntent.putExtra("FINISH_ON_SUCCESS", true);
            startActivityForResult(startIntent, 6552);
        }

        @Override
        public void onError(final DocsafeError error) {
            hideProgress();
            MobileRegistrationActivity.super.onError(error);
            registerButton.setEnabled(true);
            siteCatalystHelper.trackProcessFailed("registerMobileNumber");
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned code, including a cancel, is forwarded to the caller; SettingsActivity
        // turns on two-factor only when it receives RESULT_OK.
        setResult(resultCode);
        finish();
    }
}
