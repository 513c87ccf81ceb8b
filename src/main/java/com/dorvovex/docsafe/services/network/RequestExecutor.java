/*
 * Wraps each outgoing HTTP call with a connectivity check and a session-cookie round trip. A
 * public method fails with NO_CONNECTION when NetworkStatus reports no network. Otherwise it
 * builds an HttpRequest for its verb and body kind, decrypts the token held by the caller's
 * SessionHolder and adds it as a header, then hands the request to HttpManager. When the call
 * returns, any cookie string in the response is encrypted and written back to the same holder, so
 * the holder is the state carried from one call to the next. Restoring must come before execution
 * and saving after it.
 */
package com.dorvovex.docsafe.services.network;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.network.entities.HttpHeader;
import com.dorvovex.docsafe.services.network.entities.HttpMethod;
import com.dorvovex.docsafe.services.network.entities.HttpRequest;
import com.dorvovex.docsafe.services.network.entities.HttpResponse;
import com.dorvovex.docsafe.services.network.entities.MultipartBody;
import com.dorvovex.docsafe.services.network.entities.NameValuePair;
import com.dorvovex.docsafe.services.network.entities.ResponseStreamInfo;
import com.dorvovex.docsafe.services.network.entities.SessionHolder;
import com.dorvovex.docsafe.services.provider.CryptoProvider;

import java.util.List;

import org.json.JSONObject;

import roboguice.util.Ln;

import unnamed.DocsafeError;
import unnamed.ServiceException;

public final class RequestExecutor
{
	/**
	 * Performs the actual exchange; plain, multipart and streaming calls each go through a
	 * different HttpManager method.
	 */
	@Inject
	private HttpManager httpManager;

	@Inject
	private CryptoProvider cryptoProvider;

	/**
	 * Checked first in every public method, so nothing is built or sent while it reports no
	 * network.
	 */
	@Inject
	private NetworkStatus connectionChecker;

	/**
	 * Stores the session cookie returned by the server. A null holder, or a response whose
	 * getCookies is null or empty, leaves the stored token as it was, so such a reply keeps the
	 * previous session.
	 */
	private void saveSessionToken(final HttpResponse res, final SessionHolder sessionHolder)
	{
		if (sessionHolder != null && !TextUtils.isEmpty(res.getCookies()))
		{
			try
			{
				// saving session token, crypted
				Ln.i("Changing token for %s", sessionHolder.getClass().getSimpleName());
				// Kept encrypted at rest; restoreSessionToken decrypts it again before it is sent.
				sessionHolder.setSessionToken(cryptoProvider.encrypt(res.getCookies()));
			}
			catch (ServiceException e1)
			{
				// If encryption fails, the token is cleared rather than left stale, so the next
				// request goes out with no session header.
				Ln.e(e1, "Exception while encrypting session token, resetting...");
				sessionHolder.setSessionToken(null);
			}
		}
	}

	/**
	 * Adds the decrypted stored token as a header named by the holder's getCookieName; for
	 * UserPreferences this is a Cookie header. Nothing is added when the holder is null or its
	 * token is empty, and requiresSession then keeps its default of false.
	 */
	private void restoreSessionToken(final HttpRequest request, final SessionHolder sessionHolder)
	{
		if (sessionHolder != null && !TextUtils.isEmpty(sessionHolder.getSessionToken()))
		{
			try
			{
				// restoring session token, decrypted
				final String sessionToken = cryptoProvider.decrypt(sessionHolder.getSessionToken());
				request.addHeader(sessionHolder.getCookieName(), sessionToken);
				// This is the only place the flag is set, so a request sent without a stored token
				// is never marked as requiring a session.
				request.setRequiresSession(sessionHolder.isSessionBound());
			}
			catch (ServiceException e1)
			{
				// A token that cannot be decrypted is discarded so later calls do not fail the
				// same way; this request is still sent, just without the header.
				Ln.e(e1, "Exception while decrypting session token, resetting...");
				sessionHolder.setSessionToken(null);
			}
		}
	}

	//
	// processing requests
	//

