/*
 * Builds CMS signed data with keys and certificates taken from a repository. The public assinar,
 * coAssinar and contraAssinar take a CMS signing context and return a list of signed streams, one
 * per content item. A family of private helpers returns integer status codes instead, leaving the
 * signature bytes in assinaturaGerada and the cause of a failure in ultimoErro. Content up to
 * limiteMemoria goes through in-memory Bouncy Castle generators, while larger content is streamed
 * through temporary files and returned as resettable file streams. Certificates and CRLs for the
 * public paths come from gerenciadorCadeia; when a context asks for a timestamp, each signer's
 * signature value is sent to the configured PDDE and the token is appended as an unsigned
 * attribute. Entry points overwrite the shared fields algoritmoHash and attached, which the
 * generators read later, so overlapping calls on one instance see each other's settings.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.ResetFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.assinatura.AssinadorCompletoAbstract;
import br.com.seldetra.signer.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.excecoes.ExcecaoCadeiaIncompleta;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.signersdk.excecoes.ExcecaoAlgoritmosHashDiferentes;
import br.com.seldetra.signersdk.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signersdk.excecoes.ExcecaoAssinaturaInvalida;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.excecoes.ExcecaoCarimbadora;
import br.com.seldetra.signersdk.excecoes.ExcecaoCertificado;
import br.com.seldetra.signersdk.excecoes.ExcecaoChavePrivada;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoHashInvalido;
import br.com.seldetra.signersdk.excecoes.ExcecaoDestinoInvalido;
import br.com.seldetra.signersdk.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.signersdk.signer.framework.AssinadorFramework;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.cadeia.CadeiaCertificacao;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.CRLReader;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.estrategias.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCertificadoNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinador CMS: assinatura, coassinatura e contra-assinatura de conteudos.
 */
