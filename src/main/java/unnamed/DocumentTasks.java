/*
 * Runs document operations against the API client in the background and reports each outcome to a
 * callback supplied by the caller. Every public method builds a one-shot AsyncServiceTask: its
 * runTask makes one or more apiClient calls, and its onPostExecute first calls the superclass,
 * then routes to onSuccess, a typed result method, or onError(getError()). Upload, removal and
 * role changes also start the offline sync service through the injected robot tasks when the
 * user's own role ids are involved. That check runs after the callback, whatever the outcome.
 * Downloads write files into directories supplied by the file helper.
 */
package unnamed;

import com.google.inject.Inject;

import java.io.File;
import java.util.List;

import com.dorvovex.docsafe.services.network.entities.SessionHolder;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import roboguice.util.Ln;

/**
 * Relies on the inherited apiClient and sessionProvider. Each task reads the session when its
 * runTask executes, not when the public method is called, except downloadOffline, which uses the
 * holder it is given.
 */
public final class DocumentTasks extends ServiceTaskBase
{

    /**
     * Result hook for fetchDocumentText; onInfoReceived gets the response value only after the
     * document has been marked read and seen.
     */
    public interface InfoCallback extends ErrorCallback
    {
        void onInfoReceived(TextPayload textPayload);
    }

    /**
     * Result hook for downloadDocument, receiving the payload of the saved file on success.
     */
    public interface DownloadCallback extends ErrorCallback
    {
        void onDownloadReceived(FilePayload filePayload);
    }

    /**
     * Used only to start the offline sync service after role changes, uploads and removals that
     * touch the user's own roles.
     */
    @Inject
    RobotTasks robotTasks;

    /**
     * Supplies the offline file for each document and the internal offline directory used by
     * downloadOffline.
     */
    @Inject
    FileUtils documentHelper;

