/*
 * Adapts a Volley Response.ErrorListener to the project's IErrorListener interface. It keeps the
 * wrapped listener, returns it from getListener, and forwards each INetworkError to it after
 * unwrapping the exception.
 */
package co.valvilio.core.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListener implements IErrorListener<Response.ErrorListener> {

    //==========================================
    // Constants
    //==========================================

    //==========================================
    // Fields
    //==========================================

    public final Response.ErrorListener responseListener;

    //==========================================
    // Constructors
    //==========================================

    public ErrorListener(final Response.ErrorListener responseListener) {
        this.responseListener = responseListener;
    }

    //==========================================
    // Getters & Setters
    //==========================================

    @Override
    public Response.ErrorListener getListener() {
        return responseListener;
    }

    //==========================================
    // Public/Override Methods
    //==========================================

    @Override
    public void onErrorResponse(INetworkError networkError) {
        // The cast needs getException to return a com.android.volley.VolleyError or null; any
        // other exception type raises ClassCastException here, before the wrapped listener is
        // called. The responseListener given to the constructor must be non-null for this call to
        // work.
        responseListener.onErrorResponse((VolleyError) networkError.getException());
    }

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
