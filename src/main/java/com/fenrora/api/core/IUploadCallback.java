package com.fenrora.api.core;

/**
 * A screen's callback registered with core.UploadService's binder; the service keeps none.
 */
public interface IUploadCallback {
}