    /**
     * Downloads the given documents one after another into the internal offline directory, using
     * the supplied session holder instead of the session provider. Only the last document's
     * response reaches onPostExecute, so success or failure is judged on that one. A
     * ServiceException from any download ends the loop and leaves later documents unfetched.
     */
    public final void downloadOffline(final SessionHolder sessionHolder, final List<Document> documents, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<FilePayload>>()
        {
            @Override
            protected final ResponseWrapper<FilePayload> runTask() throws ServiceException
            {
                Ln.i("Starting to download %d offline documents", documents.size());

                // Stays null when the list is empty, so onPostExecute then receives null.
                ResponseWrapper<FilePayload> responseWrapper = null;

                for (Document document : documents)
                {
                    // Only the name of this file is used; the directory comes from
                    // getInternalDir("offline") below.
                    File offlineFile = documentHelper.getOfflineFile(document);

                    String name = offlineFile.getName();

                    Ln.i("Starting download for offline document %s", document);

                    // Overwrites the previous iteration's response, so earlier results are
                    // dropped.
                    responseWrapper = apiClient.downloadDocumentFile(sessionHolder, document, name, documentHelper.getInternalDir("offline"));

                    Ln.i("Completed download for offline document %s", document);
                }

                return responseWrapper;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<FilePayload> response)
            {
                // Runs before isSuccessful and getError are read, as in every task here.
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Sends the new title, sender name, annotation and effective date for one document; the
     * callback only reports success or failure.
     */
    public final void changeDocumentSummary(final String documentId,
                                            final String title,
                                            final String senderName,
                                            final String annotation,
                                            final String effectiveDate,
                                            SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                // The last two arguments are always passed as null.
                return apiClient.changeDocumentSummary(sessionProvider.getSession(), documentId, title, senderName, annotation, effectiveDate, null, null);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Forwards the document to the given alias within the given scope, then reloads the
     * sender-side relation flows before reporting.
     */
    public final void forwardDocument(final String documentId, final String targetIdAlias, final String aliasScope, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                ResponseWrapper<Void> updateResponse = apiClient.forwardDocument(sessionProvider.getSession(), documentId, targetIdAlias, aliasScope);

                // Its result is discarded; it runs after any forward that returns rather than
                // throws, and the value returned stays the forward response.
                apiClient.fetchRelationFlowsAsSender(sessionProvider.getSession());

                return updateResponse;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Asks the server to send a secure link for one document to the given email address; no value
     * comes back.
     */
    public final void sendSecureLink(final String documentId, final String emailAddress, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.sendSecureLink(sessionProvider.getSession(), documentId, emailAddress);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Adds and removes role ids and a group id on one document in a single request.
     */
    public final void changeAccessorRoles(final String documentId,
                                          final List<String> addRoles,
                                          final List<String> removeRoles,
                                          final String addGroupId,
                                          final String removeGroupId,
                                          SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.changeAccessorRoles(sessionProvider.getSession(), documentId, addRoles, removeRoles, addGroupId, removeGroupId);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }

                // Both lists are merged before the check, so adding or removing an own role
                // triggers the sync. For example, add [a] and remove [b] with own roles [b] gives
                // [a, b], which matches b and starts the sync.
                List<String> roles = ListUtils.union(addRoles, removeRoles);

                // the cached list is reloaded when the user's own roles are affected
                if (CollectionUtils.containsAny(roles, sessionProvider.getSession().getOwnRoleIds()))
                {
                    robotTasks.startOfflineSyncService();
                }
            }
        }.execute();
    }

    /**
     * Replaces the stored content of an existing document with the given bytes.
     */
    public final void uploadContent(final String documentId, final byte[] content, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.updateDocumentContent(sessionProvider.getSession(), documentId, content);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Uploads the document described by the builder; the builder's role ids later decide whether
     * offline sync starts.
     */
    public final void uploadDocument(final DocumentBuilder documentBuilder, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<DocumentUploadResponse>>()
        {
            @Override
            protected final ResponseWrapper<DocumentUploadResponse> runTask() throws ServiceException
            {
                ResponseWrapper<DocumentUploadResponse> uploadResponse = apiClient.uploadDocument(sessionProvider.getSession(), documentBuilder);

                // A read-only session skips reloading the document and returns only the upload response.
                if (!sessionProvider.isReadOnly())
                {
                    // Assumes the upload returned a value; a null value here fails inside the
                    // background task.
                    apiClient.refreshDocument(sessionProvider.getSession(), uploadResponse.getValue().getId());
                }

                // The refresh call's result is discarded, so the callback reflects the upload
                // unless the refresh throws a ServiceException.
                return uploadResponse;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<DocumentUploadResponse> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }

                // The cached list is reloaded whenever the uploaded document carries one of the
                // user's own roles, whether or not the upload succeeded.
                if (CollectionUtils.containsAny(documentBuilder.getRoleIds(), sessionProvider.getSession().getOwnRoleIds()))
                {
                    robotTasks.startOfflineSyncService();
                }
            }
        }.execute();
    }

    /**
     * Saves the file into the public downloads directory under a prefixed name; for example, a
     * file name report.pdf is stored as dss_report.pdf.
     */
    public final void downloadDocument(final Document document, DownloadCallback callback)
    {

        new AsyncServiceTask<Void, Void, ResponseWrapper<FilePayload>>()
        {
            @Override
            protected final ResponseWrapper<FilePayload> runTask() throws ServiceException
            {
                // Unlike downloadOffline, the session holder comes from the current session at run
                // time.
                return apiClient.downloadDocumentFile(
                        sessionProvider.getSession().getSessionHolder(),
                        document,
                        "dss_" + document.getFileName(),
                        FileUtils.getDownloadsDir());
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<FilePayload> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    // Read and seen flags are set only on success and before the callback, so the
                    // callback already sees the updated document.
                    document.markAsRead();
                    document.markAsSeen();

                    callback.onDownloadReceived(response.getValue());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Fetches the document's text payload through the binary fetch call and delivers it via
     * onInfoReceived.
     */
    public final void fetchDocumentText(final Document document, InfoCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<TextPayload>>()
        {
            @Override
            protected final ResponseWrapper<TextPayload> runTask() throws ServiceException
            {
                return apiClient.fetchDocumentBinary(
                        sessionProvider.getSession(),
                        document
                );
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<TextPayload> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    document.markAsRead();
                    document.markAsSeen();

                    callback.onInfoReceived(response.getValue());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Deletes a document by id; whether offline sync starts depends on the role ids the passed
     * document already holds, not on any server response.
     */
    public final void removeDocument(final Document document, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                // Removal goes through the same deleteDocument call used by rejectSenderAndDelete, keyed
                // by the document id.
                return apiClient.deleteDocument(sessionProvider.getSession(), document.getId());
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }

                if (CollectionUtils.containsAny(document.getRoleIds(), sessionProvider.getSession().getOwnRoleIds()))
                {
                    robotTasks.startOfflineSyncService();
                }
            }
        }.execute();
    }

    /**
     * Orders a fax of one document to the given number, using a session template chosen by name.
     */
    public final void sendFax(final String documentId, final String templateName, final String faxNumber, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<FaxOrderResponse>>()
        {
            @Override
            protected final ResponseWrapper<FaxOrderResponse> runTask() throws ServiceException
            {
                // The template is looked up from the session by name inside the background task,
                // at run time rather than when sendFax is called.
                Template template = sessionProvider.getSession().findTemplate(templateName);

                return apiClient.orderFax(sessionProvider.getSession(), template, faxNumber, documentId);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<FaxOrderResponse> response)
            {
                super.onPostExecute(response);

                // The fax order response value is not passed on; only success is reported.
                if (isSuccessful())
                {
                    callback.onSuccess();
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }
}
