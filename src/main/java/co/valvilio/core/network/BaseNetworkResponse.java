/*
 * Implements INetworkResponse with accessors for body bytes, headers, a not-modified flag,
 * response time and status code. Every one of them executes throw null, which in Java raises a
 * NullPointerException. So none of them returns a value, and a caller that reaches them through
 * this class gets that exception instead.
 */
package co.valvilio.core.network;

import java.util.Map;

public class BaseNetworkResponse implements INetworkResponse {

    //==========================================
    // Constants
    //==========================================

    //==========================================
    // Fields
    //==========================================

    //==========================================
    // Constructors
    //==========================================

    //==========================================
    // Getters & Setters
    //==========================================

    @Override
    public byte[] getData() {
        // Throwing null is the same as throwing a new NullPointerException; the four accessors
        // below behave the same way.
        throw null;
    }

    @Override
    public Map<String, String> getHeaders() {
        throw null;
    }

    @Override
    public boolean isNotModified() {
        throw null;
    }

    @Override
    public long getNetworkResponseTimeMs() {
        throw null;
    }

    @Override
    public int getStatusCode() {
        throw null;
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
