/*
 * Spinner-style adapter that shows templates by name, one text row per item. getView and
 * getDropDownView share one bind method. Rows are reused by keeping a view holder in the view tag.
 * Closed-spinner rows get an outline background and a down arrow, while dropdown rows stay plain.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.List;

public final class ChooserAdapter extends ArrayAdapter<Template> {

    private final List<Template> items;
    private final FontHelper styler;
    private final LayoutInflater inflater;

    private final class ChooserViewHolder {
        private TextView textView;

        /**
         * Styling is applied only when a row is inflated, so a reused row keeps the closed or
         * dropdown look it was created with.
         */
        public ChooserViewHolder(final View rowView, final boolean isDropdown) {
            textView = (TextView) rowView.findViewById(R.id.chooser_item_text);
            styler.applyFont(textView);

            // add outline background and dropdown arrow in non-dropdown mode
            if (!isDropdown) {
                rowView.setBackgroundResource(R.drawable.rounded_outline_bg);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown_arrow_down, 0);
            }
        }
    }

    private View bindView(final int position, View convertView, final ViewGroup container, final boolean isDropdown) {
        ChooserViewHolder holder;
        // A non-null convertView was inflated by this method earlier, so its tag holds the holder
        // set below.
        if (convertView != null) {
            holder = (ChooserViewHolder)convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_chooser, container, false);
            holder = new ChooserViewHolder(convertView, isDropdown);
            convertView.setTag(holder);
        }

        // getItem reads the superclass copy of the same list reference that getCount counts.
        holder.textView.setText(getItem(position).getName());
        return convertView;
    }

    @Override
    public final int getCount() {
        // Counts the list passed to the constructor, which is also the list handed to the
        // superclass.
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, true);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }

    /**
     * @param context Context
     * @param items  List of items to choose
     */
    public ChooserAdapter(final Context context, final FontHelper styler, final List<Template> items) {
        super(context, R.layout.item_chooser, items);

        this.items = items;
        this.styler = styler;
        this.inflater = LayoutInflater.from(context);
    }
}
