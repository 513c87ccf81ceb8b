/*
 * Lists passwords and narrows them by a search query over purpose, identity, URL and note.
 * setItems keeps the full list in sourceItems and shows it; filter builds a matching sublist for a
 * non-blank query, or restores everything and clears the query, and showItems refills
 * visibleItems, which counting, ids, binding and clicks all read. Title and subtitle pass through
 * the inherited highlight, using the query stored by setQuery. setItems must come before filter,
 * which reads sourceItems.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.passwords.PasswordDetailActivity;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

public final class PasswordAdapter extends SearchableAdapter {
    private List<Password> sourceItems;
    private List<Password> visibleItems = new ArrayList<>();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            Password password = visibleItems.get(itemPosition);
            Intent intent = new Intent(activity, PasswordDetailActivity.class);
            intent.putExtra("PASSWORD_ID", password.getIdentifier());
            activity.startActivity(intent);
        }
    };

    private SessionBaseActivity activity;
    /**
     * When false, rows get no click listener and open nothing.
     */
    private boolean clickable;

    public PasswordAdapter(SessionBaseActivity activity, RecyclerView recyclerView, boolean clickable) {
        super(activity, recyclerView);
        this.activity = activity;
        this.helper = getInjected(UiHelper.class);
        this.clickable = clickable;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the identifier's hash, so they survive filtering.
        return visibleItems.get(position).getIdentifier().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_password, parent, false);
        if (clickable) {
            itemView.setOnClickListener(clickListener);
        }
        PasswordHolder holder = new PasswordHolder(itemView);
        holder.titleView = (TextView) itemView.findViewById(R.id.password_item_title);
        holder.subtitleView = (TextView) itemView.findViewById(R.id.password_item_subtitle);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PasswordHolder passwordHolder = (PasswordHolder) holder;
        Password password = visibleItems.get(position);
        passwordHolder.titleView.setText(highlight(password.getPurpose()));
        passwordHolder.subtitleView.setText(highlight(password.getAssociatedIdentity()));
        // Fonts are applied on every bind rather than once per created row.
        styler.applyFont(passwordHolder.titleView);
        styler.applyFont(passwordHolder.subtitleView);
    }

    public void filter(String query) {
        // Null, empty or whitespace-only queries show the full list; "  " has trimmed length 0.
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // The query is used untrimmed, both for matching and for highlight: " bank" matches
            // only text containing a space before bank.
            setQuery(query);
            List<Password> filteredPasswords = new ArrayList<>();
            for (Password password : sourceItems) {
                // One matching field is enough; fields are tried in order and the rest are
                // skipped.
                boolean matches = containsIgnoreCase(password.getPurpose(), query) ||
                        containsIgnoreCase(password.getAssociatedIdentity(), query) ||
                        containsIgnoreCase(password.getIdentificationUrl(), query) ||
                        containsIgnoreCase(password.getNote(), query);
                if (matches) {
                    filteredPasswords.add(password);
                }
            }
            showItems(filteredPasswords);
        } else {
            clearQuery();
            showItems(sourceItems);
        }
    }

    private static boolean containsIgnoreCase(String text, String substringToFind) {
        // Null or empty text never matches; both sides are lower-cased with the default locale, so
        // "Bank" matches "ANK".
        return text != null && !TextUtils.isEmpty(text) && text.toLowerCase().contains(substringToFind.toLowerCase());
    }

    private void showItems(List<Password> items) {
        // visibleItems is the adapter's own list, emptied and refilled, while sourceItems is left
        // as given.
        visibleItems.clear();
        CollectionHelper.addAllIfNotEmpty(visibleItems, items);
        notifyDataSetChanged();
    }

    public void setItems(List<Password> items) {
        // The given list is held, not copied, and is the base for every later filter.
        this.sourceItems = items;
        showItems(items);
    }

    public static final class PasswordHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;

        public PasswordHolder(View itemView) {
            super(itemView);
        }
    }
}
