/*
 * Loads bundled resources by name, prefixing "/" so that each name is looked up from the root of
 * the application's resources rather than relative to a package. readResourceBytes and loadImage
 * return null when the resource cannot be read. openResourceStream is the only method that needs
 * an instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	/**
	 * Copies the whole file into one array in 64-byte chunks.
	 */
	public static byte[] readResourceBytes(String fileName) {
		byte buffer[] = new byte[64];
		String newFileName = new StringBuffer().append("/").append(fileName).toString();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataInputStream in = new DataInputStream(out.getClass().getResourceAsStream(newFileName));
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			byte[] bytes = out.toByteArray();
			in.close();
			out.close();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadImage(String fileName) {
		String newFileName = new StringBuffer().append("/").append(fileName).toString();
		try {
			return Image.createImage(newFileName);
		} catch (IOException ex) {
			return null;
		}
	}

	public final DataInputStream openResourceStream(String fileName) {
		String newFileName = new StringBuffer().append("/").append(fileName).toString();
		try {
			return new DataInputStream(getClass().getResourceAsStream(newFileName));
		} catch (Exception e) {
			return null;
		}
	}
}
