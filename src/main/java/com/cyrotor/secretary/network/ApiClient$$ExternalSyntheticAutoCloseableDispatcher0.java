/*
 * Releases an arbitrary resource by picking the call that fits its runtime type: close for
 * AutoCloseable, a shutdown-and-wait for ExecutorService, recycle for TypedArray, and release for
 * the two media types. Checks run in this order and the first match wins; any other type gets an
 * IllegalArgumentException.
 */
package com.cyrotor.secretary.network;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ApiClient$$ExternalSyntheticAutoCloseableDispatcher0 {
    public static void closeResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            ApiClient$$ExternalSyntheticAutoCloseableForwarder1.shutdownAndAwait((ExecutorService) resource);
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else {
            if (resource instanceof MediaDrm) {
                ((MediaDrm) resource).release();
                return;
            }
            // Reached only when no type above matched.
            ApiClient$$ExternalSyntheticThrowIAE15.throwIllegalArgument(resource);
        }
    }
}
