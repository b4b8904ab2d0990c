/*
 * Holds a file in memory for transfer: its name, raw bytes, an optional MIME type and an optional
 * identifier, each readable and replaceable through its getter and setter.
 */
package br.com.seldetra.comuns.net.util;

public class TransporteDeArquivo { 
	private String nomeArquivo;
	private byte[] dadosArquivo;
	private String mimeType;
	private String identificadorArquivo;
		
	/**
	 * The shorter constructors chain to the four-argument one, leaving mimeType and
	 * identificadorArquivo null when they are omitted.
	 */
	public TransporteDeArquivo(String nomeArquivo,byte[] dadosArquivo) {
		this(nomeArquivo, dadosArquivo,null);
	}
	
	public TransporteDeArquivo(String nomeArquivo,byte[] dadosArquivo,String mimeType) {
		this(nomeArquivo, dadosArquivo, mimeType, null);
	}
	
	public TransporteDeArquivo(String nomeArquivo,byte[] dadosArquivo,String mimeType,String identificadorArquivo) {
		this.nomeArquivo = nomeArquivo;
		// The array is stored by reference, not copied, so later changes made by the caller show
		// through getDadosArquivo; the getter and setter share the array in the same way.
		this.dadosArquivo = dadosArquivo;
		this.mimeType = mimeType;
		this.identificadorArquivo = identificadorArquivo;		
	}
	
	public String getNomeArquivo() {
		return nomeArquivo;
	}
	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}
	public byte[] getDadosArquivo() {
		return dadosArquivo;
	}
	public void setDadosArquivo(byte[] dadosArquivo) {
		this.dadosArquivo = dadosArquivo;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getIdentificadorArquivo() {
		return identificadorArquivo;
	}
	public void setIdentificadorArquivo(String identificadorArquivo) {
		this.identificadorArquivo = identificadorArquivo;
	}
}
