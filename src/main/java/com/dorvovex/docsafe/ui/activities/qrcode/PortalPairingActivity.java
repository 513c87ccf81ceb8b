/*
 * Takes a scanned QR text, looks up the portal it names and lets the user pair with that portal by
 * pressing one button. onCreate reads the scan text from saved state or the launching intent,
 * binds the views and disables the action button. onSessionInit then either shows an unknown-code
 * message or asks the pairing service for the portal info, and pairingCallback reports the pairing
 * result. The button's click listener is swapped as the screen moves between pair and close
 * states. portalName, set when the info arrives, is reused in the success message.
 */
package com.dorvovex.docsafe.ui.activities.qrcode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.PortalInfo;
import unnamed.ServiceTaskBase;

public final class PortalPairingActivity extends SessionBaseActivity {
    /**
     * Raw scanned text, kept across recreation by onSaveInstanceState so that onSessionInit parses
     * the same value again.
     */
    private String scanResult;

    @Inject
    private LoginTasks pairingService;

    /**
     * Filled by onPortalInfoReceived and read again by the success message in pairingCallback.
     */
    private String portalName;

    private View actionButton;
    private TextView confirmButton;
    private TextView messageView;

    @Override
    protected final void onSessionInit() {
        final String pairingId;
        // Text that is null, empty or lacks the marker never reaches the service: the button
        // becomes a close button and the method returns.
        if (!TextUtils.isEmpty(scanResult) && scanResult.contains("Docsafe:idmt:")) {
            // drop the 13-character "Docsafe:idmt:" prefix
            pairingId = scanResult.substring(13);
        } else {
            messageView.setText(R.string.qr_code_unknown);
            actionButton.setEnabled(true);
            confirmButton.setText(R.string.generic_button_title_ok);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
            return;
        }
        // The button stays disabled from onCreate until one of the two fetch callbacks enables it,
        // so the pair action set below can only run once the portal info or an error is known.
        confirmButton.setText(R.string.portal_pair_menu_title);
        pairingService.fetchPortalInfo(pairingId, new LoginTasks.PortalInfoCallback() {
            @Override
            public void onPortalInfoReceived(final PortalInfo portalInfo) {
                portalName = portalInfo.getPortalName();
                messageView.setText(String.format(getString(R.string.portal_pair_connect), portalName));
                actionButton.setEnabled(true);
            }

            @Override
            public void onError(final DocsafeError error) {
                // A failed lookup leaves nothing to pair with, so the button is turned into a
                // close button.
                actionButton.setEnabled(true);
                confirmButton.setText(R.string.generic_button_title_ok);
                messageView.setText(error.getErrorMessage());
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                });
            }
        });
        // This is set after fetchPortalInfo starts. If the callback fires synchronously with an
        // error, this pair listener overwrites the finish listener.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled while the request runs so that a second tap can't send a second
                // pairing; both outcomes of pairingCallback enable it again.
                actionButton.setEnabled(false);
                showProgress();
                pairingService.pairPortal(pairingId, pairingCallback);
            }
        });
    }

    private ServiceTaskBase.SuccessCallback pairingCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            hideProgress();
            messageView.setText(String.format(getString(R.string.portal_pair_success), portalName));
            actionButton.setEnabled(true);
            confirmButton.setText(R.string.generic_button_title_ok);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        }

        @Override
        public void onError(final DocsafeError error) {
            // On failure the pair listener is kept, so the re-enabled button lets the user try
            // pairing again.
            PortalPairingActivity.super.onError(error);
            hideProgress();
            actionButton.setEnabled(true);
        }
    };

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_pairing);
        setAppBarTitle(getString(R.string.portal_pair_menu_title));

        if (null != savedInstanceState) {
            scanResult = savedInstanceState.getString("SCAN_RESULT");
        } else {
            scanResult = getIntent().getStringExtra("SCAN_RESULT");
        }

        actionButton = findViewById(R.id.toolbar);
        confirmButton = (TextView) findViewById(R.id.portal_pair_confirm);
        messageView = (TextView) findViewById(R.id.message);
        // Kept disabled until onSessionInit or a fetch callback decides what the button does.
        actionButton.setEnabled(false);
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SCAN_RESULT", scanResult);
    }
}
