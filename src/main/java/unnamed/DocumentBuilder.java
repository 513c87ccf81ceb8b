/*
 * Collects upload metadata and a document stream through setters, then turns them into a
 * MultipartBody when build is called. The build step creates one binary part named "document" from
 * the file name, extension, MIME type and stream. It pairs that part with the name/value list made
 * by buildEntities, which adds the text fields, the fixed sender flow values, a random document
 * id, one entry per role id and an optional group id. The role id list is shared state: addRoleId
 * and addRoleIds fill it, and buildEntities reads it.
 */
package unnamed;

import com.dorvovex.docsafe.services.network.entities.BinaryPart;
import com.dorvovex.docsafe.services.network.entities.MultipartBody;
import com.dorvovex.docsafe.services.network.entities.NameValuePair;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DocumentBuilder {

    /**
     * The order of entries follows the order of the add calls. Title, annotation, buid and both
     * alias fields are added even when null, while groupID is added only when it is set.
     */
    private List<NameValuePair> buildEntities() {
        List<NameValuePair> entities = new ArrayList<>();
        entities.add(new NameValuePair("title", title));
        entities.add(new NameValuePair("annotation", comment));
        entities.add(new NameValuePair("sendersBuid", sendersBuid));
        entities.add(new NameValuePair("safeIdAlias", safeIdAlias));
        entities.add(new NameValuePair("safeIdAliasScope", safeIdAliasScope));

        entities.add(new NameValuePair("sendersFlowRef", "Docsafe-Android"));
        entities.add(new NameValuePair("sendersFlowAlias", "Docsafe Android App"));
        // A new UUID is drawn on every call, so calling build twice yields two different
        // sendersDocumentId values for the same document.
        entities.add(new NameValuePair("sendersDocumentId", UUID.randomUUID().toString()));

        // Each role becomes its own repeated accessorRoleId pair rather than one joined value, so
        // three roles give three entries.
        for (final String roleId : roleIds) {
            entities.add(new NameValuePair("accessorRoleId", roleId));
        }

        if (groupId != null) {
            entities.add(new NameValuePair("groupID", groupId));
        }
        return entities;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in the next build.
     */
    public List<String> getRoleIds() {
        return roleIds;
    }

    private String fileName;
    private InputStream inputStream;

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String title;
    private String comment;
    private String sendersBuid;
    private String mimeType;
    private String extension;
    private String groupId;
    private List<String> roleIds = new ArrayList<>();

    public void addRoleId(final String roleId) {
        // Null ids and the literal "INBOX" are dropped, so addRoleId("INBOX") leaves the list
        // unchanged.
        if (roleId != null && !roleId.equals("INBOX")) {
            roleIds.add(roleId);
        }
    }

    public void addRoleIds(final List<String> roleIds) {
        CollectionHelper.addAllIfNotEmpty(this.roleIds, roleIds);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSendersBuid(String sendersBuid) {
        this.sendersBuid = sendersBuid;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * There is always exactly one binary part. The stream is stored as given, so it must still be
     * open and unread when the body is sent.
     */
    public MultipartBody build() throws FileNotFoundException {
        BinaryPart binaryPart = new BinaryPart();
        binaryPart.setParamName("document");
        binaryPart.setFileName(fileName);
        binaryPart.setExtension(extension);
        binaryPart.setMimeType(mimeType);
        binaryPart.setStream(inputStream);
        List<BinaryPart> parts = new ArrayList<>(1);
        parts.add(binaryPart);
        return new MultipartBody(buildEntities(), parts);
    }

    private String safeIdAlias;

    private String safeIdAliasScope;

    public void setSafeIdAlias(final String safeIdAlias) {
        this.safeIdAlias = safeIdAlias;
    }

    public void setSafeIdAliasScope(String safeIdAliasScope) {
        this.safeIdAliasScope = safeIdAliasScope;
    }

    @Override
    public String toString() {
        // Leaves out safeIdAliasScope. The stream is printed through its own toString, not its
        // contents.
        return "DocumentBuilder{" +
                "fileName='" + fileName + '\'' +
                ", inputStream=" + inputStream +
                ", title='" + title + '\'' +
                ", comment='" + comment + '\'' +
                ", sendersBuid='" + sendersBuid + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", extension='" + extension + '\'' +
                ", groupId='" + groupId + '\'' +
                ", roleIds=" + roleIds +
                ", mSafeIdAlias='" + safeIdAlias + '\'' +
                '}';
    }
}
