/*
 * Builds the PDDE container that LeitorPDDE reads. compactar stores each source file in a new zip
 * at dst, then reads the finished zip back and rewrites dst with the first 9 bytes of the header
 * string in front of it. The zip stream has to be closed before the read-back, because only then
 * is the archive complete on disk.
 */
package br.com.seldetra.pdde.BRyPDDESDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UtilZip {

	public static void compactar(String[] src, String dst, String header) throws FileNotFoundException, IOException {

		byte[] buf = new byte[1024];
		String filename;

		FileInputStream in = null;
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst));
		try {

		for (int ii = 0; ii < src.length; ii++) {

			in = new FileInputStream(src[ii]);

			// sem separador, start + 1 == 0 e o nome inteiro é mantido
			int start = src[ii].lastIndexOf(System.getProperty("file.separator"));

			// Entries keep only the part of the path after the last separator. Two sources with
			// the same file name in different folders therefore give duplicate entry names, which
			// ZipOutputStream rejects with ZipException.
			filename = src[ii].substring(start + 1, src[ii].length());
			out.putNextEntry(new ZipEntry(filename));

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.closeEntry();
			in.close();
		}
		} finally {
			// Closes a source stream left open when an exception broke the loop, and the nested
			// finally still closes the zip stream if that close throws.
			try {
				if (in != null)
					in.close();
			} finally {
				out.close();
			}
		}

		File in1 = new File(dst);
		int size = (int) in1.length();
		byte[] buffer = new byte[(int) size];

		FileInputStream ff = new FileInputStream(dst);
		try {
			ff.read(buffer, 0, size);
		} finally {
			ff.close();
		}

		// A header that passes this test must give at least 9 bytes in the default charset, or
		// IndexOutOfBoundsException is thrown before dst is rewritten.
		byte[] head = null;
		if (header != null && !header.equals("")) {
			head = header.getBytes();
			if (head.length < 9)
				throw new IndexOutOfBoundsException("header");
		}
		FileOutputStream ffw = new FileOutputStream(dst);
		try {
			// Only 9 header bytes are written, however long the header is. With a null or empty
			// header, dst is rewritten as the plain zip.
			if (head != null)
				ffw.write(head, 0, 9);

			ffw.write(buffer);
		} finally {
			ffw.close();
		}
	}

	@SuppressWarnings("unused")
	private static void descompactar(String src, String dst) throws IOException {

		ZipFile zipFile = new ZipFile(src);
		String file;

		int start;

		Enumeration<?> enu = zipFile.entries();
		while (enu.hasMoreElements()) {
			file = ((ZipEntry) enu.nextElement()).getName();
			InputStream is = zipFile.getInputStream(zipFile.getEntry(file));

			byte[] buffer = new byte[(int) is.available()];
			is.read(buffer, 0, buffer.length);
			is.close();

			start = file.lastIndexOf(System.getProperty("file.separator"));
			if (start == -1)
				start = 0;

			file = file.substring(start, file.length());
			FileOutputStream fos = new FileOutputStream(dst + System.getProperty("file.separator") + file);
			fos.write(buffer);
			fos.close();
		}
	}
}
