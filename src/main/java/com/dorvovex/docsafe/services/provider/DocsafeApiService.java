package com.dorvovex.docsafe.services.provider;

import android.net.Uri;
import android.os.Build;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.network.RequestExecutor;
import com.dorvovex.docsafe.services.network.entities.BinaryPart;
import com.dorvovex.docsafe.services.network.entities.HttpHeader;
import com.dorvovex.docsafe.services.network.entities.HttpResponse;
import com.dorvovex.docsafe.services.network.entities.MultipartBody;
import com.dorvovex.docsafe.services.network.entities.NameValuePair;
import com.dorvovex.docsafe.services.network.entities.ResponseStreamInfo;
import com.dorvovex.docsafe.services.network.entities.SessionHolder;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import roboguice.util.Ln;

import unnamed.AuthenticationTokenResponse;
import unnamed.ActivityStatus;
import unnamed.DocumentBuilder;
import unnamed.DocumentUploadResponse;
import unnamed.Document;
import unnamed.FaxOrderResponse;
import unnamed.FilePayload;
import unnamed.Folder;
import unnamed.HomeStructureResponse;
import unnamed.Label;
import unnamed.Membership;
import unnamed.ModelResponse;
import unnamed.NewsCountResponse;
import unnamed.NotificationCount;
import unnamed.NotificationPage;
import unnamed.Password;
import unnamed.PortalInfo;
import unnamed.RelationFlow;
import unnamed.ResponseWrapper;
import unnamed.Robot;
import unnamed.RobotConnection;
import unnamed.SafeModel;
import unnamed.SafeResponse;
import unnamed.ServiceException;
import unnamed.Safe;
import unnamed.StringValue;
import unnamed.TextPayload;
import unnamed.Template;
import unnamed.Title;
import unnamed.TwoFactorStatus;
import unnamed.User;

/**
 * This class encapsulates all calls to the docsafe API.
 * <p/>
 *
 */
public final class DocsafeApiService {

    /**
     * Provides the endpoint URIs and common request values
     */
    @Inject
    private BackendUris backendUris;

    /**
     * Http client to launch http calls with
     */
    @Inject
    private RequestExecutor httpClient;

    @Inject
    private UserPreferences userPreferences;

