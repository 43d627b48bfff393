/*
 * File helpers: the last segment of a URL or path (not URL-decoded), a whole asset as UTF-8
 * text, and a file's size (0 when it does not exist).
 */
package com.lge.lib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {
	private FileUtil() {
	}

	public static String getLastPathSegment(String url) {
		if (url == null)
			return null;
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String readAsset(Context context, String path) throws IOException {
		try (InputStream in = context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public static long size(String path) {
		if (path == null)
			return 0;
		return new File(path).length();
	}
}
