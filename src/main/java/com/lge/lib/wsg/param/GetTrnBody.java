/*
 * Wraps a telephony XML body and a PIDF body into one two-part multipart string separated by the
 * given boundary. Each part gets its own header map and a MultipartItem, then both go into a
 * MultipartContainer, which is written to a byte stream and returned as text.
 */
package com.lge.lib.wsg.param;

import android.text.TextUtils;

import com.lge.lib.http.client.net.request.MultipartContainer;
import com.lge.lib.http.client.net.request.MultipartItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class GetTrnBody {

	public static String format(String cmsBody, String pidfBody, String boundary)
			throws com.lge.lib.http.client.exception.IllegalArgumentException, IOException {

		// Without a PIDF body or a boundary there is nothing to combine, so the telephony body is
		// returned unchanged.
		if (TextUtils.isEmpty(pidfBody) || TextUtils.isEmpty(boundary)) {
			return cmsBody;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// telephony payload
		HashMap<String, String> cmsHeader = new HashMap<String, String>();
		cmsHeader.put("Content-Type", "application/xml");
		// Content-Length counts the UTF-8 bytes that MultipartItem writes, not UTF-16 chars.
		cmsHeader.put("Content-Length", String.valueOf(cmsBody.getBytes("UTF-8").length));

		MultipartItem cmsContainer = new MultipartItem();
		cmsContainer.setHeader(cmsHeader);
		cmsContainer.setBody(cmsBody);

		// pidf
		HashMap<String, String> pidfHeader = new HashMap<String, String>();
		pidfHeader.put("Content-Type", "application/pidf+xml");
		pidfHeader.put("Content-Length", String.valueOf(pidfBody.getBytes("UTF-8").length));
		// A new random Content-ID is made on every call, so two calls with the same input produce
		// different output.
		String id = UUID.randomUUID().toString() + "@msg.example";
		pidfHeader.put("Content-ID", id);

		MultipartItem pidfContainer = new MultipartItem();
		pidfContainer.setHeader(pidfHeader);
		pidfContainer.setBody(pidfBody);

		// multipart
		MultipartContainer container = new MultipartContainer(boundary);
		container.addMultipartItem(cmsContainer);
		container.addMultipartItem(pidfContainer);

		container.writeTo(baos, null);

		return baos.toString();
	}
}
