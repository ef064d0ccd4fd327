/*
 * Wraps an HttpRequest built with method code 0, no body and a false flag into a
 * NetworkRequestHolder whose result is delivered as an ObjectWrapper. The header helpers look up
 * the held request and apply changes only to a SimpleGenericRequest, ignoring any other type.
 */
package co.valvilio.core.network;

import co.valvilio.core.io.wrapper.ObjectWrapper;
import co.valvilio.core.volley.Request;

import java.util.Map;

public class GetRequestWithNonStringResponse extends NetworkRequestHolder<ObjectWrapper> {

    //==========================================
    // Constants
    //==========================================

    //==========================================
    // Fields
    //==========================================

    //==========================================
    // Constructors
    //==========================================

    public GetRequestWithNonStringResponse(String url, NetworkCallback<ObjectWrapper> responseCallback) {
        // Delegates with shouldDecompress set to false.
        this(url, responseCallback, false);
    }

    public GetRequestWithNonStringResponse(String url, NetworkCallback<ObjectWrapper> responseCallback, boolean shouldDecompress) {
        // The false after shouldDecompress sits where PostRequestWithObjResponse passes
        // useByteArrayWrapper, and the null is the request body.
        super(new HttpRequest(0, url, null, shouldDecompress, false, responseCallback));
    }

    //==========================================
    // Getters & Setters
    //==========================================

    public void addRequestHeader(String key, String value) {
        Request<ObjectWrapper> request = getVolleyRequest();
        // A header added when the held request is anything other than a SimpleGenericRequest is
        // ignored silently, with no exception.
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest)request).addRequestHeader(key, value);
        }
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        Request<ObjectWrapper> request = getVolleyRequest();
        // Existing headers stay; entries with the same key are overwritten by the values in
        // requestHeaders.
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
