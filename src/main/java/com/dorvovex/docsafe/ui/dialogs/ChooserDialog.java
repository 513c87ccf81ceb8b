/*
 * Single-choice list dialog. newInstance packs an optional title, the item strings and a purpose
 * into the arguments, and onCreate reads them back from saved state or the arguments.
 * onViewCreated inflates one clickable row per item into the container. A click finds the row's
 * index among the container's children, which follow the items list order, and reports that item's
 * text with the purpose to a host implementing ItemChooserListener.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;

public final class ChooserDialog extends BaseDialog {

    public interface ItemChooserListener {

        void onItemChosen(String purpose, String itemName);

    }

    public static ChooserDialog newInstance(String title, ArrayList<String> items, String purpose) {
        ChooserDialog chooser = new ChooserDialog();
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putStringArrayList("ITEMS", items);
        data.putString("purpose", purpose);
        chooser.setArguments(data);
        return chooser;
    }

    private ArrayList<String> items;
    private LinearLayout itemContainer;
    private String title;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // On a first show this dereferences getArguments() without a check, so it relies on the
        // arguments that newInstance sets.
        title = savedState != null ? savedState.getString("title") : getArguments().getString("title");
        Bundle data = savedState == null ? getArguments() : savedState;
        items = data.getStringArrayList("ITEMS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_chooser, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("ITEMS", items);
        outState.putString("title", title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        itemContainer = (LinearLayout) view.findViewById(R.id.chooser_listview);
        // A null or empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Rows are appended in list order, so child index i corresponds to items.get(i).
        for (String itemName : items) {
            View item = getActivity().getLayoutInflater().inflate(R.layout.item_chooser, itemContainer, false);
            TextView itemText = (TextView) item.findViewById(R.id.chooser_item_text);
            itemText.setText(itemName);
            fontHelper.applyFont(itemText);
            item.setOnClickListener(itemClickListener);
            itemContainer.addView(item);
        }
    }

    private final OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Linear search for the clicked row. For example, tapping the third row stops at i = 2
            // and picks items.get(2).
            int i = 0;
            while (i < itemContainer.getChildCount() && !itemContainer.getChildAt(i).equals(view)) {
                i++;
            }
            String item = items.get(i);
            // Dismisses only when the host listens; otherwise the dialog stays open after the tap.
            if (getActivity() instanceof ItemChooserListener) {
                ((ItemChooserListener) getActivity()).onItemChosen(purpose, item);
                dismissAllowingStateLoss();
            }
        }

    };

}
