/*
 * Edits a RoleItem's name and color on top of EditTextDialog. newInstance flattens the item into
 * arguments with a 30-character limit and empty names disallowed, and onCreate rebuilds a RoleItem
 * from the arguments or from saved state. After the base setupViews, label items get a ten-swatch
 * color picker inflated from a ViewStub, with the current color marked. Both buttons are then
 * rewired so that a positive click with a non-empty name renames the item and passes it to
 * ManageActivity.saveItem. Color taps change the item immediately, so they persist through state
 * saving even before the user confirms.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.dorvovex.docsafe.ui.activities.manage.ManageActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.LabelColor;
import unnamed.RoleItem;
import unnamed.RoleItem.RoleItemType;

public final class ManageEditDialog extends EditTextDialog {

    public static ManageEditDialog newInstance(RoleItem item, boolean isEditMode) {
        ManageEditDialog dialog = new ManageEditDialog();
        Bundle data = new Bundle();
        // The current name prefills the text field through the base class's "message" key.
        data.putString("message", item.getName());
        data.putInt("LENGTH", 30);
        data.putString("ROLE_ID", item.getRoleId());
        data.putSerializable("COLOR", item.getColor());
        data.putSerializable("TYPE", item.getRoleItemType());
        data.putBoolean("CAN_BE_NULL", false);
        data.putBoolean("IS_EDIT_MODE", isEditMode);
        dialog.setArguments(data);
        return dialog;
    }

    private RoleItem item;
    private boolean editMode;

    @Override
    protected void setupViews() {
        super.setupViews();
        // Colors only for labels!
        if (item.getRoleItemType() == RoleItemType.LABEL) {
            View parent = ((ViewStub) getView().findViewById(R.id.dialog_color_container)).inflate();
            // A highlight id of -1 leaves every swatch unselected.
            if (item.getColor().getHighlightViewId() != -1) {
                setSelectedState((ViewGroup) parent.findViewById(item.getColor().getHighlightViewId()), true);
            }
            parent.findViewById(R.id.dialog_color_1).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_2).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_3).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_4).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_5).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_6).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_7).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_8).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_9).setOnClickListener(colorClickListener);
            parent.findViewById(R.id.dialog_color_10).setOnClickListener(colorClickListener);
        }
        // Replaces the listeners the base setupViews attached, so both buttons go through
        // confirmClickListener.
        positiveButton.setOnClickListener(confirmClickListener);
        negativeButton.setOnClickListener(confirmClickListener);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle data;
        if (savedState != null) {
            String message = savedState.getString("message");
            String roleId = savedState.getString("ROLE_ID");
            LabelColor color = (LabelColor) savedState.getSerializable("COLOR");
            RoleItemType itemType = (RoleItemType) savedState.getSerializable("TYPE");
            // The rebuilt item's third argument is always 0; only the id, name, color and type
            // travel through the bundles.
            item = new RoleItem(roleId, message, 0, color, itemType);
            data = savedState;
        } else {
            String message = getArguments().getString("message");
            String roleId = getArguments().getString("ROLE_ID");
            LabelColor color = (LabelColor) getArguments().getSerializable("COLOR");
            RoleItemType itemType = (RoleItemType) getArguments().getSerializable("TYPE");
            item = new RoleItem(roleId, message, 0, color, itemType);
            data = getArguments();
        }
        editMode = data.getBoolean("IS_EDIT_MODE");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Overwrites the base class's "message" entry with the item's name, which changes only on
        // a confirmed save. The color saved here changes on every swatch tap.
        outState.putString("message", item.getName());
        outState.putString("ROLE_ID", item.getRoleId());
        outState.putSerializable("COLOR", item.getColor());
        outState.putSerializable("TYPE", item.getRoleItemType());
        outState.putBoolean("IS_EDIT_MODE", editMode);
    }

    /**
     * Sets the activated state on the swatch's first child; a swatch with no children is left
     * alone.
     */
    private static void setSelectedState(ViewGroup parent, boolean selected) {
        if (parent.getChildCount() > 0) {
            parent.getChildAt(0).setActivated(selected);
        }
    }

    private final OnClickListener confirmClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.equals(positiveButton) && getActivity() instanceof ManageActivity) {
                String value = String.valueOf(editText.getText());
                // For example, an empty field with canBeNull false does nothing and the dialog
                // stays open, while any other text renames the item and saves it.
                if (!canBeNull && TextUtils.isEmpty(value)) {
                    // Empty input is rejected, the dialog stays open
                } else {
                    item.setName(String.valueOf(editText.getText()));
                    ((ManageActivity) getActivity()).saveItem(item);
                    dismissAllowingStateLoss();
                }
            } else {
                // The negative button, any other view, or a host that is not a ManageActivity just
                // dismisses without saving.
                dismissAllowingStateLoss();
            }
        }

    };

    private final OnClickListener colorClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clears the swatches in every row before marking the tapped one, so a single swatch
            // stays selected.
            ViewGroup colorRows = (ViewGroup) getView().findViewById(R.id.dialog_color_container);
            for (int i = 0; i < colorRows.getChildCount(); i++) {
                ViewGroup row = (LinearLayout) colorRows.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    setSelectedState((ViewGroup) row.getChildAt(j), false);
                }
            }
            item.setColor(LabelColor.fromHighlightId(view.getId()));
            setSelectedState((ViewGroup) view, true);
        }

    };

}
