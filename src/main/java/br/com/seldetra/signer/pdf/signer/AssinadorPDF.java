/*
 * Signs PDF documents with a detached CMS signature that is written into a gap reserved in the
 * signature dictionary's Contents entry. The one-shot methods (assine*, coAssine*) load the
 * certificate and private key from the repository and let iText prepare an incremental signature
 * revision. They hand the byte ranges around the gap to AssinadorFramework, sign the bytes it
 * returns with java.security.Signature, and pad the finished CMS into the gap. The multipass path
 * splits this in two: inicializarAssinatura prepares a temporary file and puts the bytes to sign
 * into a ContextoAssinaturaPDF, and finalizarAssinatura takes the externally produced signature
 * back. The assinadorCMS and contextoCMS fields carry state between those two calls, so both must
 * run on the same instance with no other signing in between.
 */
package br.com.seldetra.signer.pdf.signer;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.pddesdk.pdde.PDDEFactory;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoImagem;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarimboPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarregandoDados;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCertificadoNaoEncontrado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCertificadoNuloException;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoChavePrivada;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCriandoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDocumentoProtegido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoLendoArquivoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoParserDocumentoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoSignerPDFSDK;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoTipoCertificacaoErrado;
import br.com.seldetra.signer.pdf.util.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.SignerPdfUtil;
import br.com.seldetra.signer.pdf.util.TipoCertificacaoPDF;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.excecoes.ExcecaoDestinoInvalido;
import br.com.seldetra.signersdk.signer.framework.AssinadorFramework;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.estrategias.EstrategiaDeCache;
import br.com.seldetra.x509.lcr.estrategias.SemCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilEscreverArquivo;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Instances hold per-call state: each signing call overwrites readerPDF, assinadorCMS, contextoCMS
 * and the razao, local and contato fields, so one instance serves one signature at a time.
 */
public class AssinadorPDF {

	/**
	 * Integer values 1 to 3 for the certification levels; the signing code in this class reads
	 * tipoCertificacao, not these constants.
	 */
	@Deprecated
	public static final Integer DESABILITAR_QUALQUER_ALTERACAO = 1;
	@Deprecated
	public static final Integer PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS = 2;
	@Deprecated
	public static final Integer PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS = 3;

	/**
	 * Set to 1 at the start of assinar and returned by getResultado; failures are reported through
	 * exceptions instead.
	 */
	private int resultado;
	/**
	 * Reader over the document being signed in a one-shot call; replaced on every call to assinar
	 * or assinarCarimbar.
	 */
	private PdfReader readerPDF = null;
	/**
	 * Source of certificates and private keys looked up by alias; the certificate-based overloads
	 * also use it to map a certificate to its alias, so they need the constructor that takes it.
	 */
	private IRepositorio rep = null;
	/**
	 * When true the CMS gets the certificate chain, taken from listaCertificados, else the
	 * repository, else caminhoCertificacao.
	 */
	private Boolean incluirCaminho = false;
	/**
	 * When true revocation lists go into the CMS, taken from listaLCRs, from the caminhoCRL
	 * folder, or online when baixarLcr is set.
	 */
	private Boolean incluirLcr = false;
	/**
	 * Only consulted when LCRs are to be included and neither an LCR list nor a folder was given;
	 * AssinadorFramework then fetches them online.
	 */
	private Boolean baixarLcr = false;
	/**
	 * When true the one-shot signature also certifies the document with tipoCertificacao, and a
	 * PDF that already has a certification is refused.
	 */
	private Boolean certificarArquivo = false;
	/**
	 * When false the one-shot methods empty the layer 2 and layer 4 texts, so a visible box shows
	 * no description.
	 */
	private Boolean textoVisivel = false;
	private String caminhoCRL = "";
	private String caminhoCertificacao = "";
	/**
	 * Bytes reserved for the CMS inside the PDF. The Contents gap is written as hex between angle
	 * brackets, so it takes 2n+2 characters: the default 30000 reserves 60002. A generated CMS
	 * longer than n bytes aborts signing with ExcecaoPDF.
	 */
	private int estimativaTamanhoAssinatura = 30000;

	/**
	 * Explicit LCRs; when non-empty they win over caminhoCRL and online download, and they are the
	 * only candidates searched by getLCR.
	 */
	private List<X509LCR> listaLCRs;
	/**
	 * Explicit certificate chain; when non-empty it takes precedence over the repository and
	 * caminhoCertificacao in the one-shot path.
	 */
	private List<X509Certificado> listaCertificados;
	/**
	 * Cache strategy for online LCR downloads, created lazily as SemCache by
	 * getEstrategiaDownload.
	 */
	private EstrategiaDeCache<URL, X509LCR> estrategiaDownload;
	/**
	 * Downloader kept by getBaixadorLCR between calls unless a new one is forced.
	 */
	private BaixadorDeLCR baixadorDeLCR;

	/**
	 * Reason, location and contact copied into both the appearance and the signature dictionary;
	 * each public signing method overwrites them before signing.
	 */
	private String razao = "";
	private String local = "";
	private String contato = "";
	/**
	 * Signed PDF produced by the last assineMem or assineCarimbeMem call, read through
	 * getAssinaturaMem.
	 */
	private byte[] assinaturaMem = null;
	/**
	 * Certification level for certified signatures; the one-shot methods reject values outside 0
	 * to 3 when certificarArquivo is set.
	 */
	private Integer tipoCertificacao = TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal();
	/**
	 * Image options for the one-shot path; when incluirImagem is true the file at caminhoImagem
	 * must exist or ExcecaoArquivoImagem is thrown.
	 */
	private Boolean incluirImagem = false;
	private String caminhoImagem = "";

	private X509Certificado certificadoAutenticacao;

	/**
	 * Digest algorithm passed to the CMS context and mapped by SignerPdfUtil to a
	 * java.security.Signature name; defaults to SHA-1.
	 */
	private AlgoritmoHash algoritmoHash = AlgoritmoHash.SHA1;

	/**
	 * CMS builder and context created by inicializarAssinatura or a one-shot method and reused by
	 * finalizarAssinatura; any signing call made between initialization and finalization replaces
	 * them.
	 */
	private AssinadorFramework assinadorCMS;
	
	private ContextoAssinaturaCMSFramework contextoCMS;
	
	public void setIncluirImagem(Boolean incluirImagem) {
		this.incluirImagem = incluirImagem;
	}

	public void setCaminhoImagem(String caminhoImagem) {
		this.caminhoImagem = caminhoImagem;
	}

	/**
	 * Repository-backed constructor, needed by the one-shot signing methods because they fetch
	 * certificate and key through rep.
	 */
	public AssinadorPDF(IRepositorio rep) {
		this.rep = rep;
	}

	/**
	 * Leaves rep null; the one-shot methods dereference rep, while the multipass methods check it
	 * before use, and the static helpers do not need it.
	 */
	public AssinadorPDF() {
	}

