package br.com.seldetra.signer.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.mime.EstruturaMIME;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Informações acerca da assinatura.
 */
@Deprecated
public class InformacoesAssinatura implements Serializable {

	private static final long serialVersionUID = -5898328372478481911L;

	private byte[] hash;

	private X509Certificado certificado;

	private PoliticaAssinatura politica;

	private boolean contraAssinatura;

	private Date dataAssinatura;

	private AlgoritmoHash algoritmoHash;

	private byte[] assinatura;

	private boolean attached;

	private EstruturaMIME estruturaMIME;

	private List<PDDE> carimbadoras;

	private List<X509Certificado> cadeia;

	private List<X509LCR> lcrs;

	private FileHandlerOutputStream documento;

	/**
	 * Construtor da classe.
	 * 
	 * @param certificado
	 *                {@link X509Certificado} com certificado.
	 * @param politica
	 *                {@link PoliticaAssinatura} com politica de assinatura.
	 * @param algoritmoHashCades
	 *                {@link AlgoritmoHash} com Algoritmo de hash.
	 */
	public InformacoesAssinatura(X509Certificado certificado, PoliticaAssinatura politica,
			AlgoritmoHash algoritmoHashCades) {
		this.certificado = certificado;
		this.politica = politica;
		this.algoritmoHash = algoritmoHashCades;
	}

	/**
	 * Construtor da classe.
	 * 
	 * @param certificado
	 *                {@link X509Certificado} com certificado.
	 * @param politica
	 *                {@link PoliticaAssinatura} com politica de assinatura.
	 * @param algoritmoHashCades
	 *                {@link AlgoritmoHash} com Algoritmo de hash.
	 * @param hash
	 *                {@code byte[]} com hash.
	 */
	public InformacoesAssinatura(X509Certificado certificado, PoliticaAssinatura politica,
			AlgoritmoHash algoritmoHashCades, byte[] hash) {
		this(certificado, politica, algoritmoHashCades);
		this.hash = hash;
	}

