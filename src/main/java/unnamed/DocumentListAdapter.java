/*
 * Lists documents in a RecyclerView with text search. setDocuments stores the full list, and
 * filterDocuments copies the matching subset into visibleDocuments. Counts, ids, binds and clicks
 * all read only that visible subset. A document matches when its file name, sender or title
 * contains the query, ignoring case, and a blank query shows everything again. Each row shows the
 * date, title, sender and the session's labels for that document, with deleted documents struck
 * through and unread ones in bold. Tapping a row opens the detail screen with that document's id.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.activities.documents.DocumentDetailActivity;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

public final class DocumentListAdapter extends SearchableAdapter {

    /**
     * Full unfiltered list as handed to setDocuments, held by reference and null until that call.
     */
    private List<Document> allDocuments;
    /**
     * The subset actually displayed; RecyclerView positions index into this list.
     */
    private List<Document> visibleDocuments = new ArrayList<>();
    /**
     * Resolved in a field initializer, which runs after the base constructor has set activity.
     */
    private SessionProvider sessionProvider = getInjected(SessionProvider.class);

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // The tapped row's adapter position indexes visibleDocuments, so the opened document
            // is the one shown, even while filtered.
            final int position = recyclerView.getChildAdapterPosition(view);
            final Document selectedDocument = visibleDocuments.get(position);

            final Intent intent = new Intent(activity, DocumentDetailActivity.class);
            intent.putExtra("EXTRA_DOCUMENT_ID", selectedDocument.getId());

            activity.startActivity(intent);
        }
    };

    private static boolean matchesQuery(String s, String query) {
        // Null or empty fields never match. For example, sender "Tax Office" matches query
        // "office" because both sides are lower-cased first.
        return !TextUtils.isEmpty(s) && s.toLowerCase().contains(query.toLowerCase());
    }

    private void setVisibleDocuments(List<Document> documents) {
        // Cleared and refilled instead of replaced, so visibleDocuments stays the same list object
        // throughout.
        visibleDocuments.clear();
        CollectionHelper.addAllIfNotEmpty(visibleDocuments, documents);
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return visibleDocuments.size();
    }

    @Override
    public final long getItemId(final int position) {
        // Ids hash the document id string, so a row keeps its id when filtering shifts its
        // position.
        return visibleDocuments.get(position).getId().hashCode();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document, parent, false);
        rowView.setOnClickListener(itemClickListener);

        final DocumentViewHolder holder = new DocumentViewHolder(rowView);
        holder.titleView = (TextView) rowView.findViewById(R.id.document_item_title);
        holder.subtitleView = (TextView) rowView.findViewById(R.id.document_item_subtitle);
        holder.dateView = (TextView) rowView.findViewById(R.id.document_item_date);
        holder.labelContainer = (LinearLayout) rowView.findViewById(R.id.document_item_label_container);

        // apply custom font to the new view
        styler.applyFont(rowView);
        return holder;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder inHolder, final int position) {
        final DocumentViewHolder holder = (DocumentViewHolder) inHolder;
        final Document document = visibleDocuments.get(position);

        holder.dateView.setText(highlight(dateHelper.toShortLocalDate(document.getDate())));

        final SpannableString title = highlight(document.getTitle());
        final TextView titleView = holder.titleView;
        // check if the document is deleted and strikethrough if so
        if (!TextUtils.isEmpty(document.getDeletedAt())) {
            // The strikethrough spans the whole title, from 0 to its length, on top of whatever
            // highlight returned.
            title.setSpan(new StrikethroughSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        titleView.setText(title);

        holder.subtitleView.setText(highlight(document.getSender()));

        // Labels are looked up from the current session on every bind, so label changes appear
        // after the next notify.
        final List<Label> labels = sessionProvider.getSession().getLabelsForDocument(document);
        helper.layoutLabels(holder.labelContainer, labels, Gravity.RIGHT | Gravity.END);

        // unread documents get a bold title, all others the default font
        if (document.isUnread()) {
            styler.applyTextFontStyle(titleView, FontHelper.FontStyle.B7_BOLD);
        } else {
            styler.applyTextFontDefault(titleView);
        }
    }

    public void filterDocuments(final String query) {
        // Null, empty or whitespace-only queries, such as "   " with trimmed length 0, reset the
        // filter and show every document.
        if (query == null || TextUtils.getTrimmedLength(query) <= 0) {
            clearQuery();
            setVisibleDocuments(allDocuments);
            return;
        }

        // The query is handed to the base class before the rows are rebuilt, so it is already set
        // when the rebuilt rows are bound.
        setQuery(query);

        List<Document> result = new ArrayList<>();
        // Filtering always starts from allDocuments, so widening a query brings back documents
        // that an earlier, narrower query hid.
        for (Document document : allDocuments) {
            // add document if any field contains the specified query
            if (matchesQuery(document.getFileName(), query)
                    || matchesQuery(document.getSender(), query)
                    || matchesQuery(document.getTitle(), query)) {
                result.add(document);
            }
        }
        setVisibleDocuments(result);
    }

    public void setDocuments(final List<Document> documents) {
        allDocuments = documents;
        // Shows the new list unfiltered; an earlier query is not applied to it again.
        setVisibleDocuments(allDocuments);
    }

    /**
     * Its fields are filled once in onCreateViewHolder and reused on every bind.
     */
    public static final class DocumentViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView titleView;
        private TextView subtitleView;
        private LinearLayout labelContainer;

        public DocumentViewHolder(final View rowView) {
            super(rowView);
        }
    }

    public DocumentListAdapter(BaseActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }
}
