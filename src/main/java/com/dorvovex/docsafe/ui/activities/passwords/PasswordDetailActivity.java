/*
 * Shows one stored password entry, or creates a new one. With a PASSWORD_ID from the intent or
 * saved state, the screen edits an existing entry: fields are filled from the session, the secret
 * appears as a bullet placeholder and is fetched from the service only when it is viewed, copied
 * or the field gets focus. In that mode onPause sends the field values as an update and reports
 * nothing. Without an id the screen creates an entry: a toolbar click checks purpose and password,
 * then calls createAccount. Deleting goes through a confirmation dialog, whose confirmation
 * arrives in onConfirmed tagged PURPOSE_DELETE.
 */
package com.dorvovex.docsafe.ui.activities.passwords;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import unnamed.AccountTasks;
import unnamed.DocsafeError;
import unnamed.NewItemType;
import unnamed.Password;
import unnamed.ServiceTaskBase;
import unnamed.StringValue;

public final class PasswordDetailActivity extends SessionBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
   /**
    * Handles the result of deleteAccount. On error the delete button, which onConfirmed disabled,
    * is enabled again so the user can retry.
    */
   private final ServiceTaskBase.SuccessCallback deleteCallback = new ServiceTaskBase.SuccessCallback() {
      @Override
      public final void onSuccess() {
         PasswordDetailActivity.this.hideProgress();
         // Deleted: onPause sends no update for it.
         PasswordDetailActivity.this.password = null;
         PasswordDetailActivity.this.finish();
      }

      @Override
      public final void onError(DocsafeError error) {
         PasswordDetailActivity.this.hideProgress();
         PasswordDetailActivity.super.onError(error);
         PasswordDetailActivity.this.deleteButton.setEnabled(true);
      }
   };
   /**
    * Handles createAccount started from the toolbar. On error the toolbar, disabled when the
    * request began, is enabled again.
    */
   private final ServiceTaskBase.SuccessCallback updateCallback = new ServiceTaskBase.SuccessCallback() {
      @Override
      public final void onSuccess() {
         PasswordDetailActivity.this.hideProgress();
         PasswordDetailActivity.this.finish();
      }

      @Override
      public final void onError(DocsafeError error) {
         PasswordDetailActivity.this.hideProgress();
         PasswordDetailActivity.super.onError(error);
         PasswordDetailActivity.this.toolbar.setEnabled(true);
      }
   };
   /**
    * Ignores both outcomes, so the update sent from onPause shows no progress and reports no
    * error.
    */
   private final ServiceTaskBase.SuccessCallback silentCallback = new ServiceTaskBase.SuccessCallback() {
      @Override
      public final void onSuccess() {
      }

      @Override
      public final void onError(DocsafeError error) {
      }
   };
   @Inject
   private AccountTasks passwordService;
   private View deleteButton;
   private EditText notesField;
   private String passwordId;
   private EditText passwordField;
   private EditText urlField;
   private View saveButton;
   private EditText purposeField;
   private EditText userField;
   private Password password;
   private View userCopyButton;
   private View passwordCopyButton;
   private View passwordViewButton;
   private View urlOpenButton;
   private View toolbar;
   private View editButtonContainer;
   private TextView purposeError;
   private TextView passwordError;

   /**
    * The screen is in edit mode exactly when an id was received; a null id means a new entry.
    */
   private boolean isEditing() {
      return passwordId != null;
   }

   @Override
   public final void onConfirmed(String purpose) {
      super.onConfirmed(purpose);
      // Only the delete purpose is handled here; any other purpose gets just the base class
      // handling above.
      if ("PURPOSE_DELETE".equals(purpose)) {
         this.showProgress();
         // Disabled while the request runs so it cannot be sent twice; deleteCallback enables it
         // again on error.
         this.deleteButton.setEnabled(false);
         this.passwordService.deleteAccount(this.passwordId, this.deleteCallback);
         this.siteCatalystHelper.trackProcessConfirmed("deletePassword");
      }
   }

   @Override
   protected final void onSessionInit() {
      if (this.isEditing()) {
         // The entry is looked up in the session. If no entry matches, the screen closes without
         // setting up the edit controls.
         this.password = this.sessionProvider.getSession().findPasswordById(this.passwordId);
         if (this.password != null && this.isEditing()) {
            this.setAppBarTitle(this.password.getPurpose());
            this.purposeField.setText(this.password.getPurpose());
            this.userField.setText(this.password.getAssociatedIdentity());
            this.urlField.setText(this.password.getIdentificationUrl());
            this.notesField.setText(this.password.getNote());
         } else if (this.password == null) {
            this.finish();
            return;
         }
         // These listeners are attached only in edit mode; in create mode only the toolbar gets a
         // click listener.
         this.deleteButton.setOnClickListener(this);
         this.userCopyButton.setOnClickListener(this);
         this.passwordCopyButton.setOnClickListener(this);
         this.passwordViewButton.setOnClickListener(this);
         this.urlOpenButton.setOnClickListener(this);
         this.passwordField.setOnFocusChangeListener(this);
         // masked placeholder; the real password is fetched on demand
         this.passwordField.setText("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
         // UiHelper ties the purpose and password fields to the toolbar and their error views, and
         // ties the URL field to the open button.
         this.uiHelper.linkTextToButtons(this.purposeField, this.toolbar, this.purposeError);
         this.uiHelper.linkTextToButtons(this.passwordField, this.toolbar, this.passwordError);
         this.uiHelper.linkTextToButtons(this.urlField, this.urlOpenButton, null);
         // The open-URL button starts enabled only if the stored entry has a URL.
         this.urlOpenButton.setEnabled(!TextUtils.isEmpty(this.password.getIdentificationUrl()));
         return;
      }
      // In create mode the toolbar works as the save action handled in onClick.
      this.toolbar.setOnClickListener(this);
      this.purposeField.requestFocus();
   }

   @Override
   public final void onClick(View clickedView) {
      if (clickedView.equals(this.deleteButton)) {
         ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.manage_dialog_delete, "PURPOSE_DELETE");
         dialog.setMessageText(String.format(this.getString(R.string.password_delete_message), password.getPurpose()));
         dialog.setPositiveResId(R.string.manage_dialog_delete);
         dialog.setDefaultNegativeButton();
         dialog.showOnce(this);
         siteCatalystHelper.trackProcessStarted("deletePassword");
      } else if (clickedView.equals(this.toolbar)) {
         // Each field is read with getTextOrNull. TextUtils.isEmpty below treats null and ""
         // alike, so an empty field fails the check either way.
         String purpose = UiHelper.getTextOrNull(this.purposeField);
         String newPassword = UiHelper.getTextOrNull(this.passwordField);
         String newUser = UiHelper.getTextOrNull(this.userField);
         String newUrl = UiHelper.getTextOrNull(this.urlField);
         String note = UiHelper.getTextOrNull(this.notesField);
         if (!TextUtils.isEmpty(purpose) && !TextUtils.isEmpty(newPassword)) {
            // A value that still starts with the placeholder was never replaced, so null is sent
            // instead of the bullets.
            if (newPassword.startsWith("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")) {
               newPassword = null;
            }
            this.showProgress();
            this.toolbar.setEnabled(false);
            this.passwordService.createAccount(newPassword, purpose, newUser, newUrl, note, updateCallback);
            this.siteCatalystHelper.trackProcessConfirmed(NewItemType.PASSWORD.getHandlerName());
         } else {
            // Each required field shows or hides its own error, so both errors can appear at once.
            if (TextUtils.isEmpty(purpose)) {
               this.purposeError.setVisibility(View.VISIBLE);
            } else {
               this.purposeError.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(newPassword)) {
               this.passwordError.setVisibility(View.VISIBLE);
            } else {
               this.passwordError.setVisibility(View.GONE);
            }
         }
      } else if (clickedView.equals(this.passwordCopyButton)) {
         this.showProgress();
         // The secret is fetched fresh on every press. The COPY mode callback puts it on the
         // clipboard instead of into the field.
         this.passwordService.fetchAccountDetail(this.passwordId, new PasswordFetchCallback(PasswordAction.COPY));
         this.siteCatalystHelper.trackProcessConfirmed("copyPassword");
      } else if (clickedView.equals(this.urlOpenButton)) {
         try {
            String urlString = this.urlField.getText().toString();
            if (!urlString.startsWith("http")) {
               urlString = "http://" + urlString;
            }
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
         } catch (Exception e) {
            this.uiHelper.showGenericError(this);
         }
      } else if (clickedView.equals(this.passwordViewButton)) {
         this.showProgress();
         this.passwordService.fetchAccountDetail(this.passwordId, new PasswordFetchCallback(PasswordAction.VIEW));
      } else if (clickedView.equals(this.userCopyButton)) {
         this.uiHelper.copyToClipboard(this, this.userField.getText().toString());
      }
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_password_detail);
      this.passwordError = (TextView)this.findViewById(R.id.pwd_error_message_password);
      this.purposeError = (TextView)this.findViewById(R.id.pwd_error_message_purpose);
      this.deleteButton = this.findViewById(R.id.pwd_delete_btn);
      this.saveButton = this.findViewById(R.id.pwd_save_btn);
      this.userCopyButton = this.findViewById(R.id.pwd_user_copy);
      this.passwordCopyButton = this.findViewById(R.id.pwd_pwd_copy);
      this.passwordViewButton = this.findViewById(R.id.pwd_pwd_view);
      this.urlOpenButton = this.findViewById(R.id.pwd_url_open);
      this.purposeField = (EditText)this.findViewById(R.id.pwd_purpose);
      this.userField = (EditText)this.findViewById(R.id.pwd_user);
      this.passwordField = (EditText)this.findViewById(R.id.pwd_pwd);
      this.urlField = (EditText)this.findViewById(R.id.pwd_url);
      this.notesField = (EditText)this.findViewById(R.id.pwd_notes);
      this.toolbar = this.findViewById(R.id.toolbar);
      this.editButtonContainer = this.findViewById(R.id.pwd_edit_btn_container);
      // After recreation the saved bundle is used; on a fresh start the intent extra is read.
      String passwordId = "";
      if (savedInstanceState == null) {
         passwordId = this.getIntent().getStringExtra("PASSWORD_ID");
      } else {
         passwordId = savedInstanceState.getString("PASSWORD_ID");
      }
      this.passwordId = passwordId;
      // Edit mode shows the edit and delete container and hides the save button. Create mode does
      // the reverse and also hides the copy and open actions.
      if (this.isEditing()) {
         this.editButtonContainer.setVisibility(View.VISIBLE);
         this.saveButton.setVisibility(View.GONE);
         this.siteCatalystHelper.trackPage("passwords/details");
      } else {
         this.setAppBarTitle(this.getString(R.string.password_create));
         this.userCopyButton.setVisibility(View.GONE);
         this.passwordCopyButton.setVisibility(View.GONE);
         this.urlOpenButton.setVisibility(View.GONE);
         this.editButtonContainer.setVisibility(View.GONE);
         this.saveButton.setVisibility(View.VISIBLE);
         this.siteCatalystHelper.trackProcessStarted(NewItemType.PASSWORD.getHandlerName());
      }
   }

   @Override
   public final void onFocusChange(View v, boolean hasFocus) {
      String password = UiHelper.getTextOrNull(this.passwordField);
      // Only when the field gains focus and still holds exactly the placeholder is the real
      // password fetched into it, so the user edits the actual value. After that the text no
      // longer matches, so later focus changes do not fetch again.
      if (hasFocus && v.equals(this.passwordField) && !TextUtils.isEmpty(password) && password.equals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")) {
         this.showProgress();
         this.passwordService.fetchAccountDetail(this.passwordId, new PasswordFetchCallback(PasswordAction.VIEW));
      }
   }

   @Override
   protected final void onPause() {
      super.onPause();
      // password is null after a successful delete, so no update is sent for a deleted entry.
      if (this.isEditing() && this.password != null) {
         String purpose = this.password.getPurpose();
         String newPurpose = this.purposeField.getText().toString();
         // If the purpose field was emptied, the old purpose is kept, both on the local object and
         // in the update.
         if (!TextUtils.isEmpty(newPurpose)) {
            this.password.setPurpose(newPurpose);
         } else {
            newPurpose = purpose;
         }
         String newPassword = this.passwordField.getText().toString();
         // An empty or still-masked field means the password is unchanged, and this is sent as
         // null.
         if (TextUtils.isEmpty(newPassword) || newPassword.startsWith("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022")) {
            newPassword = null;
         }
         String newUser = UiHelper.getTextOrNull(this.userField);
         String newUrl = UiHelper.getTextOrNull(this.urlField);
         String note = UiHelper.getTextOrNull(this.notesField);
         // Sent on every pause in edit mode, even when nothing changed; the result goes to
         // silentCallback.
         this.passwordService.updateAccount(this.passwordId, newPassword, newPurpose, newUser, newUrl, note, this.silentCallback);
      }
   }

   @Override
   protected final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Only the id is saved here; onCreate reads it back to choose between edit mode and create
      // mode.
      outState.putString("PASSWORD_ID", this.passwordId);
   }

   /**
    * Mode values passed to PasswordFetchCallback to choose what happens to the fetched secret.
    */
   public static final class PasswordAction {
      public static final int COPY = 2;
      public static final int VIEW = 1;
   }

   private final class PasswordFetchCallback implements AccountTasks.DetailCallback {
      private int mode;

      public PasswordFetchCallback(int mode) {
         this.mode = mode;
      }

      @Override
      public final void onDetail(StringValue detail) {
         // COPY puts the fetched secret on the clipboard. Any other mode, such as VIEW, writes it
         // into the field and moves the cursor to its end.
         if (this.mode == PasswordAction.COPY) {
            PasswordDetailActivity.this.uiHelper.copyToClipboard(PasswordDetailActivity.this, detail.getValue());
         } else {
            PasswordDetailActivity.this.passwordField.setText(detail.getValue());
            PasswordDetailActivity.this.passwordField.setSelection(detail.getValue().length());
         }
         PasswordDetailActivity.this.hideProgress();
      }

      @Override
      public final void onError(DocsafeError error) {
         PasswordDetailActivity.this.onError(error);
         PasswordDetailActivity.this.hideProgress();
      }
   }

}
