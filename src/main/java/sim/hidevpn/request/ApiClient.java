package sim.hidevpn.request;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.api.ResponseListener;
import sim.hidevpn.api.request.Request;
import sim.hidevpn.response.ResponseCallback;

/**
 * Base class for API clients.
 */
public abstract class ApiClient {		
	/**
	 * Receives the outcome of a request that could not be completed.
	 */
	public interface Callback {
		/**
		 * Called with error=false when the request url could not be built, and with error=true
		 * when sending, reading or processing the response failed.
		 */
		void onResult(boolean error, Request request, ApiClient client, ResponseCallback callback, RequestTag tag);
	}
		
	/**
	 * Fetches the body of the given url 
	 */
	public abstract void fetchUrl(String url, final ResponseListener listener);
	/**
	 * Sends request 
	 */
	public abstract void sendRequest(Request request, 
    						    	 ResponseCallback callback, 
    						    	 RequestTag tag);	
}
