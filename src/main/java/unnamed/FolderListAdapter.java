/*
 * Shows folders and groups as one RecyclerView list of role items. The selected item is marked as
 * activated, and each item's unread document count from the current session can be shown. Tapping
 * a row stores its role id as the selected key, passes the item to the folder chooser fragment and
 * redraws all rows; setSelectedKey makes the same selection from code. Folder icons sit flush left
 * and every other item type is indented. Counts, ids and binds all read the folders list, which is
 * null until setFolders is called.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.fragments.FolderChooserFragment;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.List;

public final class FolderListAdapter extends BaseDocumentAdapter<RecyclerView.ViewHolder> {

    /**
     * Role id of the activated row, compared with equals, so null activates no row.
     */
    private String selectedKey;

    /**
     * Pixel sizes read once from dimension resources in the constructor.
     */
    private int paddingSmall;
    private int paddingXl;
    private int paddingScreen;

    /**
     * While false, binding leaves the unread count view untouched.
     */
    private boolean showCounts;

    private List<RoleItem> folders;
    private SessionProvider sessionProvider;
    private FolderChooserFragment folderChooser;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            final int position = recyclerView.getChildAdapterPosition(view);
            final RoleItem item = folders.get(position);

            // mark selected item as active state
            selectedKey = item.getRoleId();
            folderChooser.onFolderItemClicked(item);
            // The whole list is redrawn because both the old and the new selected rows change
            // their activated state.
            notifyDataSetChanged();
        }
    };

    @Override
    public final int getItemCount() {
        return folders.size();
    }

    @Override
    public final long getItemId(final int position) {
        // Ids hash the role id, which satisfies the stable ids turned on in the base adapter.
        return folders.get(position).getRoleId().hashCode();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder, parent, false);
        rowView.setOnClickListener(itemClickListener);

        final FolderViewHolder holder = new FolderViewHolder(rowView);
        holder.nameView = (TextView) rowView.findViewById(R.id.folder_name);
        holder.iconView = (ImageView) rowView.findViewById(R.id.folder_icon);
        holder.unreadCountView = (TextView) rowView.findViewById(R.id.folder_unread_count);

        // apply custom font to the new view
        styler.applyTextFontDefault(holder.nameView);
        styler.applyTextFontStyle(holder.unreadCountView, FontHelper.FontStyle.B7_BOLD);
        return holder;
    }

    static public final class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView unreadCountView;

        public FolderViewHolder(final View rowView) {
            super(rowView);
        }
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder inHolder, final int position) {
        final FolderViewHolder holder = (FolderViewHolder) inHolder;
        final RoleItem roleItem = folders.get(position);
        final boolean activated = roleItem.getRoleId().equals(selectedKey);

        holder.nameView.setText(roleItem.getName());
        holder.iconView.setBackgroundResource(roleItem.getIconResId());
        holder.itemView.setActivated(activated);

        // count unread documents for current Folder/Group, this is displayed in UI
        String folderId = null;
        String groupId = null;
        // A group uses its description as the folder id and its role id as the group id; any other
        // item uses its role id as the folder id with no group. For example, group "g1" with
        // description "f1" counts ("f1", "g1"), and folder "f2" counts ("f2", null).
        if (roleItem.getRoleItemType() == RoleItem.RoleItemType.GROUP) {
            folderId = roleItem.getDescription();
            groupId = roleItem.getRoleId();
        } else {
            folderId = roleItem.getRoleId();
        }

        final int unreadCount = sessionProvider.getSession().countUnreadDocuments(folderId, groupId);

        // the unread count is only updated if counts are shown
        if (showCounts) {
            // A count of zero hides the badge with GONE so it takes no space; a count of 3 shows
            // "3".
            if (unreadCount > 0) {
                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(Integer.toString(unreadCount));
            } else {
                holder.unreadCountView.setVisibility(View.GONE);
            }
        }

        // icons of items other than folders are indented
        final int leftMargin = roleItem.getRoleItemType() == RoleItem.RoleItemType.FOLDER ? 0 : paddingXl;
        ((ViewGroup.MarginLayoutParams) holder.iconView.getLayoutParams()).leftMargin = leftMargin;

        // Padding is set on every bind, so recycled rows always get screen padding left and right
        // and small padding top and bottom.
        holder.itemView.setPadding(paddingScreen, paddingSmall, paddingScreen, paddingSmall);
    }

    public void setSelectedKey(final String roleId) {
        this.selectedKey = roleId;
        notifyDataSetChanged();
    }

    public void setFolders(final List<RoleItem> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setShowCounts(final boolean show) {
        // Only stores the flag and issues no notify, so visible rows change on their next bind.
        this.showCounts = show;
    }

    /**
     * FolderListAdapter maps folders and groups in one single list.
     */
    public FolderListAdapter(final BaseActivity activity, final FolderChooserFragment folderChooser,
                             final RecyclerView recyclerView) {
        super(activity, recyclerView);

        this.folderChooser = folderChooser;

        this.paddingSmall = activity.getResources().getDimensionPixelSize(R.dimen.padding_s);
        this.paddingScreen = activity.getResources().getDimensionPixelSize(R.dimen.padding_screen);
        this.paddingXl = activity.getResources().getDimensionPixelSize(R.dimen.padding_xl);

        // Resolved after the base constructor has set activity, which getInjected needs.
        this.sessionProvider = getInjected(SessionProvider.class);
    }
}
