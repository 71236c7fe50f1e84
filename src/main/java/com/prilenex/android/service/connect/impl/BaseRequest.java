package com.prilenex.android.service.connect.impl;

import com.google.gson.JsonElement;
import com.prilenex.android.service.connect.ApiRequest;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to internally create a request.
 */
public class BaseRequest implements ApiRequest {

	/**
	 * Defaults to GET until setMethod is called.
	 */
	protected Method mMethod = Method.GET;
	protected JsonElement parameters;
	protected final Map<String, String> mHeaders = new HashMap<String, String>();
	protected String mPostBody;
	protected String body;
	protected String urlBody = null;
	protected OutputStream outputStream = null;
	protected ProgressCallback progressCallback;

	protected File file = null;

	@Override
	public void setParameters(JsonElement parameters) {
		this.parameters = parameters;
	}
	
	@Override
	public JsonElement getParameters() {
		return parameters;
	}
	
	@Override
	public Map<String, String> getHeaders() {
		// Returns the live map, not a copy. Changes made through it alter this request's headers.
		return mHeaders;
	}

	/**
	 * Sets a post body (string) for this request
	 * 
	 * @param postBody
	 */
	public void setPostBody(String postBody) {
		mPostBody = postBody;
	}

	/**
	 * Gets a post body for this request if any, null otherwise
	 */
	public String getPostBody() {
		return mPostBody;
	}

	/**
	 * Sets an HTTP method for this request
	 * 
	 * @param method
	 *            HTTP method
	 */
	public void setMethod(Method method) {
		mMethod = method;
	}

	/**
	 * Gets an HTTP method
	 */
	@Override
	public Method getMethod() {
		return mMethod;
	}

	/**
	 * @return a string to give to the connector
	 */
	@Override
	public String getUrlBody() {
		return urlBody;
	}

	/**
	 * adds an HTTP header to this request
	 * 
	 * @param name
	 *            header name
	 * @param value
	 *            header value
	 */
	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * Sets a URL body for this request
	 * 
	 * @param urlBody
	 *            URL body, null or starting with '/'
	 */
	public void setUrlBody(String urlBody) {
		// Accepts null or a string starting with '/'. For example, "" or "api/items" throws and
		// leaves the previous value in place.
		if ((urlBody != null) && ((urlBody.length() == 0)
				|| (urlBody.charAt(0) != '/'))) {
			throw new RuntimeException("Illegal urlBody value: " + urlBody);
		}
		this.urlBody = urlBody;
	}

	/**
	 * Sets an outputstream (if the response needs to be streamed)
	 */
	@Override
	public void setOutputStream(OutputStream out) {
		this.outputStream = out;

	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public void setProgressCallback(ProgressCallback callback) {
		this.progressCallback = callback;
	}

	@Override
	public ProgressCallback getProgressCallback() {
		return progressCallback;
	}

	@Override
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}

}
