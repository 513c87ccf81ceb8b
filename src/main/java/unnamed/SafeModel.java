/*
 * Holds the session's data in memory: the safes, the current safe, the user and permission lists,
 * and the documents, folders, labels, tags, flows, passwords and templates that setters fill and
 * the find, filter and count methods read. A synthetic inbox folder with id INBOX is created
 * lazily, put first in the folder list, and used as the folder of any document whose roles name no
 * folder. setSafes picks the current safe; switchSafe keeps the old one so cancelSafeChange can
 * restore it. Several getters sort the stored list in place and return it rather than a copy.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovex.docsafe.services.network.entities.SessionHolder;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.util.Ln;

public final class SafeModel {
    private Long unreadNotificationCount;
    private Integer unreadNewsCount;
    /**
     * Chosen by updateCurrentSafe or switchSafe; getCurrentSafeBuId, isMpSafeType and the
     * safe-switch logging dereference it and throw while it is null.
     */
    private Safe currentSafe;
    /**
     * Set only by switchSafe and read by cancelSafeChange, which clears it again.
     */
    private Safe previousSafe;
    private User currentUser;
    /**
     * Created once by createInboxFolder and shared by the folder list and getFolderForDocument;
     * null until then.
     */
    private Folder inboxFolder;
    private boolean changing;
    /**
     * Snapshot of isMpSafeType taken by setChanging and cleared by cancelSafeChange and
     * clearMpSafe, so it can differ from the live check.
     */
    private boolean mpSafe;
    private Context context;
    private SessionHolder sessionHolder;
    private List<Safe> safes;
    private List<Document> documents;
    private List<Folder> folders;
    private List<Label> labels;
    private List<RelationFlow> senderFlows;
    private List<RelationFlow> recipientFlows;
    private List<StaticRoleAssignment> permissions;
    private List<Password> passwords;
    private List<Tag> tags;
    private List<Membership> memberships;
    private List<Template> templates;

    public SafeModel(SessionHolder sessionHolder, Context context) {
        this.sessionHolder = sessionHolder;
        this.context = context;
    }

    /**
     * With no current safe, this picks the first home safe. Otherwise it swaps in the first list
     * element equal to the current safe, so the field points at the instance from the latest list.
     * If nothing matches, the field is unchanged and may still be null. The safes list must be
     * non-null.
     */
    private void updateCurrentSafe() {
        for (Safe safe : this.safes) {
            if ((this.currentSafe == null) && safe.isHomeBu()) {
                this.currentSafe = safe;
                break;
            }
            if ((this.currentSafe != null) && this.currentSafe.equals(safe)) {
                this.currentSafe = safe;
                break;
            }
        }
    }

    /**
     * Builds the inbox once, which needs the context for its name; later calls return the same
     * instance, and getNonInboxFolders compares against it.
     */
    private Folder createInboxFolder() {
        if (this.inboxFolder == null) {
            this.inboxFolder = new Folder();
            this.inboxFolder.setId("INBOX");
            this.inboxFolder.setName(this.context.getString(R.string.folders_inbox_documents_title));
        }
        return this.inboxFolder;
    }

    /**
     * A null group id matches every document; a document without a group matches none.
     */
    private static boolean matchesGroup(Document document, String groupId) {
        String documentGroupId = document.getGroupId();
        return groupId == null || (documentGroupId != null && documentGroupId.equals(groupId));
    }

    /**
     * Null or empty keys pass. Otherwise every key must equal some role id ignoring case, and a
     * null or empty role list fails. Example: keys [a, B] with roles [A, b, c] pass, while keys
     * [a, d] fail at d.
     */
    private static boolean hasAllLabels(Document document, List<String> labelKeys) {
        if (labelKeys != null) {
            if (labelKeys.isEmpty()) {
                return true;
            } else if (document.getRoleIds() != null) {
                if (document.getRoleIds().isEmpty()) {
                    return false;
                }
                for (String labelKey : labelKeys) {
                    boolean hasMatch = false;
                    for (String roleId : document.getRoleIds()) {
                        if (labelKey.equalsIgnoreCase(roleId)) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if (!hasMatch) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact match on role type across all permission entries; false while permissions are unset.
     * Each role type must be non-null.
     */
    private boolean hasRole(String roleName) {
        if (this.permissions != null) {
            for (StaticRoleAssignment roleAssignment : this.permissions) {
                if (roleAssignment.getRoleType().equals(roleName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCurrentUserId() {
        return this.currentUser.getUserId();
    }

    /**
     * Sorts the stored list newest first on every call and returns it, not a copy, so callers
     * share the model's list and can reorder it; null stays null.
     */
    public final List<Document> getDocuments() {
        DocumentDateComparator.sortByDate(this.documents);
        return this.documents;
    }

    /**
     * Same in-place pattern as getDocuments, sorting by purpose ignoring case.
     */
    public final List<Password> getPasswords() {
        MemberNameComparator.sortByNameIgnoreCase(this.passwords);
        return this.passwords;
    }

    public final List<Membership> getMemberships() {
        return this.memberships;
    }

    public final boolean isSafeOwner() {
        return hasRole("SafeOwner");
    }

    public final boolean isAdmin() {
        return hasRole("Admin");
    }

    public final boolean isSubmitter() {
        return hasRole("Submitter");
    }

    /**
     * The owner or submitter role grants access at once; the admin role alone does not. Otherwise
     * any right on the current user's membership flagged extraAuthorization counts, whatever its
     * role id, whereas hasAnyRight also matches the id. The current user must be set whenever
     * memberships are.
     */
    public final boolean hasWriteAccess() {
        boolean result = isSafeOwner() || isSubmitter();
        if (result) {
            return true;
        } else {
            result = false;
            if (this.memberships != null) {
                for (Membership membership : this.memberships) {
                    if (membership.getUserId().equals(this.currentUser.getUserId())) {
                        for (RoleAssignment roleAssignment : membership.getRights()) {
                            if (roleAssignment.isExtraAuthorization()) {
                                result = true;
                                break;
                            }
                        }
                        if (result) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public final List<Template> getTemplates() {
        return this.templates;
    }

    /**
     * Returns the id of the first favorite label in list order, or null when there is none or
     * labels are unset.
     */
    public final String getFavoriteLabelId() {
        String labelId = null;
        if (this.labels != null) {
            for (Label label : this.labels) {
                if (label.isFavorite()) {
                    labelId = label.getId();
                    break;
                }
            }
        }
        return labelId;
    }

    /**
     * The role ids shared with the offline robot, i.e. the favorite label; empty when there is
     * none. A document whose roles change among these changes the offline data.
     */
    public final List<String> getOwnRoleIds() {
        List<String> result = new ArrayList<String>();
        if (getFavoriteLabelId() != null) {
            result.add(getFavoriteLabelId());
        }
        return result;
    }

    /**
     * Counts only unread documents, unlike filterDocuments, and ignores labels. An empty list
     * id or "ALL_DOCUMENTS" disables the folder filter, an empty group id the group filter.
     */
    public final int countUnreadDocuments(String filterListId, String filterGroupId) {
        int result = 0;
        if (this.documents != null) {
            for (Document document : this.documents) {
                boolean matches = document.isUnread();
                if (matches) {
                    // A document whose roles name no folder falls back to the inbox, so the filter
                    // id INBOX counts such documents. This needs the inbox to have been created by
                    // setFolders or getFolders beforehand.
                    if (!TextUtils.isEmpty(filterListId) && !filterListId.equals("ALL_DOCUMENTS") && !getFolderForDocument(document).getId().equals(filterListId)) {
                        matches = false;
                    }
                    if (!TextUtils.isEmpty(filterGroupId) && !matchesGroup(document, filterGroupId)) {
                        matches = false;
                    }
                    if (matches) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    public final SessionHolder getSessionHolder() {
        return this.sessionHolder;
    }

    /**
     * Returns a new list sorted by date; read documents are kept. All three filters (folder, group,
     * labels) must pass, and an empty filter value disables that filter.
     */
    public final List<Document> filterDocuments(String filterListId, String filterGroupId, List<String> filterLabelIds) {
        List<Document> result = new ArrayList<Document>();
        if (this.documents != null) {
            for (Document document : this.documents) {
                boolean matches = true;
                if (!TextUtils.isEmpty(filterListId) && !filterListId.equals("ALL_DOCUMENTS") && !getFolderForDocument(document).getId().equals(filterListId)) {
                    matches = false;
                }
                if (!TextUtils.isEmpty(filterGroupId) && !matchesGroup(document, filterGroupId)) {
                    matches = false;
                }
                // The label filter delegates to hasAllLabels, so every id must be present,
                // compared ignoring case.
                if ((filterLabelIds != null) && !filterLabelIds.isEmpty() && !hasAllLabels(document, filterLabelIds)) {
                    matches = false;
                }
                if (matches) {
                    result.add(document);
                }
            }
            // Sorting the new list leaves the order of the stored documents untouched.
            DocumentDateComparator.sortByDate(result);
        }
        return result;
    }

    /**
     * Returns the first document with an equal id, or null; the documents' ids must be non-null.
     */
    public final Document findDocumentById(String documentId) {
        if (this.documents != null) {
            for (Document document : this.documents) {
                if (document.getId().equals(documentId)) {
                    return document;
                }
            }
        }
        return null;
    }

    public final RelationFlow findSenderFlowByRecipientKey(AttributeKey recipientKey) {
        if (this.senderFlows != null) {
            for (RelationFlow flow : this.senderFlows) {
                if (flow.getRecipientsSafeIdAliasKey().equals(recipientKey)) {
                    return flow;
                }
            }
        }
        return null;
    }

    /**
     * A document matches a flow only when sender, object and flow reference are all equal; the
     * document's fields must be non-null.
     */
    public final RelationFlow findRecipientFlowForDocument(Document document) {
        if (this.recipientFlows != null) {
            for (RelationFlow flow : this.recipientFlows) {
                if (document.getSenderBuId().equals(flow.getSenderBuId()) && document.getSendersObjectId().equals(flow.getSendersObjectId()) && document.getSendersFlowRef().equals(flow.getSendersFlowRef())) {
                    return flow;
                }
            }
        }
        return null;
    }

    public final void setUnreadNewsCount(Integer unreadNewsCount) {
        this.unreadNewsCount = unreadNewsCount;
    }

    public final void setUnreadNotificationCount(Long unreadNotificationCount) {
        this.unreadNotificationCount = unreadNotificationCount;
    }

    /**
     * Stores the list and reselects the current safe; a null list throws inside updateCurrentSafe.
     */
    public final void setSafes(List<Safe> safes) {
        this.safes = safes;
        updateCurrentSafe();
    }

    public final void switchSafe(Safe newSafe) {
        // The current safe must be set for this log call. Neither flag changes here; setChanging
        // later takes the mpSafe snapshot from the new safe.
        Ln.i("Switching from %s to %s safe", new Object[]{this.currentSafe.getBuName(), newSafe.getBuName()});
        // keep current safe to discard change if needed
        this.previousSafe = this.currentSafe;
        this.currentSafe = newSafe;
    }

    public final void setCurrentUser(User user) {
        this.currentUser = user;
    }

    /**
     * Refreshes the current safe from the safes list before taking the mpSafe snapshot, so the
     * snapshot reads the latest instance; the safes and the current safe must both be set. After
     * switchSafe(B), setChanging(true) records whether B is mp.
     */
    public final void setChanging(boolean changing) {
        updateCurrentSafe();
        this.changing = changing;
        this.mpSafe = isMpSafeType();
    }

    public final void cancelSafeChange() {
        // Needs a preceding switchSafe. previousSafe is cleared here, so a second cancel without a
        // new switch throws on this log call. mpSafe is reset to false rather than recomputed for
        // the restored safe.
        Ln.i("Canceling safe changing from %s to %s", new Object[]{this.previousSafe.getBuName(), this.currentSafe.getBuName()});
        this.currentSafe = this.previousSafe;
        this.previousSafe = null;
        this.changing = false;
        this.mpSafe = false;
    }

    public final void setFolders(List<Folder> folders) {
        if (folders == null) {
            folders = new ArrayList<Folder>();
        }
        // Inserts the inbox at index 0 of the caller's list, so that list must accept adds and is
        // changed in place. Each call inserts the inbox again, so the same list passed twice holds
        // it twice.
        folders.add(0, createInboxFolder());
        this.folders = folders;
    }

    public final Folder findFolderById(String folderId) {
        // Goes through getFolders, so the folder list is created with just the inbox if unset, and
        // it is re-sorted by position on every lookup.
        for (Folder f : getFolders()) {
            if (f.getId().equals(folderId)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks the membership of any given user for an exact role id, ignoring extraAuthorization,
     * unlike hasAnyRight.
     */
    public final boolean hasMembershipRight(String userId, String roleId) {
        if (this.memberships != null) {
            for (Membership membership : this.memberships) {
                if (membership.getUserId().equals(userId)) {
                    for (RoleAssignment roleAssignment : membership.getRights()) {
                        if (roleAssignment.getRoleId().equals(roleId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final Folder getFolderForDocument(Document document) {
        Folder result = this.inboxFolder;
        // The outer loop runs over folders, so list order decides between several matches: with
        // folders [INBOX, F1, F2] and roles [F2, F1], the result is F1. No match, or null role
        // ids, yields the inbox, which is null if it was never created.
        if ((this.folders != null) && (document.getRoleIds() != null)) {

            for (Folder folder : this.folders) {
                for (String roleId : document.getRoleIds()) {
                    if (folder.getId().equals(roleId)) {
                        result = folder;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the current safe live, unlike isMpSafe; the safe and its crypto mode must be non-null.
     */
    public final boolean isMpSafeType() {
        return this.currentSafe.getSafeCryptoMode().equalsIgnoreCase("mp");
    }

    public final void setSenderFlows(List<RelationFlow> senderFlows) {
        this.senderFlows = senderFlows;
    }

    public final Label findLabelById(String id) {
        if (this.labels != null) {
            for (Label label : this.labels) {
                if (label.getId().equals(id)) {
                    return label;
                }
            }
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive id match, unlike hasAllLabels. Results follow label list
     * order, and a role id listed twice adds its label twice.
     */
    public final List<Label> getLabelsForDocument(Document document) {
        List<Label> labels = new ArrayList<Label>();

        if ((this.labels != null) && (document.getRoleIds() != null)) {
            for (Label label : this.labels) {
                for (String roleId : document.getRoleIds()) {
                    if (label.getId().equals(roleId)) {
                        labels.add(label);
                    }
                }
            }
        }
        return labels;
    }

    public final boolean isChanging() {
        return this.changing;
    }

    public final void setRecipientFlows(List<RelationFlow> recipientFlows) {
        this.recipientFlows = recipientFlows;
    }

    public final Password findPasswordById(String passwordId) {
        if (this.passwords != null) {
            for (Password password : this.passwords) {
                if (password.getIdentifier().equals(passwordId)) {
                    return password;
                }
            }
        }
        return null;
    }

    public final ArrayList<String> getLabelIds(Document document) {
        List<Label> labels = getLabelsForDocument(document);
        ArrayList<String> result = new ArrayList<String>(labels.size());
        for (Label label : labels) {
            result.add(label.getId());
        }
        return result;
    }

    public final void stopChanging() {
        this.changing = false;
    }

    public final void setLabels(List<Label> labels) {
        if (labels == null) {
            labels = new ArrayList<Label>();
        }
        this.labels = labels;

        // Every favorite label gets FAVORITE's ordinal, 11, as its color, so
        // LabelColor.fromOrdinalOrDefault maps it back to FAVORITE whatever color it had before.
        for (Label label : labels) {
            if (label.isFavorite()) {
                label.setColor(LabelColor.FAVORITE.ordinal());
            }
        }
    }

    /**
     * Ids resolve in this order: the ALL_DOCUMENTS sentinel, then folders, then labels, then
     * groups, so an id found in two lists resolves to the earlier kind. Empty or unknown ids give
     * null.
     */
    public final RoleItem findListItem(String listId) {
        RoleItem result = null;
        if (!TextUtils.isEmpty(listId)) {
            if (listId.equals("ALL_DOCUMENTS")) {
                result = getAllDocumentsListItem();
            } else {
                Folder folder = findFolderById(listId);
                if (folder != null) {
                    result = RoleItem.fromFolder(folder);
                } else {
                    Label label = findLabelById(listId);
                    if (label != null) {
                        result = RoleItem.fromLabel(label);
                    } else {
                        Tag group = findTagById(listId);
                        if (group != null) {
                            result = RoleItem.fromGroup(group);
                        }
                    }
                }
            }
        }
        return result;
    }

    public final boolean isMpSafe() {
        return this.mpSafe;
    }

    /**
     * Null becomes an empty list, which already satisfies the documents check in isLoaded.
     */
    public final void setDocuments(List<Document> documents) {
        this.documents = documents == null ? new ArrayList<Document>() : documents;
    }

    /**
     * Looks the template up by id. Throws if templateId is null while templates exist.
     */
    public final Template findTemplate(String templateId) {
        if (this.templates != null) {
            for (Template template : this.templates) {
                if (templateId.equals(template.getId())) {
                    return template;
                }
            }
        }
        return null;
    }

    public final void clearMpSafe() {
        this.mpSafe = false;
    }

    public final void setPasswords(List<Password> passwords) {
        this.passwords = passwords;
    }

    /**
     * Throws if any group has a null folder id; the result is sorted by name.
     */
    public final List<Tag> getGroupsInFolder(String folderId) {
        List<Tag> result = new ArrayList<Tag>();
        if (this.tags != null) {
            for (Tag tag : this.tags) {
                // A null folderId matches no group, since equals with null is false; the result is
                // always a fresh list.
                if (tag.getFolderId().equals(folderId)) {
                    result.add(tag);
                }
            }
        }
        TagNameComparator.sortByName(result);
        return result;
    }

    public final boolean hasSafeAndUser() {
        return (this.currentUser != null) && (this.currentSafe != null);
    }

    public final void setMemberships(List<Membership> memberships) {
        this.memberships = memberships;
    }

    public final Tag findTagById(String id) {
        if (this.tags != null) {
            for (Tag tag : this.tags) {
                if (tag.getId().equals(id)) {
                    return tag;
                }
            }
        }
        return null;
    }

    public final void setPermissions(List<StaticRoleAssignment> permissions) {
        this.permissions = permissions;
    }

    /**
     * Checks only the user, safe, folders, labels and documents. getFolders creates the folder
     * list on its first call, which alone makes the folder part true.
     */
    public final boolean isLoaded() {
        return hasSafeAndUser() && (this.folders != null) && (this.labels != null) && (this.documents != null);
    }

    public final void setTemplates(List<Template> templates) {
        this.templates = templates == null ? new ArrayList<Template>() : templates;
    }

    public final boolean isCurrentSafeHome() {
        return (this.currentSafe != null) && this.currentSafe.isHomeBu();
    }

    public final List<Safe> getSafes() {
        return this.safes;
    }

    /**
     * Needs both a role id in the given list and the extraAuthorization flag on the current user's
     * membership; for example, a right F1 without the flag and the list [F1] give false. The
     * current user must be set whenever memberships are.
     */
    public final boolean hasAnyRight(List<String> rights) {
        boolean result = false;
        if (this.memberships != null) {
            for (Membership membership : this.memberships) {
                if (membership.getUserId().equals(this.currentUser.getUserId())) {
                    for (RoleAssignment roleAssignment : membership.getRights()) {
                        if (rights.contains(roleAssignment.getRoleId()) && roleAssignment.isExtraAuthorization()) {
                            result = true;
                            break;
                        }
                    }
                    if (result) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public final Safe getCurrentSafe() {
        return this.currentSafe;
    }

    public final void setTags(List<Tag> tags) {
        this.tags = tags == null ? new ArrayList<Tag>() : tags;
    }

    /**
     * Returns null without a current safe; the safe's id object must be non-null.
     */
    public final String getSafeIdAlias() {
        String result = null;
        if (this.currentSafe != null) {
            result = this.currentSafe.getDocSafeId().getValue();
        }
        return result;
    }

    /**
     * Throws while no current safe is set.
     */
    public final String getCurrentSafeBuId() {
        return this.currentSafe.getBuId();
    }

    public final Long getUnreadNotificationCount() {
        return this.unreadNotificationCount;
    }

    public final Integer getUnreadNewsCount() {
        return this.unreadNewsCount;
    }

    public final List<Folder> getFolders() {
        // A first call with no folders set creates a list holding only the inbox; every call
        // re-sorts the stored list by position and returns it.
        if (this.folders == null) {
            this.folders = new ArrayList<Folder>();
            this.folders.add(createInboxFolder());
        }
        FolderOrderComparator.sortByPosition(this.folders);
        return this.folders;
    }

    public final List<Folder> getNonInboxFolders() {
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : getFolders()) {
            // Compares each folder with the shared inbox instance from createInboxFolder.
            if (!folder.equals(createInboxFolder())) {
                result.add(folder);
            }
        }
        return result;
    }

    public final List<Folder> getSharedFolders() {
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : getNonInboxFolders()) {
            // A folder counts as shared when the current user holds an extra-authorized right
            // whose role id is the folder id.
            if (hasAnyRight(Collections.singletonList(folder.getId()))) {
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Creates the inbox if needed, so this also needs the context.
     */
    public final RoleItem getInboxListItem() {
        Folder inbox = createInboxFolder();
        return new RoleItem(inbox.getId(), inbox.getName(), R.drawable.list_inbox, null, RoleItem.RoleItemType.FOLDER);
    }

    /**
     * Builds a new item on each call; its id is the sentinel that filterDocuments and
     * countUnreadDocuments treat as no folder filter.
     */
    public final RoleItem getAllDocumentsListItem() {
        return new RoleItem("ALL_DOCUMENTS", this.context.getString(R.string.folders_all_documents_title), R.drawable.list_all_documents, null, RoleItem.RoleItemType
            .FOLDER);
    }

    public final List<RelationFlow> getSenderFlows() {
        // Stores an empty list in place of null, so later calls and callers share one list.
        if (this.senderFlows == null) {
            this.senderFlows = new ArrayList<RelationFlow>();
        }
        return this.senderFlows;
    }

    public final List<RelationFlow> getRecipientFlows() {
        // Same lazy empty list as getSenderFlows.
        if (this.recipientFlows == null) {
            this.recipientFlows = new ArrayList<RelationFlow>();
        }
        return this.recipientFlows;
    }

    public final List<Label> getLabels() {
        // Sorts the stored labels by position in place and returns them; null stays null.
        LabelOrderComparator.sortByOrder(this.labels);
        return this.labels;
    }

    public final List<Label> getSharedLabels() {
        List<Label> result = new ArrayList<Label>();
        if (this.labels != null) {
            for (Label label : this.labels) {
                // Applies the sharing rule of getSharedFolders to every label.
                if (hasAnyRight(Collections.singletonList(label.getId()))) {
                    result.add(label);
                }
            }
        }
        return result;
    }

    public final User getCurrentUser() {
        return this.currentUser;
    }

    /**
     * Owners and admins see the inbox; other users only with a right named like its id, as for
     * shared folders.
     */
    public final boolean hasInbox() {
        return isSafeOwner() || isAdmin() || hasAnyRight(Collections.singletonList("INBOX"));
    }

    public final List<Tag> getGroups() {
        // Same lazy empty list as getSenderFlows, so callers share the stored tag list.
        if (this.tags == null) {
            this.tags = new ArrayList<Tag>();
        }
        return this.tags;
    }
}
