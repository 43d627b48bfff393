/*
 * HTTP request methods; toString gives the verb passed to HttpURLConnection.setRequestMethod.
 * hasRequestBody tells HttpConnection to enable output: POST, PUT and DELETE may carry a body
 * (a bulk delete sends one), GET never does, since enabling output on a GET turns it into a POST.
 */
package com.lge.lib.http.client.unit;

public enum HttpMethod {
	GET("GET", false),
	POST("POST", true),
	PUT("PUT", true),
	DELETE("DELETE", true);

	private String method;
	private boolean hasBody;

	private HttpMethod(String method, boolean hasBody) {
		this.method = method;
		this.hasBody = hasBody;
	}

	public boolean hasRequestBody() {
		return hasBody;
	}

	@Override
	public String toString() {
		return method;
	}
}
