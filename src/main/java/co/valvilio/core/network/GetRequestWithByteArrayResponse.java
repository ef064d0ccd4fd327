/*
 * Builds a ByteArrayGetRequest for a URL and hands it to NetworkRequestHolder, which keeps it and
 * returns it from getVolleyRequest. The header helpers fetch that held request and pass changes on
 * only when it is a SimpleGenericRequest.
 */
package co.valvilio.core.network;

import co.valvilio.core.util.ByteArrayWrapper;
import co.valvilio.core.volley.Request;

import java.util.Map;

public class GetRequestWithByteArrayResponse extends NetworkRequestHolder<ByteArrayWrapper> {

    //==========================================
    // Constants
    //==========================================

    //==========================================
    // Fields
    //==========================================

    //==========================================
    // Constructors
    //==========================================

    public GetRequestWithByteArrayResponse(String url, NetworkCallback<ByteArrayWrapper> responseCallback) {
        // Decompression defaults to off.
        this(url, responseCallback, false);
    }

    public GetRequestWithByteArrayResponse(String url, NetworkCallback<ByteArrayWrapper> responseCallback, boolean shouldDecompress) {
        super(new ByteArrayGetRequest(url, shouldDecompress, responseCallback));
    }

    //==========================================
    // Getters & Setters
    //==========================================

    public void addRequestHeader(String key, String value) {
        // If the held request is not a SimpleGenericRequest, the header is dropped without any
        // error. Otherwise it is added, and the request may move one header's value into its body
        // content type.
        Request<ByteArrayWrapper> request = getVolleyRequest();
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest)request).addRequestHeader(key, value);
        }
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        // Merges requestHeaders into the existing header map rather than replacing it. It is the
        // same silent no-op when the request type does not match.
        Request<ByteArrayWrapper> request = getVolleyRequest();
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