	/**
	 * Retorna algoritmo de hash.
	 * 
	 * @return {@link AlgoritmoHash} com algoritmo de hash.
	 */
	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}

	/**
	 * Retorna assinatura.
	 * 
	 * @return {@code byte[]} com assinatura.
	 */
	public byte[] getAssinatura() {
		return assinatura;
	}

	/**
	 * Retorna cadeia de certificados de assinatura.
	 * 
	 * @return {@code List<X509Certificado>} com lista de cadeia
	 */
	public List<X509Certificado> getCadeia() {
		return cadeia;
	}

	/**
	 * Retorna lista de pdde.
	 * 
	 * @return {@code List<PDDE>} com lista de PDDE.
	 */
	public List<PDDE> getCarimbadoras() {
		return carimbadoras;
	}

	/**
	 * Retorna certificado.
	 * 
	 * @return {@link X509Certificado} com certificado.
	 */
	public X509Certificado getCertificado() {
		return certificado;
	}

	/**
	 * Retorna data de assinatura.
	 * 
	 * @return {@link Date} com data da assinatura.
	 */
	public Date getDataAssinatura() {
		return dataAssinatura;
	}

	/**
	 * Retorna documento.
	 * 
	 * @return {@link FileHandlerOutputStream} com o documento.
	 */
	public FileHandlerOutputStream getDocumento() {
		return documento;
	}

	/**
	 * Retorna estrutura da assinatura, {Attached ou Detached}.
	 * 
	 * @return {@link EstruturaMIME} com estrutura da assinatura.
	 */
	public EstruturaMIME getEstruturaMIME() {
		return estruturaMIME;
	}

	/**
	 * Retorna hash.
	 * 
	 * @return {@code byte[]} com hash.
	 */
	public byte[] getHash() {
		return hash;
	}

	/**
	 * Retorna lista de lcrs.
	 * 
	 * @return {@code List<X509LCR>} com lista de LCR.
	 */
	public List<X509LCR> getLcrs() {
		return lcrs;
	}

	/**
	 * Retorna politica.
	 * 
	 * @return {@link PoliticaAssinatura} com politica.
	 */
	public PoliticaAssinatura getPolitica() {
		return politica;
	}

	/**
	 * Verifica se assinatura é attached.
	 * 
	 * @return boolean com true para attached, false para outros casos.
	 */
	public boolean isAttached() {
		return attached;
	}

	/**
	 * Verifica se assinatura é contrassinatura.
	 * 
	 * @return boolean com true para contrassinatura, false para outros casos.
	 */
	public boolean isContraAssinatura() {
		return contraAssinatura;
	}

	/**
	 * Seta algoritmo de hash da assinatura.
	 * 
	 * @param algoritmoHashCades
	 *                {@link AlgoritmoHash} com algoritmo de hash.
	 */
	public void setAlgoritmoHash(AlgoritmoHash algoritmoHashCades) {
		this.algoritmoHash = algoritmoHashCades;
	}

	/**
	 * Seta assinatura.
	 * 
	 * @param assinatura
	 *                {@code byte[]} com assinatura.
	 */
	public void setAssinatura(byte[] assinatura) {
		this.assinatura = assinatura;
	}

	/**
	 * Seta se é um attached.
	 * 
	 * @param attached
	 *                {@code boolean} com true para attached, false para outros
	 *                casos.
	 */
	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	/**
	 * Seta cadeia de certificado.
	 * 
	 * @param cadeia
	 *                {@code List<X509Certificado>} com cadeia.
	 */
	public void setCadeia(List<X509Certificado> cadeia) {
		this.cadeia = cadeia;
	}

	/**
	 * Seta lista de pdde.
	 * 
	 * @param carimbadoras
	 *                {@code List<PDDE>} com lista de pdde.
	 */
	public void setCarimbadoras(List<PDDE> carimbadoras) {
		this.carimbadoras = carimbadoras;
	}

	/**
	 * Seta certificado da assinatura.
	 * 
	 * @param certificado
	 *                {@link X509Certificado} com certificado.
	 */
	public void setCertificado(X509Certificado certificado) {
		this.certificado = certificado;
	}

	/**
	 * Seta se é uma contrassinatura.
	 * 
	 * @param contraAssinatura
	 *                {@code boolean} com true para contrassinatura, false para outros
	 *                casos.
	 */
	public void setContraAssinatura(boolean contraAssinatura) {
		this.contraAssinatura = contraAssinatura;
	}

	/**
	 * Seta data de assinatura.
	 * 
	 * @param dataAssinatura
	 *                {@link Date} com data de assinatura.
	 */
	public void setDataAssinatura(Date dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
	}

	/**
	 * Seta documento.
	 * 
	 * @param observacoesDocumento
	 *                {@link FileHandlerOutputStream} com documento.
	 */
	public void setDocumento(FileHandlerOutputStream observacoesDocumento) {
		this.documento = observacoesDocumento;
	}

	/**
	 * Seta estrutura da assinatura, se {Attached ou Detached}.
	 * 
	 * @param estruturaMime
	 *                {@link EstruturaMIME} com estrutura da assinatura.
	 */
	public void setEstruturaMIME(EstruturaMIME estruturaMime) {
		this.estruturaMIME = estruturaMime;
	}

	/**
	 * Seta hash da assinatura.
	 * 
	 * @param hash
	 *                {@code byte[]} com hash.
	 */
	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	/**
	 * Seta lista de LCR.
	 * 
	 * @param lcrs
	 *                {@code List<X509LCR>} com lista de LCR.
	 */
	public void setLcrs(List<X509LCR> lcrs) {
		this.lcrs = lcrs;
	}

	/**
	 * Seta politica da assinatura.
	 * 
	 * @param politica
	 *                {@link PoliticaAssinatura} com politica da assinatura.
	 */
	public void setPolitica(PoliticaAssinatura politica) {
		this.politica = politica;
	}

	@Override
	public String toString() {

		String string = "Informações da assinatura:\n";
		String estruturaMIME = String.valueOf(this.getEstruturaMIME());
		string += "Estrutura MIME=" + estruturaMIME + (estruturaMIME.endsWith("\n") ? "" : "\n");
		string += "Algoritmo hash=" + this.getAlgoritmoHash() + "\n";
		string += "Valor assinatura=" + (this.getAssinatura() != null ? X509Util.toHexString(this.getAssinatura()) : null)
				+ "\n";
		string += "Certificado=" + this.getCertificado() + "\n";
		string += "Data assinatura=" + this.getDataAssinatura() + "\n";
		string += "Hash=" + (this.getHash() != null ? X509Util.toHexString(this.getHash()) : null) + "\n";
		string += "Política=" + this.getPolitica();

		return string;
	}
}
