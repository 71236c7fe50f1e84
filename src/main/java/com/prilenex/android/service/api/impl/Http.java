/*
 * Sends HTTP GET, POST, PUT and DELETE requests through Apache HttpClient and wraps each outcome
 * in an ApiResponse. Each public method builds a URI and a request (query string, JSON body or
 * multipart upload), then hands it to makeRequest. makeRequest copies the header map onto the
 * request and executes it on a client built fresh by getHttpClient. It then either reads the body
 * into a string or streams it to a caller-supplied OutputStream via processResponse. Request
 * payload text passed as debugData is logged with the result, redacted when blacklisted, and IO
 * failures during execution become ApiResponse codes -1 or -2 instead of exceptions.
 */
package com.prilenex.android.service.api.impl;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.prilenex.android.mapping.App;
import com.prilenex.android.service.api.SslProvider;
import com.prilenex.android.service.connect.ApiRequest;
import com.prilenex.android.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes Http requests.
 */
public class Http {
    /**
     * Source of the SSL socket factory for the https scheme; it is queried on every request
     * because each request builds its own client.
     */
    final SslProvider       sslProvider;
    
    @Inject
    public Http(final SslProvider sslProvider) {
        this.sslProvider = sslProvider;
    }
    
    /**
     * Protected so a subclass can supply a different https socket factory; getHttpClient calls it
     * once per request.
     */
    protected SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
        return sslProvider.get();
    }
    
    
    /**
     * Blacklist for logging request values.  Any request whose logged data
     * contains any of these strings will have its logged data redacted.
     */
    private static final String[] LOG_REQUEST_BLACKLIST = {
        "\"password\"",
    };
    
    
    /**
     * Builds a new client for each request, with a connection manager that holds a single
     * connection; makeRequest shuts that manager down afterward, so clients are never reused.
     */
    private DefaultHttpClient getHttpClient() {
        
        final HttpParams params = new BasicHttpParams();
        
        // The same App.HTTP_TIMEOUT value bounds both connecting and waiting for data on the
        // socket.
        HttpConnectionParams.setConnectionTimeout(params, App.HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, App.HTTP_TIMEOUT);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Ports 80 and 443 are the defaults used when the URI gives no explicit port.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));

        SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    public ApiResponse get(String url, Map<String, String> mapHeader)
            throws IOException, URISyntaxException {
        // A null stream means the body comes back as the response string rather than being
        // streamed.
        return get(url, mapHeader, null, null);
    }

    /**
     * When outputStream is given, the body is written to it and the stream is closed, the
     * ApiResponse body is null, and progressCallback receives periodic byte counts.
     */
    public ApiResponse get(String url, Map<String, String> mapHeader,
            OutputStream outputStream, ApiRequest.ProgressCallback progressCallback)
            throws IOException, URISyntaxException {

        URI uri = new URI(url);
        HttpGet get = new HttpGet(uri);

        return makeRequest(mapHeader, get, uri.getHost(), outputStream, progressCallback, null);
    }

    /**
     * Sends params as an encoded query string on a POST with no body; every value must be readable
     * with getAsString. Example: {"a":"x y","b":"1"} appends "?a=x%20y&b=1", and an empty object
     * still appends a lone "?".
     */
    public ApiResponse postParameters(String url, Map<String, String> mapHeader,
            JsonObject params, OutputStream outputStream)
            throws IOException, URISyntaxException {

        // Build the URL parameter string.
        String urlParameters = "?";
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            // A length above 1 means at least one pair already follows the leading "?", so a
            // separator is needed.
            if (urlParameters.length() > 1) {
                urlParameters += "&";
            }
            urlParameters += String.format("%s=%s", Uri.encode(e.getKey()), Uri.encode(e.getValue().getAsString()));
        }

        URI uri = new URI(url + urlParameters);
        HttpPost post = new HttpPost(uri);

        // No debugData is passed; the parameters still reach the log through the logged request
        // URI.
        return makeRequest(mapHeader, post, uri.getHost(), outputStream, null, null);
    }

    public ApiResponse postJson(String url, Map<String, String> mapHeader,
            JsonElement element, OutputStream outputStream)
            throws IOException, URISyntaxException {

        URI uri = new URI(url);
        String host = uri.getHost();
        
        HttpPost post = new HttpPost(uri);

        // The JSON text is sent UTF-8 encoded and also passed as debugData, so a body containing
        // the key "password" is logged as ***REDACTED***.
        StringEntity se = new StringEntity(element.toString(), "UTF-8");
        post.setEntity(se);

        return makeRequest(mapHeader, post, host, outputStream, null, element.toString());
    }

    public ApiResponse putJson(String url, Map<String, String> mapHeader,
            JsonElement element, OutputStream outputStream)
            throws IOException, URISyntaxException {

        URI uri = new URI(url);

        HttpPut put = new HttpPut(uri);

        // Same body encoding and logging as postJson, but sent with PUT.
        StringEntity se = new StringEntity(element.toString(), "UTF-8");
        put.setEntity(se);

        return makeRequest(mapHeader, put, uri.getHost(), outputStream, null, element.toString());
    }
    
    /**
     * Uploads file as a multipart form: the part "contents" carries the file, then every params
     * entry is added as a string part. params must contain a "filename" entry, whose value names
     * the uploaded file and is the logged debugData.
     */
    public ApiResponse postFile(String url, Map<String, String> mapHeader,
            JsonObject params, File file, OutputStream outputStream,
            ApiRequest.ProgressCallback progressCallback)
            throws IOException, URISyntaxException {
        URI uri = new URI(url);

        HttpPost post = new HttpPost(uri);
        String debugData = null;

        // A random UUID serves as the multipart boundary, and part text uses the UTF-8 charset.
        MultipartEntity entity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, UUID.randomUUID()
                        .toString(), Charset.forName("UTF-8"));

        FormBodyPart body;
        // Attach the file.
        debugData = params.get("filename").getAsString();
        FileBody fb = new FileBody(file, debugData,
                "application/octet-stream", null);
        body = new FormBodyPart("contents", fb);
        entity.addPart(body);

        // The filename entry is sent again here as an ordinary string part alongside the file
        // part.
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {

            String value = e.getValue().getAsString();
            if (value == null) {
                value = "";
            }
            body = new FormBodyPart(e.getKey(), new StringBody(value));
            
            entity.addPart(body);

        }

        post.setEntity(entity);
        
        // The caller's header map receives the multipart Content-Type with its boundary, which
        // makeRequest then copies onto the request; the map must be mutable and keeps this entry
        // after the call.
        mapHeader.put(entity.getContentType().getName(),
                entity.getContentType().getValue());

        return makeRequest(mapHeader, post, uri.getHost(), outputStream, progressCallback, debugData);
    }
    
    /**
     * Uploads file as a single multipart part named "contents"; the uploaded filename is the
     * file's name plus ".mmap", and that name is also the logged debugData.
     */
    public ApiResponse putFile(String url, Map<String, String> mapHeader,
            JsonElement element, File file, OutputStream outputStream)
            throws IOException, URISyntaxException {

        URI uri = new URI(url);

        HttpPut put = new HttpPut(uri);
        
        MultipartEntity entity = new MultipartEntity();

        String debugData = file.getName() + ".mmap";
        FormBodyPart body;
        FileBody fb;
            // Attach the file.
        fb = new FileBody(file, debugData, null, null);
        body = new FormBodyPart("contents", fb);
        entity.addPart(body);

        put.setEntity(entity);

        // As in postFile, the caller's map receives the multipart Content-Type and must be
        // mutable.
        mapHeader.put(entity.getContentType().getName(),
                entity.getContentType().getValue());
        
        return makeRequest(mapHeader, put, uri.getHost(), outputStream, null, debugData);
    }

    public ApiResponse delete(String url, Map<String, String> mapHeader,
            JsonElement element) throws IOException, URISyntaxException {

        URI uri = new URI(url);
        HttpDelete method = new HttpDelete(uri);
        return makeRequest(mapHeader, method, uri.getHost(), null, null, null);
    }
    
    /**
     * Common path for all requests. Headers are applied with setHeader, so each name ends up with
     * one value on the request. Every caught IO failure still yields a response: -2 for connect or
     * read timeouts, -1 for refused connections, socket errors and other IOExceptions, each with
     * null headers and null body.
     */
    private ApiResponse makeRequest(Map<String, String> mapHeader, HttpRequestBase request, String host,
            OutputStream outputStream, ApiRequest.ProgressCallback progressCallback, String debugData) {
        DefaultHttpClient httpClient = null;
        ApiResponse response = null;
        try {
            // Add any headers to the request.
            for (Map.Entry<String, String> header : mapHeader.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            
            httpClient = getHttpClient();

            long startTime = System.currentTimeMillis();
            // The measured duration covers execute, including connection setup, but not reading
            // the body, which happens afterward.
            HttpResponse httpResponse = httpClient.execute(request);
            long executionTime = System.currentTimeMillis() - startTime;
            // Read response.
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            String responseString = null;
            if (httpResponse.getEntity() != null) {
                // Content length is negative when the server does not send one; it is used only as
                // the total reported to progress callbacks.
                long size = httpResponse.getEntity().getContentLength();

                InputStream in = httpResponse.getEntity().getContent();
                // If output stream not supplied, simply dump the return string.
                if (outputStream == null) {
                    responseString = fromStream(in);
                } else {
                    // Streaming leaves responseString null, so the ApiResponse carries no body and
                    // the log line shows null for the response.
                    processResponse(in, outputStream, size, progressCallback);
                }
            } else if (outputStream == null) {
                // An empty string rather than null marks a response with no entity when the caller
                // expected text.
                responseString = "";
            }
            
            //redact the request data in the logging message if it contains
            //a blacklist item, but leave all other fields intact
            if (debugData != null) { //has request payload to check?
                // One match is enough to replace the whole payload text, so the loop stops at the
                // first hit.
                for (String redactText : LOG_REQUEST_BLACKLIST) {
                    if (debugData.contains(redactText)) {
                        debugData = "***REDACTED***";
                        break;
                    }
                }
            }
                        
            // Runs after redaction, so a blacklisted payload appears in this line only as
            // ***REDACTED***.
            Logger.log("HTTP",
                    String.format("%s %s status:%s duration:%sms request:%s response:%s",
                            request.getMethod(),
                            request.getURI(),
                            responseCode,
                            executionTime,
                            debugData,
                            responseString));
            
            // Time this and notify if slow.
            if (executionTime > App.SLOW_API_THRESHOLD) {
                Logger.log("HTTP Observation", String.format("Slow (%dms) : %s",
                        executionTime,
                        request.getURI().toString()));
            }
            
            // All response headers are kept; the body is null when it was streamed to
            // outputStream.
            response = new ApiResponse(responseCode, httpResponse.getAllHeaders(), responseString);
            
        } catch (ConnectTimeoutException e) {
            Logger.log("HTTP", "Exception", e);
            e.printStackTrace();
            response = new ApiResponse(-2, null, null);
        } catch (SocketTimeoutException e) {
            Logger.log("HTTP", "Exception", e);
            e.printStackTrace();
            response = new ApiResponse(-2, null, null);
        } catch (HttpHostConnectException e) {
            Logger.log("HTTP", "Exception", e);
            e.printStackTrace();
            response = new ApiResponse(-1, null, null);
        } catch (SocketException e) {
            Logger.log("HTTP", "Exception", e);
            e.printStackTrace();
            response = new ApiResponse(-1, null, null);
        } catch (IOException e) {
            Logger.log("HTTP", "Exception", e);
            e.printStackTrace();
            response = new ApiResponse(-1, null, null);
        } finally {
            try {
                if (httpClient != null) {
                    // Shutting down the manager releases its connection and socket; errors here
                    // are swallowed so they cannot replace the response being returned.
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
            }
        }
      
        return response;
    }
    
    /**
     * Copies the body to outputStream in reads of up to 8192 bytes, then flushes and closes both
     * streams, so the caller's stream is finished after this call. Progress fires each time more
     * than 131072 bytes (16 blocks) arrive since the last report. With full 8192-byte reads, the
     * first callback comes after 17 reads with totalDownloaded 139264, and size is passed through
     * unchanged, possibly negative.
     */
    private void processResponse(InputStream in, OutputStream outputStream, long size,
            ApiRequest.ProgressCallback progressCallback) throws IOException {
        
        int BLOCK_SIZE = 8192;
        
        byte[] buff = new byte[BLOCK_SIZE];
    
        long totalDownloaded = 0;
        long downloaded = 0;
        long progressFrequency = BLOCK_SIZE * 16;

        for (;;) {

            int count = in.read(buff);
            if (count == -1)
                break;

            outputStream.write(buff, 0, count);

            totalDownloaded += (long) count;

            downloaded += (long) count;
            // Regulate progress callbacks.
            if (downloaded > progressFrequency) {
                downloaded = 0;
                if (progressCallback != null) {
                    progressCallback.onProgress(totalDownloaded, size);
                }
            }

        }

        outputStream.flush();
        outputStream.close();
        in.close();
    }
    
    /**
     * Reads the body as text in the platform default charset. readLine drops line terminators, so
     * lines are joined with nothing between them: "a\nb" becomes "ab". The input stream is closed
     * even if reading fails.
     */
    private String fromStream(InputStream in) throws IOException {
        
        int BUFFER_SIZE = 4096;
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(in),
                BUFFER_SIZE);
        StringBuilder out = new StringBuilder();
        String line = "";
        
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } finally {
            in.close();
        }
        return out.toString();
    }
}