	public final <T> HttpResponse<T> get(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String url) throws ServiceException
	{
		HttpResponse<T> res;
		// The same guard, restore, execute, save sequence recurs in the methods below. If the
		// HttpManager call throws, the exception propagates past saveSessionToken, so the stored
		// token is left unchanged.
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		// A GET with no parameters; responseClass travels with the request to HttpManager.
		final HttpRequest request = new HttpRequest(HttpMethod.GET, responseClass, url, null);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * Like get, but params is stored as the request's parameter list.
	 */
	public final <T> HttpResponse<T> getWithParams(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String url, final List<NameValuePair> params) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.GET, responseClass, url, params);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * POST whose multipartParams fill the request's multipart list. The caller's headers are added
	 * after the session header, so both are sent; headers is iterated directly and must not be
	 * null.
	 */
	public final <T> HttpResponse<T> postWithHeaders(final SessionHolder sessionHolder,
			final Class<T> responseClass, final List<HttpHeader> headers, final String url,
			final List<NameValuePair> multipartParams) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.POST, responseClass, url, null, multipartParams);
		restoreSessionToken(request, sessionHolder);

		for (final HttpHeader hd : headers)
		{
			request.addHeader(hd.getName(), hd.getValue());
		}

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * POST that sends the given token and reference as headers named T and TS. It never calls
	 * restoreSessionToken, so no stored session header is attached, yet a cookie in the response
	 * still replaces the stored token.
	 */
	public final <T> HttpResponse<T> postWithTokens(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String partialUrl, final List<NameValuePair> multipartParams, final String token, final String reference)
			throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.POST, responseClass, partialUrl, null, multipartParams);
		request.addHeader("T", token);
		request.addHeader("TS", reference);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * POST carrying both lists: formParams becomes the request's params and multipartParams its
	 * multipart list.
	 */
	public final <T> HttpResponse<T> postWithFields(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String partialUrl, final List<NameValuePair> formParams, final List<NameValuePair> multipartParams)
			throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.POST, responseClass, partialUrl, formParams,
				multipartParams);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * POST with a JSON object body, while getParams is kept as the request's parameter list.
	 */
	public final <T> HttpResponse<T> postJson(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String partialUrl, final List<NameValuePair> getParams, final JSONObject jsonParams)
			throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.POST, responseClass, partialUrl, getParams, jsonParams);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * The MultipartBody goes to executeMultipartCall separately, so the request itself holds no
	 * params; POST_MULTIPART still sends the POST verb.
	 */
	public final <T> HttpResponse<T> postMultipart(final SessionHolder sessionHolder,
			final Class<T> responseClass, final String url, final MultipartBody body) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.POST_MULTIPART, responseClass, url, null);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeMultipartCall(request, body);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * Same flow as postMultipart with PUT_MULTIPART, but null is passed as the response class.
	 */
	public final <T> HttpResponse<T> putMultipart(final SessionHolder sessionHolder, final String url,
			final MultipartBody body) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.PUT_MULTIPART, null, url, null);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeMultipartCall(request, body);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * PUT whose multipartParams fill the request's multipart list, with no parameter list and no
	 * JSON body.
	 */
	public final <T> HttpResponse<T> put(final SessionHolder sessionHolder, final Class<T> responseClass,
			final String url, final List<NameValuePair> multipartParams) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.PUT, responseClass, url, null, multipartParams);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * DELETE with params as the request's parameter list and a null response class.
	 */
	public final <T> HttpResponse<T> delete(final SessionHolder sessionHolder, final String url,
			final List<NameValuePair> params) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.DELETE, null, url, params);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeCall(request);

		saveSessionToken(res, sessionHolder);
		return res;
	}

	/**
	 * A GET sent through executeStreamingCall, which receives responseStreamInfo (a target file,
	 * name and MIME type, or an empty instance); the request has no response class.
	 */
	public final <T> HttpResponse<T> downloadStream(final SessionHolder sessionHolder, final String url,
			final ResponseStreamInfo responseStreamInfo) throws ServiceException
	{
		HttpResponse<T> res;
		if (!connectionChecker.isNetworkAvailable())
		{
			throw new ServiceException(DocsafeError.NO_CONNECTION);
		}

		final HttpRequest request = new HttpRequest(HttpMethod.GET, null, url, null);
		restoreSessionToken(request, sessionHolder);

		res = httpManager.executeStreamingCall(request, responseStreamInfo);

		saveSessionToken(res, sessionHolder);
		return res;
	}
}
