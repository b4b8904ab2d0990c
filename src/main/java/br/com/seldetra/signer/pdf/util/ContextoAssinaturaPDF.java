/*
 * Carries the inputs, options and intermediate results of one PDF signing run from step to step.
 * These include the PDF to sign, held either as bytes or as a path, the signer certificate with
 * its chain and CRLs, appearance options, two hash arrays and the PdfStamper in use. Several
 * setters change other fields as a side effect, so the order of calls matters. Enabling the image
 * or setting a text makes the signature visible, and each file setter records whether the bytes
 * form or the path form was set last.
 */
package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;

import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ContextoAssinaturaPDF implements Serializable {

	private static final long serialVersionUID = -6181410059898335946L;
	
	private String campoAssinatura;
	/**
	 * Used when setAlgoritmoHash is never called; passing null later replaces this default with
	 * null.
	 */
	private AlgoritmoHash algoritmoHash = AlgoritmoHash.SHA1;
	
	private String arquivoOriginalOffloaded;
	private byte[] arquivoOriginalPDF;
	private TipoCertificacaoPDF tipoCertificacao;
	
	private String arquivoAssinadoOffloaded;
	private InputStream arquivoAssinadoPDF;	
	
	/**
	 * Each flag records which form of its file was set last. The file setters update them, and
	 * their own setters can also force them directly.
	 */
	private boolean originalOffloaded;
	private boolean assinadoOffloaded;

    private X509Certificado certificado;	
    private List<X509Certificado> cadeia;
    private List<X509LCR> lcrs;
    
    private boolean incluirLCR;
    private boolean incluirCadeia;
    
    private String textoAssinatura;
    
    private boolean assinaturaVisivel;
    private boolean adicionarImagem;
    @Deprecated
    private String caminhoImagem;
    /**
     * Temporary file that holds the image bytes copied by setImagem; getCaminhoImagem prefers its
     * path over caminhoImagem.
     */
    private FileHandlerOutputStream imagemStream;
    private boolean carimbar;
    
    /**
     * Both arrays are stored and returned by reference, with no copy or computation in this class.
     */
    private byte[] hashAssinatura;
    private byte[] hashAssinado;
    
    private PdfStamper stamper; 

    private String razao; 
    private String local; 
    private String contato; 
    private PDDE pdde; 
    private BigInteger nonce; 
    
	public X509Certificado getCertificado() {
		return certificado;
	}

	public void setCertificado(X509Certificado certificado) {
		this.certificado = certificado;
	}

	/**
	 * Creates and keeps an empty list on first access, so this never returns null, even after
	 * setCadeia(null). Items added to the returned list stay in the context.
	 */
	public List<X509Certificado> getCadeia() {
		if(this.cadeia == null){
			this.cadeia = new ArrayList<X509Certificado>();
		}
		return cadeia;
	}

	public void setCadeia(List<X509Certificado> cadeia) {
		this.cadeia = cadeia;
	}

	public boolean isIncluirLCR() {
		return incluirLCR;
	}

	public void setIncluirLCR(boolean incluirLCR) {
		this.incluirLCR = incluirLCR;
	}
	

	public boolean isIncluirCadeia() {
		return incluirCadeia;
	}

	public void setIncluirCadeia(boolean incluirCadeia) {
		this.incluirCadeia = incluirCadeia;
	}

	public boolean isAssinaturaVisivel() {
		return assinaturaVisivel;
	}

	public void setAssinaturaVisivel(boolean assinaturaVisivel) {
		this.assinaturaVisivel = assinaturaVisivel;
	}

	public boolean isAdicionarImagem() {
		return adicionarImagem;
	}

	/**
	 * Turning the image on also turns visibility on, but turning it off leaves assinaturaVisivel
	 * as it was. So setAdicionarImagem(true) followed by setAssinaturaVisivel(false) ends with the
	 * image flag on and visibility off, while the reverse order ends with both true.
	 */
	public void setAdicionarImagem(boolean adicionarImagem) {
		this.adicionarImagem = adicionarImagem;
		if(this.adicionarImagem){
			this.assinaturaVisivel = true;
		}
	}

	public boolean isCarimbar() {
		return carimbar;
	}

	public void setCarimbar(boolean carimbar) {
		this.carimbar = carimbar;
	}

	public byte[] getHashAssinatura() {
		return hashAssinatura;
	}

	public void setHashAssinatura(byte[] hashAssinatura) {
		this.hashAssinatura = hashAssinatura;
	}

	public PdfStamper getStamper() {
		return stamper;
	}

	public void setStamper(PdfStamper stamper) {
		this.stamper = stamper;
	}

	public String getRazao() {
		return razao;
	}

	public void setRazao(String razao) {
		this.razao = razao;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getContato() {
		return contato;
	}

	public void setContato(String contato) {
		this.contato = contato;
	}

	public BigInteger getNonce() {
		return nonce;
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}
	
	/**
	 * Stores the path form and marks the original as offloaded. arquivoOriginalPDF is not cleared,
	 * so the old bytes remain while isOriginalOffloaded reports true.
	 */
	public void setArquivoOriginalOffloaded(String arquivoOriginalOffloaded) {
		this.arquivoOriginalOffloaded = arquivoOriginalOffloaded;
		this.originalOffloaded = true;
	}

	public String getArquivoOriginalOffloaded() {
		return this.arquivoOriginalOffloaded;
	}

	/**
	 * The reverse of setArquivoOriginalOffloaded: the flag goes back to false and any stored path
	 * is kept. For example, calling the path setter and then this one leaves both values set and
	 * the flag false.
	 */
	public void setArquivoOriginalPDF(byte[] arquivoOriginalPDF) {
		this.arquivoOriginalPDF = arquivoOriginalPDF;
		this.originalOffloaded = false;
	}

	public byte[] getArquivoOriginalPDF() {
		return this.arquivoOriginalPDF;
	}

	public void setArquivoAssinadoOffloaded(String arquivoAssinadoOffloaded) {
		this.arquivoAssinadoOffloaded = arquivoAssinadoOffloaded;
		this.assinadoOffloaded = true;
	}

	public String getArquivoAssinadoOffloaded() {
		return this.arquivoAssinadoOffloaded;
	}

	/**
	 * Same rule as for the original file: the later of the two setters decides
	 * isAssinadoOffloaded, and neither clears the other field.
	 */
	public void setArquivoAssinadoPDF(InputStream arquivoAssinadoPDF) {
		this.arquivoAssinadoPDF = arquivoAssinadoPDF;
		this.assinadoOffloaded = false;
	}

	public InputStream getArquivoAssinadoPDF() {
		return this.arquivoAssinadoPDF;
	}

	public void setOriginalOffloaded(boolean originalOffloaded) {
		this.originalOffloaded = originalOffloaded;
	}

	public boolean isOriginalOffloaded() {
		return this.originalOffloaded;
	}

	public void setAssinadoOffloaded(boolean assinadoOffloaded) {
		this.assinadoOffloaded = assinadoOffloaded;
	}

	public boolean isAssinadoOffloaded() {
		return this.assinadoOffloaded;
	}

	public void setTipoCertificacao(TipoCertificacaoPDF tipoCertificacao) {
		this.tipoCertificacao = tipoCertificacao;
	}

	public TipoCertificacaoPDF getTipoCertificacao() {
		return this.tipoCertificacao;
	}

	public void setCampoAssinatura(String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}

	public String getCampoAssinatura() {
		return this.campoAssinatura;
	}

	@Deprecated
	public void setCaminhoImagem(String caminhoImagem) {
		this.caminhoImagem = caminhoImagem;
	}
	
	/**
	 * Copies the whole stream into a new temporary file named with prefix bry- and suffix .tmp,
	 * replacing any earlier imagemStream. A null argument leaves the current image untouched. The
	 * input is read to its end but not closed here, so the caller still owns it.
	 */
	public void setImagem(InputStream caminhoImagem) throws IOException {
		if(caminhoImagem != null) {
			this.imagemStream = new FileHandlerOutputStream(0, "bry-", ".tmp");
			IOUtils.copyLarge(caminhoImagem, this.imagemStream);
		} 
	}

	@Deprecated
	public String getCaminhoImagem() {
		// Resolution order is the temporary file from setImagem first, then the path given to
		// setCaminhoImagem, otherwise null. A SecurityException while resolving the file path
		// gives null rather than falling back to caminhoImagem.
		if(this.imagemStream != null) {
			try {
				return this.imagemStream.getFile().getAbsolutePath();
			} catch (SecurityException e) {
				return null;
			}
		} else if(this.caminhoImagem != null) {
			return this.caminhoImagem;
		} else {
			return null;
		}
	}

	public void setHashAssinado(byte[] hashAssinado) {
		this.hashAssinado = hashAssinado;
	}

	public byte[] getHashAssinado() {
		return hashAssinado;
	}

	public void setTextoAssinatura(String textoAssinatura) {
		this.textoAssinatura = textoAssinatura;
		// Any non-null text, even an empty one, forces the signature visible; passing null leaves
		// visibility unchanged.
		if(this.textoAssinatura != null) this.assinaturaVisivel = true;
	}

	public String getTextoAssinatura() {
		return textoAssinatura;
	}

	public void setLcrs(List<X509LCR> lcrs) {
		this.lcrs = lcrs;
	}

	public List<X509LCR> getLcrs() {
		return lcrs;
	}

	public void setPdde(PDDE pdde) {
		this.pdde = pdde;
	}

	public PDDE getPdde() {
		return pdde;
	}

	public void setImagemStream(FileHandlerOutputStream imagemStream) {
		this.imagemStream = imagemStream;
	}

	public FileHandlerOutputStream getImagemStream() {
		return imagemStream;
	}

	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

}
