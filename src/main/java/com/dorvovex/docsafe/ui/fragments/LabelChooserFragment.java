/*
 * Lists the session's labels, or only the shared labels when showExtraAuthOnly is set, and gives
 * the adapter the preselected label ids. The ids and the flag come from the arguments first and
 * from saved state after that, and onSaveInstanceState stores them again. The adapter is created
 * and filled on the first setup, reused by later views, and refilled with fresh labels when the
 * session completes again.
 */
package com.dorvovex.docsafe.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.LabelChooserAdapter;

public final class LabelChooserFragment extends SessionBaseFragment {
    private boolean showExtraAuthOnly;
    /**
     * Preselected label ids, which are passed to the adapter on each setup; this is null when
     * neither bundle has the key.
     */
    private ArrayList<String> selectedLabelIds;

    private RecyclerView recyclerView;
    private LabelChooserAdapter adapter;

    /**
     * Defines the callback through which an activity receives the chosen label ids.
     */
    public interface LabelSelectListener {
        public void onLabelsSelected(List<String> labelIds);
    }


    @Override
    protected final void setUpContent() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_chooser_listview);
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Labels are loaded here only when the adapter is created; later changes arrive through
        // refreshContent.
        if (adapter == null) {
            adapter = new LabelChooserAdapter((BaseActivity) getActivity(), recyclerView);
            adapter.setLabels(showExtraAuthOnly ?
                    sessionProvider.getSession().getSharedLabels() :
                            sessionProvider.getSession().getLabels()
            );
        }

        // The selection is applied on every setup, so a recreated view shows the same chosen
        // labels.
        adapter.setSelectedLabels(selectedLabelIds);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void refreshContent() {
        super.refreshContent();
        // This uses the same source choice as setup, so a refresh keeps the shared-only filter.
        adapter.setLabels(showExtraAuthOnly ?
                sessionProvider.getSession().getSharedLabels() :
                        sessionProvider.getSession().getLabels()
        );
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority; without it, the arguments must be present.
        selectedLabelIds = savedInstanceState != null ? savedInstanceState.getStringArrayList("SELECTED_LABEL_IDS") :
                getArguments().getStringArrayList("SELECTED_LABEL_IDS");
        showExtraAuthOnly = savedInstanceState != null ? savedInstanceState.getBoolean("SHOW_EXTRA_AUTH_ONLY") :
                getArguments().getBoolean("SHOW_EXTRA_AUTH_ONLY");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chooser, container, false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("SELECTED_LABEL_IDS", selectedLabelIds);
        outState.putBoolean("SHOW_EXTRA_AUTH_ONLY", showExtraAuthOnly);
    }

}
