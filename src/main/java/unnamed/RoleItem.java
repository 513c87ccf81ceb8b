/*
 * An immutable-id view model for a folder, label or group entry shown in a role list. The three
 * factory methods choose the icon, the colour and the kind. Equality and hashing use only roleId,
 * which has no setter, so renaming or recolouring an item keeps it equal to itself and stable in
 * hash-based collections.
 */
package unnamed;

import com.dorvovex.ent.docsafe.R;

public final class RoleItem {
    private int iconResId;
    private String roleId;
    private String name;
    private RoleItemType roleItemType;
    private LabelColor color;
    private String description;

    public static RoleItem fromLabel(final Label label) {
        int iconResId;
        // A value of 0 means no icon for a non-favorite label.
        if (label.isFavorite()) {
            iconResId = R.drawable.label_favorite;
        } else {
            iconResId = 0;
        }
        // Labels are the only kind that carries a colour, stored as the LabelColor ordinal.
        return new RoleItem(label.getId(), label.getName(), iconResId, LabelColor.fromOrdinalOrDefault(label.getColor()), RoleItemType.LABEL);
    }

    public static RoleItem fromFolder(final Folder folder) {
        // Folders and groups are given a null colour, so getColor can return null for them.
        return new RoleItem(folder.getId(), folder.getName(), R.drawable.list_folder, null, RoleItemType.FOLDER);
    }

    /**
     * Groups are the only kind that carries a description: the id of the group's folder. For other
     * kinds, getDescription returns null.
     */
    public static RoleItem fromGroup(final Tag groupData) {
        final RoleItem roleItem = new RoleItem(groupData.getId(), groupData.getName(), R.drawable.list_group, null, RoleItemType.GROUP);
        roleItem.description = groupData.getFolderId();
        return roleItem;
    }

    public RoleItem(final String roleId, final String name, final int iconResId, final LabelColor color, final RoleItemType roleItemType) {
        this.roleId = roleId;
        this.name = name;
        this.iconResId = iconResId;
        this.color = color;
        this.roleItemType = roleItemType;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setColor(LabelColor color) {
        this.color = color;
    }

    public final RoleItemType getRoleItemType() {
        return roleItemType;
    }

    public final int getIconResId() {
        return iconResId;
    }

    public final String getRoleId() {
        return roleId;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Items are equal when their ids match, even if the name, type, icon or colour differ. Two
     * items with null ids are also equal.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RoleItem roleItem = (RoleItem) o;

        return roleId != null ? roleId.equals(roleItem.roleId) : roleItem.roleId == null;
    }

    public final LabelColor getColor() {
        return color;
    }

    @Override
    public final int hashCode() {
        return roleId != null ? roleId.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return "RoleItem{" +
                "roleId='" + roleId + '\'' +
                ", name='" + name + '\'' +
                ", roleItemType=" + roleItemType +
                ", iconResId=" + iconResId +
                ", color=" + color +
                '}';
    }

    public enum RoleItemType {FOLDER, LABEL, GROUP,}
}
