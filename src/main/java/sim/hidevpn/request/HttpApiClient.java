/*
 * Sends API requests and plain URL fetches over OkHttp, limited to HTTP/1.1, and delivers results
 * asynchronously to listeners and callbacks. sendRequest picks a base URL by endpoint location: a
 * URI from App storage for external endpoints, or a fixed host for internal ones. It then adds the
 * path, the token and agent query parameters, and the request parameters as a query or a form body
 * depending on the method. Read failures, transport failures and responses the callback rejects
 * all penalize the storage URI used and are reported to the constructor's Callback with error set
 * to true.
 */
package sim.hidevpn.request;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;


import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import sim.hidevpn.App;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.api.ResponseListener;
import sim.hidevpn.api.request.Endpoint;
import sim.hidevpn.api.request.Param;
import sim.hidevpn.api.request.Request;
import sim.hidevpn.response.ResponseCallback;
import sim.hidevpn.cache.model.HostUri;
import sim.hidevpn.cache.model.Uri;

/**
 * Api client backed by OkHttp.
 */
public class HttpApiClient extends ApiClient {
	
	private static final String TAG = HttpApiClient.class.getSimpleName();
	/**
	 * Told of each request that sendRequest could not complete, either through handleFailure or
	 * through the URL-building catch.
	 */
	private final ApiClient.Callback callback;
		
	/**
	 * Actual OkHttp client
	 */
	private OkHttpClient client;
	
	/**
	 * Creates new API client with provided result callback.
	 */
	public HttpApiClient(ApiClient.Callback callback) {
		this.callback = callback;
		this.client = new OkHttpClient.Builder()
		.protocols(Collections.singletonList(Protocol.HTTP_1_1))
		.build();		
	}



	/**
	 * Cancels all running requests on a background thread
	 */
	public void cancelAll() {
		// The dispatcher is cancelled on a new thread so the caller does not block; this affects
		// calls queued by both fetchUrl and sendRequest.
		new Thread(new Runnable() {		
			
			@Override
			public void run() {
				client.dispatcher().cancelAll();		
			}
		}).start();	
		
		
	}

	/**
	 * Cached is null for internal endpoints, so only storage-backed requests lower a URI's
	 * standing before the failure is reported.
	 */
	private void handleFailure(Uri cached, Request request, ResponseCallback responseCallback, RequestTag tag) {
		if (cached != null) {
			App.getStorage().penalize(cached);
		}
		
		callback.onResult(true, request, this, responseCallback, tag);
	}
	
	@Override
	public void fetchUrl(String url, final ResponseListener listener) {
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		// A malformed URL makes builder.url throw, so the listener fails at once without any
		// network call.
		try {
			builder.url(url);
		} catch (Exception e) {
			listener.onFailure();
			return;
		}
		
		okhttp3.Request req = builder.build();				
		client.newCall(req).enqueue(new okhttp3.Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any HTTP status, including error codes, reaches onSuccess as the body text.
				final String msg = response.body().string();
				listener.onSuccess(msg);				
			}

			@Override
			public void onFailure(Call call, IOException e) {
				listener.onFailure();										
			}

		});
	}

	@Override
    public void sendRequest(final Request request, 
    						final ResponseCallback callback, 
    						final RequestTag tag) {	
    	
		String baseUrl = null;
		Uri uri = null;
		
		Endpoint ep = request.endpoint;
		switch (ep.location) {
		case EXTERNAL:
			uri = App.getStorage().getBestUri();
			baseUrl = uri.url.replace("/call", "") + "/v2"; 
			break;
		case INTERNAL:
			baseUrl = "https://stat.backend.example";
			break;
		}
		
		android.net.Uri.Builder uriBuilder = android.net.Uri.parse(baseUrl).buildUpon();		
		// Templated paths get the request body formatted in with the US locale and are appended as
		// already encoded; plain paths are encoded as one segment.
		if (ep.templated) {
			String path = String.format(Locale.US, ep.path, 
									   request.getBody());
			uriBuilder.appendEncodedPath(path);
		} else {			
			uriBuilder.appendPath(ep.path);
		}
		
		
		// Building request
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		
		// Set the proper agent
		builder.header("User-Agent", App.getApiClient().userAgent);
		if (uri != null) {
			// Add the Host header for the hosts retrieved from the cache
			if (uri instanceof HostUri) {
				// For HostUri cache entries, the request carries that entry's host in the Host
				// header.
				builder.header("Host", ((HostUri) uri).host);
			}
		}
		
		if (ep.visibility == Endpoint.Visibility.PRIVATE) {
			// A private endpoint without a valid token throws here rather than reporting through
			// the callback.
			if (!App.getAuth().hasValidToken()) {
				throw new RuntimeException("Trying to send private request but token is null or expired");				
			}		
			
			uriBuilder.appendQueryParameter("token", App.getAuth().getToken());			
		}
		
		uriBuilder.appendQueryParameter("agent", App.getApiClient().userAgent);
		
		List<Param> params = request.getParams();
		switch (ep.method) {
		case GET:
			// GET parameters follow the token and agent in the query string; POST sends them only
			// in the form body.
			for (Param p : request.getParams()) {
				uriBuilder.appendQueryParameter(p.name, p.value);				
			}
			break;
		case POST:
			FormBody.Builder formBuilder = new FormBody.Builder();
			for (Param p : params) {
				formBuilder.add(p.name, p.value);
			}
			
			builder.post(formBuilder.build());
			
			break;
		}
		
		
		// A URL that cannot be built blacklists the URI rather than penalizing it, and is reported
		// with error set to false.
		try {
			String requestUrl = uriBuilder.build().toString();
			builder.url(requestUrl);
		} catch (Exception e) {
			if (uri != null) {
				App.getStorage().blacklist(uri);
			}
			
			this.callback.onResult(false, request, this, callback, tag);
			return;
		}				
		
		// The anonymous callback needs an effectively final copy of the URI chosen above.
		final Uri capturedUri = uri;
		client.newCall(builder.build()).enqueue(new okhttp3.Callback() {

			@Override
			public void onResponse(Call call, Response response) {				
				String responseBodyString;
				try {
					responseBodyString = response.body().string();
				} catch (IOException e) {
					handleFailure(capturedUri, request, callback, tag);
					return;
				}
				
				// Every status code is handed to the callback; only a false return from it counts
				// as a failure.
				if (!callback.onResponse(request, response.code(), responseBodyString, tag)) {
					// The callback could not process the response
					handleFailure(capturedUri, request, callback, tag);					
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// We've failed to execute this request
				handleFailure(capturedUri, request, callback, tag);
			}
		});  
    }
}
