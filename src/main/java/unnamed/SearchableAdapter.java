package unnamed;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;

/**
 * List adapter that keeps the current search query and highlights its matches in the texts it shows.
 */
public abstract class SearchableAdapter extends BaseDocumentAdapter<RecyclerView.ViewHolder> {

    /**
     * Null or empty means no highlighting.
     */
    private String query;

    protected SearchableAdapter(final BaseActivity activity, final RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    public void setQuery(final String query) {
        this.query = query;
    }

    public void clearQuery() {
        this.query = null;
    }

    /**
     * Returns the text with every match of the query, ignoring case, in bold; null gives an empty text.
     */
    protected SpannableString highlight(final String text) {
        final SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (text != null && !TextUtils.isEmpty(query)) {
            // Both sides are lowercased so the match ignores case. The offsets found in lowerText
            // are applied to the original text.
            final String lowerText = text.toLowerCase();
            final String lowerQuery = query.toLowerCase();
            int start = lowerText.indexOf(lowerQuery);
            while (start >= 0) {
                // A new span for each match is needed, because setting the same span object again
                // moves it instead of adding a second one.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerQuery.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the match, so overlapping matches are skipped. For
                // example, the query aa in aaa bolds only the first two characters.
                start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
            }
        }
        return spannable;
    }
}
