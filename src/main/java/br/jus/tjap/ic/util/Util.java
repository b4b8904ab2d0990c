/*
 * Helpers that turn Java objects into Base64 text through Java serialization and back, move data
 * between byte arrays and files, and run small checks and conversions.
 * serializaObjetoERetornaEmBase64 chains serializaObjeto, getBytesFromFile and Base64 encoding,
 * then deletes the temporary file; deSerializaObjeto reverses this in memory from the Base64 text.
 * All methods are static and share no state.
 */
package br.jus.tjap.ic.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

public class Util {

	/**
	 * Writes the bytes to a new temporary file with a ".pdf" suffix, whatever the content is, and
	 * returns its absolute path. The caller owns the file and must delete it, for example with
	 * removeArquivo(String).
	 */
	public static String transformaArrayDeBytesEmArquivo(byte[] arrayDeBytes) throws FileNotFoundException, IOException {
		File output = File.createTempFile("tjapArquivoTMP", ".pdf");
		FileOutputStream outputStream = new FileOutputStream(output);
		try {
			outputStream.write(arrayDeBytes);
		} finally {
			outputStream.close();
		}
		return output.getAbsolutePath();
	}
	
	/**
	 * Sizes the array from file.length(). The int cast means a file larger than Integer.MAX_VALUE
	 * bytes cannot be held.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);
	    try {
	    // Get the size of the file
	    long length = file.length();

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int) length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // A single read may return fewer bytes than requested, so the loop advances offset until
	    // the array is full or read returns -1 at end of stream.
	    while (offset < bytes.length
	            && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
	        offset += numRead;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read file "
	                + file.getName());
	    }

	    // Close the input stream and return bytes
	    return bytes;
	    } finally {
	        is.close();
	    }
	}
	
	/**
	 * Any I/O or class lookup failure is printed and rethrown as IllegalStateException. This
	 * includes a class rejected by the filter, which raises InvalidClassException, a kind of
	 * IOException.
	 */
	public static Object deSerializaObjeto(String arquivoEmBase64) {
		byte[] objEmByte = Base64Utils.base64Decode(arquivoEmBase64);
		Object objResposta = null;
		ObjectInputStream oin;
		try {
			oin = new ObjectInputStream(new ByteArrayInputStream(objEmByte));
			// Only the types the signer accepts (byte[], File, List and Map of byte[]) are read
			oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.io.File;!*"));
			objResposta = oin.readObject();
			return objResposta;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("O arquivo serializado não foi encontrado.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Erro ao recuperar objeto serializado.");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("A classe do arquivo serializado não foi encontrada.");
		}
	}
	
	/**
	 * obj must be Serializable, or writeObject throws NotSerializableException. Then the catch
	 * deletes the partly written file and throws IllegalStateException.
	 */
	public static File serializaObjeto(Object obj) throws IllegalStateException {
		File outputFile = null;
		try {
			outputFile = File.createTempFile("tjapArquivoTMP", ".dat");
			FileOutputStream fos = new FileOutputStream(outputFile);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
				// Closing oos flushes its buffered stream header and data before fos is closed in
				// the finally block.
				oos.close();
			} finally {
				fos.close();
			}
			return outputFile;
			
		} catch (IOException e) {
			e.printStackTrace();
			if (outputFile != null) {
				outputFile.delete();
			}
			throw new IllegalStateException("Erro ao serializar objeto");
		}
	}
	
	public static String serializaObjetoERetornaEmBase64(Object obj) throws IllegalStateException, IOException {
		File outputFile = serializaObjeto(obj);
		byte[] arquivoEmByte;
		// The finally block deletes the temporary file even when reading it fails, so no ".dat"
		// file is left behind.
		try {
			arquivoEmByte = getBytesFromFile(outputFile);
		} finally {
			removeArquivo(outputFile);
		}
		String base64 = Base64Utils.base64Encode(arquivoEmByte);
		return base64;
	}
	
	public static boolean removeArquivo(String arquivo) {
        File file = new File(arquivo);
        return file.delete();
    }
	
	public static boolean removeArquivo(File arquivo) {
        return arquivo.delete();
    }

	/**
	 * getBytes() encodes with the platform default charset, but the bytes are decoded as UTF-8. On
	 * a UTF-8 platform the text comes back unchanged. Under ISO-8859-1, "é" becomes the single
	 * byte 0xE9, which is invalid UTF-8 and decodes to a replacement character.
	 */
	public static String converteStringParaUTF8(String mensagem) {
        try {
            return new String(mensagem.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
	
	public static boolean isStringVazia(String texto){
		
		boolean res = false;
		
		try{
			// null, "" and whitespace-only text such as "   " all count as empty.
			res = texto==null || "".equals(texto) || "".equals(texto.trim());
		}catch(Exception e){
			
		}
		
		return res;
		
	}
	public static boolean isListaVazia(List<?> lista){
		
		boolean res = false;
		
		try{
			res = lista==null || lista.isEmpty();
		}catch(Exception e){
			
		}
		
		return res;
		
	}
	
	/**
	 * Returns true only when every list is null or empty, stopping at the first non-empty one.
	 * With no arguments the loop does not run and the result is true.
	 */
	public static boolean isListaVazia(List<?> ... listas){
		for(List<?> lista: listas){
			if(!isListaVazia(lista)){
				return false;
			}
		}
		return true;
	}
	
	public static double converteCentimetrosEmPixels(double tamanhoEmCentimetros, int dpi) {
		// 2.54 is centimetres per inch. For example, 2.54 cm at 300 dpi gives 300 pixels, and 1 cm
		// gives about 118.11.
		double tamanhoEmPixel = tamanhoEmCentimetros * (dpi/2.54);
		return tamanhoEmPixel;
	}

	public static String geraStringRandomica(int tamanho) {
		String resultado = RandomStringUtils.randomAlphanumeric(tamanho);
		return resultado;
	}
	
	/**
	 * Creates or overwrites the file at destino. Its parent directories must already exist, or
	 * FileOutputStream throws FileNotFoundException.
	 */
	public static File transformaArrayDeBytesEmArquivo(byte[] arrayDeBytes, String destino) throws FileNotFoundException, IOException {
		File output = new File(destino);
		FileOutputStream outputStream = new FileOutputStream(output);
		try {
			outputStream.write(arrayDeBytes);
		} finally {
			outputStream.close();
		}
		return output;
	}
}