	/**
	 * Reads the whole PDF into memory, signs it through assinar and writes the result to
	 * caminhoSalvar, returning 1 or throwing. A null campoAssinatura with incluirImagem false
	 * gives an invisible signature; a blank name places it in the default box on page 1.
	 */
	public Integer assineArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, String alias, String senhaCertificado, String campoAssinatura) throws IOException, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio,
			ExcecaoLCR, ExcecaoSignerPDFSDK, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {

		// Converte o documento de pdf para bytearray
		byte[] arquivoPDF = null;
		byte[] arquivoPDFassinado = null;
		arquivoPDF = FileUtils.readFileToByteArray(new File(arquivo));

		this.razao = razao;
		this.local = local;
		this.contato = contato;

		arquivoPDFassinado = assinar(alias, senhaCertificado, arquivoPDF, campoAssinatura);

		// Opened only after assinar returns, so a failed signature creates no output file; closed
		// in finally even if the write fails.
		OutputStream fos = new FileOutputStream(caminhoSalvar);
		try {
			fos.write(arquivoPDFassinado);
		} finally {
			fos.close();
		}
		return 1;
	}

	/**
	 * Same flow as the alias overload, but the certificate must be non-null and its alias is
	 * resolved with rep.getAlias before signing.
	 */
	public Integer assineArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, String campoAssinatura) throws IOException,
			ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {

		// Converte o documento de pdf para bytearray
		byte[] arquivoPDF = null;
		byte[] arquivoPDFassinado = null;
		arquivoPDF = FileUtils.readFileToByteArray(new File(arquivo));
		if (certificado == null) {
			throw new ExcecaoCertificadoNuloException();
		}
		String alias = rep.getAlias(certificado);

		this.razao = razao;
		this.local = local;
		this.contato = contato;

		arquivoPDFassinado = assinar(alias, senhaCertificado, arquivoPDF, campoAssinatura);

		OutputStream fos = new FileOutputStream(caminhoSalvar);
		try {
			fos.write(arquivoPDFassinado);
		} finally {
			fos.close();
		}
		return 1;
	}

	/**
	 * Signs in memory; the signed PDF is kept in assinaturaMem rather than returned, and the
	 * method returns 1 or throws.
	 */
	public Integer assineMem(byte[] conteudo, String razao, String local, String contato, String alias, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK,
			ExcecaoPDF {

		this.razao = razao;
		this.local = local;
		this.contato = contato;

		assinaturaMem = assinar(alias, senhaCertificado, conteudo, campoAssinatura);

		return 1;
	}

	public Integer assineMem(byte[] conteudo, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR,
			ExcecaoSignerPDFSDK, ExcecaoPDF {
		// Rejected before any field is changed; the alias is then resolved through rep.
		if (certificado == null) {
			throw new ExcecaoCertificadoNuloException();
		}
		this.razao = razao;
		this.local = local;
		this.contato = contato;
		String alias = rep.getAlias(certificado);

		assinaturaMem = assinar(alias, senhaCertificado, conteudo, campoAssinatura);

		return 1;
	}

	/**
	 * Like assineMem but routed through assinarCarimbar, which also registers a PDDE built from
	 * servidor, porta and autenticar with the CMS builder.
	 */
	public Integer assineCarimbeMem(byte[] conteudo, String razao, String local, String contato, String alias, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, ExcecaoPDF {

		this.razao = razao;
		this.local = local;
		this.contato = contato;

		assinaturaMem = assinarCarimbar(alias, senhaCertificado, conteudo, porta, servidor, autenticar, campoAssinatura);
		return 1;
	}

	public Integer assineCarimbeMem(byte[] conteudo, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoSignerPDFSDK, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoPDF {
		if (certificado == null) {
			throw new ExcecaoCertificadoNuloException();
		}

		this.razao = razao;
		this.local = local;
		this.contato = contato;
		String alias = rep.getAlias(certificado);

		assinaturaMem = assinarCarimbar(alias, senhaCertificado, conteudo, porta, servidor, autenticar, campoAssinatura);
		return 1;
	}

	/**
	 * File variant of the carimbar path: read the file, sign through assinarCarimbar, then write
	 * the result to caminhoSalvar.
	 */
	public Integer assineCarimbeArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, String alias, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {

		// Converte o documento de pdf para bytearray
		byte[] arquivoPDF = null;
		byte[] arquivoPDFassinado = null;
		arquivoPDF = FileUtils.readFileToByteArray(new File(arquivo));

		this.razao = razao;
		this.local = local;
		this.contato = contato;

		arquivoPDFassinado = assinarCarimbar(alias, senhaCertificado, arquivoPDF, porta, servidor, autenticar, campoAssinatura);

		OutputStream fos = new FileOutputStream(caminhoSalvar);
		try {
			fos.write(arquivoPDFassinado);
		} finally {
			fos.close();
		}
		return 1;
	}

	public Integer assineCarimbeArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoSignerPDFSDK, IOException, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {

		// Converte o documento de pdf para bytearray
		byte[] arquivoPDF = null;
		byte[] arquivoPDFassinado = null;
		// Checked before the file is read, so a null certificate fails without touching the disk.
		if (certificado == null) {
			throw new ExcecaoCertificadoNuloException();
		}
		arquivoPDF = FileUtils.readFileToByteArray(new File(arquivo));

		this.razao = razao;
		this.local = local;
		this.contato = contato;
		String alias = rep.getAlias(certificado);

		arquivoPDFassinado = assinarCarimbar(alias, senhaCertificado, arquivoPDF, porta, servidor, autenticar, campoAssinatura);

		OutputStream fos = new FileOutputStream(caminhoSalvar);
		try {
			fos.write(arquivoPDFassinado);
		} finally {
			fos.close();
		}
		return 1;
	}

	/**
	 * Co-signing follows the same path as a first signature: the stamper is opened in append mode,
	 * so earlier signatures stay in their own revision with their signed bytes unchanged.
	 */
	public Integer coAssineArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, String alias, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel,
			ExcecaoX509Repositorio, ExcecaoLCR, IOException, ExcecaoSignerPDFSDK, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {
		return assineArquivo(arquivo, caminhoSalvar, razao, local, contato, alias, senhaCertificado, campoAssinatura);
	}

	public Integer coAssineArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel,
			ExcecaoX509Repositorio, ExcecaoLCR, IOException, ExcecaoSignerPDFSDK, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {
		return assineArquivo(arquivo, caminhoSalvar, razao, local, contato, certificado, senhaCertificado, campoAssinatura);
	}

	public Integer coAssineMem(byte[] conteudo, String razao, String local, String contato, String alias, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK,
			ExcecaoPDF {
		// Delegates unchanged; see coAssineArquivo for why an ordinary signing call also adds a
		// co-signature.
		return assineMem(conteudo, razao, local, contato, alias, senhaCertificado, campoAssinatura);
	}

	public Integer coAssineMem(byte[] conteudo, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR,
			ExcecaoSignerPDFSDK, ExcecaoPDF {
		return assineMem(conteudo, razao, local, contato, certificado, senhaCertificado, campoAssinatura);
	}

	public Integer coAssineCarimbeArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, String alias, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo, ExcecaoPDF {
		// Delegates unchanged to the carimbar file path, which appends a new revision just like
		// the plain signature.
		return assineCarimbeArquivo(arquivo, caminhoSalvar, razao, local, contato, alias, senhaCertificado, porta, servidor, autenticar, campoAssinatura);
	}

	public Integer coAssineCarimbeArquivo(String arquivo, String caminhoSalvar, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, Integer porta, String servidor, Boolean autenticar,
			String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo,
			ExcecaoPDF {
		return assineCarimbeArquivo(arquivo, caminhoSalvar, razao, local, contato, certificado, senhaCertificado, porta, servidor, autenticar, campoAssinatura);
	}

	public int coAssineCarimbeMem(byte[] conteudo, String razao, String local, String contato, String alias, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura) throws ExcecaoChavePrivadaIrrecuperavel,
			ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, ExcecaoPDF {
		// Returns int by unboxing the Integer 1 produced by assineCarimbeMem.
		return assineCarimbeMem(conteudo, razao, local, contato, alias, senhaCertificado, porta, servidor, autenticar, campoAssinatura);
	}

	public int coAssineCarimbeMem(byte[] conteudo, String razao, String local, String contato, X509Certificado certificado, String senhaCertificado, Integer porta, String servidor, Boolean autenticar, String campoAssinatura)
			throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoSignerPDFSDK, ExcecaoPDF {
		return assineCarimbeMem(conteudo, razao, local, contato, certificado, senhaCertificado, porta, servidor, autenticar, campoAssinatura);
	}

	/**
	 * Verifica a certificacao do documento: lanca {@link ExcecaoDocumentoProtegido} se a certificacao existente nao permite
	 * assinaturas, ou se o documento ja possui certificacao e uma nova certificacao foi solicitada.
	 * 
	 * @throws ExcecaoDocumentoProtegido
	 */
	private static void verificarCertificacaoPDF(PdfReader doc, boolean certificar) throws ExcecaoDocumentoProtegido {

		// A null reader passes. A document whose level equals the ordinal of
		// TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO is refused in every case; any other
		// positive level is refused only when a new certification is requested, so an ordinary
		// signature can still be added.
		if (doc != null) {
			if (doc.getCertificationLevel() == TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO.ordinal())
				throw new ExcecaoDocumentoProtegido("Documento possui certificação que não permite assinaturas!");
			else if (doc.getCertificationLevel() > 0)
				if (certificar)
					throw new ExcecaoDocumentoProtegido("Documento já possui certificação!");

		}
	}

	/**
	 * One-shot signing pipeline. The certification and encryption checks run before the key is
	 * fetched, preClose must reserve the Contents gap before getRangeStream can yield the bytes to
	 * hash, and close must receive a Contents value of exactly the reserved size. Returns the
	 * complete signed PDF, the original bytes followed by the appended revision.
	 */
	private byte[] assinar(String alias, String senhaCertificado, byte[] conteudo, String campoAssinatura) throws ExcecaoSignerPDFSDK, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoPDF {
		// Reset on every attempt, before anything can fail.
		resultado = 1;

		PrivateKey chavePrivada = null;
		ByteArrayOutputStream byteStreamSaida = null;
		PdfStamper stamper = null;
		PdfSignatureAppearance appearance = null;
		X509Certificado certificado = null;

		try {

			// Estrutura do PDF
			try {
				// Password-protected files surface as BadPasswordException and become
				// ExcecaoDocumentoProtegido.
				this.readerPDF = new PdfReader(conteudo);
			} catch (BadPasswordException e) {
				throw new ExcecaoDocumentoProtegido(e);
			} catch (InvalidPdfException e) {

				// An InvalidPdfException whose message contains this text is reported as a
				// protected document; any other one is treated as a malformed PDF.
				if (e.getMessage() != null && e.getMessage().contains("Bad certificate and key")) {
					throw new ExcecaoDocumentoProtegido("PDF protegido!", e, -40041L);
				} else {
					throw new ExcecaoCarregandoDados("PDF malformado!", e, -40002L);
				}
			}

			if (this.readerPDF == null)
				throw new ExcecaoLendoArquivoPDF();
			// Se já possui certificação e o documento em questão esta especificando uma certificação
			AssinadorPDF.verificarCertificacaoPDF(this.readerPDF, this.certificarArquivo);

			if (this.readerPDF.isEncrypted()) {
				// Se o arquivo enviado esta criptografado
				throw new ExcecaoDocumentoProtegido();
			}

			// Recupera o certificado
			certificado = this.rep.getCertificado(alias);

			if (certificado == null) {
				throw new ExcecaoCertificadoNaoEncontrado();
			}

			// Recupera a chave privada
			chavePrivada = this.rep.getChavePrivada(alias, senhaCertificado);

			if (chavePrivada == null) {
				throw new ExcecaoChavePrivada();
			}
			byteStreamSaida = new ByteArrayOutputStream();
			// The '\0' version keeps the document's PDF version, the null temp file builds the
			// revision in memory, and true appends an incremental update so existing signatures
			// and certifications survive.
			stamper = PdfStamper.createSignature(readerPDF, byteStreamSaida, '\0', null, true);

			if (stamper == null) {
				throw new ExcecaoCriandoAssinaturaPDF();
			}

			appearance = stamper.getSignatureAppearance();
			// The signature becomes visible when a field name is given, even a blank one, or an
			// image is requested; a blank name falls back to a 72 by 48 box on page 1, lower-left
			// corner 72,732 and upper-right 144,780.
			if (campoAssinatura != null || incluirImagem) {
				appearance.setAcro6Layers(true);
				if (campoAssinatura != null && !campoAssinatura.trim().equals("")) {
					appearance.setVisibleSignature(campoAssinatura);
				} else {
					appearance.setVisibleSignature(new Rectangle(72, 732, 144, 780), 1, null);
				}

				boolean assinaturaTemDescricao = false;
				boolean assinaturaTemImagem = false;
				// ADICIONAR IMAGEM
				if (incluirImagem) {

					// A relative path resolves against the process working directory; a missing
					// file stops signing before any CMS work.
					File arquivo = new File(this.caminhoImagem);
					if (!arquivo.exists()) {
						// O arquivo informado nao existe
						throw new ExcecaoArquivoImagem();
					}

					Image imagem = com.itextpdf.text.Image.getInstance(arquivo.getAbsolutePath());
					appearance.setSignatureGraphic(imagem);
					assinaturaTemImagem = true;
				}

				// Rendering mode follows what was drawn: description and image together,
				// description alone, or image alone; with neither, iText's default mode stays.
				if (assinaturaTemDescricao && assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
				} else if (assinaturaTemDescricao) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
				} else if (assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
				}
			}

			// The signature value is not produced by iText here; the CMS is built below by
			// AssinadorFramework and written into Contents when the appearance is closed.
			appearance.setExternalDigest(new byte[128], new byte[20], "RSA");

			// Only the signer certificate is given to iText; the chain and LCRs are added inside
			// the CMS by AssinadorFramework.
			appearance.setCrypto(null, new Certificate[] { certificado.getX509Certificate() }, null, PdfSignatureAppearance.WINCER_SIGNED);

			// Declares a detached PKCS#7 signature under the Adobe.PPKLite handler, matching
			// setAttached(false) on the CMS context below: the CMS carries no copy of the PDF,
			// only a signature over its byte ranges.
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			appearance.setReason(razao);
			appearance.setLocation(local);
			appearance.setContact(contato);
			dic.setReason(razao);
			dic.setLocation(local);
			dic.setContact(contato);
			// The dictionary date is the appearance's sign date, the same value later given to
			// setDataAssinatura, so the PDF and the CMS carry one signing time.
			dic.setDate(new PdfDate(appearance.getSignDate()));

			// Emptying both layer texts leaves a visible box showing only the image, or nothing.
			if (!this.textoVisivel) {
				appearance.setAcro6Layers(true);
				appearance.setLayer2Text("");
				appearance.setLayer4Text("");
			}

			// The 0 to 3 range is checked only when certifying; otherwise tipoCertificacao is not
			// read.
			if (this.certificarArquivo) {
				if (tipoCertificacao.intValue() < 0 || tipoCertificacao.intValue() > 3) {
					throw new ExcecaoTipoCertificacaoErrado();
				}
				appearance.setCertificationLevel(tipoCertificacao);
			}
			appearance.setCryptoDictionary(dic);

			// Reserves room for Contents: estimativaTamanhoAssinatura bytes become twice as many
			// hex digits plus the two angle brackets, 60002 characters with the default 30000.
			// This gap is excluded from the byte ranges that are hashed.
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(this.estimativaTamanhoAssinatura * 2 + 2));

			// After preClose the layout of the revision is fixed and getRangeStream yields every
			// byte except the reserved gap.
			appearance.preClose(exc);

			// A fresh builder per call; it replaces any left by inicializarAssinatura, so a
			// multipass signature started on this instance cannot be finished afterwards.
			assinadorCMS = new AssinadorFramework();
			// Chain source priority: a non-empty listaCertificados, else the repository, else
			// certificates loaded from the caminhoCertificacao directory.
			if (incluirCaminho) {
				if (listaCertificados != null && listaCertificados.size() > 0) {
					assinadorCMS.setCadeia(listaCertificados);
				} else if (rep != null) {
					assinadorCMS.setRepositorio(rep);
				} else if (caminhoCertificacao != null) {
					assinadorCMS.setCaminhoCadeia(caminhoCertificacao);
					assinadorCMS.setCadeia(SignerUtil.carregaCertificadosDeDiretorio(caminhoCertificacao));
				}
			}

			// LCR source priority: a non-empty listaLCRs with online fetching off; else, when
			// caminhoCRL is null or empty, online download only if baixarLcr is set; else the LCR
			// files in the caminhoCRL folder.
			if (incluirLcr) {
				if (this.listaLCRs != null && this.listaLCRs.size() > 0) {
					assinadorCMS.setLCR(SignerUtil.convertX509LCRToX509CRL(listaLCRs));
					// Desliga a obtencao online, pois as LCRs ja foram informadas
					assinadorCMS.setObterLCROnline(false);
				} else if ((this.caminhoCRL == null) || (this.caminhoCRL.equals(""))) {
					if (baixarLcr) {
						assinadorCMS.setObterLCROnline(true);
					}
				} else {
					assinadorCMS.setCaminhoLCR(this.caminhoCRL);					
					assinadorCMS.setLCR(SignerUtil.convertX509LCRToX509CRL(SignerPdfUtil.carregarLCRsDePasta(this.caminhoCRL)));
				}
			}			

			// criação do contexto de assinatura
			contextoCMS = new ContextoAssinaturaCMSFramework(certificado, Arrays. <InputStream>asList(appearance.getRangeStream()));
			// The context wraps appearance.getRangeStream(), the PDF bytes around the Contents
			// gap. Signing time comes from the appearance, detached mode matches the dictionary's
			// subfilter, and no carimbo is requested on this path.
			contextoCMS.setDataAssinatura(appearance.getSignDate().getTime());
			contextoCMS.setAttached(false);
			contextoCMS.setAlgoritmoHash(this.getAlgoritmoHash());
			contextoCMS.setIncluirCadeia(this.incluirCaminho);
			contextoCMS.setIncluirLCRs(this.incluirLcr);
			contextoCMS.setIncluirCarimbo(false);
			
			// The builder returns a list; its first element is the byte array to sign, the only
			// one since a single stream was supplied.
			byte[] hashInicializado = (byte[]) assinadorCMS.inicializarAssinatura(contextoCMS).get(0);

			// Signs those bytes with the private key under the algorithm name SignerPdfUtil maps
			// from algoritmoHash; the raw result goes back into the context as its single
			// signature block.
			Signature sign = Signature.getInstance(SignerPdfUtil.converteAlgoritmoHash(this.getAlgoritmoHash()));
			sign.initSign(chavePrivada);
			sign.update(hashInicializado);
			byte[] hashAssinado = sign.sign();
			contextoCMS.setBlocosDeAssinatura(Arrays. <byte[]>asList(hashAssinado));
			// finalizarAssinatura returns the encoded CMS as an InputStream in the first list
			// element, read here fully into memory.
			byte[] content = IOUtils.toByteArray((InputStream) assinadorCMS.finalizarAssinatura(contextoCMS).get(0));

			// The CMS is right-padded with zero bytes to exactly estimativaTamanhoAssinatura bytes
			// so its hex form fills the reserved gap. Example: a 9000-byte CMS with the default
			// becomes 30000 bytes, 60000 hex digits plus brackets.
			byte[] paddedSig = new byte[this.estimativaTamanhoAssinatura];
			
			// The message names the most likely extra content: LCRs are checked first, then the
			// chain.
			if (content.length > paddedSig.length) {
				String msg = "Tamanho da assinatura gerada superior ao tamanho disponível";
				if (this.incluirLcr) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir LCR");
				} else if (this.incluirCaminho) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir a cadeia de certificação");
				} else {
					throw new ExcecaoPDF(msg);
				}
			}
			
			System.arraycopy(content, 0, paddedSig, 0, content.length);
			
			PdfDictionary dicionarioConteudo = new PdfDictionary();
			dicionarioConteudo.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			// close writes the padded Contents into the gap and flushes the finished document into
			// byteStreamSaida.
			appearance.close(dicionarioConteudo);

		} catch (DocumentException e) {
			// Library and JCA errors are translated into this SDK's exception types.
			throw new ExcecaoParserDocumentoPDF();
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados();
		} catch (ExceptionConverter e) {
			// ExceptionConverter is iText's unchecked wrapper for checked exceptions; here it is
			// reported as a protected document.
			throw new ExcecaoDocumentoProtegido();
		} catch (ExcecaoX509 e1) {
			throw new ExcecaoPDF(e1.getMessage(), e1);
		} catch (ExcecaoDestinoInvalido e1) {
			throw new ExcecaoPDF(e1.getMessage(), e1);
		} catch (ExcecaoCMS ex) {
			throw new ExcecaoPDF(ex.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoPDF("Algoritmo de hash inexistente.");
		} catch (InvalidKeyException e) {
			throw new ExcecaoPDF("Chave privada inválida.");
		} catch (SignatureException e) {
			throw new ExcecaoPDF("Erro ao assinar dados.");
		}

		return byteStreamSaida.toByteArray();
	}

	private byte[] assinarCarimbar(String alias, String senhaCertificado, byte[] conteudo, Integer porta, String servidor, Boolean autenticar, String campoAssinatura) throws ExcecaoSignerPDFSDK, ExcecaoChavePrivadaIrrecuperavel,
			ExcecaoX509Repositorio, ExcecaoLCR, ExcecaoPDF {

		// Same pipeline as assinar plus a PDDE registered as carimbadora and
		// setIncluirCarimbo(true). Here PdfReader errors are not split by message:
		// BadPasswordException and IOException are mapped in the catch blocks at the end, keeping
		// the cause.
		PrivateKey chavePrivada = null;
		ByteArrayOutputStream byteStreamSaida = null;
		PdfStamper stamper = null;
		PdfSignatureAppearance appearance = null;
		X509Certificado certificado = null;
		PdfSignature dic = null;
		PDDE pdde = null;
		try {

			// Estrutura do PDF
			this.readerPDF = new PdfReader(conteudo);

			if (this.readerPDF == null)
				throw new ExcecaoLendoArquivoPDF();

			// Se já possui certificação e o documento em questão esta especificando uma certificação
			AssinadorPDF.verificarCertificacaoPDF(this.readerPDF, this.certificarArquivo);

			if (this.readerPDF.isEncrypted()) {
				// Se o arquivo enviado esta criptografado
				throw new ExcecaoDocumentoProtegido();
			}

			// Recupera o certificado
			certificado = rep.getCertificado(alias);

			if (certificado == null) {
				throw new ExcecaoCertificadoNaoEncontrado();
			}

			// Recupera a chave privada
			chavePrivada = rep.getChavePrivada(alias, senhaCertificado);

			if (chavePrivada == null) {
				throw new ExcecaoChavePrivada();
			}
			byteStreamSaida = new ByteArrayOutputStream();
			stamper = PdfStamper.createSignature(readerPDF, byteStreamSaida, '\0', null, true);

			if (stamper == null) {
				throw new ExcecaoCriandoAssinaturaPDF();
			}

			appearance = stamper.getSignatureAppearance();

			if (campoAssinatura != null || incluirImagem) {
				appearance.setAcro6Layers(true);
				if (campoAssinatura != null && !campoAssinatura.trim().equals("")) {
					appearance.setVisibleSignature(campoAssinatura);
				} else {
					appearance.setVisibleSignature(new Rectangle(72, 732, 144, 780), 1, null);
				}

				boolean assinaturaTemDescricao = false;
				boolean assinaturaTemImagem = false;
				// ADICIONAR IMAGEM
				if (incluirImagem) {

					File arquivo = new File(this.caminhoImagem);
					if (!arquivo.exists()) {
						// O arquivo informado nao existe
						throw new ExcecaoArquivoImagem();
					}

					Image imagem = com.itextpdf.text.Image.getInstance(arquivo.getAbsolutePath());
					appearance.setSignatureGraphic(imagem);
					assinaturaTemImagem = true;
				}

				if (assinaturaTemDescricao && assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
				} else if (assinaturaTemDescricao) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
				} else if (assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
				}
			}

			appearance.setExternalDigest(new byte[128], new byte[20], "RSA");

			appearance.setCrypto(null, new Certificate[] { certificado.getX509Certificate() }, null, PdfSignatureAppearance.WINCER_SIGNED);

			dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			appearance.setReason(razao);
			appearance.setLocation(local);
			appearance.setContact(contato);
			dic.setReason(razao);
			dic.setLocation(local);
			dic.setContact(contato);
			dic.setDate(new PdfDate(appearance.getSignDate()));

			if (!this.textoVisivel) {
				appearance.setAcro6Layers(true);
				appearance.setLayer2Text("");
				appearance.setLayer4Text("");
			}

			if (certificarArquivo) {
				if (tipoCertificacao.intValue() < 0 || tipoCertificacao.intValue() > 3) {
					throw new ExcecaoTipoCertificacaoErrado();
				}
				appearance.setCertificationLevel(tipoCertificacao);
			}
			appearance.setCryptoDictionary(dic);

			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(this.estimativaTamanhoAssinatura * 2 + 2));

			appearance.preClose(exc);

			assinadorCMS = new AssinadorFramework();

			if (incluirCaminho) {
				if (this.listaCertificados != null && this.listaCertificados.size() > 0) {
					assinadorCMS.setCadeia(this.listaCertificados);
				} else if (rep != null) {
					assinadorCMS.setRepositorio(rep);
				} else if (caminhoCertificacao != null) {
					assinadorCMS.setCaminhoCadeia(caminhoCertificacao);
					assinadorCMS.setCadeia(SignerUtil.carregaCertificadosDeDiretorio(caminhoCertificacao));
				}
			}
			
			if (incluirLcr) {
				if (this.listaLCRs != null && this.listaLCRs.size() > 0) {
					assinadorCMS.setLCR(SignerUtil.convertX509LCRToX509CRL(listaLCRs));
					// Desliga a obtencao online, pois as LCRs ja foram informadas
					assinadorCMS.setObterLCROnline(false);
				} else if ((this.caminhoCRL == null) || (this.caminhoCRL.equals(""))) {
					if (baixarLcr) {
						assinadorCMS.setObterLCROnline(true);
					}
				} else {				
					assinadorCMS.setCaminhoLCR(this.caminhoCRL);					
					assinadorCMS.setLCR(SignerUtil.convertX509LCRToX509CRL(SignerPdfUtil.carregarLCRsDePasta(this.caminhoCRL)));
				}
			}

			// The PDDE is created from the servidor string; with autenticar true it is given the
			// repository and signing certificate, and a porta of 0 keeps whatever port the factory
			// set.
			pdde = PDDEFactory.getPDDE(servidor);
			// determinando o certificado de autenticacao
			if (autenticar) {				
				pdde.setCertificadoAutenticacao(this.rep, certificado, null);
			}
			if (porta != 0) {
				pdde.setPorta(porta);
			}
			
			// The PDDE is registered here from the method arguments; inicializarAssinatura takes
			// it from the ContextoAssinaturaPDF instead.
			assinadorCMS.setCarimbadoras(Arrays. <PDDE>asList(pdde));

			// criação do contexto de assinatura			
			contextoCMS = new ContextoAssinaturaCMSFramework(certificado, Arrays. <InputStream>asList(appearance.getRangeStream()));
			contextoCMS.setDataAssinatura(appearance.getSignDate().getTime());
			contextoCMS.setAttached(false);
			contextoCMS.setAlgoritmoHash(this.getAlgoritmoHash());
			contextoCMS.setIncluirCadeia(this.incluirCaminho);
			contextoCMS.setIncluirLCRs(this.incluirLcr);
			// Whatever the builder adds for the carimbo ends up in the CMS, so it also counts
			// against the reserved size.
			contextoCMS.setIncluirCarimbo(true);
			
			byte[] hashInicializado = (byte[]) assinadorCMS.inicializarAssinatura(contextoCMS).get(0);
			
			Signature sign = Signature.getInstance(SignerPdfUtil.converteAlgoritmoHash(this.getAlgoritmoHash()));
			sign.initSign(chavePrivada);
			sign.update(hashInicializado);
			byte[] hashAssinado = sign.sign();
			contextoCMS.setBlocosDeAssinatura(Arrays. <byte[]>asList(hashAssinado));
			byte[] content = IOUtils.toByteArray((InputStream) assinadorCMS.finalizarAssinatura(contextoCMS).get(0));

			byte[] paddedSig = new byte[this.estimativaTamanhoAssinatura];
			
			if (content.length > paddedSig.length) {
				String msg = "Tamanho da assinatura gerada superior ao tamanho disponível";
				if (this.incluirLcr) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir LCR");
				} else if (this.incluirCaminho) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir a cadeia de certificação");
				} else {
					throw new ExcecaoPDF(msg);
				}
			}
			
			System.arraycopy(content, 0, paddedSig, 0, content.length);
			
			PdfDictionary dicionarioConteudo = new PdfDictionary();
			dicionarioConteudo.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
			appearance.close(dicionarioConteudo);

		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF(e);
		} catch (BadPasswordException e) {
			throw new ExcecaoDocumentoProtegido(e);
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados(e);
		} catch (ExceptionConverter e) {
			throw new ExcecaoDocumentoProtegido(e);
		} catch (ExcecaoX509 e1) {
			throw new ExcecaoPDF(e1.getMessage(), e1);
		} catch (ExcecaoDestinoInvalido e1) {
			throw new ExcecaoPDF(e1.getMessage(), e1);
		} catch (ExcecaoCMS ex) {
			throw new ExcecaoPDF(ex.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new ExcecaoPDF("Algoritmo de hash inexistente.");
		} catch (InvalidKeyException e) {
			throw new ExcecaoPDF("Chave privada inválida.");
		} catch (SignatureException e) {
			throw new ExcecaoPDF("Erro ao assinar dados.");
		}

		return byteStreamSaida.toByteArray();
	}
	
	// metodos para assinatura multipass
	public ContextoAssinaturaPDF inicializarAssinatura(ContextoAssinaturaPDF contexto) throws ExcecaoParserDocumentoPDF, ExcecaoCarregandoDados, ExcecaoArquivoImagem, ExcecaoCriandoAssinaturaPDF, ExcecaoDocumentoProtegido, ExcecaoLendoArquivoPDF, ExcecaoPDF {

		// First multipass step. It prepares the document into a temp file and configures a new
		// AssinadorFramework from the context (chain, LCRs, PDDE). It then stores, with
		// setHashAssinatura, the bytes the caller must sign. assinadorCMS and contextoCMS stay in
		// fields for finalizarAssinatura; preparation exceptions propagate, and ExcecaoCMS is
		// wrapped as ExcecaoPDF.
		try {	
			//Prepara o documento para assinatura
			InputStream dadosParaAssinar = preparaDocumentoParaAssinatura(contexto);
			
			// inicializando o assinador cms
			assinadorCMS = new AssinadorFramework();
			// Same chain priority as the one-shot path, but the chain is read from the context;
			// the directory fallback needs a non-empty path and only passes it to the builder
			// without loading certificates here.
			if (contexto.isIncluirCadeia()) {
				if (contexto.getCadeia() != null && contexto.getCadeia().size() > 0) {
					assinadorCMS.setCadeia(contexto.getCadeia());
				} else if (rep != null) {
					assinadorCMS.setRepositorio(rep);
				} else if (caminhoCertificacao != null && !caminhoCertificacao.equals("")) {
					assinadorCMS.setCaminhoCadeia(caminhoCertificacao);
				}
			}
			
			// LCR priority: the context's LCRs, then the caminhoCRL folder, then online download
			// if baixarLcr is set; the instance's listaLCRs is not consulted on this path.
			if (contexto.isIncluirLCR()) {
				if (contexto.getLcrs() != null && contexto.getLcrs().size() > 0) {
					assinadorCMS.setCRL(contexto.getLcrs());
				} else if (caminhoCRL != null && !caminhoCRL.equals("")) {
					assinadorCMS.setCaminhoLCR(caminhoCRL);
				} else if (baixarLcr) {
					assinadorCMS.setObterLCROnline(true);
				}
			}
			
			// The PDDE arrives already configured in the context.
			if (contexto.isCarimbar()) {
				assinadorCMS.setCarimbadoras(Arrays. <PDDE>asList(contexto.getPdde()));
			}
			
			contextoCMS = new ContextoAssinaturaCMSFramework(contexto.getCertificado(), Arrays. <InputStream>asList(dadosParaAssinar));
			// Signing time is read back from the stamper's appearance, set by
			// preparaDocumentoParaAssinatura, so the CMS and the PDF dictionary agree.
			contextoCMS.setDataAssinatura(contexto.getStamper().getSignatureAppearance().getSignDate().getTime());
			contextoCMS.setAttached(false);
			contextoCMS.setAlgoritmoHash(contexto.getAlgoritmoHash());
			contextoCMS.setIncluirCadeia(contexto.isIncluirCadeia());
			contextoCMS.setIncluirLCRs(contexto.isIncluirLCR());
			contextoCMS.setIncluirCarimbo(contexto.isCarimbar());
			
			// The first list element is the byte array to sign; the caller signs it with the
			// private key and stores the result with setHashAssinado before calling
			// finalizarAssinatura.
			contexto.setHashAssinatura((byte[]) assinadorCMS.inicializarAssinatura(contextoCMS).get(0));

		} catch (ExcecaoCMS ex) {
			throw new ExcecaoPDF("Erro na inicialização da assinatura CMS");
		}
		
		return contexto;
	}
	
	/**
	 * Public entry for the preparation step alone, for callers who build the CMS themselves and
	 * finish with inserirAssinaturaNoDocumento.
	 */
	public InputStream prepararDocumentoParaAssinatura(ContextoAssinaturaPDF contexto) throws ExcecaoParserDocumentoPDF, ExcecaoLendoArquivoPDF, ExcecaoDocumentoProtegido, ExcecaoCriandoAssinaturaPDF, ExcecaoArquivoImagem, ExcecaoCarregandoDados {
		return preparaDocumentoParaAssinatura(contexto);
	}
	
	private InputStream preparaDocumentoParaAssinatura(ContextoAssinaturaPDF contexto) throws ExcecaoParserDocumentoPDF, ExcecaoLendoArquivoPDF, ExcecaoDocumentoProtegido, ExcecaoCriandoAssinaturaPDF, ExcecaoArquivoImagem, ExcecaoCarregandoDados {
		// Opens the original, checks protection and certification, and writes a prepared revision
		// into a temp file whose path goes into the context. A new certification counts as
		// requested when certificarArquivo is set or the context's type has ordinal above 0. On
		// success the file stream stays open inside the stamper kept in the context, because the
		// insertion step still writes through it; on failure finally closes it.
		FileOutputStream fos = null;
		boolean preparado = false;
		try {
			
			PdfReader reader = null;
			
			// At least one source is required; isOriginalOffloaded then chooses between the file
			// path and the in-memory bytes.
			if (contexto.getArquivoOriginalPDF() == null && contexto.getArquivoOriginalOffloaded() == null) {
				throw new ExcecaoLendoArquivoPDF("Nenhum documento informado!", -40002L);
			}
			
			if (contexto.isOriginalOffloaded()) {
				reader = new PdfReader(contexto.getArquivoOriginalOffloaded());
			} else {
				reader = new PdfReader(contexto.getArquivoOriginalPDF());
			}
			
			//Verifica se o documento esta protegido
			if (reader.isEncrypted()) {
				throw new ExcecaoDocumentoProtegido();
			}

			//Verifica se o documento ja possui certificacoes
			AssinadorPDF.verificarCertificacaoPDF(reader, this.certificarArquivo || (contexto.getTipoCertificacao() != null && contexto.getTipoCertificacao().ordinal() > 0));
			
			// Temp file in the default temp directory, prefixed with the nonce text, which
			// createTempFile requires to be at least three characters. The signed PDF ends up here
			// and is reopened by the insertion step, so the file must outlive this call.
			File f = File.createTempFile(contexto.getNonce().toString(), ".tmp.pdf");
			contexto.setArquivoAssinadoOffloaded(f.getAbsolutePath());
			contexto.setAssinadoOffloaded(true);
			f.createNewFile();
			fos = new FileOutputStream(f);
			boolean append = false;
			if (!reader.getAcroFields().getSignatureNames().isEmpty()) {
				append = true;
			}
			// Append mode keeps earlier signatures; passing the temp file's directory lets iText
			// buffer the revision in a temp file there instead of in memory.
			PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0', f.getParentFile(), true);
			
			if (stamper == null) {
				throw new ExcecaoCriandoAssinaturaPDF();
			}
			
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			// The level here is the context enum's ordinal, with no 0 to 3 check as in the
			// one-shot path.
			if (contexto.getTipoCertificacao() != null) {
				appearance.setCertificationLevel(contexto.getTipoCertificacao().ordinal());
			}
			
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			
			// Null context values are skipped, leaving those entries out of both the appearance
			// and the dictionary.
			if (contexto.getRazao() != null) {
				appearance.setReason(contexto.getRazao());
				dic.setReason(contexto.getRazao());			
			}
			if (contexto.getLocal() != null) {
				appearance.setLocation(contexto.getLocal());
				dic.setLocation(contexto.getLocal());
			}
			if (contexto.getContato() != null) {
				appearance.setContact(contexto.getContato());
				dic.setContact(contexto.getContato());
			}
			
			// Sign date fixed to now; inicializarAssinatura later reads this same value as the CMS
			// signing time.
			appearance.setSignDate(Calendar.getInstance());
			dic.setDate(new PdfDate(appearance.getSignDate()));
			
			appearance.setCryptoDictionary(dic);
			
			// Visibility depends only on isAssinaturaVisivel here, not on the field name or image
			// flag as in the one-shot path.
			if (contexto.isAssinaturaVisivel()) {
				
				appearance.setAcro6Layers(true);
				String campoAssinatura = contexto.getCampoAssinatura();
				if (campoAssinatura != null && !campoAssinatura.trim().equals("")) {
					appearance.setVisibleSignature(campoAssinatura);
				} else {
					appearance.setVisibleSignature(new Rectangle(72, 732, 144, 780), 1, null);
				}
				
				boolean assinaturaTemDescricao = false;
				boolean assinaturaTemImagem = false;
				
				// A non-empty text replaces the layer 2 description and marks the signature as
				// having one.
				if (contexto.getTextoAssinatura() != null && !"".equals(contexto.getTextoAssinatura())) {
					appearance.setLayer2Text(contexto.getTextoAssinatura());
					assinaturaTemDescricao = true;
				}
				
				if (contexto.isAdicionarImagem()) {

					File arquivo = new File(contexto.getCaminhoImagem());
					if (!arquivo.exists()) {
						// O arquivo informado nao existe
						throw new ExcecaoArquivoImagem();
					}

					Image imagem = com.itextpdf.text.Image.getInstance(arquivo.getAbsolutePath());
					appearance.setSignatureGraphic(imagem);
					assinaturaTemImagem = true;
				}
				
				// Example: text plus image gives GRAPHIC_AND_DESCRIPTION, text alone DESCRIPTION,
				// image alone GRAPHIC; with neither, iText's default mode is kept.
				if (assinaturaTemDescricao && assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
				} else if (assinaturaTemDescricao) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
				} else if (assinaturaTemImagem) {
					appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
				}				
			}
			
			// Only the signer certificate is given to iText; the chain and LCRs go into the CMS
			// through AssinadorFramework.
			appearance.setCrypto(null, new Certificate[] { contexto.getCertificado().getX509Certificate() }, null, PdfSignatureAppearance.WINCER_SIGNED);
			
			appearance.setExternalDigest(new byte[4096], new byte[20], "RSA");
			
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			// Same reservation as the one-shot path; insereAssinaturaNoDocumento pads to this
			// field, so it must not change between preparation and insertion.
			exc.put(PdfName.CONTENTS, new Integer(this.estimativaTamanhoAssinatura * 2 + 2));

			appearance.preClose(exc);
			
			// The stamper is kept in the context with its output still open;
			// insereAssinaturaNoDocumento closes it to complete the file.
			contexto.setStamper(stamper);
			preparado = true;
			
			// Stream over the prepared revision's bytes outside the reserved gap; this is what the
			// CMS covers.
			return appearance.getRangeStream();
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF(e);
		} catch (BadPasswordException e) {
			throw new ExcecaoDocumentoProtegido(e);
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados(e);
		} finally {
			if (!preparado) {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	/**
	 * Second multipass step. It uses the assinadorCMS and contextoCMS left by
	 * inicializarAssinatura, so it must follow that call on the same instance with no one-shot
	 * signing in between. Returns the context with arquivoAssinadoPDF set to a stream over the
	 * signed temp file.
	 */
	public ContextoAssinaturaPDF finalizarAssinatura(ContextoAssinaturaPDF contexto) throws ExcecaoCriandoAssinaturaPDF, ExcecaoParserDocumentoPDF, ExcecaoCarimboPDF, ExcecaoPDF {
		
		try {
			// The caller's signature over the initialized bytes becomes the single signature
			// block.
			contextoCMS.setBlocosDeAssinatura(Arrays. <byte[]>asList(contexto.getHashAssinado()));
			
			InputStream ssig = (InputStream) assinadorCMS.finalizarAssinatura(contextoCMS).get(0);
			
			InputStream assinado = insereAssinaturaNoDocumento(contexto, ssig);
			
			if (assinado == null) {
				throw new ExcecaoPDF("Não foi possível inserir a assinatura no documento.");
			}
	
			contexto.setArquivoAssinadoPDF(assinado);
			return contexto;
		} catch (ExcecaoCMS ex) {
			throw new ExcecaoPDF("Erro ao finalizar a assinatura CMS.");
		}
	}
	
	/**
	 * Public form of the insertion step for a CMS built outside this class; the context must hold
	 * the stamper left by prepararDocumentoParaAssinatura.
	 */
	public InputStream inserirAssinaturaNoDocumento(ContextoAssinaturaPDF contexto, InputStream assinatura) throws ExcecaoParserDocumentoPDF, ExcecaoPDF, ExcecaoCriandoAssinaturaPDF {
		return insereAssinaturaNoDocumento(contexto, assinatura);
	}
	
	private InputStream insereAssinaturaNoDocumento(ContextoAssinaturaPDF contexto, InputStream ssig) throws ExcecaoParserDocumentoPDF, ExcecaoPDF, ExcecaoCriandoAssinaturaPDF {
		try {

			// Reads the whole CMS, checks that it fits in estimativaTamanhoAssinatura bytes, pads
			// it with zeros and closes the stamper, which completes the temp file. The size error
			// suggests dropping LCRs first, then the chain, going by the context's flags.
			byte[] hashAssinado = IOUtils.toByteArray(ssig);
			
			byte[] outc = new byte[this.estimativaTamanhoAssinatura];
			
			if (hashAssinado.length > outc.length) {
				String msg = "Tamanho da assinatura gerada superior ao tamanho disponível";
				if (contexto.isIncluirLCR()) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir LCR");
				} else if (contexto.isIncluirCadeia()) {
					throw new ExcecaoPDF(msg + ", tente assinar novamente sem incluir a cadeia de certificação");
				} else {
					throw new ExcecaoPDF(msg);
				}
			}
			
			System.arraycopy(hashAssinado, 0, outc, 0, hashAssinado.length);
			
			PdfStamper stamper = contexto.getStamper();
			
			// Without the stamper from the preparation step there is no reserved gap to fill.
			if (stamper == null) {
				throw new ExcecaoCriandoAssinaturaPDF();
			}
			
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
			appearance.close(dic);
			
			// A new stream over the finished temp file; the caller owns it and must close it.
			return new FileInputStream(contexto.getArquivoAssinadoOffloaded());
			
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF(e);
		} catch (IOException e1) {
			throw new ExcecaoPDF("Erro ao acessar o arquivo assinado.");
		}
	}
		
	/**
	 * Monta os bytes da assinatura CMS/PKCS#7.
	 * 
	 * @param signatureValue
	 *            assinatura da mensagem com algoritmo RSA
	 * @param certificado
	 *            certificado que foi utilizado na assinatura
	 * @param hash
	 *            conteudo encapsulado na assinatura
	 * @return bytes da assinatura em formato CMS montada
	 */
	public static byte[] montaAssinatura(byte[] signatureValue, X509Certificado certificado, byte[] hash) throws ExcecaoCarimboPDF {

		// Digest Algorithm Identifiers
		// SET OF DigestAlgorithmIdentifiers
		ASN1EncodableVector vDigestAlgorithms = new ASN1EncodableVector();
		// Builds a SignedData by hand: SHA-1 with NULL parameters as the only digest algorithm,
		// the given hash as encapsulated content, one SignerInfo, the signer certificate and no
		// CRLs. SHA-1 is fixed here whatever algoritmoHash is set to.
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(AlgoritmoHash.SHA1.getOid()), new DERNull());
		vDigestAlgorithms.add(hashAlgorithm);
		ASN1Set digestAlgorithms = new DERSet(vDigestAlgorithms);

		// Encapsulated ContentInfo
		DEREncodable conteudo = new DEROctetString(hash);

		// The hash bytes themselves are the encapsulated data content, so this CMS is attached,
		// unlike the detached one from AssinadorFramework.
		ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, conteudo);

		// Informacoes do assinante da mensagem
		SignerInfo signerInfo = montaSignedInfo(signatureValue, certificado, hash);

		// SignerInfos
		ASN1EncodableVector vSignerInfos = new ASN1EncodableVector();
		vSignerInfos.add(signerInfo);
		ASN1Set signerInfos = new DERSet(vSignerInfos);

		// CERTIFICADOS
		ASN1Set certificates = null;
		ASN1EncodableVector vCertificates = new ASN1EncodableVector();
		try {
			// If encoding the certificate throws, the exception is swallowed and the certificate
			// set is empty.
			vCertificates.add(DERSequence.fromByteArray(certificado.getX509Certificate().getEncoded()));
		} catch (Exception e) {
		}
		certificates = new DERSet(vCertificates);

		// LISTA DE CRLs
		ASN1Set crls = null;

		// SignedData
		SignedData sd = new SignedData(digestAlgorithms, encapContentInfo, certificates, crls, signerInfos);
		// Wrapped as a signedData ContentInfo and encoded through BouncyCastle's CMSSignedData; an
		// IOException becomes ExcecaoCarimboPDF.
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, sd);
		CMSSignedData cms;
		try {
			cms = new CMSSignedData(contentInfo);
			return cms.getEncoded();

		} catch (IOException e) {
			throw new ExcecaoCarimboPDF("Erro ao compor assinatura: " + e.getMessage(), e);
		}
	}

	/**
	 * Monta as informacoes da assinante da mensagem que estara na assinatura no
	 * formato PKCS7/CMS
	 * 
	 * @param signatureValue
	 *            assinatura feita pelo assinante
	 * @param certificado
	 *            certificado que foi utilizado para assinatura da mensagem
	 * @param hash
	 *            hash da mensagem
	 * @return signerInfo com informacoes do assinante
	 */
	public static SignerInfo montaSignedInfo(byte[] signatureValue, X509Certificado certificado, byte[] hash) throws ExcecaoCarimboPDF {
		// Cria SignerInfo
		X509Name dnEmissor = new X509Name(true, certificado.getEmissor());
		// The signer is identified by issuer DN and serial number; the X509Name is parsed from the
		// issuer string with reverse set to true.
		SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(dnEmissor, certificado.getNumeroSerial()));

		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(AlgoritmoHash.SHA1.getOid()), new DERNull());

		// With no signed attributes, signatureValue must be an RSA signature over the digest of
		// the encapsulated content itself.
		ASN1Set authenticatedAtributes = null;

		AlgorithmIdentifier digestEncryptionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());

		SignerInfo signerInfo = new SignerInfo(sid, hashAlgorithm, authenticatedAtributes, digestEncryptionAlg, new DEROctetString(signatureValue), null);

		return signerInfo;
	}

	/**
	 * Builds the contentType (data) and messageDigest (hash) attributes that a CMS signed
	 * attribute set must contain; the caller decides what to do with the vector.
	 */
	public static ASN1EncodableVector geraMessageDigestCMS(X509Certificado certificado, byte[] hash) throws ExcecaoCarimboPDF {
		ASN1EncodableVector atributos = new ASN1EncodableVector();

		Attribute contentType = geraContentType(PKCSObjectIdentifiers.data);
		atributos.add(contentType);

		Attribute messageDigest = geraMessageDigest(hash);
		atributos.add(messageDigest);

		return atributos;
	}

	public static Attribute geraMessageDigest(byte[] hash) {
		// Single-valued attribute: the hash as an octet string inside a set.
		return new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash)));
	}

	public static Attribute geraContentType(DERObjectIdentifier oid) {
		return new Attribute(CMSAttributes.contentType, new DERSet(oid));
	}

	public Boolean isIncluirCaminho() {
		return incluirCaminho;
	}

	/**
	 * Affects later one-shot calls; the multipass path reads isIncluirCadeia from its context
	 * instead.
	 */
	public void incluirCaminho(Boolean incluirCaminho) {
		this.incluirCaminho = incluirCaminho;
	}

	public Boolean isIncluirLCR() {
		return incluirLcr;
	}

	/**
	 * Affects one-shot calls; the multipass path uses the context's isIncluirLCR.
	 */
	public void incluirCRL(Boolean incluirLcr) {
		this.incluirLcr = incluirLcr;
	}

	public Boolean isBaixarLcr() {
		return baixarLcr;
	}

	/**
	 * Read by both paths, but only when no LCR list or folder is available.
	 */
	public void setBaixarLcr(Boolean baixarLcr) {
		this.baixarLcr = baixarLcr;
	}

	public boolean isCertificarArquivo() {
		return certificarArquivo;
	}

	/**
	 * Also makes preparaDocumentoParaAssinatura refuse a document that already carries a
	 * certification.
	 */
	public void setCertificarArquivo(Boolean certificarArquivo) {
		this.certificarArquivo = certificarArquivo;
	}

	public String getCaminhoCRL() {
		return caminhoCRL;
	}

	/**
	 * A null or empty path means no folder; the next fallback is online download when baixarLcr is
	 * set.
	 */
	public void setCaminhoCRL(String caminhoCRL) {
		this.caminhoCRL = caminhoCRL;
	}

	public String getCaminhoCertificacao() {
		return caminhoCertificacao;
	}

	public void setCaminhoCertificacao(String caminhoCertificacao) {
		this.caminhoCertificacao = caminhoCertificacao;
	}

	public Integer getTipoCertificacao() {
		return tipoCertificacao;
	}

	/**
	 * Not validated here; the one-shot methods check the 0 to 3 range only when certificarArquivo
	 * is true.
	 */
	public void setTipoCertificacao(Integer tipoCertificacao) {
		this.tipoCertificacao = tipoCertificacao;
	}

	/**
	 * Filled only by the in-memory signing methods and kept until the next such call.
	 */
	public byte[] getAssinaturaMem() {
		return assinaturaMem;
	}

	public void setTextoVisivel(boolean visivel) {
		this.textoVisivel = visivel;
	}

	/**
	 * Obtem um CRL (Certificate Revocation List) para cada certificado da
	 * cadeia informada.
	 * 
	 * @return CRLs encontradas
	 */
	private List<X509CRL> obterCRLs(Certificate[] cadeia) {

		// Null array entries are skipped; each remaining certificate is wrapped and matched
		// against listaLCRs as of the current date, because the delegate turns a null date into
		// now.
		List<X509CRL> retorno = new ArrayList<X509CRL>();
		List<X509Certificado> x509Certs = new ArrayList<X509Certificado>();
		for (Certificate c : cadeia) {
			if (c != null) {
				X509Certificado x509Cert = new X509Certificado(c);
				x509Certs.add(x509Cert);
			}
		}
		retorno = obterCRLs(x509Certs, null);

		return retorno;
	}

	/**
	 * Obtem CRLs on line a partir das cadeias de certificados passadas atraves
	 * do parâmetro cadeia.
	 * 
	 * @param cadeia
	 * @return CRLs
	 * @throws ExcecaoLCR
	 */
	private List<X509CRL> obterCRLsOnLine(Certificate[] cadeia) throws ExcecaoLCR {
		// Delegates with a null date.
		return obterCRLsOnLine(cadeia, null);
	}

	private List<X509Certificado> construirCadeia(List<X509Certificado> certs, X509Certificado certEntidadeFinal) throws ExcecaoCadeia {
		// The manager is built from the candidate certificates and asked for the path ending at
		// certEntidadeFinal.
		GerenciadorCadeiaCertificacao gcc = new GerenciadorCadeiaCertificacao(certs);
		return gcc.getCadeiaCertificado(certEntidadeFinal);
	}

	private List<X509CRL> obterCRLsOnLine(Certificate[] cadeia, Date data) throws ExcecaoLCR {
		ArrayList<X509CRL> retorno = new ArrayList<X509CRL>();

		if (cadeia.length > 0) {

			// Downloads one LCR per certificate in array order; a certificate for which the
			// downloader returns null is left out. getBaixadorLCR(true) builds a fresh downloader
			// each time, sharing only the cache strategy.
			for (int i = 0; i <= cadeia.length - 1; i++) {
				X509Certificado certificado = new X509Certificado(cadeia[i]);
				X509LCR x509lcr = getBaixadorLCR(true).baixarLCR(certificado);

				if (x509lcr != null) {
					retorno.add(x509lcr.getX509crl());
				}
			}

		}

		return retorno;
	}

	/**
	 * @param certificado
	 * @param cadeia
	 * @param data
	 * @return a {@link X509LCR} do certificado informado.
	 */
	private X509LCR getLCR(X509Certificado certificado, List<X509Certificado> cadeia, Date data) {
		X509LCR lcr = null;

		// Scans listaLCRs for the LCR of certificado. isValida throws for an LCR not valid at
		// data, given the certificate's end date, and the outer catch skips that entry. With both
		// authority keys present, the first LCR whose authority key matches wins; otherwise the
		// issuer is found in cadeia and the LCR is accepted if its signature verifies with the
		// issuer's public key.
		if (this.listaLCRs != null) {
			for (X509LCR varLcr : listaLCRs) {
				try {

					varLcr.isValida(data, certificado.getDataTermino());

					if ((varLcr.getChaveDaAutoridade() == null) || (certificado.getChaveDaAutoridade() == null)) {
						X509Certificado emissor = null;
						for (X509Certificado cert : cadeia) {
							String chave = "";
							// A self-signed certificate is its own issuer, so its entity key is
							// matched; otherwise its authority key is compared with each
							// candidate's entity key.
							if (certificado.isAutoAssinado()) {
								chave = certificado.getChaveDeEntidade();
							} else {
								chave = certificado.getChaveDaAutoridade();

							}
							if (chave.equals(cert.getChaveDeEntidade())) {
								emissor = cert;
								break;
							}
						}
						// Se o mesmo período de validade associa o cert/lcr
						// pelo emissor.
						try {
							// There is no break after a match, so a later LCR that also verifies
							// replaces this one; when no issuer was found this call throws and the
							// entry is skipped.
							varLcr.getX509crl().verify(emissor.getX509Certificate().getPublicKey());
							lcr = varLcr;
						} catch (Exception e) {

						}
					} else {
						// Mesmo emissor e validade ok então associa o cert/lcr
						if (varLcr.getChaveDaAutoridade().equals(certificado.getChaveDaAutoridade())) {
							lcr = varLcr;
							break;
						}
					}
				} catch (Exception e) {

				}
			}
		}
		return lcr;
	}

	/**
	 * Obtem uma lista de CRLs para um ou mais certificados.
	 * 
	 * @param cadeia
	 * @param data
	 *            Data usada como base para verificar a validade da lcr
	 * @return LCRs
	 */
	private List<X509CRL> obterCRLs(List<X509Certificado> cadeia, Date data) {
		ArrayList<X509CRL> retorno = new ArrayList<X509CRL>();

		// A null date means now. Each certificate is looked up on its own, and one without a
		// matching LCR adds nothing, so the result can be shorter than the chain.
		if (data == null)
			data = new Date();

		for (X509Certificado cert : cadeia) {

			X509LCR lcr = getLCR(cert, cadeia, data);

			if (lcr != null) {
				retorno.add(lcr.getX509crl());
			}
		}

		return retorno;
	}

	public void setCertificadoAutenticacao(X509Certificado certificadoAutenticacao) {
		this.certificadoAutenticacao = certificadoAutenticacao;
	}

	/**
	 * Define a lista de LCRs que será utilizada.
	 * 
	 * @param listaLCRs
	 */
	public void setListaLCRs(List<X509LCR> listaLCRs) {
		// When non-empty it overrides caminhoCRL and online download in the one-shot path, and it
		// is the list getLCR searches.
		this.listaLCRs = listaLCRs;
	}

	/**
	 * Define a lista de Certificados que será utilizada como cadeia.
	 * 
	 * @param listaCertificados
	 */
	public void setListaCertificados(List<X509Certificado> listaCertificados) {
		// When non-empty it is used as the chain in the one-shot path, ahead of the repository.
		this.listaCertificados = listaCertificados;
	}

	/**
	 * Define a estratégia de cache das LCRs que forem baixadas online. Se
	 * nenhuma estratégia for definida, usa-se {@link SemCache}.
	 * 
	 * @param estrategiaDownload
	 */
	public void setEstrategiaDownload(EstrategiaDeCache<URL, X509LCR> estrategiaDownload) {
		this.estrategiaDownload = estrategiaDownload;
	}

	public EstrategiaDeCache<URL, X509LCR> getEstrategiaDownload() {
		// Lazy default: a SemCache instance, cast through the raw type, is stored on first access
		// and returned from then on.
		if (this.estrategiaDownload == null)
			this.estrategiaDownload = (EstrategiaDeCache) new SemCache();
		return this.estrategiaDownload;
	}

	private BaixadorDeLCR getBaixadorLCR(boolean forcarNovo) {
		// Reuses the stored downloader unless forcarNovo is set; a new one takes the current cache
		// strategy.
		if (baixadorDeLCR == null || forcarNovo)
			baixadorDeLCR = new BaixadorDeLCR(getEstrategiaDownload());
		return baixadorDeLCR;
	}

	/**
	 * Recupera o resultado da assinatura.
	 * 
	 * @return resultado
	 */
	public int getResultado() {
		return this.resultado;
	}

	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		// Used by the one-shot paths for both the CMS digest and the Signature algorithm name; the
		// multipass path takes the algorithm from its context.
		this.algoritmoHash = algoritmoHash;
	}

	public int getEstimativaTamanhoAssinatura() {
		return this.estimativaTamanhoAssinatura;
	}

	public void setEstimativaTamanhoAssinatura(int estimativaTamanhoAssinatura) {
		// Must be set before signing. Example: 20000 reserves 40002 hex characters, and a CMS
		// above 20000 bytes then aborts with a message suggesting to drop LCRs or the chain.
		this.estimativaTamanhoAssinatura = estimativaTamanhoAssinatura;
	}

}
