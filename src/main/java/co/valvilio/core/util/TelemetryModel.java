/*
 * A serializable telemetry record that exposes its payload as a value of type T.
 */
package co.valvilio.core.util;

public interface TelemetryModel<T> extends ISerialize<TelemetryModel> {

    T getDataObject();
}
