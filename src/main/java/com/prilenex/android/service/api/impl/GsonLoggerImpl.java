/*
 * Writes each API response to the shared response log as Gson-serialized JSON followed by a blank
 * line, through LoggerImpl.appendLog.
 */
package com.prilenex.android.service.api.impl;

import com.google.gson.Gson;
import com.google.inject.Singleton;

@Singleton
public class GsonLoggerImpl extends LoggerImpl {

    @Override
    public void logResponse(ApiResponse response) {
        Gson gson = new Gson();
        String txt = gson.toJson(response);
        txt += "\r\n\r\n";
        appendLog(txt);
    }
}
