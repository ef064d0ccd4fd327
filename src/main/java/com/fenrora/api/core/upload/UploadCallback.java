package com.fenrora.api.core.upload;

/**
 * What an upload service is to its uploaders; HttpUploader reaches the service by its class, so
 * no member is called through this type.
 */
public interface UploadCallback {
}