public class AssinadorCMS extends 
AssinadorCompletoAbstract implements ConfiguracaoCadeiaLCR {
	//debug
	private static String debugProperty = System.getProperty("br.com.seldetra.debug");
	/**
	 * Set once by the static block when the debug property names "signer" or "all". It only
	 * decides whether failed CRL downloads in baixarLCRDoCertificado print a stack trace.
	 */
	private static boolean debugAssinador = false;
	/**
	 * Assigned at the end of the static block, after the providers and configuration are set up.
	 * Only the path and chain setters use it, to log manager errors they do not rethrow.
	 */
	private static Logger logger;
	//constantes
	private static int FORMATO_HEX = 0;
	private static int FORMATO_BASE64 = 1;
	/**
	 * getHashOuBase64Assinatura switches on the literals 0 and 1 only, so this value falls through
	 * and returns the signature bytes unchanged.
	 */
	private static int FORMATO_BINARIO = 2;
	//atributos: gerais
	private byte[] assinaturaGerada;
	/**
	 * Read only by getHashOuBase64Assinatura. setFormatoSaida accepts only 0, 1 or 2 and leaves
	 * the value untouched otherwise.
	 */
	private int formatoSaida = FORMATO_HEX;
	//configuracao LCR e certificado
	private String caminhoLCR;
	/**
	 * Directory used in two places: as a fallback source of the chain when the repository gave
	 * none, and as the chain location handed to CRLReader together with caminhoLCR.
	 */
	private String caminhoCadeia;
	/**
	 * Read only by the integer-returning helpers; when true they append CRLs to the certificate
	 * collection before signing. The public assinar does not consult it.
	 */
	private boolean validarLCR;
	/**
	 * When true, the integer helpers put the chain into the signature and give up with -809 if no
	 * chain could be gathered. The signer's own certificate goes in either way.
	 */
	private boolean incluirCadeia;
	/**
	 * Encapsulation flag read by gerarAssinatura and gerarAssinaturaCompleta. assinar overwrites
	 * it from the context, and the SemAnexo helpers clear it for one call and then put the old
	 * value back.
	 */
	private boolean attached;
	/**
	 * When true, the integer helpers start from the repository's chain for the alias; the
	 * directory in caminhoCadeia is then never reached, because the signer certificate alone makes
	 * the list non-empty.
	 */
	private boolean usarCadeiaRepositorio;
	/**
	 * When true, the integer helpers download CRLs from distribution points. obterLCRsDaLista
	 * never returns null, so the local caminhoLCR branch only runs when this flag is false.
	 */
	private boolean obterLCROnline;
	/**
	 * Last failure seen by an integer-returning helper. Each helper clears it on entry, so after a
	 * call it either holds that call's cause or stays null, including for codes that are returned
	 * without an exception.
	 */
	private Exception ultimoErro;
	/**
	 * Created lazily with a file-backed cache by baixarLCRDoCertificado. It is separate from the
	 * downloader kept in assinadorFramework, which getBaixadorLCR returns.
	 */
	private BaixadorDeLCR baixadorLCR;
		
	/**
	 * When non-null, montarAtributos adds it as a signed signingTime attribute to every signature
	 * built afterwards.
	 */
	private Date dataAssinatura;
	/**
	 * Size threshold in bytes, 10,000,000 by default. It is compared with InputStream.available(),
	 * so a stream reporting 12,000,000 bytes takes the streaming path and one reporting 9,000,000
	 * stays in memory.
	 */
	private int limiteMemoria = 10 * 1000 * 1000;
	/**
	 * Digest name handed to every addSigner that does not take the algorithm from the context.
	 * Each public entry point replaces it with the context's algorithm.
	 */
	private String algoritmoHash = CMSSignedDataGenerator.DIGEST_SHA1;
	/**
	 * Timestamp client used by protocolarCarimbo. When it is null, any request for a timestamp
	 * fails with ExcecaoCarimbadora.
	 */
	private PDDE carimbadora;
	private boolean habilitado;
	/**
	 * Supplies the chain certificates and CRLs for assinar, coAssinar and contraAssinar. The
	 * public setters forward their paths, collections and flags to it.
	 */
	private GerenciadorCadeiaLCR gerenciadorCadeia;
	/**
	 * Holds the framework configuration (certificates, CRLs, downloader, timestamp servers) that
	 * prepararContexto, obterLCRs and the small accessors read and fill.
	 */
	private AssinadorFramework assinadorFramework = new AssinadorFramework();

	/**
	 * Runs once when the class is loaded, before any instance exists, so the provider proxy and
	 * configuration are in place before the first signature.
	 */
	static
	{
		if (debugProperty != null) {
			// A plain substring search; for example a property of "x509,signer" turns debug on,
			// and if "signer" is absent, "all" is checked next.
			debugAssinador = debugProperty.indexOf("signer") != -1;
			if (debugAssinador == false) {
				debugAssinador = debugProperty.indexOf("all") != -1;
			}
			
		}
		// Registration happens before the logger is created, so the logger is not yet available to
		// anything these two calls trigger.
		SunProviderProxy.registerProvider();
    ConfigInitializer.inicializar();  
    logger = LoggerFactory.getLogger(AssinadorCMS.class);
	}
	
	/**
	 * Private constructor; the defaults are attached output, online CRLs and the repository chain,
	 * with chain inclusion and CRL validation off.
	 */
	private AssinadorCMS(IRepositorio repositorio) {
		super(repositorio);
		// Security.addProvider does nothing and returns -1 when a provider with the same name is
		// already installed, so building many instances does not stack copies of the provider.
		Security.addProvider(new BouncyCastleProvider());
		this.validarLCR = false;
		this.incluirCadeia = false;
		this.attached = true;
		this.obterLCROnline = true;
		this.usarCadeiaRepositorio = true;
		// The manager is created without a repository; only setUsarCadeiaRepositorio(true) hands
		// it this.repository, since the constructor sets the flag field directly.
		this.gerenciadorCadeia = new GerenciadorCadeiaLCR();
	}

	/**
	 * Define se as LCRs da cadeia serao incluidas na assinatura.
	 * Por padrao as LCRs nao sao incluidas.
	 */
	@SuppressWarnings("unused")
	private void setValidarLCR(boolean validar) {
		// Writes the same field as setVerificarLCR, so the two setters are interchangeable.
		this.validarLCR = validar;
	}

	/**
	 * O limite de memoria indica a partir de qual tamanho o conteudo e processado por meio de arquivos temporarios
	 * em disco.
	 * <br>
	 * Por padrao o tamanho e definido em 10.000.000 bytes.
	 * 
	 * @return limite em bytes
	 */
	@SuppressWarnings("unused")
	private int getLimiteMemoria() {
		// Returns the threshold that coAssinar, contraAssinar and aplicarCarimbo compare with
		// available().
		return limiteMemoria;
	}

	/**
	 * O limite de memoria indica a partir de qual tamanho o conteudo e processado por meio de arquivos temporarios
	 * em disco.
	 * 
	 * <br>
	 * Por padrao o tamanho e definido em 10.000.000 bytes.
	 */
	private void setLimiteMemoria(int limite) {
		// No range check is made: with 0 every stream that reports at least one available byte
		// goes through the temporary-file path, and a negative value does the same even for
		// streams reporting nothing.
		this.limiteMemoria = limite;
	}

	/**
	 * Define se as LCRs da cadeia serao incluidas na assinatura.
	 * Por padrao as LCRs nao sao incluidas.
	 */
	private void setVerificarLCR(boolean verificar) {
		// Same effect as setValidarLCR; the flag only matters to the integer-returning helpers.
		this.validarLCR = verificar;
	}
	
	/**
	 * <p>
	 * Determina se a assinatura gerada deve ou nao conter a cadeia de certificados do assinante.
	 * </p>
	 * 
	 * @param incluirCadeia
	 */
	private void setIncluirCadeia(boolean incluirCadeia) {
		// Same field as setIncluirCadeiaFlag; both only affect the integer-returning helpers.
		this.incluirCadeia = incluirCadeia;
	}
	
	/**
	 * <p>
	 * Determina se a assinatura gerada deve ou nao conter a cadeia de certificados do assinante.
	 * </p>
	 * 
	 * @param incluirCadeia
	 */
	private void setIncluirCadeiaFlag(boolean incluirCadeia) {
		// Identical in effect to setIncluirCadeia.
		this.incluirCadeia = incluirCadeia;
	}
	
	
	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao buscar automaticamente a cadeia do repositorio informado.
	 * </p>
	 * 
	 * @return true indica se a aplicacao deve buscar automaticamente a cadeia.
	 * A configuracao padrao e true.
	 */
	@SuppressWarnings("unused")
	private boolean isUsarCadeiaRepositorio() {
		// isUsarCadeiaRepositorio, isBuscarCadeia and isAplicarCadeia all read this one field.
		return usarCadeiaRepositorio;
	}

	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao buscar automaticamente a cadeia do repositorio informado.
	 * </p>
	 * 
	 * @return true indica se a aplicacao deve buscar automaticamente a cadeia.
	 * A configuracao padrao e true.
	 */
	@SuppressWarnings("unused")
	private boolean isBuscarCadeia() {
		// Same value as isUsarCadeiaRepositorio.
		return usarCadeiaRepositorio;
	}

	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao buscar automaticamente a cadeia do repositorio informado.
	 * </p>
	 * 
	 * @return true indica se a aplicacao deve buscar automaticamente a cadeia.
	 * A configuracao padrao e true.
	 */
	@SuppressWarnings("unused")
	private boolean isAplicarCadeia() {
		// Same value as isUsarCadeiaRepositorio.
		return usarCadeiaRepositorio;
	}
	
	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao buscar a cadeia do repositorio automaticamente.
	 * </p>
	 * 
	 * @param usarCadeiaRepositorio Indica se a aplicacao deve buscar automaticamente a cadeia.
	 * A configuracao padrao é true.
	 */
	private void setUsarCadeiaRepositorio(boolean usarCadeiaRepositorio) {
		this.usarCadeiaRepositorio = usarCadeiaRepositorio;
		// Only enabling pushes the repository into the manager; disabling changes the local flag
		// and leaves whatever repository the manager already holds.
		if(usarCadeiaRepositorio) this.gerenciadorCadeia.setRepositorio(this.repositorio);
	}
		
	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao obter a LCR Online automaticamente a partir do endereco configurado no certificado.
	 * </p>
	 * 
	 * @return true  A aplicacao deve obter a LCR automaticamente.
	 * <br>O valor padrao e True.
	 */
	@SuppressWarnings("unused")
	private boolean isObterLCROnline() {
		// Reads the local flag used by the integer helpers, not the manager's flag that the public
		// setObterLCROnline sets.
		return obterLCROnline;
	}

	/**
	 * <p>
	 * Indica se a aplicacao deve ou nao obter a LCR Online automaticamente a partir do endereco configurado no certificado.
	 * </p>
	 * 
	 * @return true  A aplicacao deve obter a LCR automaticamente.
	 * <br>O valor padrao e True.
	 */
	@SuppressWarnings("unused")
	private boolean isBaixarLCR() {
		// Same value as isObterLCROnline.
		return obterLCROnline;
	}
	
	/**
	 * <p>
	 * Controla se a LCR deve ser obtida de um endereco online.
	 * </p>
	 * 
	 * @param obterLCROnline A aplicacao deve obter a LCR automaticamente. O valor padrao e True.
	 */
	private void setObterLCROnlineFlag(boolean obterLCROnline) {
		// Changes only the local flag; gerenciadorCadeia keeps its own setting.
		this.obterLCROnline = obterLCROnline;
	}
	
	/**
	 * <p>
	 * Controla se a LCR deve ser obtida de um endereco online.
	 * </p>
	 * 
	 * @param obterLCROnline A aplicacao deve obter a LCR automaticamente. O valor padrao e True.
	 */
	private void setBaixarLCRFlag(boolean obterLCROnline) {
		// Identical in effect to setObterLCROnlineFlag.
		this.obterLCROnline = obterLCROnline;
	}
	
	/**<p>
	 * Assina os conteudos do contexto informado.<p>
	 * @return Lista de assinaturas CMS
	 *
	 * @throws ExcecaoCMS Quando houver complicacao no processo de assinatura CMS.
	 */
	public List<InputStream> assinar(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS 
	{
		// Holds the signed stream for the current item; it is replaced on each pass and added to
		// the result list at the end of the pass.
		InputStream resultado = null;		
		try
		{
			// Any other context type is rejected before any key, chain or CRL is touched.
			if(!(contexto instanceof ContextoAssinaturaCMS)) throw new ExcecaoCMS("Tipo de Contexto de assinatura inv\u00e1lido");

			ContextoAssinaturaCMS contextoCMS = (ContextoAssinaturaCMS)contexto;
			// In the two hash modes the supplied hashes are checked against the algorithm first; a
			// mismatch surfaces as ExcecaoConteudoHashInvalido and is rethrown as ExcecaoCMS.
			if(contextoCMS.getTipoAssinatura() != ContentMode.CONTEUDO) contextoCMS.verificaConteudosHash();
			
			// These fields outlive the call, so integer helpers used later on this instance sign
			// with this context's algorithm and attached setting.
			this.algoritmoHash = contextoCMS.getAlgoritmoHashString();
			this.attached = contextoCMS.isAttached();			

			List<InputStream> listaAssinaturas = new ArrayList<InputStream>();			

			// Chain and CRLs are fetched once and shared by every item in the batch; the HashSets
			// drop repeated entries.
			HashSet<X509Certificate> certificados = new HashSet<X509Certificate>(this.gerenciadorCadeia.obterCadeia(contextoCMS));
			HashSet<X509CRL> crls = new HashSet<X509CRL>(this.gerenciadorCadeia.obterLCRs(contextoCMS));

			int indice = 0;
			// The index follows the order of the handlers, so getNomeDeArquivo(indice) returns the
			// name belonging to the same item.
			for(FileHandlerOutputStream streamConteudoAssinar : contextoCMS.getConteudosAsFileHandler())
			{

				
				// Handlers not held in memory are streamed through assinarConteudo into a
				// temporary file; in-memory items are read into a byte array and signed with the
				// non-streaming generator.
				if(streamConteudoAssinar.isInMemory() == false)
				{
					InputStream streamConteudoEntrada = streamConteudoAssinar.getInputStream();
					resultado = assinarConteudo(
							contextoCMS, 
							streamConteudoEntrada, 
							certificados,
							crls,
							indice);
				}
				else
				{
					// gerarAssinatura wants one mixed list, because a Collection CertStore accepts
					// certificates and CRLs together.
					ArrayList<Object> certificadosLCR = new ArrayList<Object>();
				
					certificadosLCR.addAll(certificados);
					certificadosLCR.addAll(crls);
					// This path reads this.algoritmoHash and this.attached set above; in HASH mode
					// the output becomes digestedData without default attributes, and
					// CONTEUDO_POR_HASH turns attached off for that one call.
					CMSSignedData assinatura = 
							gerarAssinatura(
									this.repositorio.getAlias(contextoCMS.getCertificado()), 
									IOUtils.toByteArray(streamConteudoAssinar.getInputStream()), 
									contextoCMS.getNomeDeArquivo(indice),
									contextoCMS.getComentario(),
									certificadosLCR, 
									contextoCMS.getTipoAssinatura());
					// The encoded structure is wrapped so both branches hand back an InputStream,
					// letting aplicarCarimbo treat them alike.
					resultado = new ByteArrayInputStream(assinatura.getEncoded());
				}
				
				// The timestamp is applied after signing and replaces the stream, so the list
				// holds the stamped version.
				if(contextoCMS.isIncluirCarimbo()) resultado = aplicarCarimbo(resultado);							
				listaAssinaturas.add(resultado);
				indice ++;
			}			
						
			// One stream per item, in the order of getConteudosAsFileHandler.
			return listaAssinaturas;
		}
		catch (UnrecoverableKeyException ex)
		{
			// Each checked failure is rewrapped as ExcecaoCMS with the original as cause, so
			// callers handle a single exception type.
			throw new ExcecaoCMS("N\u00e3o foi poss\u00edvel adquirir a chave privada", ex);
		}
		catch (KeyStoreException ex)
		{
			throw new ExcecaoCMS("N\u00e3o foi poss\u00edvel carregar o KeyStore", ex);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new ExcecaoCMS("Algoritmo de Hash n\u00e3o suportado", ex);
		}
		catch (CertStoreException ex)
		{
			throw new ExcecaoCMS("N\u00e3o foi poss\u00edvel carregar o CertStore", ex);
		}
		catch (InvalidAlgorithmParameterException ex)
		{
			throw new ExcecaoCMS("Erro ao criar o parametro de cole\u00e7\u00e3o de certificados.", ex);
		}
		catch (NoSuchProviderException ex)
		{
			throw new ExcecaoCMS(ex);

		} 
		catch (CMSException ex)
		{
			throw new ExcecaoCMS(ex);
		} 
		catch (CertificateEncodingException ex)
		{
			throw new ExcecaoCMS("Certificado inv\u00e1lido",ex);
		}
		catch (InvalidKeyException ex)
		{
			throw new ExcecaoCMS(ex);
		}
		catch (SignatureException ex)
		{
			throw new ExcecaoCMS(ex);
		}
		catch (ExcecaoX509UtilCalcularHash ex)
		{
			throw new ExcecaoCMS("Erro ao calcular o Hash do documento original", ex);
		} 
		catch (CRLException ex)
		{
			throw new ExcecaoCMS("Erro ao criar o store de LCRs",ex);
		}
		catch (ExcecaoCarimboInvalido ex)
		{
			throw new ExcecaoCMS("Carimbo inv\u00e1lido",ex);
		}
		catch (ExcecaoCarimboTSTInfoInvalido ex)
		{
			throw new ExcecaoCMS("TSTInfo da carimbadora \u00e9 inv\u00e1lido",ex);
		}
		catch (ExcecaoCarimboAssinaturaInvalida ex
				)
		{
			throw new ExcecaoCMS("Carimbo inv\u00e1lido",ex);
		}
		catch (ExcecaoCarimboSemCertificado ex)
		{
			throw new ExcecaoCMS("Carimbo sem certificado",ex);
		}
		catch (ExcecaoX509 ex)
		{
			throw new ExcecaoCMS(ex);
		}
		catch (ExcecaoConteudoHashInvalido e) {
			throw new ExcecaoCMS("Conte\u00fado do hash \u00e9 inconpat\u00edvel com o algoritmo de hash", e);
		} catch (IOException e) {
			throw new ExcecaoCMS("Carimbo sem certificado",e);
		} catch (IllegalArgumentException e) {
			throw new ExcecaoCMS("Carimbo sem certificado",e);
		} catch (ExcecaoSenhaInvalida e) {
			throw new ExcecaoCMS("Senha inv\u00e1lido",e);
		} catch (ExcecaoChavePrivada e) {
			throw new ExcecaoCMS("Erro ao acessar a chave privada",e);
		} catch (ExcecaoCarimbadora e) {
			throw new ExcecaoCMS("Erro ao configurar a carimbadora",e);
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoCMS(e);
		}
	}
	
	private ContextoAssinaturaCMSFramework prepararContexto(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS
	{
		// Only the framework context type is accepted; the certificate must be present before
		// anything else is derived from it.
		if(!(contexto instanceof ContextoAssinaturaCMSFramework)) throw new ExcecaoCMS("Informa\u00e7\u00f5es n\u00e3o s\u00e3o para assinatura CMS");
		ContextoAssinaturaCMSFramework contextoCMS = (ContextoAssinaturaCMSFramework)contexto;
		X509Certificado certificanteX509;
		if ((certificanteX509 = contextoCMS.getCertificado()) == null) throw new ExcecaoCMS("Certificado do signat\u00e1rio ausente");
		
		// With no algorithm set, the digest is taken from the signature algorithm OID of the
		// signer's certificate through AlgoritmoCifragem.
		if(contextoCMS.getAlgoritmoHash() == null) contextoCMS.setAlgoritmoHash(AlgoritmoCifragem.getAlgoritmo(certificanteX509.getAlgoritmoDeAssinaturaOID()).getAlgoritmoHash());
		// obterCadeia returns the chain without the signer, so the signer is appended last to form
		// the full list used for certificates and CRLs.
		List<X509Certificado> cadeiaCertificados = this.obterCadeia(certificanteX509);
		cadeiaCertificados.add(certificanteX509);
		// addAll accumulates into the configuration's set; nothing here clears it, so repeated
		// calls on one instance keep earlier certificates.
		this.assinadorFramework.getConfiguracoesAssinador().getCertificados().addAll(cadeiaCertificados); 
		List<X509LCR> lcrsAssinatura = obterLCRs(cadeiaCertificados);
		// Unlike the certificates, the CRL list is replaced on each call.
		this.assinadorFramework.getConfiguracoesAssinador().setLcrs(lcrsAssinatura);
		return contextoCMS;
	}
	
	private void setLcrsAssinador(List<X509LCR> listaLcr)
	{
		this.assinadorFramework.getConfiguracoesAssinador().setLcrs(listaLcr);	
	}

	private List<X509LCR> obterLCRs(List<X509Certificado> listaDeCertificados)
	{
		// Configured CRLs come first, followed by downloaded ones; nothing removes a downloaded
		// CRL that is also configured.
		List<X509LCR> listaFinal = new ArrayList<X509LCR>();
		
		// A configuration with no CRL set yields null here and is treated as empty.
		if (this.getLcrsConfiguradas() != null)
		{
			listaFinal.addAll(this.getLcrsConfiguradas());
		}
		
		// Without a downloader in the framework configuration, only the configured CRLs are
		// returned.
		if (this.getBaixadorLCR() != null)
		{
			for (X509Certificado certificado : listaDeCertificados)
			{
				// A self-signed certificate is skipped and no download is attempted for it.
				if (certificado.isAutoAssinado()) continue;
				try
				{
					// One CRL is taken per remaining certificate, so a chain of signer,
					// intermediate and self-signed root asks for two CRLs.
					X509LCR lcrExtraida = this.getBaixadorLCR().baixarLCR(certificado);
					listaFinal.add(lcrExtraida);
				}
				catch (ExcecaoLCRCaminhoInvalido e)
				{
					// A failure for one certificate is printed and skipped, so the others still
					// get their CRL and the list can be shorter than the chain.
					e.printStackTrace();
				}
				catch (ExcecaoLCRNaoDefinida e)
				{
					e.printStackTrace();
				}
			}
			
		}
		// May be empty when nothing is configured and no download succeeded.
		return listaFinal;
	}
	
	private Set<X509LCR> getLcrsConfiguradas()
	{
		// The framework configuration's CRL set, possibly null; obterLCRs guards against that.
		return this.assinadorFramework.getConfiguracoesAssinador().getLcrs();
	}

	private void setCertificadosAssinador(List<X509Certificado> cadeiaCertificados)
	{
		// Adds to the configuration's certificate set without clearing it, the same way
		// prepararContexto does.
		this.assinadorFramework.getConfiguracoesAssinador().getCertificados().addAll(cadeiaCertificados); 
		
	}

	private List<X509Certificado> obterCadeia(X509Certificado certificado) throws ExcecaoCMS
	{
		// Stays null when every repository lookup fails, which leads to the exception at the end.
		List cadeiaCompleta = null;
		// No chain can be built without a repository, so this fails before the issuer name is
		// parsed.
		if(this.repositorio == null) throw new ExcecaoCMS("Reposit\u00f3rio ausente");
		
		// The issuer is rebuilt from the encoded principal so the SignerId matches byte for byte
		// what BaseSDKUtils compares against.
		X500Name issuerX500Name = X500Name.getInstance(certificado.getX509Certificate().getIssuerX500Principal().getEncoded());
		SignerId signerId = new SignerId(issuerX500Name, certificado.getNumeroSerial());
		try 
		{
			// First attempt: the repository's own chain for the certificate, narrowed by
			// BaseSDKUtils to the path belonging to this signer.
			cadeiaCompleta = this.repositorio.getCadeiaCertificacao(certificado);
			// If this narrowing reports an incomplete chain, the catch below retries with every
			// certificate in the repository.
			cadeiaCompleta = BaseSDKUtils.getCadeiaCertificacao(signerId, cadeiaCompleta);								
		}
		catch (ExcecaoX509Repositorio e)
		{
			e.printStackTrace();
		} 
		catch (ExcecaoCadeiaIncompleta e)
		{
			try 
			{
				// Second attempt over all repository certificates; if it also fails, the error is
				// printed and cadeiaCompleta keeps its earlier value.
				cadeiaCompleta = BaseSDKUtils.getCadeiaCertificacao(signerId, this.repositorio.getTodosCertificados());
			} 
			catch (ExcecaoCadeiaIncompleta e1)
			{
				e1.printStackTrace();
			} catch (ExcecaoX509Repositorio e1) {
				e1.printStackTrace();
			} 
		}
		// The signer is dropped because prepararContexto appends it itself; remove relies on the
		// list's equals.
		if (cadeiaCompleta != null) cadeiaCompleta.remove(certificado);
		// A chain that held only the signer becomes empty here and is treated like a missing
		// chain.
		if (cadeiaCompleta != null && !cadeiaCompleta.isEmpty()) return cadeiaCompleta;
		throw new ExcecaoCMS("Cadeia de certifica\u00e7\u00e3o n\u00e3o definida");
	}

	private IRepositorio getRepositorio()
	{
		// Returns the repository inherited from the superclass, which every signing path reads its
		// keys and certificates from.
		return this.repositorio;
	}

	private InputStream assinarConteudo(
			ContextoAssinaturaCMS contextoCMS,
			InputStream streamConteudoEntrada,
			Set<X509Certificate> certificados,
			Set<X509CRL> crls,
			int indice) 
			throws CertificateEncodingException,
			CMSException, IOException, ExcecaoCertificado,
			NoSuchAlgorithmException, NoSuchProviderException,
			ExcecaoX509Repositorio, InvalidKeyException, SignatureException,
			ExcecaoAlgoritmosHashDiferentes,
			InvalidAlgorithmParameterException, CertStoreException, 
			ExcecaoX509UtilCalcularHash, CRLException 
	{
		
		// Streaming signer: certificates and CRLs are embedded, the signature is written to a
		// temporary file, and a resettable stream over that file is returned.
		CMSSignedDataStreamGenerator gerador = new CMSSignedDataStreamGenerator();
		// Both stores are built from the caller's sets without copying them, so the sets are read
		// but not changed here.
		JcaCertStore certStore = new JcaCertStore(certificados);
		JcaCRLStore crlStore = new JcaCRLStore(crls);
		gerador.addCertificates(certStore);
		gerador.addCRLs(crlStore);
		
		ASN1ObjectIdentifier contentTypeDados;
		ASN1ObjectIdentifier contentTypeSig;
		byte[] hash = null;
		
		// The mode picks the content type and whether a precomputed digest goes into the signed
		// attributes; any other mode falls back to plain data.
		switch(contextoCMS.getTipoAssinatura())
		{			  
			case HASH : 
				// In HASH mode the stream's bytes are the digest itself; they become the
				// messageDigest attribute and the content type is digestedData.
				hash = IOUtils.toByteArray(streamConteudoEntrada);
				contentTypeDados = ContentInfo.digestedData;
				contentTypeSig = PKCSObjectIdentifiers.digestedData;
				break;
				
			case CONTEUDO : 
				contentTypeDados = ContentInfo.data;
				contentTypeSig = PKCSObjectIdentifiers.data;
				break;
				
			case CONTEUDO_POR_HASH : 
				// The digest is computed here with the context's algorithm and supplied as
				// messageDigest, so the signature is made over an external hash.
				hash = X509Util.calcularHash(contextoCMS.getAlgoritmoHash(), streamConteudoEntrada);
				contentTypeDados = ContentInfo.data;
				contentTypeSig = PKCSObjectIdentifiers.data;
				// This changes the caller's context object, so the detached setting stays on it
				// after the call.
				contextoCMS.setAttached(false);
				break;
				
			default:
				contentTypeDados = ContentInfo.data;
				contentTypeSig = PKCSObjectIdentifiers.data;
				break;
		}
		
		// messageDigest and contentType are added only when hash holds bytes; in CONTEUDO mode
		// hash is null and the generator derives them from the streamed content.
		AttributeTable atributos = montarAtributos(
				contextoCMS.getNomeDeArquivo(indice), 
				contextoCMS.getComentario(), 
				hash, 
				contentTypeDados);

		// The key is requested with a null password, so the repository must be able to release it
		// without one.
		String alias = this.repositorio.getAlias(contextoCMS.getCertificado());
		// The provider comes from the repository, and the digest name comes from the context
		// rather than this.algoritmoHash.
		gerador.addSigner(
				this.repositorio.getChavePrivada(alias, null), 
				contextoCMS.getCertificado().getX509Certificate(),
				contextoCMS.getAlgoritmoHashString(), 
				atributos, 
				null,
				this.repositorio.getProvider());
		
		// Buffered so IOUtils.copyLarge reads the input in larger blocks.
		BufferedInputStream bufferInput = new BufferedInputStream(streamConteudoEntrada);
				
		// The output goes to disk, so the signed structure never has to fit in memory whatever the
		// content size.
		File arquivoTempAssinatura = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
		FileOutputStream fileStream = new FileOutputStream(arquivoTempAssinatura);
		try
		{
			// The attached flag decides whether the content bytes are written inside the
			// structure; bytes copied through the returned stream are digested either way.
			OutputStream assinaturaGerada = gerador.open(
					contentTypeSig,
					fileStream,
					contextoCMS.isAttached());

			// Everything left in the input passes through the generator stream, which writes and
			// digests it.
			IOUtils.copyLarge(bufferInput, assinaturaGerada);
			// Closing the generator stream writes the signer infos; it must happen before the file
			// stream closes in the finally block, or the file would be cut short.
			assinaturaGerada.close();
		}
		finally
		{
			// Both the output file and the caller's input stream are closed, so the caller cannot
			// reuse its stream afterwards.
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(bufferInput);
		}
		// A resettable file stream lets aplicarCarimbo and coAssinarConteudo rewind and read the
		// signature a second time.
		return new ResetFileInputStream(arquivoTempAssinatura);

	
	}

	/**
	 * Coassinar um documento ja existente.<p>
	 * @return Lista de assinaturas CMS
	 *
	 * @throws ExcecaoCMS Quando houver complicacao no processo de assinatura.
	 * 
	 * <pre>
	 * aplicacao: Inclui uma nova assinatura do certificado atraves de uma assinatura já existente.  
	 *  
	 * </pre>
	 */
	public List<InputStream> coAssinar(ContextoAssinaturaAbstract contexto) throws ExcecaoCMS
	{		
		// Stays null for a context that is not ContextoAssinaturaCMS, so such a call returns null
		// rather than an empty list.
		List<InputStream> listaAssinaturas = null;		
		try
		{
			// Only the algorithm is copied from the context; this.attached keeps its previous
			// value for the in-memory path.
			if ( contexto instanceof ContextoAssinaturaCMS)
			{
				// Read later by gerarAssinaturaCompleta for the new signer's digest.
				this.algoritmoHash = ((ContextoAssinaturaCMS)contexto).getAlgoritmoHashString();
				listaAssinaturas = new ArrayList<InputStream>();
				int indice = 0;
				for(FileHandlerOutputStream streamConteudoAssinar : ((ContextoAssinaturaCMS) contexto).getConteudosAsFileHandler())
				{
					// Above the threshold the existing signature is co-signed by streaming; for
					// example, 12,000,000 available bytes against the default 10,000,000 limit
					// selects coAssinarConteudo.
					if(streamConteudoAssinar.getInputStream().available() > limiteMemoria)
					{
						streamConteudoAssinar.getInputStream();
						listaAssinaturas.add(coAssinarConteudo((ContextoAssinaturaCMS)contexto, indice));
					}
					else
					{
						byte[] hash = null;
						// The hash for this item is optional; a missing list, a wrong index or a
						// wrong type all leave it null without stopping the loop.
						try{hash = (byte[]) ((ContextoAssinaturaCMS) contexto).getHashes().get(indice);}catch (Exception e) {}
						// If the bytes are not a CMS signature, assinarBytesCompleto signs them as
						// new plain content instead of adding a signer to them.
						int codigoIncluido = assinarBytesCompleto(
								IOUtils.toByteArray(streamConteudoAssinar.getInputStream()),
								((ContextoAssinaturaCMS) contexto).getComentario(),
								this.repositorio.getAlias(contexto.getCertificado()),
								hash,
								((ContextoAssinaturaCMS) contexto).isIncluirCarimbo());
						// Status 1 means success, with the result left in assinaturaGerada; any
						// other code becomes ExcecaoSigner built from ultimoErro, which can be
						// null for codes returned without an exception.
						if ( codigoIncluido == 1)
						{
							listaAssinaturas.add(new ByteArrayInputStream(this.assinaturaGerada));
						}
						else
						{
							throw new ExcecaoSigner(getUltimoErro());
						}
					}
					
					indice ++;
				}
					
			}
			
			// One stream per item for CMS contexts; null otherwise.
			return listaAssinaturas;
			
		}
		catch (NullPointerException e)
		{
			// Any NullPointerException raised in the loop is reported with the attached-document
			// message, including the one caused by a detached input in coAssinarConteudo.
			throw new ExcecaoCMS("Documento deve ser uma assinatura Attached", e.getCause());
		}
		catch (CMSException e)
		{
			throw new ExcecaoCMS("Documento inv\u00e1lido", e);
		}
		catch (ExcecaoX509Repositorio e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (IOException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoSigner e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoCadeia e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoLCR e)
		{
			throw new ExcecaoCMS(e);
		}
	}
	
	private InputStream coAssinarConteudo(
			ContextoAssinaturaCMS contextoCMS,
			int indice) 
			throws CMSException, 
					IOException, 
					ExcecaoCadeia, 
					ExcecaoLCR, 
					ExcecaoSigner
	{
		
		// The existing signature is read with the streaming parser so its encapsulated content can
		// be copied out without loading the whole structure.
		CMSSignedDataParser parser = new CMSSignedDataParser(contextoCMS.getConteudo(indice));
		// When the input carries no encapsulated content, getSignedContent() returns null and the
		// NullPointerException surfaces in coAssinar.
		FileHandlerOutputStream fileHandler = SignerUtil.getFileHandler(parser.getSignedContent().getContentStream());
		Store certStoreArquivo = parser.getCertificates();
		Store crlStoreArquivo = parser.getCRLs();
		// getMatches(null) returns every certificate and CRL already embedded in the signature.
		Collection certificadosArquivo = certStoreArquivo.getMatches(null);
		Collection crlsArquivo = crlStoreArquivo.getMatches(null);
		
		// Chain and CRLs from the manager are merged with those already embedded, so the new
		// structure keeps the existing ones.
		Collection<X509Certificate> certificadosCadeia = this.gerenciadorCadeia.obterCadeia(contextoCMS);
		Collection<X509CRL> crlsCadeia = this.gerenciadorCadeia.obterLCRs(contextoCMS);

		certificadosCadeia.addAll(certificadosArquivo);
		crlsCadeia.addAll(crlsArquivo);
		
		// The existing signers are read now so they can be joined with the new signer after the
		// content has been signed again.
		Collection<SignerInformation> assinantesExistentes = parser.getSignerInfos().getSigners();		
		InputStream streamAssinaturaCMS = null;
		CMSSignedDataParser assinatura;
		try
		{
			// A clone is changed instead of the caller's context, so the new content, single name
			// and attached setting do not leak back.
			ContextoAssinaturaCMS contextoParaAssinatura = (ContextoAssinaturaCMS)contextoCMS.clone();
			contextoParaAssinatura.setConteudo(fileHandler.getInputStream());
			contextoParaAssinatura.setNomeDeArquivos(Arrays.asList(new String[]{contextoCMS.getNomeDeArquivo(indice)}));
			// Attached is forced so the new signature carries the content, which replaceSigners
			// copies into the final file.
			contextoParaAssinatura.setAttached(true);

			// Index 0 because the clone holds a single file name; the merged collections are
			// copied into fresh sets for the generator.
			streamAssinaturaCMS = 
			assinarConteudo(
					contextoParaAssinatura, 
					fileHandler.getInputStream(), 
					new HashSet<X509Certificate>(certificadosCadeia),
					new HashSet<X509CRL>(crlsCadeia),
					0);
			
			// Stamping happens before the old signers are merged, so only the new signer receives
			// a timestamp.
			if(contextoCMS.isIncluirCarimbo()) streamAssinaturaCMS = aplicarCarimbo(streamAssinaturaCMS);		
			
			// The result is parsed again only to collect its signer infos.
			assinatura = new CMSSignedDataParser(streamAssinaturaCMS);
			// The streaming parser exposes signer infos only after the signed content has been
			// read, so drain() consumes it first.
			assinatura.getSignedContent().drain();
		} 
		catch (Exception e)
		{
			// On any failure every open stream and the parser are closed, and the cause is
			// rethrown as ExcecaoSigner.
			IOUtils.closeQuietly(streamAssinaturaCMS);
			fileHandler.closeQuietly();
			try { parser.close(); } catch (IOException ex) {}
			throw new ExcecaoSigner(e);
		}
		
		File arquivoTempAssinatura = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
		FileOutputStream fileStream = new FileOutputStream(arquivoTempAssinatura);

				
		// The new signers are added after the existing ones, so the original signers keep their
		// order in front.
		assinantesExistentes.addAll(assinatura.getSignerInfos().getSigners());
		
		SignerInformationStore assinantesInformationStore = new SignerInformationStore(assinantesExistentes);
		// The stream was consumed by the parser above; both possible result types, the resettable
		// file stream and the byte array stream, support reset.
		streamAssinaturaCMS.reset();
		// Copies the new signature (content plus merged certificates) into a temporary file,
		// swapping its signer set for old plus new.
		CMSSignedDataParser.replaceSigners(
				streamAssinaturaCMS, 
				assinantesInformationStore, 
				fileStream);
		IOUtils.closeQuietly(streamAssinaturaCMS);

		// Everything opened here is closed before returning; only the new temporary file stays
		// open, through the returned stream.
		fileStream.close();
		fileHandler.closeQuietly();
		parser.close();
		
		// The caller receives a resettable stream over the co-signed file.
		return new ResetFileInputStream(arquivoTempAssinatura);		
	}
	
	/**<p>
	 * Contra Assinar uma assinatura ja existente.<p>
	 * @return Lista de assinaturas CMS
	 *
	 * @throws ExcecaoSigner Quando houver complicacao no processo de assinatura.
	 * 
	 * <pre>
	 * aplicacao: Inclui em cada assinante do arquivo assinado uma contra-assinatura do certificado do contexto.   
	 *  
	 * </pre>
	 */
	public List<InputStream> contraAssinar(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner
	{
		// A context that is not ContextoAssinaturaCMS falls through and returns this empty list.
		List<InputStream> listaDadosAssinados = new ArrayList<InputStream>();			
		try
		{
			if ( contexto instanceof ContextoAssinaturaCMS)
			{
				ContextoAssinaturaCMS contextoCMS = (ContextoAssinaturaCMS)contexto;

				// contraAssinarDados signs with this field, while the streaming path takes the
				// algorithm from the context instead.
				this.algoritmoHash = contextoCMS.getAlgoritmoHashString();	
				
				ArrayList<Object> certificadosLCR = new ArrayList<Object>();
				// Chain and CRLs are gathered once for the batch; the sets feed the streaming path
				// and the mixed list feeds the in-memory path.
				HashSet<X509Certificate> certificados = new HashSet<X509Certificate>(this.gerenciadorCadeia.obterCadeia(contextoCMS));
				HashSet<X509CRL> crls = new HashSet<X509CRL>(this.gerenciadorCadeia.obterLCRs(contextoCMS));
				
				certificadosLCR.addAll(certificados);
				certificadosLCR.addAll(crls);

				// Each item is an existing signature; every one of its signers receives a
				// counter-signature.
				for(int indice = 0; indice < contextoCMS.getConteudoDoLote().size(); indice ++)
				{
					// Large inputs, for example 15,000,000 available bytes against a 10,000,000
					// limit, are counter-signed by streaming through temporary files.
					if( contextoCMS.getConteudo(indice).available() > this.limiteMemoria)
					{
						listaDadosAssinados.add(contraAssinarConteudo(contextoCMS, certificados, crls, indice));
					}
					else
					{
						// The whole signature is parsed into memory, counter-signed and then
						// encoded back to bytes.
						CMSSignedData assinatura = contraAssinarDados(
								new CMSSignedData(contextoCMS.getConteudo(indice)), 
								contextoCMS.getCertificado(), 
								certificadosLCR,
								contextoCMS.isIncluirCarimbo());
						// The encoded result is wrapped so both branches return an InputStream.
						listaDadosAssinados.add(new ByteArrayInputStream(assinatura.getEncoded()));				
					} 
				} 
			}
			
			
			return listaDadosAssinados;
					
		}
		catch (CMSException e)
		{
			// CMSException keeps the broader ExcecaoSigner type, while the other failures are
			// wrapped as ExcecaoCMS.
			throw new ExcecaoSigner(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (CertStoreException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (CertificateEncodingException e)
		{
			throw new ExcecaoCMS("Erro ao carregar a Cadeia ou as LCR", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (CRLException e)
		{
			throw new ExcecaoCMS("Erro ao criar o store de LCRs",e);
		}
		catch (ExcecaoCarimboInvalido e)
		{
			throw new ExcecaoCMS("Carimbo inv\u00e1lido",e);
		}
		catch (ExcecaoCarimboTSTInfoInvalido e)
		{
			throw new ExcecaoCMS("TSTInfo inv\u00e1lido",e);
		}
		catch (ExcecaoCarimboAssinaturaInvalida e)
		{
			throw new ExcecaoCMS("Carimbo inv\u00e1lido",e);
		}
		catch (ExcecaoCarimboSemCertificado e)
		{
			throw new ExcecaoCMS("Carimbo sem certificado",e);
		}
		catch (ExcecaoCadeia e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoLCR e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoX509Repositorio e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (IOException e)
		{
			throw new ExcecaoCMS(e);
		}
		catch (ExcecaoChavePrivada e)
		{
			throw new ExcecaoCMS(e);
		}
	}

	private CMSSignedData contraAssinarDados(	
			CMSSignedData assinaturaAnterior,
			X509Certificado certificado,
			ArrayList certificadosLCR,
			boolean incluirCarimbo) throws NoSuchProviderException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			CertStoreException, CMSException, ExcecaoX509Repositorio,
			ExcecaoChavePrivada, ExcecaoCarimboInvalido,
			ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida,
			ExcecaoCarimboSemCertificado, ExcecaoCarimbadora{

		
		// Every signer of the previous signature gets a counter-signature from the context
		// certificate, optionally stamped, stored as an unsigned attribute of that signer.
		Collection<SignerInformation> contra_signers = new ArrayList<SignerInformation>();
		CMSSignedDataGenerator assinatura_gerador = new CMSSignedDataGenerator();
		// The chain and CRL collection also goes into the generator, although the final
		// certificate set is rebuilt below.
		assinatura_gerador.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certificadosLCR)));

		String alias = repositorio.getAlias(certificado);
		// Provider and key are both looked up by alias; a missing key stops the counter-signature
		// before any signer is processed.
		Provider provedor = this.repositorio.getProvider(alias);
		PrivateKey chavePrivada = this.repositorio.getChavePrivada(alias, null);
		// A null key is reported as ExcecaoChavePrivada rather than failing later inside the
		// generator.
		if (chavePrivada == null) throw new ExcecaoChavePrivada();

		// One signer is registered, so each generateCounterSigners call below yields exactly one
		// counter-signature.
		assinatura_gerador.addSigner(chavePrivada, certificado.getX509Certificate(),this.algoritmoHash );
		Collection<?> signers = assinaturaAnterior.getSignerInfos().getSigners();
		Iterator<?> it = signers.iterator();
		
		ArrayList<SignerInformation> listaSignersCarimbados = new ArrayList<SignerInformation>();
		while (it.hasNext())
		{
			// SignerInformation objects are immutable, so each changed signer is gathered into a
			// new list.
			SignerInformation signer = (SignerInformation) it.next();
			// The counter-signature is made over the existing signer's signature value, not over
			// the content.
			SignerInformationStore contraCarimbos = assinatura_gerador.generateCounterSigners(signer, provedor);
			if(incluirCarimbo){
				// The first and only counter-signer is taken, because a single signer was
				// registered above.
				SignerInformation assinaturaCarimbada = (SignerInformation) contraCarimbos.getSigners().iterator().next();
				
				// The timestamp covers the counter-signature's own signature value, and the token
				// is stored on the counter-signer, not on the outer signer.
				byte[] resultadoCarimbo = protocolarCarimbo(assinaturaCarimbada.getSignature());
				assinaturaCarimbada = adicionarCarimbo(assinaturaCarimbada, resultadoCarimbo);
				contraCarimbos = new SignerInformationStore(Arrays.asList(new SignerInformation[]{assinaturaCarimbada}));
			}
			// Returns a new SignerInformation carrying the countersignature attribute; the
			// original signature value is unchanged.
			signer = SignerInformation.addCounterSigners(signer, contraCarimbos);
			listaSignersCarimbados.add(signer);
		}
		
		SignerInformationStore signers_store = new SignerInformationStore(listaSignersCarimbados);
		
		//Adiciona os Certificados e CRLs da assinatura anterior aos da contra assinatura
		HashSet<Object> fullCertificados = new HashSet<Object>();
        // The new chain and CRLs are unioned with those already embedded; the HashSet drops
        // entries that compare equal.
        fullCertificados.addAll(certificadosLCR);
        // The previous signature's certificates and CRLs are read through the "BC" provider, which
        // the constructor registers.
        CertStore certStore = assinaturaAnterior.getCertificatesAndCRLs("Collection", "BC");
        		        
        fullCertificados.addAll(certStore.getCertificates(new X509CertSelector()));
        fullCertificados.addAll(certStore.getCRLs(new X509CRLSelector()));

		// Certificates and CRLs are replaced first, then the signers, and each step returns a new
		// CMSSignedData.
		assinaturaAnterior = CMSSignedData.replaceCertificatesAndCRLs(
                assinaturaAnterior,
                CertStore.getInstance("Collection", new CollectionCertStoreParameters(fullCertificados)));

		// The content and its digests are kept; only the signer set now holds the counter-signed
		// signers.
		assinaturaAnterior = CMSSignedData.replaceSigners(assinaturaAnterior, signers_store);
		return assinaturaAnterior;
	}
	
	private InputStream contraAssinarConteudo(ContextoAssinaturaCMS contextoCMS,
			Set<X509Certificate> certificados, Set<X509CRL> crls, int indice) 
					throws 
					CMSException, IOException, CertificateEncodingException, 
					ExcecaoX509Repositorio, IllegalArgumentException, ExcecaoAlgoritmosHashDiferentes,
					NoSuchAlgorithmException, CRLException, ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado, ExcecaoCarimbadora
	{
		
		
		// Streaming counter-signature: the input is read once for its signers and certificates,
		// then rewritten in two passes through temporary files.
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		// The batch collection is copied into a list so the item can be picked by position.
		InputStream streamAssinaturaEntrada = (InputStream)(new ArrayList<Object>(contextoCMS.getConteudoDoLote()).get(indice));
		CMSSignedDataParser parser = new CMSSignedDataParser(streamAssinaturaEntrada);
		// Drained first, because the streaming parser yields signer infos and stores only after
		// the content has been read.
		parser.getSignedContent().drain();
		Store certStoreArquivo = parser.getCertificates();
		Store crlStoreArquivo = parser.getCRLs();
		Collection auxCertificados = certStoreArquivo.getMatches(null);
		Collection auxCrls = crlStoreArquivo.getMatches(null);
		// Attribute certificates are carried over unchanged in the rewrite below.
		Store certificadosAtributosArquivo = parser.getAttributeCertificates();

		// Copies are made so the caller's sets, shared by the other items of the batch, are not
		// enlarged with this file's certificates and CRLs.
		certificados = new HashSet<X509Certificate>(certificados);
		crls = new HashSet<X509CRL>(crls);
		certificados.addAll(auxCertificados);
		crls.addAll(auxCrls);
		
		// The merged stores are used both for the generator and for the certificate rewrite of the
		// file.
		JcaCertStore certStoreMesclado = new JcaCertStore(certificados);
		JcaCRLStore crlStoreMesclado = new JcaCRLStore(crls);
		gerador.addCertificates(certStoreMesclado);
		gerador.addCRLs(crlStoreMesclado);
		
		// The key is found by alias with a null password; the provider is found by certificate,
		// unlike the in-memory path, which uses the alias.
		String alias = this.repositorio.getAlias(contextoCMS.getCertificado());
		Provider provedorAssinatura = this.repositorio.getProvider(contextoCMS.getCertificado());
		gerador.addSigner(
				this.repositorio.getChavePrivada(alias, null), 
				contextoCMS.getCertificado().getX509Certificate(), 
				contextoCMS.getAlgoritmoHashString());
		ArrayList<SignerInformation> listaSigners = new ArrayList<SignerInformation>();
		for(SignerInformation signer : (Collection<SignerInformation>) (Collection) parser.getSignerInfos().getSigners())
		{
			byte[] carimboAParsear = signer.getSignature();
			// As in contraAssinarDados, the counter-signature covers the existing signer's
			// signature value.
			SignerInformationStore contraCarimbos = gerador.generateCounterSigners(signer, provedorAssinatura);
			// A timestamp, when requested, is attached to the counter-signer before it is added to
			// its parent signer.
			if(contextoCMS.isIncluirCarimbo()){
				SignerInformation assinaturaCarimbada = (SignerInformation) contraCarimbos.getSigners().iterator().next();
				
				byte[] resultadoCarimbo = protocolarCarimbo(assinaturaCarimbada.getSignature());
				assinaturaCarimbada = adicionarCarimbo(assinaturaCarimbada, resultadoCarimbo);
				contraCarimbos = new SignerInformationStore(Arrays.asList(new SignerInformation[]{assinaturaCarimbada}));
			}
			// The returned signer is a new object holding the countersignature; the list keeps the
			// parser's order of signers.
			signer = SignerInformation.addCounterSigners(signer, contraCarimbos);
			listaSigners.add(signer);
		}
		
		SignerInformationStore signerStore = new SignerInformationStore(listaSigners);
	
		File tmpSignersTrocados = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
		FileOutputStream streamSignersTrocados = new FileOutputStream(tmpSignersTrocados);		
		// The input must support reset, because the parser consumed it and the rewrite needs to
		// read it again from the start.
		streamAssinaturaEntrada.reset();
		// First pass: same content and signers, but with the merged certificate and CRL stores,
		// written to the first temporary file.
		CMSSignedDataParser.replaceCertificatesAndCRLs(
				streamAssinaturaEntrada, 
				certStoreMesclado, 
				crlStoreMesclado, 
				certificadosAtributosArquivo, 
				streamSignersTrocados);
		IOUtils.closeQuietly(streamSignersTrocados);
		IOUtils.closeQuietly(streamAssinaturaEntrada);
		
		File tmpCertCrlTrocados = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
		FileOutputStream streamCertCRlTrocados = new FileOutputStream(tmpCertCrlTrocados);
		// Second pass reads the first temporary file back and replaces its signers with the
		// counter-signed ones.
		FileInputStream streamSignerCertCrl = new FileInputStream(tmpSignersTrocados);
		// The output keeps the certificates from the first pass and holds the new signers.
		CMSSignedDataParser.replaceSigners(streamSignerCertCrl,	signerStore, streamCertCRlTrocados);
		IOUtils.closeQuietly(streamCertCRlTrocados);
		IOUtils.closeQuietly(streamSignerCertCrl);
		
		// The intermediate file is deleted once the second pass is done; only the final file stays
		// on disk.
		tmpSignersTrocados.delete();
		// Returned as a resettable stream so later steps can rewind it.
		return new ResetFileInputStream(tmpCertCrlTrocados);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	/**
	 * Assina um arquivo do disco com um certificado do reposit&oacute;rio.
	 * 
	 * @param arquivo Caminho para o arquivo que deve ser assinado
	 * 
	 * @param diretorioSaida onde o arquivo assinado sera colocado. O nome do arquivo assinado sera o
	 * nome do arquivo de entrada + .p7s
	 * 
	 * @param propriedadeAssinatura representa a propriedade conectada a assinatura
	 * 
	 * @param aliasParcial Alias utilizado como &iacute;ndice para a chave privada do certificado
	 */
	private int assinarArquivo(
			String arquivo, 
			String diretorioSaida,
			String propriedadeAssinatura,
			String aliasParcial) 
	{

		// The file name attribute and the output name both come from this value.
		String nomeArquivo;
		try
		{			
			// Cleared so a failure from an earlier call is not reported against this one.
			this.ultimoErro = null;			
			X509Certificado certificado = this.repositorio.getCertificado(aliasParcial);
			// A missing certificate returns this code with ultimoErro left null.
			if(certificado == null) return -40117;
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			ArrayList<Object> certificadosLCR = new ArrayList<Object>();
			// The signer's certificate is always embedded, even when incluirCadeia is false.
			certificadosLCR.add(certificadoConteudo);
			
			nomeArquivo = SignerUtil.obterNomeDoArquivo(arquivo);
			// The repository chain is collected with the signer appended last; with this flag on
			// the list can never be empty.
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(aliasParcial))
				{
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				}
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			// The directory fallback only runs when usarCadeiaRepositorio is false and a non-empty
			// path is set, since otherwise the list already holds the signer.
			if(this.caminhoCadeia != null && !this.caminhoCadeia.equals("") && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			if(this.incluirCadeia)
			{
				// Reached when no chain source produced anything but the chain was asked for; the
				// file is not signed.
				if(cadeiaDeCertificados.size() == 0)
					return -809;					
				certificadosLCR.addAll(cadeiaDeCertificados);
			}
					
			// CRLs are fetched for every certificate in the chain list, which includes the signer.
			if(this.validarLCR)
			{
				List<X509CRL> crls = null;
				// Online download is tried first; single download failures only update ultimoErro,
				// and only an ExcecaoLCR from the helper aborts with -714.
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				// obterLCRsDaLista always returns a list, so the local path is only consulted when
				// online retrieval is turned off.
				if(crls== null && this.caminhoLCR != null)
				{
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)	return -712;
				}
					
				
				// With neither online retrieval nor a local path, crls stays null and the
				// signature carries no CRLs.
				if(crls != null) certificadosLCR.addAll(crls);
			}
			
			String aliasIndice = aliasParcial;
			
			// The whole file is read into memory and signed as attached or detached content
			// according to this.attached.
			CMSSignedData assinaturaGerada = gerarAssinatura(aliasIndice,
					SignerUtil.lerArquivo(arquivo), 
					nomeArquivo,
					propriedadeAssinatura, 					
					certificadosLCR, 
					ContentMode.CONTEUDO);

			// The signature is written to the output directory under the input file name plus
			// ".p7s".
			SignerUtil.escreverArquivo(assinaturaGerada, diretorioSaida,
					nomeArquivo + ".p7s");

			return 1;
		} 
		catch (KeyStoreException e)
		{
			// Each failure is stored in ultimoErro and mapped to a negative status code; 1 is the
			// only success value.
			this.ultimoErro = e;
			return -30102;
		}
		catch (FileNotFoundException e)
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			this.ultimoErro = e;
			return -30107;
		}
		catch (NoSuchAlgorithmException e){
			this.ultimoErro = e;
			return -30107;
		}
		catch (IOException e)	
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (UnrecoverableKeyException e)
		{
			this.ultimoErro = e;
			return -906;
		}
		catch (CertStoreException e)
		{
			this.ultimoErro = e;
			return -40135;
		}
		catch (CMSException e)
		{
			this.ultimoErro = e;
			// CMSException is also printed, the only case here that logs as well as storing the
			// error.
			e.printStackTrace();
			return -30128;
		}
		catch (ExcecaoDestinoInvalido e)
		{
			this.ultimoErro = e;
			return -30116;
		}		
		catch (ExcecaoArquivoVazio e)
		{
			this.ultimoErro = e;
			return -30103;
		}
		catch (NoSuchProviderException e)
		{
			this.ultimoErro = e;
			return -30107;
		}
		catch (IllegalArgumentException e)
		{
			this.ultimoErro = e;
			return -30107;
		}
		catch (ExcecaoSenhaInvalida e) {
			this.ultimoErro = e;
			return -30130;
		} 
		catch (ExcecaoChavePrivada e)
		{
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} 
		catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		}
		
	}

	/**
	 * Assina um arquivo do disco com um certificado do repositório.
	 * 
	 * @param arquivo Caminho para o arquivo que deve ser assinado
	 * 
	 * @param diretorioSaida onde o arquivo assinado sera colocado.
	 * 
	 * @param propriedadeAssinatura representa a propriedade conectada a assinatura
	 * 
	 * @param certificado certificado para indexar a chave privada
	 */
	private int assinarArquivoCertificado(
			String arquivo, 
			String diretorioSaida,
			String propriedadeAssinatura,
			X509Certificado certificado) 
	{
		try
		{
			// Alias lookup failures get their own codes here; everything else comes from
			// assinarArquivo.
			this.ultimoErro = null;
			// The alias indexes both the certificate and the private key inside assinarArquivo.
			String aliasParcial = this.repositorio.getAlias(certificado);				
			return assinarArquivo(arquivo, diretorioSaida, propriedadeAssinatura,  aliasParcial);
		}
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
	}


	/**
	 * Assina um texto utilizando um certificado especifico do repositorio.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param aliasParcial Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarTexto(
			String itextoParaAssinar, 
			String diretorioSaida, 
			String aliasParcial)
	{
		// Pure delegation; the result codes are those of assinarTextoAlias.
		return assinarTextoAlias(itextoParaAssinar, diretorioSaida, aliasParcial);
	}						
	
		
	/**
	 * Assina um texto utilizando um certificado especifico do repositorio.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param aliasIndice Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarTextoAlias(
			String itextoParaAssinar, 
			String diretorioSaida, 
			String aliasIndice){

		this.ultimoErro = null;
		// Null or empty text is rejected before the repository is used; otherwise the text is
		// encoded with the platform default charset, so the signed bytes depend on that setting.
		if (itextoParaAssinar == null || itextoParaAssinar.equals("")) return -30125;
		else return assinarBytesAlias(itextoParaAssinar.getBytes(), null,diretorioSaida, aliasIndice);
	}

	/**
	 * Assina um texto utilizando um certificado especifico do repositorio.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param certificado Certificado utilizado para indexar a chave de assinatura
	 */
	private int assinarTextoCertificado(String itextoParaAssinar, String diretorioSaida, X509Certificado certificado)
	{
		// Pure delegation to assinarTextoCertificadoAlias.
		return assinarTextoCertificadoAlias(itextoParaAssinar, diretorioSaida, certificado);
	}
	
	
	
	/**
	 * Assina um texto utilizando um certificado especifico do repositorio.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param certificado Certificado utilizado para indexar a chave de assinatura
	 * 
	 */
	private int assinarTextoCertificadoAlias(
			String itextoParaAssinar, 
			String diretorioSaida,
			X509Certificado certificado){

		try
		{
			this.ultimoErro = null;		
			// The certificate is turned into an alias so the alias-based path can fetch both key
			// and certificate.
			String alias = this.repositorio.getAlias(certificado);	
			return assinarTextoAlias(itextoParaAssinar, diretorioSaida, alias);
		} 			
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}	
	}


	/**
	 * Assina o conteudo de um array de bytes; o resultado fica em memoria.
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarBytes(byte[] conteudoParaAssinar, String propriedadeAssinatura, String alias)
	{
		
		// The second argument is null; diretorioSaida goes on as the signature property.
		return assinarBytesAlias(conteudoParaAssinar, null ,propriedadeAssinatura, alias);
	}

	/**
	 * Assina o conteudo de um array de bytes; o resultado fica em memoria.
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param nomeArquivo nao utilizado
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarBytesAlias(
			byte[] conteudoParaAssinar, 
			String nomeArquivo, 
			String propriedadeAssinatura, 
			String alias)
	{
		

		this.ultimoErro = null;
		
		// Only null is rejected; an empty array goes on and is signed as empty content.
		if (conteudoParaAssinar == null)
			return -30125;
		try
		{
			String aliasIndice = alias;
			// From here the steps match assinarArquivo, except that no file name attribute is
			// written and the result stays in memory.
			X509Certificado certificado = this.repositorio.getCertificado(aliasIndice);
			if(certificado == null) return -40117;
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			ArrayList<Object> listaCertificadosLCR = new ArrayList<Object>();
			listaCertificadosLCR.add(certificadoConteudo);
			
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(aliasIndice))
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			// Fallback to the chain directory only when the repository contributed nothing and a
			// non-empty path is set.
			if(this.caminhoCadeia != null && !this.caminhoCadeia.equals("") && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			if(this.incluirCadeia)
			{
				if(cadeiaDeCertificados.size() == 0)
					return -809;
				listaCertificadosLCR.addAll(cadeiaDeCertificados);
			}
					
			if(this.validarLCR)
			{
				List<X509CRL> crls = null;
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				if(crls == null && this.caminhoLCR != null)
				{	
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)
						return -712;
				}

				
				if(crls != null) listaCertificadosLCR.addAll(crls);
			}

			// Signed as CONTEUDO, so the generator derives messageDigest from the bytes
			// themselves.
			CMSSignedData dadosAssinados = gerarAssinatura(aliasIndice,
					conteudoParaAssinar, 
					null, 
					propriedadeAssinatura, 					
					listaCertificadosLCR, 
					ContentMode.CONTEUDO);

			// The encoded signature is kept for the caller; coAssinar and
			// getHashOuBase64Assinatura read it from here.
			this.assinaturaGerada = dadosAssinados.getEncoded();

			return 1;

			
		}						
		catch (KeyStoreException e) 
		{
			this.ultimoErro = e;
			return -30102;
		} 
		catch (FileNotFoundException e) 
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (IOException e) 
		{
			this.ultimoErro = e;
			return -30101;
		} 
		catch (NoSuchProviderException e) 
		{
			this.ultimoErro = e;
			return -30107;
		}  
		catch (UnrecoverableKeyException e) 
		{
			this.ultimoErro = e;
			return -906;
		} 
		catch (CertStoreException e) 
		{
			this.ultimoErro = e;
			return -40135;
		} 
		catch (CMSException e) 
		{
			this.ultimoErro = e;
			return -30128;
		} 
		catch (IllegalArgumentException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (ExcecaoSenhaInvalida e) 
		{
			this.ultimoErro = e;
			return -30130;
		}
		catch (ExcecaoChavePrivada e) 
		{
			this.ultimoErro = e;
			return -40134;
		} catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoDestinoInvalido e) {
			this.ultimoErro = e;
			return -899;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		}
	}	

	/**
	 * Assina o conteudo de um array de bytes; o resultado fica em memoria.
	 * 
	 * <p>O certificado utilizado para encontrar a chave privada e passado como argumento.</p>
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificado certificado para indexar a chave privada
	 */
	private int assinarBytesCertificado(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			X509Certificado certificado)
	{
		// Pure delegation to assinarBytesCertificadoAlias.
		return assinarBytesCertificadoAlias(conteudoParaAssinar, propriedadeAssinatura, certificado);
	}
	
	
	/**
	 * Assina o conteudo de um array de bytes; o resultado fica em memoria.
	 * 
	 * <p>O certificado utilizado para encontrar a chave privada e passado como argumento.</p>
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificado certificado para indexar a chave privada
	 * 
	 */
	private int assinarBytesCertificadoAlias(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			X509Certificado certificado)
	{
		try
		{			
			this.ultimoErro = null;
			String alias = this.repositorio.getAlias(certificado);				
			// Alias lookup errors are mapped here; signing errors come back as assinarBytesAlias's
			// codes.
			return assinarBytesAlias(conteudoParaAssinar, null, propriedadeAssinatura, alias);
		}
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
	}
	
	/**
	 * Assina um hash SHA-1 calculado sobre algum conteudo (assinatura detached do conteudo original).
	 * 
	 * <p>O certificado utilizado para encontrar a chave privada e passado como argumento.</p>
	
	 * @param hashParaAssinar Array de 20 bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificado Certificado utilizado para indexar a chave de assinatura
	 */
	private int assinarHashCertificado(
			byte[] hashParaAssinar, 
			String propriedadeAssinatura, 
			X509Certificado certificado){
		try
		{
			this.ultimoErro = null;
			String alias = this.repositorio.getAlias(certificado);				
			// Delegates after resolving the alias; the length check happens in assinarHashAlias.
			return assinarHashAlias(hashParaAssinar, propriedadeAssinatura, alias);
		}			
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}	
	}
	
	/**
	 * Assina um hash SHA-1 calculado sobre algum conteudo (assinatura detached do conteudo original).
	
	 * @param hashParaAssinar Array de 20 bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarHashAlias(
			byte[] hashParaAssinar,
			String propriedadeAssinatura,
			String alias) 
	{
		this.ultimoErro = null;
	
		if (hashParaAssinar == null) 
			return -30125;
		// Only 20-byte digests pass; a 32-byte SHA-256 digest, for example, returns -30124 before
		// the repository is read.
		if (hashParaAssinar.length != 20) 
			return -30124;	
		
		try
		{
			
			X509Certificado certificado = this.repositorio.getCertificado(alias);
			if(certificado == null) return -40117;
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			ArrayList<Object> listaCertificadosLCR = new ArrayList<Object>();
			listaCertificadosLCR.add(certificadoConteudo);
			
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(alias))
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			
			// This condition checks the path only for null, while the file and byte paths also
			// reject an empty path.
			if(this.caminhoCadeia != null && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			if(this.incluirCadeia)
			{
				if(cadeiaDeCertificados.size() == 0)
					return -809;					
				listaCertificadosLCR.addAll(cadeiaDeCertificados);
			}
			
			if(this.validarLCR)
			{			
				List<X509CRL> crls = null;
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				if(crls == null && this.caminhoLCR != null)
				{
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)
						return -712;
				}

				if(crls != null) listaCertificadosLCR.addAll(crls);					
			}
			// CONTEUDO_POR_HASH makes the hash the messageDigest attribute, with data as content
			// type and detached output for this one call.
			this.assinaturaGerada = gerarAssinatura(
					alias, 
					hashParaAssinar, 
					null, 
					propriedadeAssinatura,
					listaCertificadosLCR, 
					ContentMode.CONTEUDO_POR_HASH).getEncoded();		
			return 1;
		}						
		catch (KeyStoreException e) 
		{
			this.ultimoErro = e;
			return -30102;
		} 
		catch (FileNotFoundException e) 
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (IOException e) 
		{
			this.ultimoErro = e;
			return -30101;
		} 
		catch (NoSuchProviderException e) 
		{
			this.ultimoErro = e;
			return -30107;
		}  
		catch (UnrecoverableKeyException e) 
		{
			this.ultimoErro = e;
			return -906;
		} 
		catch (CertStoreException e) 
		{
			this.ultimoErro = e;
			return -40135;
		} 
		catch (CMSException e) 
		{
			this.ultimoErro = e;
			return -30128;
		} 
		catch (IllegalArgumentException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (ExcecaoSenhaInvalida e) 
		{
			this.ultimoErro = e;
			return -30130;
		}
		catch (ExcecaoChavePrivada e) 
		{
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoDestinoInvalido e) {
			this.ultimoErro = e;
			return -899;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		}
	}	

	/**
	 * Assina um hash SHA-1 como conteudo do tipo digestedData.
	 * 
	 * <p>O certificado utilizado para encontrar a chave privada e passado como argumento.</p>
	
	 * @param hashParaAssinar Array de 20 bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificado Certificado utilizado para indexar a chave de assinatura
	 */
	private int assinarHashDigestedDataCertificado(
			byte[] hashParaAssinar, 
			String propriedadeAssinatura, 
			X509Certificado certificado){
		try
		{
			this.ultimoErro = null;
			String alias = this.repositorio.getAlias(certificado);				
			// Delegates after resolving the alias; the digestedData specifics live in
			// assinarHashDigestedData.
			return assinarHashDigestedData(hashParaAssinar, propriedadeAssinatura, alias);
		}			
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}	
	}

	/**
	 * Assina um hash SHA-1 como conteudo do tipo digestedData.
	
	 * @param hashParaAssinar Array de 20 bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarHashDigestedData(
			byte[] hashParaAssinar,
			String propriedadeAssinatura,
			String alias) 
	{
		this.ultimoErro = null;
	
		if (hashParaAssinar == null) 
			return -30125;
		// The same 20-byte rule as assinarHashAlias applies.
		if (hashParaAssinar.length != 20) 
			return -30124;	
		
		try
		{
			
			X509Certificado certificado = this.repositorio.getCertificado(alias);
			if(certificado == null) return -40117;
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			ArrayList<Object> listaCertificadosLCR = new ArrayList<Object>();
			listaCertificadosLCR.add(certificadoConteudo);
			
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(alias))
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			
			if(this.caminhoCadeia != null && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			if(this.incluirCadeia)
			{
				if(cadeiaDeCertificados.size() == 0)
					return -809;					
				listaCertificadosLCR.addAll(cadeiaDeCertificados);
			}
			
			if(this.validarLCR)
			{			
				List<X509CRL> crls = null;
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				if(crls == null && this.caminhoLCR != null)
				{
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)
						return -712;
				}

				if(crls != null) listaCertificadosLCR.addAll(crls);					
			}
			// HASH mode signs with content type digestedData and without the generator's default
			// attributes, so the supplied messageDigest and contentType are the signed ones.
			this.assinaturaGerada = gerarAssinatura(
					alias, 
					hashParaAssinar, 
					null, 
					propriedadeAssinatura,
					listaCertificadosLCR, 
					ContentMode.HASH).getEncoded();		
			return 1;
		}						
		catch (KeyStoreException e) 
		{
			this.ultimoErro = e;
			return -30102;
		} 
		catch (FileNotFoundException e) 
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (IOException e) 
		{
			this.ultimoErro = e;
			return -30101;
		} 
		catch (NoSuchProviderException e) 
		{
			this.ultimoErro = e;
			return -30107;
		}  
		catch (UnrecoverableKeyException e) 
		{
			this.ultimoErro = e;
			return -906;
		} 
		catch (CertStoreException e) 
		{
			this.ultimoErro = e;
			return -40135;
		} 
		catch (CMSException e) 
		{
			this.ultimoErro = e;
			return -30128;
		} 
		catch (IllegalArgumentException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (ExcecaoSenhaInvalida e) 
		{
			this.ultimoErro = e;
			return -30130;
		}
		catch (ExcecaoChavePrivada e) 
		{
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoDestinoInvalido e) {
			this.ultimoErro = e;
			return -899;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		}
	}	

	/**
	 * Assina um texto sem anexar o conteudo a assinatura.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int assinarTextoSemAnexo(String itextoParaAssinar, String diretorioSaida, 
																			String alias){
		this.ultimoErro = null;		
		// attached is saved and cleared so the shared gerarAssinatura produces detached output,
		// then restored for later calls.
		boolean attached = this.attached;
		this.attached = false;
		int resultado = assinarTextoAlias(itextoParaAssinar, diretorioSaida, alias);
		// Restored only when the call returns normally.
		this.attached = attached;
		return resultado;
	}
	
	
	
	/**
	 * Assina um texto sem anexar o conteudo a assinatura.
	 * 
	 * @param itextoParaAssinar Texto para assinar
	 * 
	 * @param diretorioSaida Repassado como propriedade da assinatura
	 * 
	 * @param certificado Certificado utilizado para indexar a chave de assinatura
	 */
	private int assinarTextoCertificadoSemAnexo(String itextoParaAssinar, String diretorioSaida, 
																			X509Certificado certificado){
		try
		{
			this.ultimoErro = null;		
			String alias = this.repositorio.getAlias(certificado);	
			return assinarTextoSemAnexo(itextoParaAssinar, diretorioSaida, alias);
		} 			
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}	
	}

	/**
	 * Assina o conteudo de um array de bytes sem anexar o conteudo a assinatura.
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private  int assinarBytesSemAnexo(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			String alias) {
		this.ultimoErro = null;
		// Same save, clear and restore of this.attached as assinarTextoSemAnexo, around the byte
		// path.
		boolean attached = this.attached;
		this.attached = false;
		int resultado =  assinarBytes(conteudoParaAssinar, propriedadeAssinatura,alias);
		this.attached = attached;
		return resultado;
	}

	/**
	 * Assina o conteudo de um array de bytes sem anexar o conteudo a assinatura.
	 * 
	 * <p>O certificado utilizado para encontrar a chave privada e passado como argumento.</p>
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificado certificado para indexar a chave privada
	 * 
	 */
	private int assinarBytesCertificadoSemAnexo(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			X509Certificado certificado)
	{
		try
		{			
			this.ultimoErro = null;
			String alias = this.repositorio.getAlias(certificado);				
			// Alias errors are mapped here; the rest comes from assinarBytesSemAnexo.
			return assinarBytesSemAnexo(conteudoParaAssinar, propriedadeAssinatura, alias);
		}
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
	}
	
	private void setAttached(boolean attached)
	{
		// Only affects the integer helpers and gerarAssinatura until assinar overwrites it from a
		// context.
		this.attached = attached;
	}

	private byte[] getHashOuBase64Assinatura()
	{
		// Null when nothing has been signed yet on this instance, and then returned as null.
		byte[] resultado = this.assinaturaGerada;
		if (resultado != null) 
		{
			// Format 0 returns hex text as bytes, so signature bytes 0x30 0x82 become the four
			// characters "3082"; format 1 returns Base64; any other value returns the raw bytes.
			switch (formatoSaida) 
			{
			case 0:
				resultado = Hex.encode(this.assinaturaGerada);
				break;
	
			case 1:
				resultado = Base64.encode(this.assinaturaGerada);
				break;
	
			}
		}
		return resultado;
	}

	/**
	 * Coassina uma assinatura CMS gravada em disco e grava o resultado no diretorio de saida.
	 * Se o arquivo nao for uma assinatura CMS, ele e assinado normalmente.
	 * 
	 * @param arquivo Caminho para o arquivo assinado
	 * 
	 * @param diretorioSaida onde o arquivo coassinado sera colocado
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param alias Alias utilizado para indexar a chave de assinatura
	 */
	private int coAssinarArquivo(
			String arquivo, 
			String diretorioSaida,
			String propriedadeAssinatura,
			String alias)
	{
		try
		{
			// Cleared on entry so only this call's failure is reported.
			this.ultimoErro = null;
			X509Certificado certificado = this.repositorio.getCertificado(alias);
			// Unlike assinarArquivo, a missing certificate is raised as an exception and then
			// mapped to the same code.
			if(certificado == null) throw new ExcecaoCertificadoNaoEncontrado();
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			
			AssinaturaCMSRecebida recebida = null;
			try
			{
				// Parsing the file as CMS is the test for whether it is already a signature.
				recebida = new AssinaturaCMSRecebida(arquivo);
			}
			catch (ExcecaoAssinaturaInvalida e)
			{
				// A file that is not a CMS signature is signed as new content instead of
				// co-signed.
				return assinarArquivo(arquivo, diretorioSaida, propriedadeAssinatura, alias);
			}
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			// The set starts with the certificates and CRLs already in the signature, so
			// co-signing keeps them.
			HashSet<Object> listaCertificadosLCR = new HashSet<Object>();
			listaCertificadosLCR.addAll(recebida.certificados);
			listaCertificadosLCR.addAll(recebida.crls);
			// The signer certificate is added only if no certificate with the same SHA-1 of its
			// encoding is present.
			adicionarCertificado(listaCertificadosLCR, certificadoConteudo);
			SignerUtil.obterNomeDoArquivo(arquivo);
			
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(alias))
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			
			if(this.caminhoCadeia != null && !this.caminhoCadeia.equals("") && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			if(this.incluirCadeia)
			{
				if(cadeiaDeCertificados.size() == 0)	return -809;				
				// The chain is added with plain addAll here, relying on the set's equals rather
				// than the hash comparison.
				listaCertificadosLCR.addAll(cadeiaDeCertificados);
			}
			
			if(this.validarLCR)
			{
				List<X509CRL> crls = null;
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				if(crls == null && this.caminhoLCR != null)
				{
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)
						return -712;
				}

				// Each CRL is added only if no CRL with the same SHA-1 of its encoding is present.
				if(crls != null) for(X509CRL crl : crls) adicionarCRL(listaCertificadosLCR, crl);		
			}
			
			// The name feeds both the file name attribute and the output file name.
			String nomeArquivo = SignerUtil.obterNomeDoArquivo(arquivo);
			// The existing signature is re-signed over its own content, with no external hash and
			// no timestamp, and written as name plus ".p7s".
			SignerUtil.escreverArquivo(
					gerarAssinaturaCompleta(
							recebida.assinatura.getEncoded(),
							propriedadeAssinatura,
							alias,
							nomeArquivo,
							listaCertificadosLCR,
							null,
							false),
					diretorioSaida,
					nomeArquivo + ".p7s");
		}
		catch (ExcecaoCertificado e) 
		{
			this.ultimoErro = e;
			return -40117;
		} 
		catch (ExcecaoCertificadoNaoEncontrado e) 
		{
			this.ultimoErro = e;
			return -40117;
		} 
		catch (ExcecaoAssinaturaInvalida e)
		{
			this.ultimoErro = e;
			return -30128;
		}
		catch (FileNotFoundException e) 
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (IOException e) 
		{
			this.ultimoErro = e;
			return -30101;
		} 
		catch (ExcecaoArquivoVazio e) 
		{
			this.ultimoErro = e;
			return -30103;
		} 
		catch (NoSuchProviderException e) 
		{
			this.ultimoErro = e;
			return -30107;
		}  
		catch (CertStoreException e) 
		{
			this.ultimoErro = e;
			return -40135;
		} 
		catch (CMSException e) 
		{
			this.ultimoErro = e;
			return -30128;
		} 
		catch (ExcecaoDestinoInvalido e) 
		{
			this.ultimoErro = e;
			return -30116;
		} 
		catch (IllegalArgumentException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		} catch (ExcecaoCarimbadora e) {}
		return 1;
	}

	private int coAssinarArquivoCertificado(
			String arquivo, 
			String diretorioSaida,
			String propriedadeAssinatura,
			X509Certificado certificado)
	{
		try
		{
			this.ultimoErro = null;
			// The alias is resolved from the certificate, and alias lookup failures are mapped to
			// their own codes.
			return coAssinarArquivo(arquivo, diretorioSaida, propriedadeAssinatura, this.repositorio.getAlias(certificado));
		}
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
	}
	
	private int assinarBytesCompleto(byte[] conteudoParaAssinar, 
														String propriedadeAssinatura, 
														String alias,
														byte[] conteudoAssinatura,
														boolean incluirCarimbo)
	{		
		this.ultimoErro = null;
	
		if (conteudoParaAssinar == null || conteudoParaAssinar.length < 0) 
			return -30125;
		
		try
		{			
			// The certificate is fetched by alias; a missing alias surfaces through the repository
			// exceptions caught below.
			X509Certificado certificado = this.repositorio.getCertificado(alias);
			X509Certificate certificadoConteudo = certificado.getX509Certificate();
			
			AssinaturaCMSRecebida recebida = null;
			try
			{
				// Parsing as CMS decides between co-signing and first-time signing.
				recebida = new AssinaturaCMSRecebida(conteudoParaAssinar);
			}
			catch (ExcecaoAssinaturaInvalida e)
			{
				// Non-CMS bytes are signed as new content; the status code and assinaturaGerada
				// come from that call.
				return assinarBytes(conteudoParaAssinar, propriedadeAssinatura, alias);
			}
			List<X509Certificate> cadeiaDeCertificados = new ArrayList<X509Certificate>();
			HashSet<Object> listaCertificadosLCR = new HashSet<Object>();
			listaCertificadosLCR.addAll(recebida.certificados);
			listaCertificadosLCR.addAll(recebida.crls);
			// Added directly, since the received signature's certificates were just copied in and
			// may already hold it.
			listaCertificadosLCR.add(certificadoConteudo);
			
			if(this.usarCadeiaRepositorio)
			{
				for(X509Certificado certInterno : (List<X509Certificado>) (List) this.repositorio.getCadeiaCertificacao(alias))
					cadeiaDeCertificados.add(certInterno.getX509Certificate());
				cadeiaDeCertificados.add(certificado.getX509Certificate());
			}
			
			if(this.caminhoCadeia != null && !this.caminhoCadeia.equals("") && cadeiaDeCertificados.size() == 0)
				cadeiaDeCertificados = new ArrayList<X509Certificate>(SignerUtil.carregaCadeiaDeDiretorio(this.caminhoCadeia, certificadoConteudo));

			
			if(this.incluirCadeia)
			{
				if(cadeiaDeCertificados.size() == 0)	return -809;				
				// Chain certificates go through the hash comparison so those already embedded in
				// the received signature are not added twice.
				for(X509Certificate certificadoInterno : cadeiaDeCertificados)
					adicionarCertificado(listaCertificadosLCR, certificadoInterno);
			}
			
			
			if(this.validarLCR)
			{
				List<X509CRL> crls = null;
				if(this.obterLCROnline)
				{
					try
					{
						crls = obterLCRsDaLista(cadeiaDeCertificados);						
					}
					catch (ExcecaoLCR lcrException)
					{
						this.ultimoErro = lcrException;
						return -714;
					}
				}
				if(crls == null && this.caminhoLCR != null)
				{
					crls = obterLCRsDaCadeia(cadeiaDeCertificados, certificado);
					if(crls.size() == 0)
						return -712;
				}

				// CRLs from either source are deduplicated by hash before being embedded.
				if(crls != null) for(X509CRL crl : crls) adicionarCRL(listaCertificadosLCR, crl);		
			}
			
			// conteudoAssinatura, when given, becomes the messageDigest attribute and, for a
			// detached received signature, the content that gets signed.
			this.assinaturaGerada = gerarAssinaturaCompleta(	
					recebida.assinatura.getEncoded(),
					propriedadeAssinatura, 
					alias, 
					null,
					listaCertificadosLCR, 
					conteudoAssinatura, 
					incluirCarimbo).getEncoded();
			return 1;
		}						
		catch (ExcecaoCertificado e) 
		{
			this.ultimoErro = e;
			return -40117;
		} 
		catch (ExcecaoAssinaturaInvalida e)
		{
			this.ultimoErro = e;
			return -30128;
		}
		catch (FileNotFoundException e) 
		{
			this.ultimoErro = e;
			return -30101;
		}
		catch (InvalidAlgorithmParameterException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (IOException e) 
		{
			this.ultimoErro = e;
			return -30101;
		} 
		catch (NoSuchProviderException e) 
		{
			this.ultimoErro = e;
			return -30107;
		}  
		catch (CertStoreException e) 
		{
			this.ultimoErro = e;
			return -40135;
		} 
		catch (CMSException e) 
		{
			this.ultimoErro = e;
			return -30128;
		} 
		catch (IllegalArgumentException e) 
		{
			this.ultimoErro = e;
			return -30107;
		} 
		catch (ExcecaoAliasNaoEncontrado e) {
			this.ultimoErro = e;
			return -40117;
		} catch (ExcecaoCarregandoKeyStore e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoChavePrivadaIrrecuperavel e) {
			this.ultimoErro = e;
			return -40134;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
		catch (ExcecaoDestinoInvalido e) {
			this.ultimoErro = e;
			return -899;
		}
		catch (ExcecaoX509 e) {
			this.ultimoErro = e;
			return -840;
		} catch (ExcecaoCarimbadora e) {
			// Timestamp failures get their own code, stored in ultimoErro like the others.
			this.ultimoErro = e;
			return -104;
		}
	}

	private int coAssinarBytes(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			String alias)
	{		
		// Co-signing without an external hash and without a timestamp.
		return assinarBytesCompleto(conteudoParaAssinar, propriedadeAssinatura, alias, null, false);
	}
	
	private static boolean adicionarCertificado(HashSet<Object> lista, X509Certificate certificado)
	{
		// Stays false unless an equal digest is found; it also stays false when an exception
		// interrupts the scan.
		boolean certificadoJaExiste = false;
		try
		{
			// Certificates are compared by the SHA-1 of their encoding, so two objects for the
			// same certificate count as one.
			byte[] certHash = X509Util.calcularHash(AlgoritmoHash.SHA1, certificado.getEncoded());
			for (Object item : lista)
			{
				// The set mixes certificates and CRLs; CRLs are skipped in this comparison.
				if (!(item instanceof X509Certificate)) continue;
				byte[] certificadoConteudoHash = X509Util.calcularHash(AlgoritmoHash.SHA1, ((X509Certificate) item).getEncoded());
				if (Arrays.equals(certHash, certificadoConteudoHash)) 
				{
					certificadoJaExiste = true;
					break;
				}
			}			
			if (!certificadoJaExiste)
			{
				// Added only after the whole set was scanned without a match; adding the same
				// certificate twice leaves the set unchanged and returns false.
				lista.add(certificado);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!certificadoJaExiste)
		{
			return true;
		}
		else return false;
	}
	
	private static boolean adicionarCRL(HashSet<Object> lista, X509CRL crl)
	{
		// Same scan as adicionarCertificado, applied to CRLs and skipping certificates.
		boolean crlJaExiste = false;
		try
		{
			// Comparison by SHA-1 of the DER encoding; the same CRL downloaded twice counts as a
			// duplicate.
			byte[] crlHash = X509Util.calcularHash(AlgoritmoHash.SHA1, crl.getEncoded());
			for (Object item : lista)
			{
				if (!(item instanceof X509CRL)) continue;
				byte[] crlConteudoHash = X509Util.calcularHash(AlgoritmoHash.SHA1, ((X509CRL) item).getEncoded());
				if (Arrays.equals(crlHash, crlConteudoHash)) 
				{
					crlJaExiste = true;
					break;
				}
			}			
			if (!crlJaExiste)
			{
				lista.add(crl);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (!crlJaExiste)
		{
			return true;
		}
		else return false;
	}

	private int coAssinarBytesCertificado(
			byte[] conteudoParaAssinar, 
			String propriedadeAssinatura,
			X509Certificado certificado)
	{
		try
		{
			this.ultimoErro = null;
			String alias = this.repositorio.getAlias(certificado);
			// No external hash and no timestamp, as in coAssinarBytes.
			return assinarBytesCompleto(conteudoParaAssinar, propriedadeAssinatura, alias, null, false);
		}
		catch (ExcecaoAliasNaoEncontrado e)
		{
			this.ultimoErro = e;
			return -40112;
		}
		catch (ExcecaoX509Repositorio e) {
			this.ultimoErro = e;
			return -40111;
		}
	}
	
	private CMSSignedData gerarAssinaturaCompleta(
			byte[] assinaturaExistente, 
			String propriedadeAssinatura,
			String alias,
			String nomeArquivo, 
			HashSet certificadosEIcps,
			byte[] hashAssinatura, 
			boolean incluirCarimbo) 
			throws ExcecaoCertificado, CertStoreException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, CMSException, ExcecaoAssinaturaInvalida, ExcecaoCarimbadora, ExcecaoX509, IOException {

		this.ultimoErro = null;
		X509Certificate certificadoAssinador = null;
		try
		{
			// Any failure to load the signer certificate, a null result included, becomes
			// ExcecaoCertificado, stored in ultimoErro and thrown.
			certificadoAssinador = this.repositorio.getCertificado(alias).getX509Certificate();
		}
		catch (Exception e)
		{
			this.ultimoErro = new ExcecaoCertificado("Certificado n\u00e3o foi encontrado no reposit\u00f3rio", e);
			throw (ExcecaoCertificado) this.ultimoErro;
		}
		// The existing signature is parsed again for its content type, content and signers.
		AssinaturaCMSRecebida assinaturaRecebida = new AssinaturaCMSRecebida(assinaturaExistente);
		String tipoConteudo = assinaturaRecebida.oidConteudo;
		CMSSignedDataGenerator geradorAssinatura = new CMSSignedDataGenerator();
		// The contentType attribute reuses the received signature's content OID, so the new signer
		// matches the existing eContentType.
		AttributeTable authenticatedAttributes = montarAtributos(
				nomeArquivo, propriedadeAssinatura, hashAssinatura,
				new ASN1ObjectIdentifier(assinaturaRecebida.oidConteudo));

		PrivateKey chavePrivada;
		// A missing key is reported as ExcecaoChavePrivadaIrrecuperavel before the generator is
		// set up.
		if ((chavePrivada = this.repositorio.getChavePrivada(
				alias, null)) == null) throw new ExcecaoChavePrivadaIrrecuperavel();
		// The digest comes from this.algoritmoHash, which the last entry point set.
		geradorAssinatura.addSigner(
				chavePrivada, 
				certificadoAssinador, 
				algoritmoHash, 
				authenticatedAttributes,
				null);

		// The CertStore is created through the "BC" provider that the constructor registers.
		geradorAssinatura.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificadosEIcps), "BC"));
		CMSProcessableByteArray conteudoParaAssinar;
		boolean anexarConteudo = this.attached;
		// Starts from this.attached, but a detached received signature forces detached output
		// below.
		if (assinaturaRecebida.conteudo == null)
		{
			// With no content in the received signature, the supplied hash bytes stand in as the
			// content that gets signed.
			conteudoParaAssinar = new CMSProcessableByteArray(hashAssinatura);
			anexarConteudo = false;
		}else
		{
			conteudoParaAssinar = new CMSProcessableByteArray(assinaturaRecebida.conteudo);
		}
		
		// The last argument asks the generator to add its default signed attributes, and the
		// provider comes from the repository for this alias.
		CMSSignedData carimbadaCompleta = geradorAssinatura.generate(
				tipoConteudo, 
				conteudoParaAssinar, 
				anexarConteudo, 
				this.repositorio.getProvider(alias),
				true); 
		// Stamping happens before the old signers are merged, so only the new signer gets a
		// timestamp token.
		if(incluirCarimbo){
			InputStream streamAssinatura = new ByteArrayInputStream(carimbadaCompleta.getEncoded());
			// aplicarCarimbo needs a resettable stream; the byte array stream meets that.
			InputStream streamAssinaturaCarimbada = aplicarCarimbo(streamAssinatura);
			CMSSignedData assinaturaCompleta = new CMSSignedData(streamAssinaturaCarimbada);
			carimbadaCompleta = assinaturaCompleta;
		}		

		// Existing signers first, then the new one, matching the order coAssinarConteudo produces.
		Vector<SignerInformation> v = new Vector<SignerInformation>();
		v.addAll(assinaturaRecebida.signerInfos.getSigners());
		v.addAll(carimbadaCompleta.getSignerInfos().getSigners());
		SignerInformationStore store = new SignerInformationStore(v);

		// The content and certificates of the new structure are kept; only its signer set becomes
		// old plus new.
		carimbadaCompleta = CMSSignedData.replaceSigners(carimbadaCompleta,
				store);

		return carimbadaCompleta;
	}
	
	
	/**
	 * Gera a assinatura CMS do conteudo informado.
	 * Este metodo nao eh chamado diretamente pelo usuario
	
	 * @param conteudoParaAssinar Array de bytes que deseja assinar 
	 * 
	 * @param nomeArquivo nome do arquivo, incluido como atributo assinado
	 * 
	 * @param propriedadeAssinatura propriedade incluida como atributo assinado
	 * 
	 * @param certificadosEIcps coleçao de certificados e LCRs
	 */
	private CMSSignedData gerarAssinatura(
			String aliasIndice,
			byte[] conteudoParaAssinar, 
			String nomeArquivo,
			String propriedadeAssinatura,
			ArrayList certificadosEIcps,
			ContentMode tipo) 
		throws  IllegalArgumentException, KeyStoreException, NoSuchAlgorithmException, 
		UnrecoverableKeyException, CertStoreException, InvalidAlgorithmParameterException, 
		NoSuchProviderException, CMSException, ExcecaoSenhaInvalida, ExcecaoChavePrivada, 
		ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio {

		PrivateKey chavePrivada;
		// The key is loaded with a null password; a null key is reported before the generator is
		// built.
		if ((chavePrivada = this.repositorio.getChavePrivada(aliasIndice, null)) == null) throw new ExcecaoChavePrivada();

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		CMSProcessableByteArray conteudo = new CMSProcessableByteArray(conteudoParaAssinar);
		AttributeTable authenticatedAttributes = null;
		String tipoConteudo = null;
		// Passed to generate as the flag that adds default signed attributes; only HASH mode turns
		// it off.
		Boolean considerarConteudo = true;
		// Saved so that CONTEUDO_POR_HASH, which clears this.attached, can be undone after
		// generate.
		boolean attachedFlag = this.attached;
		if(ContentMode.HASH.equals(tipo))		
		{
			// In HASH mode the hash bytes are both the messageDigest attribute and the content;
			// whether they are embedded follows this.attached.
			authenticatedAttributes = montarAtributos(nomeArquivo, propriedadeAssinatura, conteudoParaAssinar, ContentInfo.digestedData);	
			tipoConteudo = PKCSObjectIdentifiers.digestedData.getId();
			considerarConteudo = false;
		} 
		else if(ContentMode.CONTEUDO.equals(tipo))
		{
			// No messageDigest is supplied; the generator computes one from the content.
			authenticatedAttributes = montarAtributos(nomeArquivo, propriedadeAssinatura, null, ContentInfo.data);
			tipoConteudo = PKCSObjectIdentifiers.data.getId();
		}
		else if(ContentMode.CONTEUDO_POR_HASH.equals(tipo))
		{
			// The external hash goes in as messageDigest while the content type stays data, giving
			// a detached signature over content that is never passed in.
			authenticatedAttributes = montarAtributos(nomeArquivo, propriedadeAssinatura, conteudoParaAssinar, ContentInfo.data);	
			tipoConteudo = PKCSObjectIdentifiers.data.getId();
			// Forced off only for this call; it is restored once generate returns normally.
			this.attached = false;
		}

		// The certificate is read again from the repository by alias, so key and certificate come
		// from the same entry.
		generator.addSigner(
				chavePrivada, 
				this.repositorio.getCertificado(aliasIndice).getX509Certificate(), 
				this.algoritmoHash, 
				authenticatedAttributes,
				null);

		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", 
		        new CollectionCertStoreParameters(certificadosEIcps)));
		// Encapsulation follows this.attached, already adjusted for CONTEUDO_POR_HASH.
		CMSSignedData assinaturaGerada = generator.generate(
				tipoConteudo, 
		        conteudo,
		        this.attached, 
		        this.repositorio.getProvider(aliasIndice),
		        considerarConteudo);
		// Puts back the value saved on entry.
		this.attached = attachedFlag;
		return assinaturaGerada;
	}	

	private AttributeTable montarAtributos(
			String nomeArquivo, 
			String descricaoAssinatura,
			byte[] conteudoParaAssinar, 
			DERObjectIdentifier contentType) 
	{
		// Attributes are added in a fixed order: messageDigest, contentType, description, file
		// name, signing time.
		ASN1EncodableVector hashAtributos = new ASN1EncodableVector();

		// com hash informado, inclui o messageDigest e o contentType
		if(conteudoParaAssinar != null && conteudoParaAssinar.length > 0)
		{
			// An empty array counts as absent, so neither messageDigest nor contentType is added
			// and the generator supplies them.
			hashAtributos.add(
					new Attribute(
						CMSAttributes.messageDigest, 
						new DERSet(new DEROctetString(conteudoParaAssinar))));
			hashAtributos.add(
					new Attribute(
						CMSAttributes.contentType, 
						new DERSet(contentType)));
		}
		
		// descricao da assinatura (OID 1.3.6.1.4.1.311.88.2.2)
		if(descricaoAssinatura != null && !descricaoAssinatura.trim().equals(""))
		{
			// Blank or whitespace-only text adds nothing; otherwise the default-charset bytes pass
			// through SignerUtil.intercalaComZero before being wrapped in an octet string.
			hashAtributos.add(
					new Attribute(
						new DERObjectIdentifier("1.3.6.1.4.1.311.88.2.2"), 
						new DERSet(new DEROctetString(SignerUtil.intercalaComZero(descricaoAssinatura.getBytes())))));
		}

		// nome do arquivo (OID 1.3.6.1.4.1.311.88.2.1)
		if(nomeArquivo != null && !nomeArquivo.trim().equals(""))
		{
			// Same encoding as the description; a null or blank name adds no attribute.
			hashAtributos.add(
					new Attribute(
							new DERObjectIdentifier("1.3.6.1.4.1.311.88.2.1"),
							new DERSet(new DEROctetString(SignerUtil.intercalaComZero(nomeArquivo.getBytes())))));
		}

		if(this.dataAssinatura != null)
		{
			// Encoded as UTCTime from the instance's dataAssinatura.
			hashAtributos.add(
					new Attribute(
							CMSAttributes.signingTime,
							new DERSet(new DERUTCTime(this.dataAssinatura))));
		}

		return new AttributeTable(hashAtributos);
	}

	private static String calcularHashSHA1(byte[] conteudo)
	{
		// Null or empty input returns an empty string instead of a digest.
		if(conteudo != null && conteudo.length != 0)
		{
			byte[] hash = new byte[20];
			SHA1Digest digest = new SHA1Digest();
			digest.update(conteudo, 0, conteudo.length);
			digest.doFinal(hash, 0);
			return SignerUtil.toHexString(hash);
		}
		// The empty string marks "no content", which callers cannot tell apart from a real result
		// except by its length.
		return "";
	}

	private String calcularHashSHA1Arquivo(String arquivo)
	{
		try
		{
			// The whole file is read into memory before hashing.
			byte[] conteudo = SignerUtil.lerArquivo(arquivo);
			if(conteudo == null || conteudo.length == 0) return "";
			byte[] hash = new byte[20];
			SHA1Digest digest = new SHA1Digest();
			digest.update(conteudo, 0, conteudo.length);
			digest.doFinal(hash, 0);
			return SignerUtil.toHexString(hash);
		}
		catch (IOException e)
		{
			// Read and empty-file errors are stored in ultimoErro and reported as an empty string,
			// the same as an empty file.
			this.ultimoErro = e;
			return "";
		}
		catch (ExcecaoArquivoVazio e)
		{
			this.ultimoErro = e;
			return "";
		}
	}

	private int setFormatoSaida(int formatoSaida)
	{
		// Any other value, such as 3, returns -30127 and keeps the previous format.
		if(formatoSaida != 0 && formatoSaida != 1 && formatoSaida != 2) return -30127;
		this.formatoSaida = formatoSaida;
		return 1;
	}

	private void setCaminhoCadeiaLocal(String caminhoCadeia)
	{
		// Changes only the local field; gerenciadorCadeia keeps its own chain path.
		this.caminhoCadeia = caminhoCadeia;
	}

	private void definirCaminhoCadeia(String caminho) throws ExcecaoCMS
	{
		// Goes through the public setter, which logs manager errors and still stores the path
		// locally.
		setCaminhoCadeia(caminho);
	}

	private void setCaminhoLCRLocal(String caminhoLCR)
	{
		// Local field only; the manager is not told, unlike setCaminhoLCR.
		this.caminhoLCR = caminhoLCR;
	}

  public void setCaminhoLCR(String caminhoLCR)
  {
    // The path goes to both the manager and the local field read by CRLReader.
    this.gerenciadorCadeia.setCaminhoLCR(caminhoLCR);
    this.caminhoLCR = caminhoLCR;
  }

	private void setCaminhos(String caminhoLCR, String caminhoCadeia)
	{
		// Local fields only; the manager keeps its previous paths.
		this.caminhoLCR = caminhoLCR;
		this.caminhoCadeia = caminhoCadeia;
	}

	private void configurarCaminhos(String caminhoLCR, String caminhoCadeia)
	{
		try
		{
			// A manager rejection is only logged; both local fields are set anyway.
			this.gerenciadorCadeia.setCaminhoCadeia(caminhoCadeia);
		}
		catch (ExcecaoCMS e)
		{
			logger.error(e.getMessage());
		}
		this.gerenciadorCadeia.setCaminhoLCR(caminhoLCR);
		this.caminhoLCR = caminhoLCR;
		this.caminhoCadeia = caminhoCadeia;
	}

	private List<X509CRL> obterLCRsDoConjunto(HashSet certificadosEIcps) 
	{
		// Reads CRLs from the local paths, checked against the current date.
		return lerLCRs(certificadosEIcps, new Date());
	}
	
	private List<X509CRL> obterLCRsDaCadeia(List<X509Certificate> cadeia, X509Certificado certificado)
	{
		// Local CRLs for the chain, with the signer certificate given to CRLReader as extra
		// context.
		return lerLCRsCertificado(cadeia, certificado, new Date());
	}

	private List<X509CRL> obterLCRsPublicas(List<X509Certificate> certificados) throws ExcecaoLCR
	{
		// Same list as obterLCRsDaLista.
		return obterLCRsDaLista(certificados);
	}
	
	private List<X509CRL> obterLCRsDaLista(List<X509Certificate> certificados) throws ExcecaoLCR
	{
		// One CRL at most per certificate, added only if an equal CRL is not already listed.
		List<X509CRL> resultado = new ArrayList<X509CRL>();
		X509CRL aux1 = null;
		for(X509Certificate certificadoX509 :certificados)
		{
			X509Certificado auxCert = new X509Certificado((Certificate) certificadoX509);
			int count = auxCert.getQuantidadePontosDeDistribuicaoLCR();
			// baixarLCRDoCertificado is called once per distribution point; a certificate with two
			// points triggers two complete download attempts.
			for(int i = 0; i < count; i++)
			{
				try {
					// A download that finds nothing returns null, so getX509crl throws; the
					// exception is stored in ultimoErro and the loop goes on.
					aux1 = this.baixarLCRDoCertificado(auxCert).getX509crl();
				} catch (Exception e) {
					this.ultimoErro = e;
				}
			}
			
			// X509CRL.equals compares encodings, so one CRL shared by several certificates appears
			// only once.
			if(aux1 != null && !resultado.contains(aux1))
				resultado.add(aux1);
		}
		return resultado;
	}
	
	private X509LCR baixarLCRDoCertificado(X509Certificado certificado)
	{
		X509LCR lcr = null;
		// Created on first use with a file-backed cache, then reused for the life of the instance.
		if (this.baixadorLCR == null) this.baixadorLCR = new BaixadorDeLCR
				(new CacheX509LCREmArquivo());
				// Stops at the first point that yields a CRL; if the first point fails and the
				// second succeeds, the loop ends after the second.
				for(int index = 0; index < certificado.getQuantidadePontosDeDistribuicaoLCR() && lcr == null; index ++)
				{
					String pontoDist = certificado.getPontoDeDistribuicaoLCR(index);
					// A null distribution point is skipped without counting as a failure.
					if(pontoDist == null) continue;
					try
					{
						// Malformed URLs and download failures land in the same catch and only
						// move the loop on to the next point.
						URL url = new URL(pontoDist);
						lcr = this.baixadorLCR.baixarLCR(url);
					}	catch (Exception e)
					{
						// Failures are printed only when debug is on; otherwise they are silent
						// and the method may return null.
						if(debugAssinador)
						{
							e.printStackTrace();
							System.out.println("[DEBUG] Erro ao baixar LCR");
						}
					}
				}
		return lcr;
	}
	
	private ArrayList<X509CRL> lerLCRs(HashSet<Object> certificados, Date data)
	{
		// Every element of the set must be a Certificate, because each one is cast before reading
		// its CRL.
		ArrayList<X509CRL> retval = new ArrayList<X509CRL>();
		CRLReader cr = new CRLReader(this.caminhoLCR, this.caminhoCadeia);
		// Without a date the reader keeps its own default verification time.
		if(data != null) cr.setDataVerificacao(data);
		Iterator<Object> iterador = certificados.iterator();
		X509CRL result = null;
		while(iterador.hasNext())
		{
			Object obj = iterador.next();
			try
			{
				// An expired CRL is skipped silently and adds nothing for that certificate.
				result = cr.getCRL((Certificate) obj);
			} catch(ExcecaoLCRExpirada e){}
			// result is not cleared between certificates, so after an expired CRL the previous
			// certificate's CRL can be added again.
			if(result != null)
				retval.add(result);
		}
		return retval;
	}
	
	private ArrayList<X509CRL> lerLCRsCertificado(List<X509Certificate> certificados, X509Certificado certificado, Date data)
	{
		ArrayList<X509CRL> retval = new ArrayList<X509CRL>();
		// The reader is given both local paths and the signer certificate.
		CRLReader cr = new CRLReader(this.caminhoLCR, this.caminhoCadeia, certificado);
		if(data != null)
			cr.setDataVerificacao(data);
		Iterator<X509Certificate> iterador = certificados.iterator();
		X509CRL result = null;
		while(iterador.hasNext())
		{
			X509Certificate obj = iterador.next();
			// Cleared on each pass, so one certificate's CRL is never carried over to the next.
			result = null;
			try
			{
				result = cr.getCRL((Certificate) obj);
			} 
			catch(ExcecaoLCRExpirada e){}
			if(result != null)
				retval.add(result);
		}
		return retval;
	}
	
	private static HashSet<Certificate> certificadosDaCadeia(ArrayList cadeia)
	{		
		// The raw list must contain only CadeiaCertificacao entries, or the loop fails with
		// ClassCastException.
		Iterator<CadeiaCertificacao> iterator = cadeia.iterator();
		
		HashSet<Certificate> retval = new HashSet<Certificate>();
		
		while (iterator.hasNext())
		{
			CadeiaCertificacao cadeiaCertificados = iterator.next();
			retval.add(cadeiaCertificados.getCertificate());
		}
		return retval;

	}	
	
	private SignerInformation obterSignatario(CMSSignedData cms, String alias) 
			throws KeyStoreException, IOException, ExcecaoAliasNaoEncontrado
	{
		// SignerInformationStore.get returns null when no signer matches.
		SignerInformationStore store = cms.getSignerInfos();
		SignerId sid = new SignerId();
		X509Certificate certificado = null;
		try
		{
			X509Certificado cert = this.repositorio.getCertificado(alias);
			certificado = cert.getX509Certificate();
		}
		catch (ExcecaoX509Repositorio e)
		{
			// Repository failures become KeyStoreException, stored in ultimoErro and thrown.
			this.ultimoErro = new KeyStoreException(e);
			throw (KeyStoreException) this.ultimoErro;
		}
		// Issuer and serial number together identify the signer inside the store.
		sid.setSerialNumber(certificado.getSerialNumber());
		sid.setIssuer(certificado.getIssuerX500Principal().getEncoded());
		// Returns the first matching signer, or null if the certificate never signed this
		// structure.
		return store.get(sid);
	}
	
	private Exception getUltimoErro() {
		// Returns the failure from the most recent integer-returning call, or null.
		return this.ultimoErro;
	}

	private Date getDataAssinatura() {
		return dataAssinatura;
	}

	private void setDataAssinatura(Date dataAssinatura) {
		// Stays in use for every later signature until it is set to null.
		this.dataAssinatura = dataAssinatura;
	}

	private static SignerInformation adicionarCarimbo(SignerInformation assinatura, byte[] carimbo) throws ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado, ExcecaoCarimbadora{                                                                                                                                     
		// The token is appended after any unsigned attributes already present, such as
		// countersignatures.
		SignerInformation result = assinatura;                                               
		AttributeTable vector;                                                                        
		vector = assinatura.getUnsignedAttributes();
		
		// The bytes are the full timestamp response returned by the PDDE.
		ASN1InputStream input = new ASN1InputStream(carimbo);		                                    
		DERSequence object = null;                                                                 

		try {                                                                                   
			object = (DERSequence) input.readObject();
			input.close();                                                                      
		} catch (IOException e) {                                                               
			throw new ExcecaoCarimbadora("N\u00e3o foi poss\u00edvel obter os dados do carimbo", e, (byte) 0);
		}                                                                                       

		// Only the token from the response goes into the signature; the status part is dropped.
		TimeStampResp tspResp = new TimeStampResp(object);                                      
		// Stored under the signature timestamp token attribute with the token as its single value.
		Attribute attr = new Attribute(                                                         
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,                                  
				new DERSet(tspResp.getTimeStampToken()));                                             


		ASN1EncodableVector unsignedAttrs;
		// A signer without unsigned attributes starts a fresh vector.
		if (vector == null)                                                                     
		{                                                                                       
			unsignedAttrs = new ASN1EncodableVector();                                              
		}
		else
		{
			unsignedAttrs = vector.toASN1EncodableVector();
		}

		unsignedAttrs.add(attr);
		// Unsigned attributes are not covered by the signature, so the returned signer keeps its
		// original signature value.
		result = SignerInformation.replaceUnsignedAttributes(result, new AttributeTable(unsignedAttrs));

		return result; 
	}


	private void setCarimbadora(PDDE carimbadora) {
		// Kept both in the framework configuration, as a one-element list, and locally for
		// protocolarCarimbo.
		this.assinadorFramework.setCarimbadoras(Arrays.asList(new PDDE[]{carimbadora}));
		this.carimbadora = carimbadora;
	}
	
	
	private byte[] protocolarCarimbo(byte[] resumoMD5SHA1) throws ExcecaoCarimbadora, ExcecaoCarimboInvalido, ExcecaoCarimboTSTInfoInvalido, ExcecaoCarimboAssinaturaInvalida, ExcecaoCarimboSemCertificado{

		// Without a configured PDDE no timestamp can be requested.
		if(this.carimbadora == null) throw new ExcecaoCarimbadora("Carimbadora n\u00e3o configurada", (byte) 0);
		// The signature value bytes are sent for stamping, and the response stays inside the PDDE
		// object.
		this.carimbadora.protocolaMemoria(resumoMD5SHA1);
		// The response is checked against the same bytes that were sent.
		int result = carimbadora.verificaProtocolacaoMemoria(carimbadora.getMemoriaProtocolada(), resumoMD5SHA1);		

		// 10 indica carimbo verificado com sucesso
		if(result != 10) throw new ExcecaoCarimbadora(String.valueOf(result), (byte) 0);
		// Returns the full response; adicionarCarimbo takes the token out of it.
		return carimbadora.getMemoriaProtocolada();
	}
	
	private InputStream aplicarCarimbo(InputStream assinaturaCadastrada) throws ExcecaoCarimbadora, 
	ExcecaoX509
	{
		// The stream must support reset, because it is parsed once for signers and read again for
		// the rewrite.
		InputStream streamAssinaturaComCarimbo = assinaturaCadastrada;
		
		// A plain FileInputStream is wrapped to make it resettable; other non-markable streams are
		// left as they are, and their reset() below raises IOException.
		if(!streamAssinaturaComCarimbo.markSupported())
			if(streamAssinaturaComCarimbo instanceof FileInputStream)
			   streamAssinaturaComCarimbo = new ResetFileInputStream((FileInputStream)streamAssinaturaComCarimbo);
					
		CMSSignedDataParser parser;
		try {
			parser = new CMSSignedDataParser(streamAssinaturaComCarimbo);
			try
			{
				// Draining errors are ignored so the signer infos can still be reached.
				parser.getSignedContent().drain();
			} catch(Exception e){}
			// Every signer present gets its own timestamp, so this is called before old signers
			// are merged in.
			Iterator<?> signer = parser.getSignerInfos().getSigners().iterator();
			Collection<SignerInformation> assinantes = new ArrayList<SignerInformation>();
			
			while(signer.hasNext())
			{
				SignerInformation assinatura = (SignerInformation) signer.next();
			
				// Each timestamp covers that signer's signature value.
				byte[] carimbo = protocolarCarimbo(assinatura.getSignature());
				assinantes.add(
						adicionarCarimbo(assinatura, carimbo));
			}
						
			// Rewinds to the start so the full structure can be read again with the new signers.
			streamAssinaturaComCarimbo.reset();
			SignerInformationStore store = new SignerInformationStore(assinantes);
			
			// available() after reset estimates the full size; above the limit the rewrite streams
			// into a temporary file, otherwise it happens in memory.
			if(streamAssinaturaComCarimbo.available() > this.limiteMemoria)
			{
				File tmpAssinaturaCarimbada = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
				OutputStream streamAssinaturaCarimbada = new FileOutputStream(tmpAssinaturaCarimbada);
				CMSSignedDataParser.replaceSigners(streamAssinaturaComCarimbo,	store, streamAssinaturaCarimbada);
				streamAssinaturaCarimbada.close();
				streamAssinaturaComCarimbo = new ResetFileInputStream(tmpAssinaturaCarimbada);
			}
			else
			{
				// The whole structure is loaded into memory for the small case.
				CMSSignedData pacoteAssinaturaCarimbada = new CMSSignedData(streamAssinaturaComCarimbo);
				pacoteAssinaturaCarimbada = CMSSignedData.replaceSigners(pacoteAssinaturaCarimbada, store);
				streamAssinaturaComCarimbo = new ByteArrayInputStream(pacoteAssinaturaCarimbada.getEncoded());		
			}		
		} catch (CMSException e1) {
			throw new ExcecaoCarimboAssinaturaInvalida(e1);
		} catch (IOException e) {			
			throw new ExcecaoCarimboSemCertificado(e);
		}	
		return streamAssinaturaComCarimbo;
	}
	
	private SignerInformationStore carimbarSignatarios(SignerInformationStore signers) throws ExcecaoCarimbadora, ExcecaoX509
	{
		// Same per-signer stamping as aplicarCarimbo, but it takes and returns a store instead of
		// a stream.
		Iterator<?> signersIterator = signers.getSigners().iterator();
		Collection<SignerInformation> signerCarimbados = new ArrayList<SignerInformation>();
		while(signersIterator.hasNext())
		{
			SignerInformation assinatura = (SignerInformation) signersIterator.next();		
			byte[] carimbo = null;
			// A failed or rejected timestamp for any signer aborts the whole call.
			carimbo = protocolarCarimbo(assinatura.getSignature());
			signerCarimbados.add(adicionarCarimbo(assinatura, carimbo));
		}
		return new SignerInformationStore(signerCarimbados);
	}
	
	private InputStream substituirSignatarios(InputStream streamAssinaturaComCarimbo,
			Collection<SignerInformation> signerCarimbados) throws FileNotFoundException, IOException, CMSException
	{
		// The caller's stream must support reset, since it is read again from the start.
		streamAssinaturaComCarimbo.reset();
		SignerInformationStore signerStore = new SignerInformationStore(signerCarimbados);
		// Uses the same size threshold as aplicarCarimbo to choose between a temporary file and
		// memory.
		if(streamAssinaturaComCarimbo.available() > this.limiteMemoria)
		{
			File tmpSignerCarimbado = UteisIO.getArquivoTemporario("bry-cms-", ".p7s");
			OutputStream streamSignerCarimbado = new FileOutputStream(tmpSignerCarimbado);
			CMSSignedDataParser.replaceSigners(streamAssinaturaComCarimbo,	signerStore, streamSignerCarimbado);
			streamSignerCarimbado.close();
			streamAssinaturaComCarimbo = new ResetFileInputStream(tmpSignerCarimbado);
		}
		else
		{
			streamAssinaturaComCarimbo = new ByteArrayInputStream(
					CMSSignedData.replaceSigners(new CMSSignedData(streamAssinaturaComCarimbo), signerStore).getEncoded());
		}
		return streamAssinaturaComCarimbo;
	}


  public void setCadeia(Collection<X509Certificado> cadeia)
  {
    try
    {
      // Manager failures are logged and not rethrown, so a rejected chain leaves the previous one
      // in place.
      this.gerenciadorCadeia.setCadeia(cadeia);
    }
    catch (Exception e)
    {
      logger.error(e.getMessage());
    }
    
  }

  
  public void setLCR(Collection<X509CRL> lcrs)
  {
    // The CRLs go straight to the manager used by the public signing paths.
    this.gerenciadorCadeia.setLCRs(lcrs);
  }

  
  public void setObterLCROnline(boolean baixarLcrOnline)
  {
    // Only the manager's flag changes; the local obterLCROnline used by the integer helpers is
    // separate.
    this.gerenciadorCadeia.setObterLCROnline(baixarLcrOnline);
  }

  
  public void setCaminhoCadeia(String caminho) throws ExcecaoCMS
  {
    try
    {
      // Although declared to throw, a manager rejection is only logged, and the local path is
      // stored in either case.
      this.gerenciadorCadeia.setCaminhoCadeia(caminho);
    }
    catch (ExcecaoCMS e)
    {
      logger.error(e.getMessage());
    }
    
    // Kept locally for the directory fallback of the integer helpers and for CRLReader.
    this.caminhoCadeia = caminho;
  }

  private BaixadorDeLCR getBaixadorLCR()
	{
		// The framework's downloader, read by obterLCRs; it is separate from the lazily created
		// field baixadorLCR.
		return this.assinadorFramework.getConfiguracoesAssinador().getBaixador();
	}
	
	private void setBaixadorLCR(BaixadorDeLCR baixador)
	{
		// Replaces the downloader that obterLCRs uses; null turns off downloading there.
		this.assinadorFramework.getConfiguracoesAssinador().setBaixador(baixador);
	}

	  private Set<X509Certificado> getCertificadosAssinador()
	  {
	    // Returns the configuration's live set, which prepararContexto and
	    // setCertificadosAssinador add to.
	    return this.assinadorFramework.getConfiguracoesAssinador().getCertificados();
	  }

}
