/*
 * Java serialization of an object to a byte array (stored as a DB blob) and back. A failure is
 * logged and gives null.
 */
package com.lge.lib.util;

import com.lge.lib.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ArrayUtil {
	private ArrayUtil() {
	}

	public static byte[] toByteArray(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			Logger.E(e);
			return null;
		}
		return bytes.toByteArray();
	}

	public static Object toObject(byte[] data) {
		if (data == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Logger.E(e);
			return null;
		}
	}
}