    /**
     * Fetch an authentication token and store it in the user preferences.
     *
     * @param session    the holder of the session token
     * @param token      a token that in return grants access to protected endpoints
     * @param reference  a value to assign request/response on the backend
     * @return AuthenticationTokenResponse a wrapper for an authentication token that is returned to the client
     * @throws ServiceException        if something goes wrong
     */
    public final ResponseWrapper<AuthenticationTokenResponse> fetchAuthenticationToken(SessionHolder session, String token, String reference) throws ServiceException {
        try {
            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new NameValuePair("language", backendUris.getLanguage()));

            HttpResponse resp = httpClient.postWithTokens(session, AuthenticationTokenResponse.class, backendUris.getLoginUri(), fields, token, reference);
            AuthenticationTokenResponse authenticationTokenResponse = (AuthenticationTokenResponse) resp.getParsedEntity();

            // The auth token from the login response is stored as the user id in preferences.
            // fetchUserDetails later overwrites it with the real identifier.
            userPreferences.setUserId(authenticationTokenResponse.getAuthToken());

            return new ResponseWrapper<AuthenticationTokenResponse>(resp);
        } catch (Exception ex) {
            Ln.e(ex, "Error fetching athentificationToken");
            throw new ServiceException(ex);
        }
    }

    /**
     * Fetch the binary associated with a given document and store it in a {@link FilePayload}.
     *
     * @param document the document for which the binary should be fetched
     * @param destination The file to which save the actual contents.
     * @return a descriptor of the loaded file.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<FilePayload> downloadDocumentFile(SessionHolder session, final Document document, final String origin, final File destination) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String uri = String.format(backendUris.getDocumentContentUri(), document.getId());

            final ResponseStreamInfo stream = new ResponseStreamInfo(destination, origin, document.getMimeType());
            final HttpResponse resp = httpClient.downloadStream(session, uri, stream);
            final FilePayload payload=new FilePayload();
            // The response content is used as the path of the saved file.
            payload.setFile(new File(resp.getContent()));
            return new ResponseWrapper<FilePayload>(payload);
        } catch (Exception ex) {
            Ln.e(ex, "Error fetching binary for document %s", document);
            throw new ServiceException(ex);
        }
    }

    /**
     * Fetch the accessible home structure for a docsafe user.
     *
     * @param session the session holder for which the home structure should be fetched
     * @return The home structure, whose labels get their position assigned
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<HomeStructureResponse> getAccessibleHomeStructure(SessionHolder session) throws ServiceException {
        try {
            HttpResponse response = httpClient.get(session, HomeStructureResponse.class, backendUris.getAccessibleHomeStructureUri());
            List<Label> entities = ((HomeStructureResponse) response.getParsedEntity()).getLabels();
            // Each label's position is set to its index in the server order, for example the third
            // label gets 2. The update methods later copy these positions back onto replaced
            // labels.
            for (int i = 0; i < entities.size(); i++){
                entities.get(i).setPosition(i);
            }
            return new ResponseWrapper<HomeStructureResponse>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error getting accessible home structure");
            throw new ServiceException(ex);
        }
    }

    /**
     * End a user session.
     *
     * @param model The model of the safe to logout from.
     * @throws ServiceException if something goes wrong.
     */
    public final ResponseWrapper<Void> logout(SafeModel model) throws ServiceException {
        try {
            HttpResponse response = httpClient.postWithFields(model.getSessionHolder(), null, backendUris.getLogoutUri(), new ArrayList<NameValuePair>(), new ArrayList<NameValuePair>());
            return new ResponseWrapper<Void>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error logging out");
            throw new ServiceException(ex);
        }
    }

    /**
     * Check for administrative activities.
     *
     * @param model The model of the safe to check for activity.
     * @param lastChecked The milliseconds since the last check.
     * @return The recent activity status.
     * @throws ServiceException if something goes wrong.
     */
    public final ResponseWrapper<ActivityStatus> checkRecentActivities(SafeModel model, long lastChecked) throws ServiceException {
        try {
            List<NameValuePair> checkTimeParam = new ArrayList<NameValuePair>(2);
            // The value is an elapsed time in milliseconds, not a timestamp. For example, 60000
            // asks for the last minute of activity.
            checkTimeParam.add(new NameValuePair("checkedMillisAgo", Long.toString(lastChecked)));
            String  endpoint = String.format(backendUris.getAdminRecentActivitiesUri(), model.getCurrentSafeBuId());
            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), ActivityStatus.class, endpoint, checkTimeParam);
            return new ResponseWrapper<ActivityStatus>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error checking recentAdmintAcitivites");
            throw new ServiceException(ex);
        }
    }

    /**
     * Get the user details associated with a certain user.
     *
     * @param model the safe that the user belongs to
     * @return Contains exactly one user
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<User> fetchUserDetails(SafeModel model, String username) throws ServiceException {
        try {
            String uri = String.format(backendUris.getUserDetailsUri(), username);
            HttpResponse response = httpClient.get(model.getSessionHolder(), User.class, uri);
            User user = (User) response.getParsedEntity();
            // The identifier is copied into the user id before the user is stored both in
            // preferences and as the model's current user.
            user.setUserId(user.getIdentifier());

            userPreferences.setUserId(user.getUserId());

            model.setCurrentUser(user);

            return new ResponseWrapper<User>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error fetching userDetails");
            throw new ServiceException(ex);
        }
    }

    /**
     * Create a new label.
     *
     * @param name the name of the label
     * @return The newly created label
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Label> createLabel(SafeModel safe, String name, int color) throws ServiceException {
        try {
            String createUrl = String.format(backendUris.getLabelsUri(), safe.getCurrentSafeBuId());

            List<NameValuePair> query = new ArrayList<NameValuePair>(2);
            query.add(new NameValuePair("name", name));
            query.add(new NameValuePair("colorCode", Integer.toString(color)));

            HttpResponse response = httpClient.postWithFields(safe.getSessionHolder(), Label.class, createUrl, null, query);
            Label label = (Label)response.getParsedEntity();
            // New labels go to the front of the cached list at position 0. The positions of the
            // existing labels are not shifted, so two labels can end up holding position 0.
            label.setPosition(0);
            safe.getLabels().add(0, label);
            return new ResponseWrapper<Label>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error creating label '%s'", name);
            throw new ServiceException(ex);
        }
    }

    /**
     * Send a secure link to a recipient.
     *
     * @param model The model of the safe from which the link will be sent.
     * @param emailAddress The recipient to receive the link.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong.
     */
    public final ResponseWrapper<Void> sendSecureLink(SafeModel model, String documentId, String emailAddress) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String uri = String.format(backendUris.getDocumentSecureLinkUri(), documentId);

            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new NameValuePair("addressee", emailAddress));

            HttpResponse resp = httpClient.postWithFields(model.getSessionHolder(), null, uri, null, fields);
            return new ResponseWrapper<Void>(resp);
        } catch (Exception e) {
            Ln.e(e, "Error sending secure link");
            throw new ServiceException(e);
        }
    }

    /**
     * Update an existing label.
     *
     * @param safe The safe for which the label should be updated.
     * @param labelId the id of the label to be updated
     * @param name the new name of the label
     * @param color the new color code of the label
     * @return The updated label
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Label> updateLabel(SafeModel safe, String labelId, String name, int color) throws ServiceException {
        try {
            String updateUrl = String.format(backendUris.getLabelPutUri(), safe.getCurrentSafeBuId(), labelId);

            List<NameValuePair> query = new ArrayList<NameValuePair>(2);
            query.add(new NameValuePair("name", name));
            query.add(new NameValuePair("colorCode", Integer.toString(color)));

            HttpResponse response = httpClient.put(safe.getSessionHolder(), Label.class, updateUrl, query);
            Label updatedLabel = (Label) response.getParsedEntity();
            // The server's label is found in the cache through equals. If no cached label matches,
            // indexOf returns -1, get(-1) throws, and the cache is left unchanged while the call
            // still fails with a ServiceException even though the server already applied the
            // update.
            int position = safe.getLabels().indexOf(updatedLabel);
            // The returned label carries no useful position, so the cached position is copied over
            // before the label replaces the old entry. Without this step, the list order encoded
            // in the positions would be lost.
            updatedLabel.setPosition(safe.getLabels().get(position).getPosition());
            safe.getLabels().set(position, updatedLabel);
            return new ResponseWrapper<Label>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error updating label '%s'", name);
            throw new ServiceException(ex);
        }
    }

    /**
     * Send a copy of a document to another user identified by an alias.
     *
     * @param safe The Docsafe document summary safe.
     * @param documentId The id of the document to be forwarded.
     * @param targetIdAlias The alias of the recipient.
     * @param aliasScope The category of the alias.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong.
     */
    public final ResponseWrapper<Void> forwardDocument(SafeModel safe, String documentId,
                                                       String targetIdAlias, String aliasScope) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String uri = String.format(backendUris.getDocumentForwardUri(), documentId);

            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new NameValuePair("sendersBuid", safe.getCurrentSafeBuId()));
            fields.add(new NameValuePair("targetSafeIdAlias", targetIdAlias));
            fields.add(new NameValuePair("targetSafeIdAliasScope", aliasScope));

            HttpResponse response = httpClient.postWithFields(safe.getSessionHolder(), null, uri, null, fields);
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error forwarding documentId %s to targetSafeId %s", documentId, targetIdAlias);
            throw new ServiceException(e);
        }
    }

    /**
     * Create a new password connection.
     *
     * @param safe The safe into which the password is to store.
     * @param pswd The Password to use for the password connection.
     * @param purpose The purpose of the password.
     * @param associatedIdentity The associated identity of the account.
     * @param identificationURL The identifier url of the account.
     * @param note A freetext for additional information.
     * @return The newly created Password.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Password> createPassword(SafeModel safe, String pswd, String purpose, String associatedIdentity, String identificationURL, String note) throws ServiceException {
        try {
            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new NameValuePair("value", pswd));
            fields.add(new NameValuePair("purpose", purpose));
            fields.add(new NameValuePair("associatedIdentity", associatedIdentity));
            fields.add(new NameValuePair("identitificationURL", identificationURL));
            fields.add(new NameValuePair("note", note));

            HttpResponse response = httpClient.postWithFields(safe.getSessionHolder(), Password.class, backendUris.getPasswordsUri(), null, fields);
            Password newPassword = (Password) response.getParsedEntity();
            safe.getPasswords().add(newPassword);
            return new ResponseWrapper<Password>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error creating password for '%s'", purpose);
            throw new ServiceException(ex);
        }
    }

    /**
     * Update an existing password connection.
     *
     * @param safe The safe for which the password should be updated.
     * @param propertyId the id of the password to be updated
     * @param pswd The new password to use for the password connection.
     * @param purpose The new purpose of the password.
     * @param associatedIdentity The new associated identity of the account.
     * @param identificationURL The new identifier url of the account.
     * @param note The new freetext for additional information.
     * @return The updated Password
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Password> updatePassword(SafeModel safe, String propertyId, String pswd, String purpose, String associatedIdentity, String identificationURL, String note) throws ServiceException {
        try {
            String updateUrl = String.format(backendUris.getPasswordEditUri(), propertyId);

            List<NameValuePair> query = new ArrayList<NameValuePair>();
            // This works the same way as the summary update: null means unchanged, and each given
            // value is sent.
            if (pswd != null) { query.add(new NameValuePair("value", pswd)); }
            if (purpose != null) { query.add(new NameValuePair("purpose", purpose)); }
            if (associatedIdentity != null) { query.add(new NameValuePair("associatedIdentity", associatedIdentity)); }
            if (identificationURL != null) { query.add(new NameValuePair("identitificationURL", identificationURL)); }
            if (note != null) { query.add(new NameValuePair("note", note)); }

            HttpResponse response = httpClient.put(safe.getSessionHolder(), Password.class, updateUrl, query);
            Password updatedPassword = (Password) response.getParsedEntity();
            // If the password is not in the member list, indexOf returns -1, set(-1) throws, and
            // the method reports a failure even though the server accepted the update.
            int position = safe.getPasswords().indexOf(updatedPassword);
            safe.getPasswords().set(position, updatedPassword);
            return new ResponseWrapper<Password>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error updating password with id '%s'", propertyId);
            throw new ServiceException(ex);
        }
    }

    /**
     * Delete an existing password connection.
     *
     * @param safe The safe from which the password should be deleted.
     * @param propertyId the id of the password to be deleted
     * @return Empty on success, exception in case of error
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> deletePassword(SafeModel safe, String propertyId) throws ServiceException {
        try {
            String deleteUrl = String.format(backendUris.getPasswordEditUri(), propertyId);
            HttpResponse response = httpClient.delete(safe.getSessionHolder(), deleteUrl, null);
            // The cached member is looked up by name using the property id.
            safe.getPasswords().remove(safe.findPasswordById(propertyId));
            return new ResponseWrapper<Void>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error deleting password with id '%s'", propertyId);
            throw new ServiceException(ex);
        }
    }

    /**
     * Change the summary of an existing document.
     *
     * @param model The model of the safe in which the document is located.
     * @param documentId The id of the document to update.
     * @param title The new title of the document.
     * @param annotation The new annotation of the document.
     * @param senderName The new sender name of the document.
     * @param effectiveDate The new effective date of the document.
     * @param expiryDate The new expiry date of the document.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> changeDocumentSummary(SafeModel model, String documentId, String title, String senderName, String annotation, String effectiveDate, String expiryDate, String ignoreExpiryDate) throws ServiceException {
        try {
            String  endpoint = String.format(backendUris.getDocumentSummaryUri(), documentId);

            List<NameValuePair> keyValuePair = new ArrayList<NameValuePair>();

            // Null arguments are left out of the request, so only the fields that were given are
            // changed. An empty string is sent and clears the value.
            if (title != null) { keyValuePair.add(new NameValuePair("title", title)); }
            if (annotation != null) { keyValuePair.add(new NameValuePair("annotation", annotation)); }
            if (senderName != null) { keyValuePair.add(new NameValuePair("senderName", senderName)); }
            if (effectiveDate != null) { keyValuePair.add(new NameValuePair("effectiveDate", effectiveDate)); }
            if (expiryDate != null) { keyValuePair.add(new NameValuePair("expiryDate", expiryDate)); }
            if (ignoreExpiryDate != null) { keyValuePair.add(new NameValuePair("ignoreExpiryDate", ignoreExpiryDate)); }

            HttpResponse response = httpClient.put(model.getSessionHolder(), null, endpoint, keyValuePair);

            // The local copy is updated only when the document is cached. ignoreExpiryDate is sent
            // to the server but has no local field.
            Document document = model.findDocumentById(documentId);
            if (document != null) {
                if (title != null) {
                    document.setTitle(title);
                }
                if (senderName != null) {
                    document.setSender(senderName);
                }
                if (annotation != null) {
                    document.setAnnotation(annotation);
                }
                if (effectiveDate != null) {
                    document.setEffectiveDate(effectiveDate);
                }
                if (expiryDate != null) {
                    document.setExpiryDate(expiryDate);
                }
            }

            return new ResponseWrapper<Void>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error changing summary for documentId '%s'", documentId);
            throw new ServiceException(ex);
        }
    }

    /**
     * Give permissions to roles.
     *
     * @param safe The safe for which the permissions should be set.
     * @param documentId The document for which the permissions should be set.
     * @param roleIds The list of roles to which the permissions are set.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> shareRoles(SafeModel safe, String documentId, List<String> roleIds) throws ServiceException {
        try {
            String  endpoint = String.format(backendUris.getShareUri(), safe.getCurrentSafeBuId(), documentId);

            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            for (String roleId : roleIds) {
                fields.add(new NameValuePair("propertyRoleId", roleId));
            }
            HttpResponse response = httpClient.postWithFields(safe.getSessionHolder(), null, endpoint, null, fields);

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error sharing roles");
            throw new ServiceException(e);
        }
    }

    /**
     * Change the roles of document accessors and update the cached document accordingly.
     *
     * @param safe The safe from which the role should be changed.
     * @param documentId The docid of the document for which the role should be changed.
     * @param addRoleIds A list of roles to be added for the document.
     * @param removeRoleIds A list of roles to be removed for the document.
     * @param addGroupId A group which should be added.
     * @param removeGroupId A group which should be removed.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> changeAccessorRoles(SafeModel safe, String documentId, List<String> addRoleIds, List<String> removeRoleIds, String addGroupId, String removeGroupId) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String uri = String.format(backendUris.getDocumentAccessorRolesUri(), documentId);

            List<NameValuePair> keyValuePair = new ArrayList<NameValuePair>();
            // Both role lists must be non-null. An empty list simply adds no fields.
            for (String roleId : addRoleIds) {
                keyValuePair.add(new NameValuePair("addRoleId", roleId));
            }

            for (String roleId : removeRoleIds) {
                keyValuePair.add(new NameValuePair("removeRoleId", roleId));
            }

            if (addGroupId != null) {
                keyValuePair.add(new NameValuePair("addGroupId", addGroupId));
            }

            if (removeGroupId != null) {
                keyValuePair.add(new NameValuePair("removeGroupId", removeGroupId));
            }

            HttpResponse response = httpClient.put(safe.getSessionHolder(), null, uri, keyValuePair);

            List<String> cachedRoleIds = new ArrayList<String>();
            // The document must be in the cache. Otherwise the dereference below throws after the
            // server-side change has been made.
            Document cachedDocument = safe.findDocumentById(documentId);

            // The new cached role list is the old roles minus removeRoleIds, followed by
            // addRoleIds. For example, old [a,b] with remove [b] and add [c] gives [a,c]. Roles
            // are not de-duplicated, so adding a role that is already present lists it twice.
            if (cachedDocument.getRoleIds() != null) {
                for (String roleId : cachedDocument.getRoleIds()) {
                    if (!removeRoleIds.contains(roleId)) {
                        cachedRoleIds.add(roleId);
                    }
                }
            }
            CollectionHelper.addAllIfNotEmpty(cachedRoleIds, addRoleIds);
            cachedDocument.setRoleIds(cachedRoleIds);

            // When either group id is given, the cached group is set to addGroupId. A removal with
            // no addition therefore sets it to null.
            if (removeGroupId != null || addGroupId != null) { cachedDocument.setGroupId(addGroupId); }

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error changing accessor roles for documentId '%s'", documentId);
            throw new ServiceException(e);
        }
    }

    /**
     * Establish id mapping
     *
     * @param safe The safe in which the mapping should be established
     * @param token The token for which the mapping should be established
     * @param tentative Is the establishment tentative
     * @return PortalInfo with connections matching id
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<PortalInfo> establishIdMapping(SafeModel safe, String token, boolean tentative) throws ServiceException {
        try {
            String  endpoint = backendUris.getIdMappingUri();

            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair("tentativeMode", Boolean.valueOf(tentative).toString()));

            JSONObject content = new JSONObject();
            content.put("token", token);

            HttpResponse response = httpClient.postJson(safe.getSessionHolder(), PortalInfo.class, endpoint, parameters, content);

            return new ResponseWrapper<PortalInfo>(response);
        } catch (Exception e) {
            Ln.e(e, "Error establishing id mapping");
            throw new ServiceException(e);
        }
    }

    /**
     * Update the binary attached to a document.
     *
     * @param model The model of the safe in which the document is located.
     * @param documentId The id of the documentId to update.
     * @param content The new content to set for the document.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> updateDocumentContent(SafeModel model, String documentId, byte[] content) throws ServiceException {
        try {
            String uri = String.format(backendUris.getDocumentContentUpdateUri(), documentId);

            BinaryPart part = new BinaryPart();
            part.setParamName("document");
            part.setFileName("doc_content");
            part.setExtension("html");
            part.setMimeType("text/sc-docsafe.note");
            // The byte array is wrapped in a buffered stream and sent as one multipart part with a
            // fixed name, extension and mime type.
            part.setStream(new BufferedInputStream(new ByteArrayInputStream(content)));
            List<BinaryPart> parts = new ArrayList<BinaryPart>(1);
            parts.add(part);
            HttpResponse response = httpClient.putMultipart(model.getSessionHolder(), uri, new MultipartBody(null, parts));
            return new ResponseWrapper<Void>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error updating content for document %s", documentId);
            throw new ServiceException(ex);
        }
    }

    /**
     * Fetch data blocks belonging to a safe and store them in the model.
     *
     *@param model The model of the safe whose model should be fetched.
     * @return The model of the given safe, which contains all associated elements
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<ModelResponse> getModel(SafeModel model, List<String> requestedData) throws ServiceException {
        try {
            List<NameValuePair> keyValuePair = new ArrayList<NameValuePair>();

            keyValuePair.add(new NameValuePair("safeOwnerBusinessUnitID", model.getCurrentSafeBuId()));
            keyValuePair.add(new NameValuePair("docsafeID", model.getCurrentSafe().getDocSafeId().getValue()));
            keyValuePair.add(new NameValuePair("language", backendUris.getLanguage()));
            // The provider id is fixed. The request also asks for each entry of requestedData as a
            // repeated parameter, and an empty list requests no blocks.
            keyValuePair.add(new NameValuePair("providerID", "DORVOVEX"));
            keyValuePair.add(new NameValuePair("retrieversQualifier", backendUris.getPlatformId()));

            // Every requested block becomes its own "requestedData" pair, so the parameter repeats
            // once per entry.
            for (String data : requestedData) {
                keyValuePair.add(new NameValuePair("requestedData", data));
            }

            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), ModelResponse.class, backendUris.getModelUri(), keyValuePair);
            ModelResponse modelResponse = (ModelResponse) response.getParsedEntity();

            model.setMemberships(modelResponse.getMemberships());
            model.setTags(modelResponse.getTags());

            {
                List<Folder> folders = modelResponse.getFolders();
                // Folder positions are taken from the response order, starting at 0, so later
                // renames can keep each folder's slot.
                for (int i = 0; i < folders.size(); i++){
                    folders.get(i).setPosition(i);
                }
                model.setFolders(folders);
            }

            model.setDocuments(modelResponse.getDocuments());

            {
                List<Label> labels = modelResponse.getLabels();
                // Label positions are taken from the response order, starting at 0, the same way
                // as in getAccessibleHomeStructure.
                for (int i = 0; i < labels.size(); i++){
                    labels.get(i).setPosition(i);
                }
                model.setLabels(labels);
            }

            model.setPasswords(modelResponse.getPasswords());

            model.setUnreadNotificationCount(modelResponse.getNotificationCount().getUnreadCount());

            model.setUnreadNewsCount(modelResponse.getNewsCount().getUnreadCount());

            model.setSafes(modelResponse.getSafeList().getSafes());

            model.setSenderFlows(modelResponse.getSenderFlows());

            model.setRecipientFlows(modelResponse.getRecipientFlows());

            model.setPermissions(modelResponse.getPermissions());

            model.setTemplates(modelResponse.getTemplates());

            return new ResponseWrapper<ModelResponse>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error getting model");
            throw new ServiceException(ex);
        }
    }

    /**
     * Upload a document.
     *
     * @param model The model of the safe into which the document is to be uploaded
     * @param docBuilder The Document (including metadata) to be uploaded
     * @return The upload result
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<DocumentUploadResponse> uploadDocument(SafeModel model, DocumentBuilder docBuilder) throws ServiceException {
        try {
            // The upload is sent with postMultipart, so everything the builder produces goes out
            // as multipart parts.
            HttpResponse response = httpClient.postMultipart(model.getSessionHolder(), DocumentUploadResponse.class, backendUris.getDocumentUploadUri(), docBuilder.build());
            return new ResponseWrapper<DocumentUploadResponse>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error uploading document %s", docBuilder);
            throw new ServiceException(ex);
        }
    }

    /**
     * Fetch the binary associated with a given document and store the content in a {@link TextPayload}
     *
     * @param model The model of the safe in which the document is located.
     * @param document The document for which the binary should be fetched.
     * @return The content of the given document.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<TextPayload> fetchDocumentBinary(SafeModel model, final Document document) throws ServiceException {
        try {
            //replace string placeholder with actual documentID.
            String uri = String.format(backendUris.getDocumentContentUri(), document.getId());
            final ResponseStreamInfo stream = new ResponseStreamInfo();
            final HttpResponse resp = httpClient.downloadStream(model.getSessionHolder(), uri, stream);
            final TextPayload payload=new TextPayload();
            // With no destination given, the response content is returned as text.
            payload.setText(resp.getContent());
            return new ResponseWrapper<TextPayload>(payload);
        } catch (Exception ex) {
            Ln.e(ex, "Error fetching binary for document %s", document);
            throw new ServiceException(ex);
        }
    }

    /**
     * Send a document to a fax machine.
     *
     * @param model The model of the safe into which the document resides.
     * @param template The Template that contains the details of the fax sending provider to use.
     * @param destinationFaxNumber The receiving fax number where the fax should be sent to.
     * @param documentId The documentId to be sent to the fax machine.
     * @return The result of fax transaction.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<FaxOrderResponse> orderFax(SafeModel model, Template template, String destinationFaxNumber, String documentId) throws ServiceException {
        try {
            String uri = String.format(backendUris.getDocumentFaxUri(), documentId);

            List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
            keyValuePairs.add(new NameValuePair("faxProviderBUID", template.getFaxProviderBuId()));
            keyValuePairs.add(new NameValuePair("senderFaxNumber", template.getSenderFaxNumber()));
            keyValuePairs.add(new NameValuePair("destinationFaxNumber", destinationFaxNumber));

            HttpResponse response = httpClient.postWithFields(model.getSessionHolder(), FaxOrderResponse.class, uri, keyValuePairs, new ArrayList<NameValuePair>());
            return new ResponseWrapper<FaxOrderResponse>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error ordering fax");
            throw new ServiceException(ex);
        }
    }

    /**
     * Fetch a page of notifications.
     *
     * @param model The model of the safe whose notifications should be fetched.
     * @param previousPage The previous page, which points to the next page of notifications to fetch.
     * @param notificationsPerPage The amount of notifications to load.
     * @return The page of notifications.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<NotificationPage> getNotificationPage(SafeModel model, NotificationPage previousPage, long  notificationsPerPage) throws ServiceException {
        try {
            List<NameValuePair> requestParam = new ArrayList<NameValuePair>(2);
            requestParam.add(new NameValuePair("maxEntries", Long.toString(notificationsPerPage)));

            if (previousPage != null){
                requestParam.add(new NameValuePair("pagePointer", previousPage.getNextPage()));
            }

            String  endpoint = String.format(backendUris.getNotificationsUri(), model.getSafeIdAlias());

            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), NotificationPage.class, endpoint, requestParam);

            return new ResponseWrapper<NotificationPage>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error getting notification page");
            throw new ServiceException(ex);
        }
    }

    /**
     * Delete a relation flow that the user acts as a recipient for.
     *
     * @param model The model of the safe related to the flow.
     * @param relationFlow The relation flow of the user in which the current safe is the recipient.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> deleteRecipientRelationFlow(SafeModel model, RelationFlow relationFlow) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getRelationflowsRecipientUri(), model.getCurrentSafeBuId());

            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair("senderBUID", relationFlow.getSenderBuId()));
            parameters.add(new NameValuePair("sendersObjectID", relationFlow.getSendersObjectId()));
            parameters.add(new NameValuePair("sendersFlowRef", relationFlow.getSendersFlowRef()));

            HttpResponse response = httpClient.delete(model.getSessionHolder(), endpoint, parameters);

            // The flow is located through equals in the attribute values list. If it is absent,
            // remove(-1) throws after the server-side delete has already succeeded.
            int index = model.getRecipientFlows().indexOf(relationFlow);
            model.getRecipientFlows().remove(index);

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error deleting relation flow as recipient");
            throw new ServiceException(e);
        }
    }

    /**
     * Update the acceptance state of a relationflow that the user acts as recipient for.
     *
     * @param model The model of the safe related to the flow.
     * @param relationFlow The flow of the user as a recipient
     * @param acceptanceState The new acceptance state of he flow.
     * @return The updated relation flow
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<RelationFlow> updateRecipientRelationFlow(SafeModel model, RelationFlow relationFlow, String acceptanceState) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getRelationflowsRecipientUri(), model.getCurrentSafeBuId());

            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new NameValuePair("senderBUID", relationFlow.getSenderBuId()));
            parameters.add(new NameValuePair("sendersObjectID", relationFlow.getSendersObjectId()));
            parameters.add(new NameValuePair("sendersFlowRef", relationFlow.getSendersFlowRef()));
            parameters.add(new NameValuePair("flowAcceptanceState", acceptanceState));

            HttpResponse response = httpClient.put(model.getSessionHolder(), RelationFlow.class, endpoint, parameters);

            relationFlow.setRecipientsFlowAcceptanceState(acceptanceState);

            return new ResponseWrapper<RelationFlow>(response);
        } catch (Exception e) {
            Ln.e(e, "Error updating relation flow as recipient");
            throw new ServiceException(e);
        }
    }

    /**
     * Delete a robot user.
     *
     * @param model The model of the safe to delete the robot from.
     * @param connection The robot user connection of the robot to delete.
     * @return Robot information on success. On error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Robot> deleteRobotUser(SafeModel model, RobotConnection connection) throws ServiceException {
        try {
            String requestUrl = String.format(backendUris.getRobotDeleteUri(), model.getCurrentSafeBuId());

            List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
            keyValuePairs.add(new NameValuePair("robotUserId", connection.getRobotUserId()));

            // This deletes the robot user through the robot delete URI.
            // The response is typed as Robot, but no entity class is passed to the call.
            HttpResponse response = httpClient.delete(model.getSessionHolder(), requestUrl, keyValuePairs);
            return new ResponseWrapper<Robot>(response);
        } catch (Exception e) {
            Ln.e(e, "Error creating robot");
            throw new ServiceException(e);
        }
    }

    /**
     * Check if 2FA authentication is required for the given safe.
     *
     * @param model The model of the safe whose 2FA flag should be checked.
     * @return A wrapper to check onto which returns true or false
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<TwoFactorStatus> isTwoFaRequired(SafeModel model) throws ServiceException {
        try {
            String uri = String.format(backendUris.get2faRequiredUri(), model.getSafeIdAlias());
            HttpResponse response = httpClient.get(model.getSessionHolder(), TwoFactorStatus.class, uri);
            return new ResponseWrapper<TwoFactorStatus>(response);
        } catch (Exception e) {
            Ln.e(e, "Error querying is2FaRequired");
            throw new ServiceException(e);
        }
    }

    public final ResponseWrapper<ActivityStatus> checkRecentDocumentActivities(SafeModel model, long lastChecked) throws ServiceException {
        try {
            List<NameValuePair> checkTimeParam = new ArrayList<NameValuePair>(2);
            checkTimeParam.add(new NameValuePair("checkedMillisAgo", Long.toString(lastChecked)));
            // This flag leaves out activity caused by this app's own flow reference.
            checkTimeParam.add(new NameValuePair("ignoreFlowRef", "Docsafe-Android"));

            String  endpoint = String.format(backendUris.getDocumentRecentActivitiesUri(), model.getSafeIdAlias());

            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), ActivityStatus.class, endpoint, checkTimeParam);

            return new ResponseWrapper<ActivityStatus>(response);
        } catch (Exception e) {
            Ln.e(e, "Error checking recentDocumentAcitivites");
            throw new ServiceException(e);
        }
    }

    /**
     * Post a sms code to the server.
     *
     * @param model The model of the safe for which the sms code should be posted.
     * @param smsCode The actual code that was received by the user via sms.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> postSmsCode(SafeModel model, String smsCode) throws ServiceException {
        try {
            JSONObject payload = new JSONObject();
            payload.put("smsCode", smsCode);

            String  endpoint = String.format(backendUris.getSmsChallengeUri(), model.getCurrentUserId());

            HttpResponse response = httpClient.postJson(model.getSessionHolder(), null, endpoint, null, payload);

            // This runs only after the code has been accepted, because a failed post throws before
            // reaching it.
            model.stopChanging();

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error posting sms code");
            throw new ServiceException(e);
        }
    }

    /**
     * Update an existing folder.
     *
     * @param model The model of the safe into which the folder resides.
     * @param folderId The id of the folder.
     * @param newName The new name of the folder.
     * @return Folder with new name on success. If there was an error the exception is the result.
     */
    public final ResponseWrapper<Folder> updateFolder(SafeModel model, String folderId, String newName) throws ServiceException {
        try {
            String requestUrl = String.format(backendUris.getFolderPutUri(), model.getCurrentSafeBuId(), folderId);
            List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>(1);
            keyValuePairs.add(new NameValuePair("name", newName));
            HttpResponse response = httpClient.put(model.getSessionHolder(), Folder.class, requestUrl, keyValuePairs);
            Folder updatedFolder = (Folder)response.getParsedEntity();
            int index = model.getFolders().indexOf(updatedFolder);
            // This works the same way as the label update. The folder is matched through equals,
            // its cached position is kept, and a missing match makes get(-1) throw after the
            // server has already renamed the folder.
            updatedFolder.setPosition(model.getFolders().get(index).getPosition());

            model.getFolders().set(index, updatedFolder);
            return new ResponseWrapper<Folder>(response);
        } catch (Exception e) {
            Ln.e(e, "Error updating folder '%s'", newName);
            throw new ServiceException(e);
        }
    }

    /**
     * Revoke permissions of roles.
     *
     * @param safe The safe for which the permissions should be removed.
     * @param documentId The document for which the permissions should be removed.
     * @param roleIds The list of roles whose permissions are removed.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> unshareRoles(SafeModel safe, String documentId, List<String> roleIds) throws ServiceException {
        try {
            String  endpoint = String.format(backendUris.getUnshareUri(), safe.getCurrentSafeBuId(), documentId);

            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            for (String roleId : roleIds) {
                fields.add(new NameValuePair("propertyRoleId", roleId));
            }
            HttpResponse response = httpClient.postWithFields(safe.getSessionHolder(), null, endpoint, null, fields);

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error unsharing roles");
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch a list of all safes that a user has access to.
     *
     * @param model The model that currently contains the safe information.
     * @return A list of safes to which the currently authenticated user has access.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Safe> fetchAccessibleSafes(SafeModel model) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getAccessibleSafesUri(), model.getCurrentUserId());
            HttpResponse response = httpClient.get(model.getSessionHolder(), Safe.class, endpoint);
            model.setSafes(response.<Safe>getParsedList());

            userPreferences.setSafeIdAlias(model.getSafeIdAlias());

            return new ResponseWrapper<Safe>(response);
        } catch (Exception e) {
            Ln.e(e, "Error fetching accessible safes");
            throw new ServiceException(e);
        }
    }

    /**
     * Pass the passphrase to the Docsafe server in order to proceed in accessing the Docsafe.
     *
     * @param model The model of the safe to be accessed.
     * @param passphrase The passphrase to check for.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> postPassphrase(SafeModel model, String passphrase) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getPassphraseChallengeUri(), model.getCurrentUserId(), model.getCurrentSafeBuId());

            JSONObject payload = new JSONObject();
            // When the passphrase is null, an empty JSON object is posted instead.
            if (passphrase != null)
                payload.put("passphrase", passphrase);

            HttpResponse response = httpClient.postJson(model.getSessionHolder(), null, endpoint, null, payload);

            // This runs only when the post did not throw.
            model.clearMpSafe();

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error posting passphrase");
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch the news.
     *
     * @param model The model of the safe to be used.
     * @return The news
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Title> fetchNews(SafeModel model) throws ServiceException {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("providerID", "DORVOVEX"));
            params.add(new NameValuePair("retrieversQualifier", backendUris.getPlatformId()));
            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), Title.class, backendUris.getNewsUri(), params);
            return new ResponseWrapper<Title>(response);
        } catch (Exception e) {
            Ln.e(e, "Error fetching news");
            throw new ServiceException(e);
        }
    }

    /**
     * Search for safes matching a search string.
     *
     * @param model The model of the safe to be searched.
     * @param searchString The string to search for.
     * @return The search result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<SafeResponse> searchSafe(SafeModel model, String searchString) throws ServiceException {
        try {
            // The search string goes both into the URI template, encoded as a path segment, and
            // into a query parameter. The singleton list is immutable.
            List<NameValuePair> names = Collections.singletonList(new NameValuePair("searchString", searchString));
            String uri = String.format(backendUris.getSafeSearchUri(), Uri.encode(searchString));

            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), SafeResponse.class, uri, names);
            return new ResponseWrapper<SafeResponse>(response);
        } catch (Exception e) {
            Ln.e(e, "Error searching safe with string '%s'", searchString);
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch the number of unread news messages for a user.
     *
     * @param model the safe for which the number of unread news messages should be fetched
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<NewsCountResponse> fetchNewsCount(SafeModel model) throws ServiceException {
        try {
            String uri = String.format(backendUris.getNewsCountUri(), model.getSafeIdAlias());
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("providerID", "DORVOVEX"));
            params.add(new NameValuePair("retrieversQualifier", backendUris.getPlatformId()));
            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), NewsCountResponse.class, uri, params);

            // The unread count is stored through setUnreadNewsCount, the slot the home screen reads it
            // from; getModel fills it from the NEWSCOUNT block.
            model.setUnreadNewsCount(((NewsCountResponse) response.getParsedEntity()).getUnreadCount());
            Ln.i("Unread news count %d", model.getUnreadNewsCount());

            return new ResponseWrapper<NewsCountResponse>(response);
        }
        catch (ServiceException serviceException) {
            throw serviceException;
        }
        catch (Exception ex) {
            Ln.e(ex, "Error fetching news count");
            throw new ServiceException(ex);
        }
    }

    /**
     * Refresh a document and store it in the cached documents of the model.
     *
     * @param model The model of the safe to use.
     * @param documentId The document that should be refreshed
     * @return The refreshed Document
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Document> refreshDocument(SafeModel model, String documentId) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String  endpoint = String.format(backendUris.getDocumentSummaryUri(), documentId);

            HttpResponse response = httpClient.get(model.getSessionHolder(), Document.class, endpoint);
            Document refreshed = (Document) response.getParsedEntity();

            List<Document> cachedDocuments = model.getDocuments();
            // A document that is not cached yet is put at the front of the list, and a cached one
            // is replaced in place so that its list position stays the same.
            int index = cachedDocuments.indexOf(refreshed);
            if (index < 0) {
                cachedDocuments.add(0, refreshed);
            } else {
                cachedDocuments.set(index, refreshed);
            }

            return new ResponseWrapper<Document>(response);
        } catch (Exception e) {
            Ln.e(e, "Error refreshing documentId %s", documentId);
            throw new ServiceException(e);
        }
    }

    /**
     * Accept the terms of use (AGB) of Docsafe.
     *
     * @param model The model of the safe to be used.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> acceptAgb(SafeModel model) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getUserAcceptAgbUri(), model.getCurrentUserId());
            HttpResponse response = httpClient.postWithFields(model.getSessionHolder(), null, endpoint, null, new ArrayList<NameValuePair>());
            // The local user is marked as having accepted the terms only after the post succeeds.
            model.getCurrentUser().acceptAgb();
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error accepting agb");
            throw new ServiceException(e);
        }
    }

    /**
     * Delete a document from its safe.
     *
     * @param model The model of the safe into which the document resides.
     * @param documentId The id of the document that is to be deleted.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> deleteDocument(SafeModel model, String documentId) throws ServiceException {
        try {
            //replace string placeholder with actual documentID
            String uri = String.format(backendUris.getDocumentDeleteUri(), documentId);
            HttpResponse response = httpClient.delete(model.getSessionHolder(), uri, null);
            model.getDocuments().remove(model.findDocumentById(documentId));
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error deleting document %s", documentId);
            throw new ServiceException(e);
        }
    }

    /**
     * Create a new folder.
     *
     * @param model The model of the safe to create the folder in.
     * @param folderName The name that the new folder should have.
     * @return The newly created folder
     */
    public final ResponseWrapper<Folder> createFolder(SafeModel model, String folderName) throws ServiceException {
        try {
            String postUrl = String.format(backendUris.getFolderPostUri(), model.getCurrentSafeBuId());

            List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
            parameters.add(new NameValuePair("name", folderName));

            HttpResponse response = httpClient.postWithFields(model.getSessionHolder(), Folder.class, postUrl, null, parameters);
            Folder newFolder = (Folder)response.getParsedEntity();
            // New folders go to the front at position 0. As with labels, the existing folder
            // positions are not renumbered.
            newFolder.setPosition(0);

            model.getFolders().add(0, newFolder);
            return new ResponseWrapper<Folder>(response);
        } catch (Exception e) {
            Ln.e(e, "Error creating folder '%s'", folderName);
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch all relation flows in which this safe is the sender.
     *
     * @param model The model of the safe that is related to the flows.
     * @return All relation flows as sender
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<RelationFlow> fetchRelationFlowsAsSender(SafeModel model) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getRelationflowsSenderUri(), model.getCurrentSafeBuId());
            HttpResponse response = httpClient.get(model.getSessionHolder(), RelationFlow.class, endpoint);
            model.setSenderFlows(response.<RelationFlow>getParsedList());
            return new ResponseWrapper<RelationFlow>(response);
        } catch (Exception e) {
            Ln.e(e, "Error fetching relation flows as sender");
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch all relation flows in which this safe is the recipient.
     *
     * @param model The model of the safe that is related to the flows.
     * @return All relation flows as recipient
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<RelationFlow> fetchRelationFlowsAsRecipient(SafeModel model) throws ServiceException {
        try {
            String endpoint = String.format(backendUris.getRelationflowsRecipientUri(), model.getCurrentSafeBuId());
            HttpResponse response = httpClient.get(model.getSessionHolder(), RelationFlow.class, endpoint);
            model.setRecipientFlows(response.<RelationFlow>getParsedList());
            return new ResponseWrapper<RelationFlow>(response);
        } catch (Exception e) {
            Ln.e(e, "Error fetching relation flows as recipient");
            throw new ServiceException(e);
        }
    }

    /**
     * Delete an existing folder.
     *
     * @param model The model of the safe into which the folder resides.
     * @param folderId The id of the folder to be deleted.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> deleteFolder(SafeModel model, String folderId) throws ServiceException {
        try {
            String deleteUrl = String.format(backendUris.getFolderPutUri(), model.getCurrentSafeBuId(), folderId);
            HttpResponse response = httpClient.delete(model.getSessionHolder(), deleteUrl, null);
            model.getFolders().remove(model.findFolderById(folderId));
            // Removing the deleted folder's id from every document's role list keeps the cached
            // documents from pointing at a folder that no longer exists.
            for (Document document : model.getDocuments()) {
                if (document.getRoleIds() != null) {
                    document.getRoleIds().remove(folderId);
                }
            }
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error deleting folder %s", folderId);
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch the authorized users of a safe.
     *
     * @param model The model of the safe to be checked.
     * @return A list of authorized users of the safe.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Membership> fetchAuthorizedUsers(SafeModel model) throws ServiceException {
        try {
            String requestUrl = String.format(backendUris.getAuthorizedUsersUri(), model.getCurrentSafeBuId());
            HttpResponse response = httpClient.get(model.getSessionHolder(), Membership.class, requestUrl);
            model.setMemberships(response.<Membership>getParsedList());
            return new ResponseWrapper<Membership>(response);
        } catch (Exception e) {
            Ln.e(e, "Error fetching authorized users");
            throw new ServiceException(e);
        }
    }

    /**
     * Delete an existing label.
     *
     * @param model The model of the safe into which the label resides.
     * @param labelId The id of the label to be deleted.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> deleteLabel(SafeModel model, String labelId) throws ServiceException {
        try {
            String deleteUrl = String.format(backendUris.getLabelPutUri(), model.getCurrentSafeBuId(), labelId);
            HttpResponse response = httpClient.delete(model.getSessionHolder(), deleteUrl, null);
            model.getLabels().remove(model.findLabelById(labelId));
            // The deleted label's id is removed from every document's role list so that the cache
            // stays consistent with the server.
            for (Document document : model.getDocuments()) {
                if (document.getRoleIds() != null) {
                    document.getRoleIds().remove(labelId);
                }
            }
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error deleting label %s", labelId);
            throw new ServiceException(e);
        }
    }

    /**
     * Request a new sms code to be sent to a mobile phone number.
     *
     * @param model The model of the safe for which the sms code should be resent.
     * @return Empty on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> requestSmsCode(SafeModel model) throws ServiceException {
        try {
            String  endpoint = String.format(backendUris.getSmsResetUri(), model.getCurrentUserId());

            HttpResponse response = httpClient.get(model.getSessionHolder(), null, endpoint);
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error requesting new sms code");
            throw new ServiceException(e);
        }
    }

    /**
     * Fetch the cleartext of a password.
     *
     * @param model The model of the safe into which the password resides.
     * @return The clear text value of the password connection.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<StringValue> fetchPasswordValue(SafeModel model, String passwordId) throws ServiceException {
        try {
            String requestUrl = String.format(backendUris.getPasswordValueUri(), passwordId);

            HttpResponse response = httpClient.get(model.getSessionHolder(), StringValue.class, requestUrl);
            return new ResponseWrapper<StringValue>(response);
        } catch (Exception ex) {
            Ln.e(ex, "Error fetching password value for passwordId '%s'", passwordId);
            throw new ServiceException(ex);
        }
    }

    /**
     * Create a new robot account.
     *
     * @param model The model of the safe for which the robot is created.
     * @return The created Robot on success. If there was an error the exception is the result.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Robot> createRobot(SafeModel model) throws ServiceException {
        try {
            String createUrl = String.format(backendUris.getRobotCreateUri(), model.getCurrentSafeBuId());
            List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
            String businessUnit = model.getCurrentSafeBuId();
            keyValuePairs.add(new NameValuePair("businessUnitId", businessUnit));
            String hostName = backendUris.getPlatformId();
            keyValuePairs.add(new NameValuePair("hostName", hostName));
            // prefix the model with the manufacturer unless it already starts with it
            String manufacturer = Build.MANUFACTURER;
            String modelName = Build.MODEL;
            // The manufacturer is prefixed only when the model name does not already start with
            // it, so a model that begins with the manufacturer name is not doubled. The check is
            // case-sensitive, so a model starting with the same word in different case still gets
            // the prefix.
            if (!modelName.startsWith(manufacturer)) {
                modelName = manufacturer + " " + modelName;
            }
            // Only the first character is upper-cased and the rest is kept as it is. For example,
            // manufacturer "samsung" and model "SM-G900" give "samsung SM-G900", which becomes
            // "Samsung SM-G900". An empty model name with no prefix added makes charAt(0) throw,
            // and that ends up as a ServiceException.
            String robotName = Character.toUpperCase(modelName.charAt(0)) + modelName.substring(1);
            keyValuePairs.add(new NameValuePair("robotName", robotName));
            // The robot type and the host name both use the platform id, so the two fields always
            // carry the same value.
            String robotType = backendUris.getPlatformId();
            keyValuePairs.add(new NameValuePair("robotType", robotType));

            // This header is the only difference from a plain field post. It is sent as a
            // one-element immutable list, so the executor must not add to it.
            List<HttpHeader> headerList = Collections.singletonList(new HttpHeader("X-ds-robot-capabilities", "RobotTokenExchange"));

            HttpResponse response = httpClient.postWithHeaders(model.getSessionHolder(), Robot.class, headerList, createUrl, keyValuePairs);
            return new ResponseWrapper<Robot>(response);
        } catch (Exception e) {
            Ln.e(e, "Error creating robot");
            throw new ServiceException(e);
        }
    }

    /**
     * Set the 2FA authentication mode of the current safe.
     *
     * @param model The model of the safe to be used.
     * @param authenticationMode The new authentication mode.
     * @throws ServiceException if something goes wrong
     */
    public final ResponseWrapper<Void> set2FaAuthenticationMode(SafeModel model, String authenticationMode) throws ServiceException {
        try {
            List<NameValuePair> keyValuePair = new ArrayList<NameValuePair>(2);
            keyValuePair.add(new NameValuePair("authenticationMode", authenticationMode));
            String  endpoint = String.format(backendUris.getAuthenticationModeUri(), model.getSafeIdAlias());

            HttpResponse response =
                    httpClient.put(model.getSessionHolder(), null, endpoint, keyValuePair);

            // The cached safe is updated only after the server has accepted the new mode.
            model.getCurrentSafe().setAuthenticationMode(authenticationMode);
            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error setting 2fa authentication to " + authenticationMode);
            throw new ServiceException(e);
        }
    }

    /**
     * This method fetches the number of unread notifications and stores it to a safe.
     * @param model The safe for which the count should be fetched
     */
    public final void fetchNotificationCount(SafeModel model) throws ServiceException {
        try {
            String uri = String.format(backendUris.getNotificationCountUri(), model.getSafeIdAlias());
            HttpResponse response = httpClient.get(model.getSessionHolder(), NotificationCount.class, uri);

            // The unread notification count is stored through setUnreadNotificationCount, the slot the home screen
            // reads it from; getModel fills it from the NOTIFICATIONCOUNT block.
            model.setUnreadNotificationCount((((NotificationCount) response.getParsedEntity()).getUnreadCount()));
            Ln.i("Unread notification count %d", model.getUnreadNotificationCount());
        } catch (Exception ex) {
            Ln.e(ex, "Error getting notification count");
            throw new ServiceException(ex);
        }
    }

    /**
     * Register a mobile number to the server.
     *
     * @param model The model of the safe for which the mobile number should be activated.
     * @param mobileNumber The number that should receive sms to authenticate the connection.
     * @return Empty on success. If there was an error the exception is the result.
     */
    public final ResponseWrapper<Void> registerMobileNumber(SafeModel model, String mobileNumber) throws ServiceException {
        try {
            JSONObject payload = new JSONObject();
            payload.put("mobilenumber", mobileNumber);

            String  endpoint = String.format(backendUris.getMobileNumberUri(), model.getCurrentUserId());

            HttpResponse response = httpClient.postJson(model.getSessionHolder(), null, endpoint, null, payload);

            return new ResponseWrapper<Void>(response);
        } catch (Exception e) {
            Ln.e(e, "Error registering mobile number " + mobileNumber);
            throw new ServiceException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public final ResponseWrapper<String> searchHomeStructure(SafeModel model, String searchString) throws ServiceException {
        try {
            // The singleton parameter list is immutable, so the executor must not add to it.
            List<NameValuePair> params = Collections.singletonList(new NameValuePair("searchString", searchString));
            HttpResponse response = httpClient.getWithParams(model.getSessionHolder(), String.class, backendUris.getSuggestionsUri(), params);
            return new ResponseWrapper<String>(response);
        } catch (Exception e) {
            Ln.e(e, "Error getting accessible home structure");
            throw new ServiceException(e);
        }
    }
}
