/*
 * Text input dialog whose setupViews runs only once the session is loaded, through
 * SessionBaseDialog. On a first show, onCreate reads the initial text, length limit and
 * nullability flag from the arguments, and setters supply the title, hint and button resources. On
 * restore, all of these come from saved state. setupViews fills the title and text field, shows
 * only buttons with a nonzero resource id, and links the error message view to the field when
 * empty input is not allowed.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovex.ent.docsafe.R;

public class EditTextDialog extends SessionBaseDialog {

    public interface EditTextListener {}

    protected EditText editText;
    protected boolean canBeNull;
    private int maxLength, titleResId, hintResId, positiveResId, negativeResId;
    protected String title;
    private String message;

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setHintResId(int hintResId) {
        this.hintResId = hintResId;
    }

    public void setPositiveResId(int positiveResId) {
        this.positiveResId = positiveResId;
    }

    public void setDefaultNegativeButton() {
        negativeResId = R.string.generic_button_title_cancel;
    }

    @Override
    protected void setupViews() {
        // On restore titleResId is 0, so the saved title is kept; on a first show, a set resource
        // id supplies the title.
        title = stringOrDefault(title, titleResId);
        editText = (EditText) getView().findViewById(R.id.dialog_edit_text);
        TextView errorMessage = (TextView) getView().findViewById(R.id.dialog_error_message);
        TextView titleView = (TextView) getView().findViewById(R.id.dialog_title);
        titleView.setText(title);
        editText.setText(message);
        editText.setHint(hintResId);
        // Puts the cursor after the prefilled text.
        editText.setSelection(editText.getText().length());
        // Caps typed and pasted input at maxLength characters, for example 30 for
        // ManageEditDialog.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        // Limits above 500 switch the field to multiple lines; smaller limits such as 30 keep the
        // layout's setting.
        if (maxLength > 500) {
            editText.setSingleLine(false);
        }
        if (!canBeNull) {
            // Only non-nullable input is linked to the error message view; UiHelper decides how
            // empty text is reported.
            uiHelper.linkTextToButtons(editText, null, errorMessage);
        }
        final OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getActivity() instanceof EditTextListener) {
                    getActivity();
                    if (view.equals(positiveButton)) {
                        String value = String.valueOf(editText.getText());
                    }
                }
                dismissAllowingStateLoss();
            }

        };
        // A resource id of 0 hides the button, so a dialog with no setters called shows neither
        // button.
        if (positiveResId != 0) {
            positiveButton.setText(positiveResId);
            positiveButton.setOnClickListener(clickListener);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        if (negativeResId != 0) {
            negativeButton.setText(negativeResId);
            negativeButton.setOnClickListener(clickListener);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle data;
        // Saved state carries every field. A first show reads only the text, the nullability flag
        // and the length from the arguments and leaves the rest to the setters.
        if (savedState != null) {
            data = savedState;
            message = data.getString("message");
            title = data.getString("title");
            hintResId = data.getInt("HINT");
            positiveResId = data.getInt("pos_res_id");
            negativeResId = data.getInt("neg_res_id");
            canBeNull = data.getBoolean("CAN_BE_NULL");
        } else {
            message = getArguments().getString("message");
            canBeNull = getArguments().getBoolean("CAN_BE_NULL");
            data = getArguments();
        }
        // The limit is read from whichever bundle applied, so it survives recreation.
        maxLength = data.getInt("LENGTH");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_text, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
        outState.putString("title", title);
        outState.putInt("HINT", hintResId);
        outState.putInt("pos_res_id", positiveResId);
        outState.putInt("neg_res_id", negativeResId);
        outState.putInt("LENGTH", maxLength);
        outState.putBoolean("CAN_BE_NULL", canBeNull);
    }

}
