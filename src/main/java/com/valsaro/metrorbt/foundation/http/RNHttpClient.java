/*
 * Runs one HTTP request (GET, DELETE, or POST as a URL-encoded form or multipart body) with the
 * Apache HttpClient and fills the caller's RNResponse with the status, body bytes, final URL and
 * headers. The constructors only store the request settings, and execute() picks a method-specific
 * builder that ends in httpDo, the single place where headers are added, the request is sent and
 * the response is read. A lazily created client with a pooled connection manager is reused across
 * calls and shut down after any failure. abort() may be called from another thread and works
 * through the volatile flag and the stored request.
 */
package com.valsaro.metrorbt.foundation.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ListMultimap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class RNHttpClient {
	private static final String TAG = "RNHttpClient";
	/**
	 * Maximum pooled connections per route for the shared connection manager.
	 */
	private static final int NET_POOL = 4;
	/**
	 * Timeout in milliseconds used both for connecting and for socket reads; it is baked into the
	 * client, so httpDo only overrides it for other positive values.
	 */
	private static final int NET_TIMEOUT_DEFAULT = 32000;
	/**
	 * Parameter key whose first value, if it is an HttpEntity, is sent as the whole POST body
	 * instead of form pairs.
	 */
	private static final String POST_ENTITY = "%entity";

	/**
	 * Extra request headers; the form POST path may add a Content-Type entry here, which then
	 * stays for later calls on this instance.
	 */
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private String mUrl;
	private RNRequest.Method mMethod;
	private ListMultimap<String, Object> mParams;
	private ListMultimap<String, String> mFileParams;

	private DefaultHttpClient mHttpClient;

	private RNResponse mResponse;
	/**
	 * Volatile because abort() is expected to be called from a thread other than the one running
	 * execute().
	 */
	private volatile boolean mIsRequestAborted;
	private String mAgent;
	private boolean mIsGZip;
	private int mTimeOut;

	public RNHttpClient(String aUrl, ListMultimap<String, Object> aParams, ListMultimap<String, String> aFileUrlParams,
			RNRequest.Method method, int timeOut, RNResponse aResponse) {
		init(aUrl, aParams, aFileUrlParams, method, timeOut, aResponse);
	}
	
	public RNHttpClient(String aUrl, ListMultimap<String, Object> aParams, ListMultimap<String, String> aFileUrlParams,
			RNRequest.Method method, RNResponse aResponse) {
		init(aUrl, aParams, aFileUrlParams, method, NET_TIMEOUT_DEFAULT, aResponse);
	}
	
	public RNHttpClient(String aUrl, ListMultimap<String, Object> aParams,
			RNRequest.Method method, int timeOut, RNResponse aResponse) {
		init(aUrl, aParams, null, method, timeOut, aResponse);
	}
	
	public RNHttpClient(String aUrl, ListMultimap<String, Object> aParams,
			RNRequest.Method method, RNResponse aResponse) {
		init(aUrl, aParams, null, method, NET_TIMEOUT_DEFAULT, aResponse);
	}

	private void init(String aUrl, ListMultimap<String, Object> aParams, ListMultimap<String, String> aFileUrlParams,
			RNRequest.Method method, int timeOut, RNResponse aResponse) {
		// Defaults: no User-Agent header is added, and gzip responses are requested.
		mAgent = null;
		mIsGZip = true;
		mTimeOut = 0;
		
		mUrl = aUrl;
		mParams = aParams;
		mResponse = aResponse;
		mMethod = method;
		mTimeOut = timeOut;
		mFileParams = aFileUrlParams;
	}

	/**
	 * Start to load URL.
	 * @throws RNRequestException
	 */
	public void execute() throws RNRequestException {
		
		// TextUtils.isEmpty covers both null and "", so either fails fast with INVALID_URL before
		// any network work.
		if (TextUtils.isEmpty(mUrl)) {
			throw new RNRequestException("URL is null.", RNRequestErrorCode.INVALID_URL, mUrl);
		}
		
		final String url = mUrl;
		final ListMultimap<String, Object> params = mParams;
		final ListMultimap<String, String> fileParams = mFileParams;
		
		switch (mMethod) {
		case GET:
			httpGet(url, mHeaders, mResponse);
			break;
		case POST:
			// Any non-null file map selects multipart, even an empty one; a null map sends a
			// URL-encoded form.
			if (fileParams != null) {
				httpPostMultipart(url, mHeaders, params, fileParams,
						mResponse);
			} else {
				httpPost(url, mHeaders, params, mResponse);
			}
			break;
		case DELETE:
			httpDelete(url, mHeaders, mResponse);
			break;
		default:
			// do nothing
			break;
		}
	}

	private static String extractUrl(Uri uri) {
		StringBuilder sb = new StringBuilder();
		sb.append(uri.getScheme()).append("://").append(uri.getAuthority())
				.append(uri.getPath());
		String fragment = uri.getFragment();
		if (fragment != null) {
			sb.append("#").append(fragment);
		}

		return sb.toString();
	}

	private static Map<String, Object> extractParams(Uri uri) {
		String query = uri.getQuery();
		Map<String, Object> params = new HashMap<String, Object>();
		String[] nvps = query.split("&");
		String[] kv;
		for (String nvp : nvps) {
			kv = nvp.split("=");
			if (kv.length >= 2) {
				params.put(kv[0], kv[1]);
			} else if (kv.length == 1) {
				params.put(kv[0], "");
			}
		}

		return params;
	}

	/**
	 * Only spaces and pipes are percent-encoded, so that HttpGet/HttpDelete can parse the string
	 * as a URI; e.g. "a b|c" becomes "a%20b%7Cc".
	 */
	private static String patchUrl(String src) {
		// Replace space char " " => "%20"
		String dest = src.replaceAll(" ", "%20");

		// Replace pipe char "|" => "%7C"
		dest = dest.replaceAll("\\|", "%7C");

		return dest;
	}

	private void httpGet(final String aUrl, Map<String, String> aHeaders,
			final RNResponse aResponse) throws RNRequestException {
		final String url = patchUrl(aUrl);

		httpDo(new HttpGet(url), url, aHeaders, aResponse);
	}

	private void httpDelete(final String aUrl, Map<String, String> aHeaders,
			final RNResponse aResponse) throws RNRequestException {
		final String url = patchUrl(aUrl);

		httpDo(new HttpDelete(url), url, aHeaders, aResponse);
	}

	private void httpPost(final String aUrl, Map<String, String> aHeaders,
			final ListMultimap<String, Object> aParams,
			final RNResponse aResponse) throws RNRequestException {
		
		// The POST paths hand the URL to HttpPost unchanged, without patchUrl.
		httpEntity(aUrl, new HttpPost(aUrl), aHeaders, aParams, aResponse);
	}

	private void httpPostMultipart(final String aUrl,
			Map<String, String> aHeaders,
			final ListMultimap<String, Object> aParams,
			final ListMultimap<String, String> aFileUrlParams,
			final RNResponse aResponse) throws RNRequestException {
		httpMultipartEntity(aUrl, new HttpPost(aUrl), aHeaders, aParams,
				aFileUrlParams, aResponse);
	}

	private void httpMultipartEntity(final String aUrl,
			HttpEntityEnclosingRequestBase hr, Map<String, String> aHeaders,
			final ListMultimap<String, Object> aParams,
			final ListMultimap<String, String> aFileUrlParams,
			final RNResponse aResponse) throws RNRequestException {
		// Turning off Expect: 100-continue makes the body go out with the headers instead of
		// waiting for the server's interim reply first.
		hr.getParams().setBooleanParameter("http.protocol.expect-continue",
				false);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (aParams != null) {
			Set<String> keys = aParams.keySet();
			for (String key : keys) {
				List<Object> values = aParams.get(key);
				for (Object value : values) {
					// Null values are skipped; every other value is sent as a text/plain part
					// through toString().
					if (value != null) {
						builder.addPart(key, new StringBody(value.toString(),
								ContentType.TEXT_PLAIN));
					}
				}
			}
		}

		if (aFileUrlParams != null) {
			Set<String> keys = aFileUrlParams.keySet();
			for (String key : keys) {
				List<String> values = aFileUrlParams.get(key);
				for (String value : values) {
					if (value != null) {
						// Each value is a local file path; the part's filename is its last path
						// segment, e.g. "/sdcard/a/photo.jpg" is sent as "photo.jpg".
						final File file = new File(value);
						final String filename = file.getName();
						builder.addBinaryBody(key, file,
								ContentType.DEFAULT_BINARY, filename);
					}
				}
			}
		}

		final HttpEntity entity = builder.build();
		hr.setEntity(entity);

		httpDo(hr, aUrl, aHeaders, aResponse);
	}

	private void httpEntity(final String aUrl,
			HttpEntityEnclosingRequestBase hr, Map<String, String> aHeaders,
			final ListMultimap<String, Object> aParams,
			final RNResponse aResponse) throws RNRequestException {
		hr.getParams().setBooleanParameter("http.protocol.expect-continue",
				false);
		HttpEntity entity = null;
		// ListMultimap.get returns an empty list, not null, for an absent key, so the isEmpty
		// check is enough to fall back to form pairs.
		List<Object> postEntity = aParams.get(POST_ENTITY);
		if (!postEntity.isEmpty() && postEntity.get(0) instanceof HttpEntity) {
			entity = (HttpEntity) postEntity.get(0);
		} else {
			// Every key, including "%entity" when its first value is not an HttpEntity, becomes
			// one name/value pair per non-null value, so repeated keys are sent repeatedly.
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			Set<String> keys = aParams.keySet();
			for (String key : keys) {
				List<Object> values = aParams.get(key);
				for (Object value : values) {
					if (value != null) {
						pairs.add(new BasicNameValuePair(key, value.toString()));
					}
				}
			
			}
			
			Log.d(TAG, "pairs = " + pairs.toString());
			try {
				entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RNRequestException(e.getMessage(),
						RNRequestErrorCode.UNSUPPORTED_ENCODING_EXCEPTION, aUrl);
			}
		}
		
		// A Content-Type the caller already set is kept; otherwise the form type with UTF-8 is
		// added to match the encoded entity.
		if (aHeaders != null && !aHeaders.containsKey(HTTP.CONTENT_TYPE))
			aHeaders.put(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded;charset="
					+ HTTP.UTF_8);
		
		hr.setEntity(entity);

		httpDo(hr, aUrl, aHeaders, aResponse);
	}

	private void httpDo(final HttpUriRequest hr, final String aUrl,
			Map<String, String> aHeaders, final RNResponse aResponse)
			throws RNRequestException {
		if (mAgent != null) {
			hr.addHeader("User-Agent", mAgent);
		}
		
		if (aHeaders != null) {
			Set<String> keys = aHeaders.keySet();
			for (String key : keys) {
				hr.addHeader(key, aHeaders.get(key));
			}
		}
			
		// Gzip is requested only when the caller set no Accept-Encoding of its own; a gzip reply
		// is unwrapped further down by checking Content-Encoding.
		if (mIsGZip && (aHeaders == null || !aHeaders.containsKey("Accept-Encoding"))) {
			hr.addHeader("Accept-Encoding", "gzip");
		}
		
		final DefaultHttpClient client = getHttpClient();
		final HttpParams params = hr.getParams();

		// The request is stored before the abort check so that abort() either sees it and aborts
		// it, or has already set the flag that the next line checks.
		mUrlRequest = hr;

		// Check aborted state before we start
		if (mIsRequestAborted) {
			throw new RNRequestException("aborted",
					RNRequestErrorCode.ABORTED, aUrl);
		}

		// Set up the user-defined timeout
		if (mTimeOut > 0 && mTimeOut != NET_TIMEOUT_DEFAULT) {

			// These per-request parameters take precedence over the client defaults set in
			// getHttpClient.
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					mTimeOut);
			// How much time the client should wait for reading data back from
			// server once the data is arrived from server
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
					mTimeOut);
		}

		// A fresh cookie store per call means cookies received here are not sent on later requests
		// through the same client.
		final HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		
		HttpResponse response = null;
		try {
			HttpUtils.debug(TAG, "httpDo() hr = " + hr.toString());
			HttpUtils.debug(TAG, "CookieStore = " + client.getCookieStore().toString());
			// Each transport failure shuts down the shared client, so the next call builds a new
			// one, and maps to a CONNECTION_EXCEPTION or IO_EXCEPTION error.
			response = client.execute(hr, context);
		} catch (HttpHostConnectException e) {
			HttpUtils.debug(TAG, "httpDo() HttpHostConnectException: " + e.getMessage());
			releaseHttpClient();
			throw new RNRequestException("HttpHostConnectException",
					RNRequestErrorCode.CONNECTION_EXCEPTION, aUrl);
		} catch (ClientProtocolException e) {
			HttpUtils.debug(TAG, "httpDo() ClientProtocolException: " + e.getMessage());
			releaseHttpClient();
			throw new RNRequestException("ClientProtocolException",
					RNRequestErrorCode.CONNECTION_EXCEPTION, aUrl);
		} catch (IOException e) {
			HttpUtils.debug(TAG, "httpDo() IOException: " + e.getMessage());
			releaseHttpClient();
			throw new RNRequestException("IOException",
					RNRequestErrorCode.IO_EXCEPTION, aUrl);
		}

		final int code = response.getStatusLine().getStatusCode();
		final String message = response.getStatusLine().getReasonPhrase();
		HttpEntity entity = response.getEntity();

		HttpUtils.debug(TAG, "httpDo() code = " + code + " message = " + message
				+ " entity = " + entity);

		// Only status codes 200 to 299 count as success; redirects are followed by the client
		// before this point.
		if (code >= HttpStatus.SC_OK && code < HttpStatus.SC_MULTIPLE_CHOICES) {
			if (entity == null) {
				throw new RNRequestException("Entity is null",
						RNRequestErrorCode.INVALID_SERVER_RESPONSE, aUrl);
			}
			
			// Save the real URL after redirection
			HttpHost host = (HttpHost) context
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			HttpUriRequest req = (HttpUriRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			// The context holds the host and request of the last hop after any redirects, so this
			// gives the URL that actually answered.
			final String redirect = host.toURI() + req.getURI();

			byte[] data = null;
			// Initial buffer capacity only: getContentLength is -1 when unknown, giving 32; 100000
			// is capped at 65536 and 10 is raised to 32.
			int len = Math.max(32, Math.min(65536, (int) entity.getContentLength()));
			ByteArrayOutputStream bos = null;
			InputStream is = null;
			try {
				bos = new ByteArrayOutputStream(len);
				is = entity.getContent();
				final String encoding = getEncoding(entity);
				if ("gzip".equalsIgnoreCase(encoding)) {
					is = new GZIPInputStream(is);
				}
				// The length argument does not limit the copy; the whole stream is read until end
				// of stream.
				HttpUtils.copy(is, bos, (int)entity.getContentLength());
				bos.flush();
				data = bos.toByteArray();
			} catch (IOException e) {
				throw new RNRequestException("IOException",
						RNRequestErrorCode.IO_EXCEPTION, aUrl);
			} finally {
				HttpUtils.close(is);
				HttpUtils.close(bos);
			}
			
			if (data != null) {
				HttpUtils.debug(TAG, "data is not null. length = " + data.length + " url = " + aUrl);
			}
			// On success the client and context are handed to the response and the client stays
			// open for reuse.
			aResponse.code(code).message(message).error("").redirect(redirect)
			.time(new Date()).data(data).file(null).client(client)
			.context(context).headers(response.getAllHeaders());
		} else {
			// For a non-2xx status the body, decompressed if needed, is decoded as UTF-8 and
			// becomes the exception message; a failure while reading it becomes an IO_EXCEPTION
			// instead.
			String error = "";
			if (entity != null) {
				InputStream is = null;
				try {
					is = entity.getContent();
					final String encoding = getEncoding(entity);
					byte[] data = toData(encoding, is);
					error = new String(data, "UTF-8");
					HttpUtils.debug("error", error);
				} catch (Exception e) {
					HttpUtils.debug(TAG, e.getMessage());
					releaseHttpClient();
					throw new RNRequestException("IOException",
							RNRequestErrorCode.IO_EXCEPTION, aUrl);
				} finally {
					HttpUtils.close(is);
				}
			}

			releaseHttpClient();
			throw new RNRequestException(error,
					RNRequestErrorCode.INVALID_SERVER_RESPONSE, aUrl);
		}
	}

	/**
	 * Get the HTTP client of this instance, created on first use.
	 * Note : It is NOT thread-safe.
	 */
	private DefaultHttpClient getHttpClient() {
		// The client is built on first use and kept until releaseHttpClient clears it.
		if (mHttpClient == null) {
			final BasicHttpParams params = new BasicHttpParams();
			// set the timeout in milliseconds until a connection is established
			HttpConnectionParams.setConnectionTimeout(params, NET_TIMEOUT_DEFAULT);
			// set the default socket timeout in milliseconds
			HttpConnectionParams.setSoTimeout(params, NET_TIMEOUT_DEFAULT);
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(NET_POOL));
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// The two registered schemes use their default ports, 80 for http and 443 for https.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			// The thread-safe manager pools connections under the per-route limit set above.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			mHttpClient = new DefaultHttpClient(cm, params);
		}

		return mHttpClient;
	}

	private void releaseHttpClient() {
		if (mHttpClient != null) {
			// Shutting down the manager closes its pooled connections; clearing the field makes
			// getHttpClient build a new client on the next call.
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
		}
	}

	/**
	 * Get the encoding of the HTTP entity
	 */
	private String getEncoding(HttpEntity entity) {
		// Returns the Content-Encoding header value, or null when either the entity or the header
		// is absent.
		if (entity == null) {
			return null;
		}
		final Header header = entity.getContentEncoding();
		if (header == null) {
			return null;
		}
		return header.getValue();
	}
	
	/**
	 * Convert the entity from encoded InputStream to byte array.
	 * @param encoding
	 * @param is encoded input stream.
	 * @throws IOException
	 */
	private byte[] toData(String encoding, InputStream is) throws IOException {
		// Any encoding other than gzip, including null, reads the stream as is; HttpUtils.toBytes
		// also closes the stream and returns null on a read error.
		if ("gzip".equalsIgnoreCase(encoding)) {
			is = new GZIPInputStream(is);
		}
		
		return HttpUtils.toBytes(is);
	}
	
	/**
	 * Cancel connecting to server
	 */
	public void abort() {
		// The flag covers a call made before httpDo stores the request; the direct abort covers a
		// request that is already running.
		mIsRequestAborted = true;
		if (mUrlRequest != null && !mUrlRequest.isAborted()) {
			mUrlRequest.abort();
		}
	}
	
	/**
	 * the Request object that related with this downloading
	 */
	private volatile HttpUriRequest mUrlRequest;
	
}
