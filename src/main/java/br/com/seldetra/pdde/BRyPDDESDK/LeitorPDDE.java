/*
 * Opens a PDDE container: a 9-byte header followed by a zip archive, the layout UtilZip.compactar
 * writes when given a header. The header is dropped and the zip bytes are copied to a temporary
 * file so that ZipFile can open them. Each entry is then sorted by name into the receipt or the
 * original content of one ExtracaoPDDE. Any failure becomes ExcecaoArquivoPDDEInvalido, and the
 * temporary file is removed in every case.
 */
package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoArquivoPDDEInvalido;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class LeitorPDDE extends UtilZip {
	public static ExtracaoPDDE lerArquivoPDDE(String arquivoPDDE) throws ExcecaoArquivoPDDEInvalido {
		File f = null;
		ZipFile zipFile = null;
		try {
			InputStream is;
			FileInputStream finput = new FileInputStream(arquivoPDDE);
			byte[] bt;
			try {
				bt = new byte[(int) finput.available() - 9]; // - lenheader
				finput.skip(9);
				finput.read(bt);
			} finally {
				finput.close();
			}

			f = File.createTempFile("temp", "pdde");
			FileOutputStream f_out = new FileOutputStream(f);
			try {
				f_out.write(bt);
			} finally {
				f_out.close();
			}

			zipFile = new ZipFile(f);
			String file;

			Enumeration<?> enu = zipFile.entries();

			ExtracaoPDDE pdde = new ExtracaoPDDE();
			while (enu.hasMoreElements()) {
				file = ((ZipEntry) enu.nextElement()).getName(); // salva o nome do
																	// arquivo
				is = zipFile.getInputStream(zipFile.getEntry(file));
				byte[] buffer = new byte[is.available()];
				int offset = 0;
				while (offset < buffer.length) {
					offset += is.read(buffer, offset, buffer.length - offset);
				}
				is.close();

				// Names are matched on their last three characters, ignoring case, so "a.tsr" is
				// the receipt. A name shorter than three characters throws, and the whole read
				// fails. With several entries of one kind, the last one read wins.
				if (file.substring(file.length() - 3).toUpperCase().equals("TSR")) {
					pdde.setRecibo(buffer);
					pdde.setNomeRecibo(file);
				} else {
					pdde.setConteudoOriginal(buffer);
					pdde.setNomeOriginal(file);
				}
			}
			return pdde;
		} catch (Exception ex) {
			throw new ExcecaoArquivoPDDEInvalido("Erro aquivo zip");
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) {
				}
			}
			if (f != null) {
				f.delete();
			}
		}
	}
}
