/*
 * Kinds of item that can be created, each holding a label string resource, a view id, an optional
 * intent action, data URI and MIME type, and a handler name string. createIntent builds an Android
 * intent from these fields; the other getters return them unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorvovex.ent.docsafe.R;

public enum NewItemType {
    SCAN( R.string.new_document_btn_scan_document,  R.id.new_scan, "android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, "scanDocument"),
        IMAGE( R.string.new_document_btn_new_image,  R.id.new_from_image, "android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, "uploadImage"),
        FILE( R.string.new_document_btn_new_document,  R.id.new_from_document, "android.intent.action.GET_CONTENT", null, "*/*", "createNote"),
        NOTE( R.string.note_btn_add,  R.id.new_note, null, null, null, "createNote"),
        PASSWORD( R.string.password_create,  R.id.new_password, null, null, null, "createPassword");

    private String action;
    private Uri data;
    private String handlerName;
    private int idResId;
    private int labelResId;
    private String type;

    private NewItemType(int labelResId, int idResId, String action, Uri data, String type , String handlerName
             ) {
        this.labelResId = labelResId;
        this.idResId = idResId;
        this.action = action;
        this.data = data;
        this.type = type;
        this.handlerName = handlerName;
    }

    /**
     * The action is set even when null, as for NOTE and PASSWORD, which gives an intent with no
     * action. Data is added only when present, as for SCAN and IMAGE. Only FILE has a type, so
     * only FILE is wrapped in a chooser titled by a string resource, and the chooser, not the
     * first intent, is returned.
     */
    public final Intent createIntent( Context context) {
        Intent intent = new Intent();
        intent.setAction(this.action);
        if (this.data != null)
            intent.setData(this.data);
        if (this.type != null) {
            intent.setType(this.type);
            intent = Intent.createChooser(intent, context.getString(R.string.new_document_action_sheet_library));
        }
        return intent;
    }

    /**
     * FILE and NOTE share the name createNote, so a lookup by this name cannot tell them apart.
     */
    public final String getHandlerName() {
        return this.handlerName;
    }

    public final int getIdResId() {
        return this.idResId;
    }

    public final int getLabelResId() {
        return this.labelResId;
    }
}
