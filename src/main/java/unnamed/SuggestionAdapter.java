/*
 * Shows a list of recipient names and binds each one through highlight, so the parts matching the
 * current query appear in bold. setSuggestions replaces the whole list, while clear also drops the
 * query. Both then redraw every row. On a tap, the row's adapter position picks the name passed to
 * DocumentForwardActivity.onSuggestionPicked.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.documents.DocumentForwardActivity;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipient name suggestions for the forward search, with the typed query highlighted. A tapped
 * suggestion goes back to the activity.
 */
public final class SuggestionAdapter extends SearchableAdapter {
    private final List<String> suggestions = new ArrayList<>();
    private final DocumentForwardActivity forwardActivity;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position comes from the RecyclerView, so it indexes the suggestions as they
            // stand when the tap is handled.
            int position = recyclerView.getChildAdapterPosition(view);
            forwardActivity.onSuggestionPicked(suggestions.get(position));
        }
    };

    public SuggestionAdapter(DocumentForwardActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
        forwardActivity = activity;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the name's hashCode, so equal names in the list share one id and different
        // names can share one too.
        return suggestions.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
        SuggestionHolder holder = new SuggestionHolder(itemView);
        holder.textView = (TextView) itemView.findViewById(R.id.suggestion_text);
        itemView.setOnClickListener(itemClickListener);
        // styler comes from the base adapter. The font is applied once per holder, not on each
        // bind.
        styler.applyFont(holder.textView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SuggestionHolder) holder).textView.setText(highlight(suggestions.get(position)));
    }

    public void setSuggestions(List<String> names) {
        suggestions.clear();
        // Throws NullPointerException on a null list after the old names were already cleared.
        suggestions.addAll(names);
        notifyDataSetChanged();
    }

    public void clear() {
        suggestions.clear();
        // Dropping the query makes later binds show names without bold parts.
        clearQuery();
        notifyDataSetChanged();
    }

    public static final class SuggestionHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onCreateViewHolder right after construction, not by the constructor.
         */
        TextView textView;

        public SuggestionHolder(View itemView) {
            super(itemView);
        }
    }
}
