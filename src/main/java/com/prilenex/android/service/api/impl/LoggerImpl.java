/*
 * Appends a plain-text record of each API response (current time in milliseconds, status code,
 * body) to response.log, and clear deletes that file. logResponse formats the record and hands it
 * to appendLog, which subclasses reuse for their own formats.
 */
package com.prilenex.android.service.api.impl;

import com.google.inject.Singleton;
import com.prilenex.android.service.api.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

@Singleton
public class LoggerImpl implements Logger {
    
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String fileName = "response.log";
    
    
    //Log the response in a raw format.
    @Override
    public void logResponse(ApiResponse response) {
        StringWriter out = new StringWriter();
        
        out.append(String.format("Time:%s", System.currentTimeMillis()));
        out.append('\n');
        
        out.append(String.format("ResponseCode:%s", response.getResponseCode()));
        out.append('\n');
        
        out.append(String.format("Response:%s", response.getResponseBody()));
        out.append('\n');
        out.append('\n');
        
        this.appendLog(out.toString());
    }
    
    protected void appendLog(String txt) {
        
        FileWriter fw = null;
        PrintWriter out = null;
        try {
            // The true flag opens the file in append mode, so records accumulate until clear
            // deletes the file.
            fw = new FileWriter(fileName, true);
            out = new PrintWriter(fw);
            out.append(txt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // out is null when the FileWriter could not be opened, and then there is nothing to
            // flush or close.
            if (out != null) {
                try {
                    out.flush();
                    fw.flush();
                    
                    out.close();
                    fw.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void clear() {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
}
