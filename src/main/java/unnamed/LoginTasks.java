/*
 * Runs account, portal, notification, news and relation-flow requests in the background and
 * reports each outcome through a callback. Every public method creates a one-shot
 * AsyncServiceTask: its runTask calls the API client with the session current at run time, and its
 * onPostExecute calls the superclass before choosing between a result method and
 * onError(getError()). Some tasks make an extra call whose result is discarded: a count refresh
 * after notifications or news, or a relation-flow update before deleting a document. Callbacks
 * that carry a result receive either the single response value or its list.
 */
package unnamed;

import java.util.List;

/**
 * Inherits apiClient and sessionProvider from ServiceTaskBase; the session is read inside each
 * runTask, so a task uses whichever session is current when it actually runs.
 */
public final class LoginTasks extends ServiceTaskBase
{
    /**
     * Result hook for fetchPortalInfo, carrying the portal info returned by the id mapping
     * request.
     */
    public interface PortalInfoCallback extends ErrorCallback
    {
        void onPortalInfoReceived(PortalInfo portalInfo);
    }

    public final void fetchPortalInfo(final String token, PortalInfoCallback callback)
    {
        // Runs the request off the caller's thread; exactly one of onPortalInfoReceived or onError is
        // called afterwards.
        new AsyncServiceTask<Void, Void, ResponseWrapper<PortalInfo>>()
        {
            @Override
            protected final ResponseWrapper<PortalInfo> runTask() throws ServiceException
            {
                // Passes true as the third argument, unlike pairPortal, which passes false for the
                // same call.
                return apiClient.establishIdMapping(sessionProvider.getSession(), token, true);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<PortalInfo> response)
            {
                // Called first so that isSuccessful and getError below are read after the base
                // class has handled the response.
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    callback.onPortalInfoReceived(response.getValue());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Result hook for fetchNames, receiving the list part of the response rather than a single
     * value.
     */
    public interface NameListCallback extends ErrorCallback
    {
        void onNamesReceived(List<String> names);
    }

    /**
     * Searches the home structure by the given name and delivers the matching strings as a list.
     */
    public final void fetchNames(final String name, NameListCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<String>>()
        {
            @Override
            protected final ResponseWrapper<String> runTask() throws ServiceException
            {
                return apiClient.searchHomeStructure(sessionProvider.getSession(), name);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<String> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    // Reads getList, not getValue, from a ResponseWrapper typed to String.
                    callback.onNamesReceived(response.getList());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Same request as fetchPortalInfo but with false as the third argument; the returned PortalInfo
     * is discarded and only success is reported.
     */
    public final void pairPortal(final String token, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<PortalInfo>>()
        {
            @Override
            protected final ResponseWrapper<PortalInfo> runTask() throws ServiceException
            {
                return apiClient.establishIdMapping(sessionProvider.getSession(), token, false);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<PortalInfo> response)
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
     * Result hook for loadNotificationPage, carrying the page value returned by the server.
     */
    public interface NotificationPageCallback extends ErrorCallback
    {
        void onPageReceived(NotificationPage notificationPage);
    }

    /**
     * Requests one page of notifications for the given page object and delivers the page from the
     * response.
     */
    public final void loadNotificationPage(NotificationPage notificationPage, NotificationPageCallback callback)
    {
        // Fixed page size of ten notifications passed with every page load; callers cannot change it.
        final long notificationsPerPage = 10L;

        new AsyncServiceTask<Void, Void, ResponseWrapper<NotificationPage>>()
        {
            @Override
            protected final ResponseWrapper<NotificationPage> runTask() throws ServiceException
            {
                ResponseWrapper<NotificationPage> responseWrapper = apiClient.getNotificationPage(sessionProvider.getSession(), notificationPage, notificationsPerPage);

                // This check runs before the task has returned its response, so it reflects
                // whatever state the base class holds at this point, not the result of
                // getNotificationPage.
                if (isSuccessful())
                {
                    // Refreshes the notification count; its result is discarded and does not
                    // affect what the callback gets.
                    apiClient.fetchNotificationCount(sessionProvider.getSession());
                }

                return responseWrapper;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<NotificationPage> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    // Delivers the response's page value, not the notificationPage argument.
                    callback.onPageReceived(response.getValue());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Two requests run in sequence; the callback reports only the outcome of deleteDocument.
     */
    public final void rejectSenderAndDelete(final RelationFlow flow, final String documentId, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                // Fixed entry value for the relation-flow update; approve passes a different fixed
                // value to the same call.
                final String entry = "R";

                // The result of this post is ignored, so a failed relation-flow step does not stop
                // deleteDocument from running.
                apiClient.updateRecipientRelationFlow(sessionProvider.getSession(), flow, entry);

                // Runs only if the relation-flow update returns instead of throwing a
                // ServiceException.
                return apiClient.deleteDocument(sessionProvider.getSession(), documentId);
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
     * Posts a fixed approval entry for the flow; the updated flow returned by the server is
     * dropped and only success is reported.
     */
    public final void approve(final RelationFlow flow, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<RelationFlow>>()
        {
            @Override
            protected final ResponseWrapper<RelationFlow> runTask() throws ServiceException
            {
                final String entry = "A";

                // Returns the updated flow wrapper, which onPostExecute uses only for its success
                // state.
                return apiClient.updateRecipientRelationFlow(sessionProvider.getSession(), flow, entry);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<RelationFlow> response)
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
     * Result hook for loadNews, carrying the list of titles from the response.
     */
    public interface ItemListCallback extends ErrorCallback
    {
        void onItemsReceived(List<Title> titles);
    }

    /**
     * Fetches the news titles and then the news count, delivering only the titles.
     */
    public final void loadNews(ItemListCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Title>>()
        {
            @Override
            protected final ResponseWrapper<Title> runTask() throws ServiceException
            {
                ResponseWrapper<Title> responseWrapper = apiClient.fetchNews(sessionProvider.getSession());

                // Evaluated before runTask returns, so it does not reflect the fetchNews
                // response just received.
                if (isSuccessful())
                {
                    // Result discarded; only the titles from fetchNews reach the callback.
                    apiClient.fetchNewsCount(sessionProvider.getSession());
                }

                return responseWrapper;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Title> response)
            {
                super.onPostExecute(response);

                if (isSuccessful())
                {
                    // Titles come from getList of the fetchNews response.
                    callback.onItemsReceived(response.getList());
                }
                else
                {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Fetches the relation flows where the user is the recipient; the flows themselves are not
     * handed to the callback, only success or failure.
     */
    public final void loadRelationFlows(SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<RelationFlow>>()
        {
            @Override
            protected final ResponseWrapper<RelationFlow> runTask() throws ServiceException
            {
                return apiClient.fetchRelationFlowsAsRecipient(sessionProvider.getSession());
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<RelationFlow> response)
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
     * Sends the logout request for the current session; the callback reports only whether the
     * request succeeded.
     */
    public final void logout(SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.logout(sessionProvider.getSession());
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
     * Maps the flag to a mode string and sends it for the current session; for example, true gives
     * 2fa and false gives 1fa.
     */
    public final void setTwoFactor(final boolean twoFactor, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                String twoFactorStatus = twoFactor ? "2fa" : "1fa";

                return apiClient.set2FaAuthenticationMode(sessionProvider.getSession(), twoFactorStatus);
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
     * Sends the given mobile number for the current session; no value comes back.
     */
    public final void registerMobileNumber(final String mobileNumber, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.registerMobileNumber(sessionProvider.getSession(), mobileNumber);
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
     * Deletes the given recipient relation flow; only success or failure is reported.
     */
    public final void deleteRelationFlow(final RelationFlow flow, SuccessCallback callback)
    {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>()
        {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException
            {
                return apiClient.deleteRecipientRelationFlow(sessionProvider.getSession(), flow);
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
}
