package co.valvilio.core.network;

import java.util.Map;

/**
 * A response received from the network.
 */
public interface INetworkResponse {

    byte[] getData();

    Map<String, String> getHeaders();

    boolean isNotModified();

    long getNetworkResponseTimeMs();

    int getStatusCode();
}
