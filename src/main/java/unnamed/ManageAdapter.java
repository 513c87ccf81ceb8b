/*
 * Lists folder and label role items for ManageActivity, each type with its own row layout and
 * holder. The type's enum ordinal is the view type and is turned back into the enum when holders
 * are made. setFilteredItems rebuilds the whole list without items marked for deletion, while
 * addItem, moveItem and removeItem change it in place with matching single-item notifications. A
 * tap on a row of either kind asks ManageActivity to show the edit dialog for that item.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.manage.ManageActivity;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

public final class ManageAdapter extends BaseDocumentAdapter<RecyclerView.ViewHolder> {
    private List<RoleItem> items = new ArrayList<>();
    private ManageActivity manageActivity;

    public ManageAdapter(ManageActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
        manageActivity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the role id's hash, so a row keeps its id across moves.
        return items.get(position).getRoleId().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getRoleItemType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int roleItemTypeOrdinal) {
        // Reverses getItemViewType; any type other than LABEL gets the folder row.
        RoleItem.RoleItemType roleItemType = RoleItem.RoleItemType.values()[roleItemTypeOrdinal];
        if (roleItemType == RoleItem.RoleItemType.LABEL) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
            return new ManageLabelHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
            return new FolderHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RoleItem item = items.get(position);
        if (holder instanceof ManageLabelHolder) {
            ManageLabelHolder labelHolder = (ManageLabelHolder) holder;
            labelHolder.nameView.setText(item.getName());
            // Shows the name's first character in upper case; an empty name makes substring throw.
            labelHolder.letterView.setText(item.getName().substring(0, 1).toUpperCase());
            labelHolder.colorView.setBackgroundResource(item.getColor().getLabelDrawableId());
        } else if (holder instanceof FolderHolder) {
            FolderHolder folderHolder = (FolderHolder) holder;
            folderHolder.nameView.setText(item.getName());
            folderHolder.iconView.setBackgroundResource(item.getIconResId());
        }
    }

    public void setFilteredItems(Map<RoleItem, Boolean> pendingDeletions, List<RoleItem> allItems) {
        items.clear();
        Ln.i(pendingDeletions);
        for (RoleItem item : allItems) {
            // Keeps items absent from the map or mapped to false; with {A: true, B: false}, A is
            // dropped, while B and any unmapped item stay.
            if (!pendingDeletions.containsKey(item) || !pendingDeletions.get(item)) {
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void addItem(int position, RoleItem item) {
        // A position of -1 adds nothing and sends no notification.
        if (position != -1) {
            items.add(position, item);
            notifyItemInserted(position);
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Swaps neighbours one step at a time so the items in between shift by one; moving 1 to 3
        // turns [a, b, c, d] into [a, c, d, b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            // Moving 3 to 1 likewise turns [a, b, c, d] into [a, d, b, c].
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public RoleItem removeItem(int position) {
        // The removed item is returned to the caller after the row is notified as gone.
        RoleItem item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public final class FolderHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView iconView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at click time, so it follows moves and inserts made after
                // binding.
                int position = recyclerView.getChildAdapterPosition(view);
                RoleItem item = items.get(position);
                manageActivity.showEditDialog(item);
            }
        };

        public FolderHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
            iconView = (ImageView) itemView.findViewById(R.id.folder_icon);
            // Only the name font is styled here; the icon is set per item in onBindViewHolder.
            styler.applyFont(nameView);
        }
    }

    public final class ManageLabelHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView colorView;
        private TextView letterView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's own current adapter position, where FolderHolder asks the
                // RecyclerView; both give the row's present index in items.
                int position = getAdapterPosition();
                RoleItem item = items.get(position);
                manageActivity.showEditDialog(item);
            }
        };

        public ManageLabelHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            nameView = (TextView) itemView.findViewById(R.id.label_name);
            colorView = (ImageView) itemView.findViewById(R.id.label_color);
            letterView = (TextView) itemView.findViewById(R.id.label_letter);
            styler.applyFont(letterView);
            styler.applyFont(nameView);
        }
    }
}
