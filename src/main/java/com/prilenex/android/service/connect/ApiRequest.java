/*
 * Describes one HTTP call: Gson parameters, URL body, method, headers, an optional file to send or
 * stream to receive into, and a progress callback.
 */
package com.prilenex.android.service.connect;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

public interface ApiRequest {
        void setParameters(JsonElement params);
        void setOutputStream(OutputStream stream);
        void setFile(File file);

        JsonElement getParameters();
        String getUrlBody();
        Method getMethod();
        OutputStream getOutputStream();
        File getFile();
        Map<String, String> getHeaders();
        ProgressCallback getProgressCallback();
        void setProgressCallback(ProgressCallback callback);

        enum Method {
            POST_JSON,
            GET,
            DELETE,
            PUT,
            POST_FILE,
            PUT_FILE,
            POST_PARAMETERS
        }

        /**
         * Reports bytes moved so far against the total, the same shape as the onProgress methods
         * in the ConnectService callbacks.
         */
        interface ProgressCallback {
            void onProgress(long numBytes, long total);
        }
    }
