/*
 * Shows an overlay of new-item choices: each option view gets a shared click listener, which finds
 * the NewItemType by view id and, through the hosting activity, opens the password editor or the
 * new-document screen for a result. The target folder, group and labels, and whether to hide the
 * password option, come from the arguments or saved state and are saved back. Tapping the overlay
 * pops the back stack. setUpContent rebuilds the list of choices and drops the password choice
 * when the session token is empty or hidePassword is set.
 */
package com.dorvovex.docsafe.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvovex.docsafe.ui.activities.documents.NewDocumentActivity;
import com.dorvovex.docsafe.ui.activities.passwords.PasswordDetailActivity;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.NewItemType;

public final class UploadChooserFragment extends SessionBaseFragment {
    /**
     * This initial value is always replaced in onCreate, where it becomes null if the chosen
     * bundle lacks the key.
     */
    private String folderId = "ALL_DOCUMENTS";
    private String groupId;
    private ArrayList<String> labelIds;
    private boolean hidePassword;

    /**
     * Choices offered right now, rebuilt on each setup; a click on a view whose id matches none of
     * them does nothing.
     */
    private List<NewItemType> chooserItems = new ArrayList<NewItemType>();

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            NewItemType chooserType = null;
            for (NewItemType item : chooserItems) {
                // The view id is matched to the type's id resource, so the layout's option views
                // and the NewItemType entries must share ids.
                if (item.getIdResId() == v.getId()) {
                    chooserType = item;
                    break;
                }
            }
            if (chooserType != null) {
                Intent intent;
                Activity activity;
                int requestCode;
                if (NewItemType.PASSWORD.equals(chooserType)) {
                    intent = new Intent(getActivity(), PasswordDetailActivity.class);
                    activity = getActivity();
                    // A password choice uses request code 987 and every other type uses 76, so the
                    // host can tell the two results apart.
                    requestCode = 987;
                } else {
                    intent = new Intent(getActivity(), NewDocumentActivity.class);
                    intent.putExtra("EXTRA_UPLOAD_TYPE", chooserType);
                    intent.putExtra("EXTRA_FOLDER_ID", folderId);
                    intent.putExtra("EXTRA_GROUP_ID", groupId);
                    intent.putExtra("EXTRA_LABEL_IDS", labelIds);
                    activity =  getActivity();
                    requestCode = 76;
                }
                // Started on the activity and not on the fragment, so the result goes to the
                // activity's onActivityResult.
                activity.startActivityForResult(intent, requestCode);
            }
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Tapping outside the options pops the fragment manager's back stack.
            getFragmentManager().popBackStack();
        }
    };

    @Override
    protected final void setUpContent() {
        getView().findViewById(R.id.upload_overlay).setOnClickListener(backClickListener);

        ViewGroup listView = (ViewGroup) getView().findViewById(R.id.fragment_upload_chooser_listview);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);

        // Only direct children of the list get the listener and the font; views nested deeper get
        // neither.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.setOnClickListener(itemClickListener);
            fontHelper.applyFont(child);
        }

        listView.startAnimation(animation);
        listView.setVisibility(View.VISIBLE);
        // The list is cleared before it is refilled so that repeated setups do not add duplicates.
        chooserItems.clear();
        Collections.addAll(chooserItems, NewItemType.values());

        // The matching view is also hidden, so its choice can be neither seen nor matched.
        if (sessionProvider.isTokenEmpty() || hidePassword) {
            chooserItems.remove(NewItemType.PASSWORD);
            getView().findViewById(R.id.new_password).setVisibility(View.GONE);
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidePassword = savedInstanceState != null ? savedInstanceState.getBoolean("HIDE_PASSWORD") : getArguments().getBoolean("HIDE_PASSWORD");
        // Saved state takes priority over arguments, as it does for hidePassword; without saved
        // state, the arguments must be present.
        folderId = savedInstanceState != null ?
                savedInstanceState.getString("EXTRA_FOLDER_ID") :
                getArguments().getString("EXTRA_FOLDER_ID");
        groupId = savedInstanceState != null ?
                savedInstanceState.getString("EXTRA_GROUP_ID") :
                getArguments().getString("EXTRA_GROUP_ID");

        Bundle args = savedInstanceState != null ?
                savedInstanceState : getArguments();

        // Reads from the same bundle that was chosen above; the list is null when the key is
        // absent, and it is passed on to the new-document intent unchanged.
        labelIds = args.getStringArrayList("EXTRA_LABEL_IDS");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_chooser, container, false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate, so a restored fragment launches uploads with the same
        // target.
        outState.putBoolean("HIDE_PASSWORD", hidePassword);
        outState.putString("EXTRA_FOLDER_ID", folderId);
        outState.putString("EXTRA_GROUP_ID", groupId);
        outState.putStringArrayList("EXTRA_LABEL_IDS", labelIds);
    }
}
