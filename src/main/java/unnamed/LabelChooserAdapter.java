/*
 * Shows labels with a checkbox each and keeps a list of selected label ids in step with the rows.
 * A tap on a row or on its checkbox goes through the row click listener, which toggles the id,
 * redraws that checkbox and hands the list to the activity when the activity implements the
 * label-select listener. setLabels and setSelectedLabels must both be called before the list is
 * laid out, since counting and binding read both lists without null checks.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.fragments.LabelChooserFragment;
import com.dorvovex.ent.docsafe.R;

import java.util.List;

public final class LabelChooserAdapter extends BaseDocumentAdapter<RecyclerView.ViewHolder> {
    private List<String> selectedLabels;
    private List<Label> labels;

    // Forwards check changes to the item row so both paths share the click handling
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Assumes the checkbox sits directly inside the row root, the view that got
            // itemClickListener in onCreateViewHolder.
            View itemRoot = (View) buttonView.getParent();
            itemRoot.performClick();
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks the RecyclerView for the row's adapter position, so the index matches the
            // labels list as last notified.
            int position = recyclerView.getChildAdapterPosition(view);
            Label label = labels.get(position);
            // Toggles membership of the label id in selectedLabels, which is the list passed to
            // setSelectedLabels, so the caller's list is changed in place.
            // The checkbox shows the new state; its listener is detached meanwhile, as in
            // onBindViewHolder, so the change does not click the row again.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.label_checkbox);
            checkBox.setOnCheckedChangeListener(null);
            if (selectedLabels.contains(label.getId())) {
                selectedLabels.remove(label.getId());
                checkBox.setChecked(false);
            } else {
                selectedLabels.add(label.getId());
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener(checkChangeListener);
            // Activities that do not implement the listener still get the list changed, just
            // without a callback.
            if (activity instanceof LabelChooserFragment.LabelSelectListener) {
                ((LabelChooserFragment.LabelSelectListener) activity).onLabelsSelected(selectedLabels);
            }
        }
    };

    public LabelChooserAdapter(BaseActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so after setLabels reorders labels a row keeps its id but may show
        // a different label.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
        itemView.setOnClickListener(itemClickListener);
        LabelItemHolder holder = new LabelItemHolder(itemView);
        holder.nameView = (TextView) itemView.findViewById(R.id.label_name);
        holder.container = itemView.findViewById(R.id.label_container);
        holder.checkBox = (CheckBox) itemView.findViewById(R.id.label_checkbox);
        // ManageAdapter inflates the same item_label layout without this step; this adapter turns
        // the checkbox on for every row it creates.
        holder.checkBox.setVisibility(View.VISIBLE);
        styler.applyFont(holder.nameView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LabelItemHolder labelHolder = (LabelItemHolder) holder;
        Label label = labels.get(position);
        helper.bindLabel(labelHolder.container, label);
        labelHolder.nameView.setText(label.getName());
        // Setting the checked state from the selection would otherwise fire checkChangeListener
        // and click the recycled row, toggling the label.
        labelHolder.checkBox.setOnCheckedChangeListener(null);
        labelHolder.checkBox.setChecked(selectedLabels.contains(label.getId()));
        labelHolder.checkBox.setOnCheckedChangeListener(checkChangeListener);
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    /**
     * Both setters refresh every row through notifyDataSetChanged.
     */
    public void setSelectedLabels(List<String> selectedLabels) {
        this.selectedLabels = selectedLabels;
        notifyDataSetChanged();
    }

    /**
     * Its views are filled in by onCreateViewHolder rather than by the constructor.
     */
    public static final class LabelItemHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View container;
        CheckBox checkBox;

        public LabelItemHolder(View itemView) {
            super(itemView);
        }
    }
}
