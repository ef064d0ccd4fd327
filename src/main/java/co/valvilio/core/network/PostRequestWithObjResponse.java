/*
 * Wraps an HttpRequest built with method code 1 and a caller-supplied body into a
 * NetworkRequestHolder whose result is an ObjectWrapper. Callers choose shouldDecompress and
 * useByteArrayWrapper, or take false for both. Headers can be added afterwards through the held
 * request.
 */
package co.valvilio.core.network;

import co.valvilio.core.io.wrapper.ObjectWrapper;
import co.valvilio.core.volley.Request;

import java.util.Map;

public class PostRequestWithObjResponse extends NetworkRequestHolder<ObjectWrapper> {

    //==========================================
    // Constants
    //==========================================

    //==========================================
    // Fields
    //==========================================

    //==========================================
    // Constructors
    //==========================================

    public PostRequestWithObjResponse(String url, byte[] body, NetworkCallback<ObjectWrapper> responseCallback) {
        // Short form: both shouldDecompress and useByteArrayWrapper are false.
        this(url, body, false, false, responseCallback);
    }

    public PostRequestWithObjResponse(String url, byte[] body, boolean shouldDecompress, boolean useByteArrayWrapper, NetworkCallback<ObjectWrapper> networkCallback) {
        // Method code 1 and a real body set this apart from the GET holders, which pass 0 and a
        // null body.
        super(new HttpRequest(1, url, body, shouldDecompress, useByteArrayWrapper, networkCallback));
    }

    //==========================================
    // Getters & Setters
    //==========================================

    public void addRequestHeader(String key, String value) {
        Request<ObjectWrapper> request = getVolleyRequest();
        // Header changes reach only a SimpleGenericRequest; for any other held request type they
        // are dropped.
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest)request).addRequestHeader(key, value);
        }
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        // Merges into the current headers, and the request may then take one header out and use it
        // as its body content type.
        Request<ObjectWrapper> request = getVolleyRequest();
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest)request).setRequestHeaders(requestHeaders);
        }
    }

    //==========================================
    // Public/Override Methods
    //==========================================

    //==========================================
    // Non-Public Methods
    //==========================================

    //==========================================
    // Utility Methods
    //==========================================

    //==========================================
    // Inner and Anonymous Classes
    //==========================================

}
