/*
 * Produces CMS signatures in two phases around a signing step done outside this class. An
 * inicializar method validates the context, fixes the hash algorithm, computes a hash per document
 * (or per existing signer, for counter-signatures) and returns one DER-encoded signed-attribute
 * set per hash for the caller to sign. The matching finalizar method reads the resulting signature
 * values from the context's blocosDeAssinatura, gathers the certificate chain and CRLs, adds
 * timestamp attributes when asked, and emits one CMS stream per output. The phases share the
 * attributeVectors and cmsParams fields, so both must run on the same instance, initialization
 * first, with no other initialization in between.
 */
package br.com.seldetra.signersdk.signer.framework;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.assinatura.IAssinadorFramework;
import br.com.seldetra.signer.cms.BRySignerCMS.GerenciadorCadeiaLCR;
import br.com.seldetra.signer.cms.BRySignerCMS.ConfiguracaoCadeiaLCR;
import br.com.seldetra.signer.cms.BRySignerCMS.DadosCadeiaLCR;
import br.com.seldetra.signer.cms.BRySignerCMS.CmsSignerInfo;
import br.com.seldetra.signer.cms.BRySignerCMS.SignedDataReader;
import br.com.seldetra.signer.cms.BRySignerCMS.CmsSignedData;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoAtributo;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoContentType;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoDescription;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoMessageDigest;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoNomeArquivo;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoSigningTime;
import br.com.seldetra.signersdk.util.ContextoAssinador;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinadorFramework implements IAssinadorFramework, ConfiguracaoCadeiaLCR {

	static {
		// Runs once when the class is initialized; the check avoids registering a second
		// BouncyCastle provider when one named "BC" is already installed.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Holds the chain and CRL settings fed by the setters below; carregarCadeiaELCRs asks it for
	 * the chain and CRLs during finalization.
	 */
	private GerenciadorCadeiaLCR configuracaoCMS;
	/**
	 * Maps the dotted OID string of each signed attribute to the class that builds it; every
	 * registered generator runs for each hash in the plain and co-signature flows.
	 */
	private Map<String, Class<? extends GeracaoAtributo>> geracaoClasses;
	/**
	 * One signed-attribute vector per hash, filled during initialization and handed unchanged to
	 * createSignerInfos at finalization, indexed in parallel with the signature blocks; each
	 * inicializar method replaces the list.
	 */
	private List<ASN1EncodableVector> attributeVectors;
	/**
	 * The hash algorithm is set by inicializarCMS; certificates and CRLs are added by
	 * carregarCadeiaELCRs just before the output is built.
	 */
	private DadosCadeiaLCR cmsParams;
	private ContextoAssinaturaCMSFramework contextoFramework;
	/**
	 * Timestamp sources handed to the timestamp attribute generator; read only when the context
	 * asks for a timestamp.
	 */
	private List<PDDE> carimbadoras;
	private ContextoAssinador configuracoesAssinador;
	private static Logger logger = LoggerFactory.getLogger(AssinadorFramework.class);
	/**
	 * Creates the settings holders and registers five signed-attribute generators keyed by OID.
	 */
	public AssinadorFramework() {

		this.configuracoesAssinador = new ContextoAssinador();
		this.configuracaoCMS = new GerenciadorCadeiaLCR();

		this.geracaoClasses = new HashMap<String, Class<? extends GeracaoAtributo>>(20);
		
		// Keys use the dotted form that CMSAttributes OIDs also give from toString, which
		// gerarAtributosAssinados relies on when it looks up signingTime and messageDigest.
		this.geracaoClasses.put(GeracaoMessageDigest.OID.getId(), GeracaoMessageDigest.class);
		this.geracaoClasses.put(GeracaoContentType.OID.getId(), GeracaoContentType.class);
		this.geracaoClasses.put(GeracaoSigningTime.OID.getId(), GeracaoSigningTime.class);
		this.geracaoClasses.put(GeracaoDescription.OID.getId(), GeracaoDescription.class);
		// HashMap iteration order, not this registration order, decides the order in which
		// gerarAtributos adds the attributes.
		this.geracaoClasses.put(GeracaoNomeArquivo.OID.getId(), GeracaoNomeArquivo.class);
	}

	/**
	 * Plain signature, first phase: returns one encoded signed-attribute set per document in the
	 * context, or per hash already supplied in it.
	 */
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		// Cleared so that attributeVectors.get(i) in gerarDigestosAtributos lines up with hash i.
		attributeVectors = new ArrayList<ASN1EncodableVector>();
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoCMS(contextoAssinatura);
		inicializarCMS(contextoFramework);
		return gerarDigestosAtributos(contextoFramework);
	}

	/**
	 * Co-signature, first phase: each content entry is an existing CMS signature that will receive
	 * a new signer. The document hash is taken from the first signature only, since later calls to
	 * calcularHashes return at once once hashes are set, so every co-signature signs the same
	 * hash; each signature's stream is also stored in the context for finalizarCoAssinatura.
	 */
	public List<byte[]> inicializarCoAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		attributeVectors = new ArrayList<ASN1EncodableVector>();
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoCMS(contextoAssinatura);
		inicializarCMS(contextoFramework);
		
		FileHandlerOutputStream assinaturaFilehandler = null;
		for (FileHandlerOutputStream conteudoLote : contextoFramework.getConteudosAsFileHandler()) {
			assinaturaFilehandler = conteudoLote;
			// A single null entry stops the whole batch.
			if (assinaturaFilehandler == null) {
				throw new ExcecaoCMS("Assinatura não informada");
			}

			try {
				
				calcularHashes(contextoFramework, assinaturaFilehandler);
			 			
				carregarDocumento(contextoFramework, assinaturaFilehandler);
			 			
				// A new stream is taken from the handler so finalizarCoAssinatura can load this
				// signature later.
				contextoFramework.addAssinatura(assinaturaFilehandler.getInputStream());
			 			
			} catch (CMSException e) {
				throw new ExcecaoCMS(e);
			} catch (ExcecaoX509UtilCalcularHash e) {
				throw new ExcecaoCMS(e);
			} catch (IOException e) {
				throw new ExcecaoCMS(e);
			}
		}
		// The single hash set by calcularHashes is checked against the context's algorithm before
		// the attributes are built.
		return gerarDigestosAtributos(contextoFramework);
	}

	/**
	 * Counter-signature, first phase: for each existing signature, one hash per signer's signature
	 * value and one signed-attribute set per hash. Sets are appended across all signatures in
	 * order; for example, signatures with 2 and 1 signers yield 3 sets, indices 0-1 for the first
	 * and 2 for the second.
	 */
	public List<byte[]> inicializarContraAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		attributeVectors = new ArrayList<ASN1EncodableVector>();
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoCMS(contextoAssinatura);
		inicializarCMS(contextoFramework);

		List<byte[]> attributesGenerated = new ArrayList<byte[]>();
		List<FileHandlerOutputStream> conteudosAsFileHandler = contextoFramework.getConteudosAsFileHandler();
		try {
			for (FileHandlerOutputStream assinaturaFilehandler : conteudosAsFileHandler) {
				carregarDocumento(contextoFramework, assinaturaFilehandler);

				CmsSignedData assinatura = new CmsSignedData(contextoFramework.getAlgoritmoHash());
				assinatura.load(assinaturaFilehandler.getInputStream());
				// the counter-signature covers the signature values of the existing signers
				contextoFramework.setHashes(calcularHashesAssinatura(assinatura, contextoFramework.getAlgoritmoHash()));
				contextoFramework.addAssinatura(assinaturaFilehandler.getInputStream());

				// setHashes replaced the previous signature's hashes, so i covers only this
				// signature's signers while attributeVectors keeps growing across signatures.
				for (int i = 0; i < contextoFramework.getHashes().size(); i++) {
					ASN1EncodableVector atributosAssinados = gerarAtributosAssinados(contextoFramework, i);
					attributeVectors.add(atributosAssinados);
					attributesGenerated.add(CmsSignedData.encodeSet(atributosAssinados));
				}
				// Puts the same list back as the context's batch content;
				// finalizarContraAssinatura takes its loop count from it.
				contextoFramework.setConteudoAsFileHandles(conteudosAsFileHandler);
				// Both the opened stream and the handler are closed once this signature has been
				// processed.
				assinaturaFilehandler.getInputStream().close();
				assinaturaFilehandler.closeQuietly();
			}
			return attributesGenerated;
		} catch (IOException e) {
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Plain signature, second phase: pairs signature block i with attribute vector i and, when
	 * attached, with content i, producing one single-signer CMS per block. Needs
	 * inicializarAssinatura on this instance first, because cmsParams and attributeVectors come
	 * from it.
	 */
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoFinalizacao(contextoAssinatura);

		// Fills cmsParams with the signer certificate and, as the context flags ask, the chain and
		// CRLs.
		carregarCadeiaELCRs(contextoFramework);
		
		List<InputStream> inputStreams = new ArrayList<InputStream>();
		try {
			CmsSignedData outAssinatura;
			List<ASN1EncodableVector> atributosNaoAssinados = new ArrayList<ASN1EncodableVector>();
			
			// Template with algorithm, certificates and CRLs; each output gets its own copy, so
			// signer infos never pile up across outputs.
			CmsSignedData cmsBase = new CmsSignedData(cmsParams.algoritmoHash);
			cmsBase.setCertificates(cmsParams.certificados); 
			cmsBase.setCrls(cmsParams.lcrs);
				
			// One unsigned-attribute vector per block; each entry is null when no timestamp is
			// requested.
			for (int i = 0; i < contextoFramework.getBlocosDeAssinatura().size(); i++) {
				atributosNaoAssinados.add(gerarAtributoCarimbo(contextoFramework, i));
			}
			
			List<SignerInfo> signerInfos;
			// The attribute lists and the blocks are passed as parallel lists indexed by block;
			// with 3 blocks, attributeVectors and atributosNaoAssinados each supply entries 0, 1
			// and 2 in the same order.
			signerInfos = CmsSignedData.createSignerInfos(new X509CertificateHolder(contextoFramework.getCertificado().getEncoded()), 
					contextoFramework.getAlgoritmoHash() , attributeVectors, atributosNaoAssinados, contextoFramework.getBlocosDeAssinatura());
			
			for (int i = 0; i < contextoFramework.getBlocosDeAssinatura().size(); i++) {
				outAssinatura = cmsBase.copy();
				  
				outAssinatura.addSignerInfo(signerInfos.get(i));
				
				// Attached output embeds content i and is returned as an open stream; otherwise,
				// or when the context holds no contents, the detached DER encoding is returned.
				if (contextoFramework.isAttached() && contextoFramework.getConteudosAsFileHandler().size() > 0) {
						outAssinatura.setContent(contextoFramework.getConteudosAsFileHandler().get(i));
						inputStreams.add(outAssinatura.openStream());
				}else{
					inputStreams.add(outAssinatura.toDerStream());
				}
			}
		} catch (IOException e) {
			throw new ExcecaoCMS("Não foi finalizar a assinatura", e);
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCMS("Erro ao configurar a cadeia", e);
		} catch (CRLException e) {
			throw new ExcecaoCMS("Erro ao configurar a lcr", e);
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoCMS("Não foi possível gerar o SignerInfo", e);
		}
		return inputStreams;
	}

	/**
	 * Co-signature, second phase: loads each signature stored by inicializarCoAssinatura into a
	 * copy of the template and adds one new SignerInfo to it.
	 */
	public List<InputStream> finalizarCoAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoFinalizacao(contextoAssinatura);

		carregarCadeiaELCRs(contextoFramework);

		List<InputStream> inputStreams = new ArrayList<InputStream>();
		try {
			List<ASN1EncodableVector> atributosNaoAssinados = new ArrayList<ASN1EncodableVector>();
			List<SignerInfo> signerInfos;
			CmsSignedData cmsBase = new CmsSignedData(cmsParams.algoritmoHash);
			cmsBase.setCertificates(cmsParams.certificados);
			cmsBase.setCrls(cmsParams.lcrs);
			
			for (int i = 0; i < contextoFramework.getBlocosDeAssinatura().size(); i++) {
				atributosNaoAssinados.add(gerarAtributoCarimbo(contextoFramework, i));
			}
			
			signerInfos = CmsSignedData.createSignerInfos(
					new X509CertificateHolder(contextoFramework.getCertificado().getEncoded()), contextoFramework.getAlgoritmoHash(), 
						attributeVectors, atributosNaoAssinados, contextoFramework.getBlocosDeAssinatura());
			
			// The document stream can be read only once, so it is copied before the loop.
			FileHandlerOutputStream conteudoFileHandler = null;
			if (contextoFramework.isAttached() && contextoFramework.getDocumento() != null)
				conteudoFileHandler = BaseSDKUtils.getFileHandler(contextoFramework.getDocumento());
			for (int i = 0; i < contextoFramework.getAssinaturas().size(); i++) {
				CmsSignedData outAssinatura = cmsBase.copy();
				outAssinatura.load(contextoFramework.getAssinaturas().get(i));
				// Fewer signer infos than signatures reuse the last one: with 3 signatures and 1
				// block, indices 0, 1 and 2 all map to signer info 0.
				outAssinatura.addSignerInfo(signerInfos.get(Math.min(i, signerInfos.size() - 1)));
				// Without a copied document the output stays detached, even when the context is
				// attached.
				if (conteudoFileHandler != null) {
					outAssinatura.setContent(conteudoFileHandler);
					inputStreams.add(outAssinatura.openStream());
				}
				else{
					inputStreams.add(outAssinatura.toDerStream());
				}
			}
		} catch (IOException e) {
			throw new ExcecaoCMS("Não foi finalizar a assinatura", e);
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCMS("Erro ao configurar a cadeia", e);
		} catch (CRLException e) {
			throw new ExcecaoCMS("Erro ao configurar a lcr", e);
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoCMS("Não foi possível gerar o SignerInfo", e);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoCMS(e);
		}
		
		return inputStreams;
	}

	/**
	 * Counter-signature, second phase: the signer infos built for all existing signers are split
	 * back per signature with running indices, then added to that signature as counter-signatures.
	 */
	public List<InputStream> finalizarContraAssinatura(ContextoAssinaturaAbstract contextoAssinatura)throws ExcecaoCMS {
		ContextoAssinaturaCMSFramework contextoFramework = validarContextoFinalizacao(contextoAssinatura);
		
		carregarCadeiaELCRs(contextoFramework);

		List<InputStream> inputStreams = new ArrayList<InputStream>();
		try {
			List<ASN1EncodableVector> atributosNaoAssinados;
			CmsSignedData cmsBase = new CmsSignedData(contextoFramework.getAlgoritmoHash());
			cmsBase.setCertificates(cmsParams.certificados);
			cmsBase.setCrls(cmsParams.lcrs);
			
			X509CertificateHolder signerWho = new X509CertificateHolder(contextoFramework.getCertificado().getEncoded());
			
			atributosNaoAssinados = new ArrayList<ASN1EncodableVector>();
			for (int i = 0; i < contextoFramework.getBlocosDeAssinatura().size(); i++) {
				atributosNaoAssinados.add(gerarAtributoCarimbo(contextoFramework, i));
			}
			
			List<SignerInfo> signersInfos = CmsSignedData.createSignerInfos(
					signerWho, contextoFramework.getAlgoritmoHash(), 
						attributeVectors, atributosNaoAssinados, contextoFramework.getBlocosDeAssinatura());
			
			int indiceInicialSignerInfos = 0;
			int indiceFinalSignerInfos = 0;
			
			// The document stream can be read only once, so it is copied before the loop.
			FileHandlerOutputStream conteudoFileHandler = null;
			if (contextoFramework.isAttached() && contextoFramework.getDocumento() != null)
				conteudoFileHandler = BaseSDKUtils.getFileHandler(contextoFramework.getDocumento());
			// The loop count comes from the content list restored by inicializarContraAssinatura,
			// and signature i is read from the streams stored there in the same order.
			for (int i = 0; i < contextoFramework.getConteudosAsFileHandler().size(); i++) {
				CmsSignedData outAssinatura = cmsBase.copy();
			
				outAssinatura.load(contextoFramework.getAssinaturas().get(i));
				
				List<SignerInfo> signerInfoDaAssinatura = new ArrayList<SignerInfo>();
				// indiceFinalSignerInfos grows by this signature's signer count while
				// indiceInicialSignerInfos carries over from the previous pass; with 2 then 1
				// signers, the first pass takes infos 0-1 and the second takes info 2, matching
				// the order in which the attribute sets were generated.
				indiceFinalSignerInfos += outAssinatura.signerInfos.size();
				
				for (; indiceInicialSignerInfos < indiceFinalSignerInfos; indiceInicialSignerInfos++) {
					signerInfoDaAssinatura.add(signersInfos.get(indiceInicialSignerInfos));
				}

				// Only this signature's slice of new signer infos is passed, together with the
				// hash algorithm.
				outAssinatura.addCounterSignatures(contextoFramework.getAlgoritmoHash(), signerInfoDaAssinatura);
				
				if (conteudoFileHandler != null) {
					outAssinatura.setContent(conteudoFileHandler);
					inputStreams.add(outAssinatura.openStream());
				}
				else{
					inputStreams.add(outAssinatura.toDerStream());
				}
			}
		} catch (IOException e) {
			throw new ExcecaoCMS("Não foi finalizar a assinatura", e);
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCMS("Erro ao configurar a cadeia", e);
		} catch (CRLException e) {
			throw new ExcecaoCMS("Erro ao configurar a lcr", e);
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoCMS("Não foi possível gerar o SignerInfo", e);
		} catch (ExcecaoSigner e) {
			throw new ExcecaoCMS(e);
		}

		return inputStreams;
	}

	/**
	 * The setters from here to setRepositorio forward to configuracaoCMS, which supplies the chain
	 * and CRLs at finalization.
	 */
	public void setCaminhoCadeia(String dirCadeia)throws ExcecaoCMS {
		this.configuracaoCMS.setCaminhoCadeia(dirCadeia);
	}

	public void setCaminhoLCR(String dirLCR) {
		this.configuracaoCMS.setCaminhoLCR(dirLCR);
	}

	public void setCadeia(Collection<X509Certificado> cadeia) throws ExcecaoCMS {
		this.configuracaoCMS.setCadeia(cadeia);
	}

	/**
	 * Accepts the SDK's CRL wrapper and forwards the X509CRL objects it holds.
	 */
	public void setCRL(Collection<X509LCR> crls) {
		this.configuracaoCMS.setLCRs(toX509CRLs(crls));
	}
	
	private static Collection<X509CRL> toX509CRLs(Collection<X509LCR> input) {
		List<X509CRL> ret = new ArrayList<X509CRL>();
		// A null collection throws NullPointerException here.
		for(X509LCR crl : input) {
			ret.add(crl.getX509crl());
		}
		return ret;
	}
	
	public void setLCR(Collection<X509CRL> crls) {
		this.configuracaoCMS.setLCRs(crls);
	}

	public void setObterLCROnline(boolean isObterLCROnline) {
		this.configuracaoCMS.setObterLCROnline(isObterLCROnline);
	}

	public void setRepositorio(IRepositorio repositorio) {
		this.configuracaoCMS.setRepositorio(repositorio);
	}

	/**
	 * Stored as given and passed to the timestamp generator on every finalization that requests a
	 * timestamp.
	 */
	public void setCarimbadoras(List<PDDE> carimbadoras) {
		this.carimbadoras = carimbadoras;
	}

	public ContextoAssinador getConfiguracoesAssinador() {
		return this.configuracoesAssinador;
	}

	/**
	 * Accepts only the framework context with a certificate; a missing signing date is set to the
	 * current time on the caller's own context and logged.
	 */
	private static ContextoAssinaturaCMSFramework validarContextoCMS(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoCMS {
		ContextoAssinaturaCMSFramework contextoCMS;
		if (contextoAssinatura != null && contextoAssinatura instanceof ContextoAssinaturaCMSFramework) {
			contextoCMS = (ContextoAssinaturaCMSFramework) contextoAssinatura;
			if((contextoCMS.getCertificado() == null)) {
				throw new ExcecaoCMS("Campos insuficientes");
			} else if (contextoCMS.getDataAssinatura() == null) {
				Date agora = new Date();
				logger.info("Data da assinatura não configurado, utilizando a data : "+agora);
				contextoCMS.setDataAssinatura(agora);
			}

		} else {
			// A null context also ends here, since instanceof is false for null.
			throw new ExcecaoCMS("Informações não são CMS");
		}
		return contextoCMS;
	}

	/**
	 * Stores one document hash in the context for co-signing, tried in this order: hashes already
	 * present are kept; else the hash of documento; else, for an attached signature, the hash of
	 * its embedded content, which also becomes documento; else the messageDigest attribute of the
	 * first non-counter signer using the context's algorithm. If none applies, an error is raised.
	 */
	private static void calcularHashes(ContextoAssinaturaCMSFramework contextoFramework, FileHandlerOutputStream assinaturaFilehandler) throws CMSException, ExcecaoCMS, ExcecaoX509UtilCalcularHash, IOException {
		SignedDataReader readerAssinatura = new SignedDataReader((assinaturaFilehandler.getInputStream()));
		byte[] hash = null;
		if (contextoFramework.getHashes() != null && contextoFramework.getHashes().size() > 0) {
			// The reader is closed on this early return as well as after the other branches.
			readerAssinatura.close();
			return;
		} else if (contextoFramework.getDocumento() != null){
			hash = X509Util.calcularHash(contextoFramework.getAlgoritmoHash(), contextoFramework.getDocumento());
		} else if (SignerUtil.isAttached(assinaturaFilehandler)) {
			FileHandlerOutputStream fileHandlerOutputStream = SignerUtil.getFileHandler(readerAssinatura.getContentStream());
			// documento and the hashed stream come from separate getInputStream calls on the same
			// temporary handler.
			contextoFramework.setDocumento(fileHandlerOutputStream.getInputStream());
			hash = X509Util.calcularHash(contextoFramework.getAlgoritmoHash(), fileHandlerOutputStream.getInputStream());
			IOUtils.closeQuietly(fileHandlerOutputStream);
		} else {
			Collection<CmsSignerInfo> signers = readerAssinatura.getSigners2();
			CmsSignerInfo signer = null;
			Iterator<CmsSignerInfo> it = signers.iterator();
			while(signer == null && it.hasNext()) {
				CmsSignerInfo item = it.next();
				// Only a digest computed with the context's algorithm can serve as the
				// messageDigest of the new signer, which declares that algorithm.
				if (item.getDigestAlgorithm().equals(contextoFramework.getAlgoritmoHash()) && !item.isCounterSignature()) {
					signer = item;
				}
				
			}
			if (signer != null) {
				hash = signer.getMessageDigest();
			}
		}
		readerAssinatura.close();
		if (hash == null) {
			throw new ExcecaoCMS("Não foi possível extrair o hash do documento");
		}
		// Always a one-element list, so co-signing builds one attribute set however many
		// signatures the batch holds.
		contextoFramework.setHashes(Arrays.asList(new byte[][] { hash }));
	}

	/**
	 * Sets documento from the content embedded in an attached signature when none is set; an
	 * IOException is printed and leaves documento unset instead of failing the call.
	 */
	private static void carregarDocumento(ContextoAssinaturaCMSFramework contextoFramework, FileHandlerOutputStream assinaturaFilehandler) {
		try {
			if (contextoFramework.getDocumento() == null) {
				if (SignerUtil.isAttached(assinaturaFilehandler)) {
					contextoFramework.setDocumento((new CmsSignedData(assinaturaFilehandler.getInputStream())).content.getInputStream());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each initialization starts a fresh DadosCadeiaLCR; only the algorithm is known at this
	 * point.
	 */
	private void inicializarCMS(ContextoAssinaturaCMSFramework contextoFramework) throws ExcecaoCMS {
		cmsParams = new DadosCadeiaLCR();
		cmsParams.algoritmoHash = contextoFramework.getAlgoritmoHash();
	}

	/**
	 * Sets remove duplicates; the signer's certificate is always included, the chain and CRLs only
	 * when the context flags ask for them.
	 */
	private void carregarCadeiaELCRs(ContextoAssinaturaCMSFramework contextoFramework) throws ExcecaoCMS {
		Set<X509Certificate> cadeia = new HashSet<X509Certificate>();
		Set<X509CRL> lcrs = new HashSet<X509CRL>();

		cadeia.add(contextoFramework.getCertificado().getX509Certificate());
		if (contextoFramework.isIncluirCadeia()) {
			try {
				cadeia.addAll(this.configuracaoCMS.obterCadeia(contextoFramework));	
			} catch (ExcecaoCadeia e) {
				throw new ExcecaoCMS("Não foi possível obeter a cadeia", e);
			}
		}
		if (contextoFramework.isIncluirLCRs()) {
			try {
				lcrs.addAll(this.configuracaoCMS.obterLCRs(contextoFramework));	
			} catch (ExcecaoLCR e) {
				throw new ExcecaoCMS("Não foi possível obter a lcr", e);
			}
		}
		this.cmsParams.certificados = cadeia;
		this.cmsParams.lcrs = lcrs;
	}

	/**
	 * Either checks the supplied hashes or computes one per content entry, then builds one
	 * signed-attribute set per hash and returns their DER encodings in hash order.
	 */
	private List<byte[]> gerarDigestosAtributos(ContextoAssinaturaCMSFramework contextoFramework) throws ExcecaoCMS {
		if (contextoFramework.getHashes() != null && !contextoFramework.getHashes().isEmpty()) {
			for (byte[] hash : contextoFramework.getHashes()) {
				// A supplied hash whose detected algorithm differs from the context's is rejected
				// before any attribute is built.
				AlgoritmoHash algoritmoHash = SignerUtil.getAlgoritmoFromHash(hash);
				if (!contextoFramework.getAlgoritmoHash().equals(algoritmoHash)) {
					throw new ExcecaoCMS("Algoritmo de hash não compatível");
				}
			}
		} else{
			List<FileHandlerOutputStream> conteudosAsFileHandler = contextoFramework.getConteudosAsFileHandler();
			if (!conteudosAsFileHandler.isEmpty()) {
				byte[] hash = null;
				List<byte[]> hashes = new ArrayList<byte[]>(conteudosAsFileHandler.size());
				for (FileHandlerOutputStream fileHandlerOutputStream : conteudosAsFileHandler) {
					try {
						InputStream inputStream = fileHandlerOutputStream.getInputStream();
						hash = X509Util.calcularHash(contextoFramework.getAlgoritmoHash(), inputStream);
						IOUtils.closeQuietly(inputStream);
						hashes.add(hash);	
						inputStream.close();
					} catch (ExcecaoX509UtilCalcularHash e) {
						throw new ExcecaoCMS(e);
					} catch (IOException e) {
						throw new ExcecaoCMS(e);
					}
				}
				contextoFramework.setHashes(hashes);
			}else{
				// Neither precomputed hashes nor contents means there is nothing to sign.
				throw new ExcecaoCMS("Hash e documentos não informados");
			}
		}

		List<byte[]> attributesGenerated = new ArrayList<byte[]>();
		for (int i = 0; i < contextoFramework.getHashes().size(); i++) {
			attributeVectors.add(gerarAtributos(contextoFramework,i));
			// get(i) is the vector just added only because the calling inicializar method cleared
			// attributeVectors first.
			attributesGenerated.add(CmsSignedData.encodeSet(attributeVectors.get(i)));
		}

		return attributesGenerated;
	}

	/**
	 * Finalization needs the externally produced signature values and the signer certificate;
	 * unlike validarContextoCMS, no signing date is filled in.
	 */
	private static ContextoAssinaturaCMSFramework validarContextoFinalizacao(ContextoAssinaturaAbstract contextoAssinatura) throws ExcecaoCMS {
		ContextoAssinaturaCMSFramework contextoCMS;
		if (contextoAssinatura != null && contextoAssinatura instanceof ContextoAssinaturaCMSFramework) {
			contextoCMS = (ContextoAssinaturaCMSFramework) contextoAssinatura;

			if(contextoCMS.getBlocosDeAssinatura() == null || contextoCMS.getBlocosDeAssinatura().size() == 0 || contextoCMS.getCertificado() == null){
				throw new ExcecaoCMS("Contexto de Assinatura incompleto");
			}
		} else {
			throw new ExcecaoCMS("Informações não são CMS");
		}

		return contextoCMS;
	}

	/**
	 * Builds the unsigned attributes (a signature timestamp) for block offset, or returns null
	 * when the context does not request one; the generator receives the configured carimbadoras.
	 */
	private ASN1EncodableVector gerarAtributoCarimbo(ContextoAssinaturaCMSFramework contextoAssinatura, int offset) throws ExcecaoCMS {
		ASN1EncodableVector unauthenticatedAttributes = null;

		try {
			if (contextoAssinatura.isIncluirCarimbo()) {
				Class<? extends GeracaoAtributo> geracaoClass = GeracaoSignatureTimeStampToken.class;
				GeracaoAtributo geracaoAtributo = geracaoClass.getConstructor(
						ContextoAssinaturaCMSFramework.class, List.class, int.class, boolean.class).newInstance(contextoAssinatura, this.carimbadoras, offset, false);
				List<Attribute> atributos = geracaoAtributo.executar();
				unauthenticatedAttributes = new ASN1EncodableVector();

				if (atributos != null) {
					for (Attribute attribute : atributos) {
						unauthenticatedAttributes.add(attribute);
					}
				}
			}
		} catch (Exception e) {
			// An ExcecaoCMS is rethrown with only its message key, so its original cause is not
			// kept.
			if (e instanceof ExcecaoCMS) {
				throw new ExcecaoCMS(((ExcecaoCMS)e).getChave());
			}
			throw new ExcecaoCMS("Erro ao gerar atributos não assinados: ", e);
		}
		return unauthenticatedAttributes;
	}

	/**
	 * Runs every registered generator for hash index and joins their attributes; a generator
	 * returning null adds nothing.
	 */
	private ASN1EncodableVector gerarAtributos(ContextoAssinaturaCMSFramework contextoFramework, int index) throws ExcecaoCMS {
		ASN1EncodableVector atributos = new ASN1EncodableVector();

		List<Attribute> attr;
		for (String atributoOID : this.geracaoClasses.keySet()) {
			attr = gerarAtributoPorOid(contextoFramework, index, atributoOID);
			if (attr != null) {
				for (Attribute attribute : attr) {
					atributos.add(attribute);
				}
			}
		}
		return atributos;
	}

	/**
	 * Creates the generator reflectively through its (context, List, int, boolean) constructor
	 * with a null list, the index and false; an OID with no registered class raises an error
	 * carrying the OID.
	 */
	private List<Attribute> gerarAtributoPorOid(
			ContextoAssinaturaCMSFramework contextoFramework, int index, String atributoOID)
					throws ExcecaoCMS {
		try {
			Class<? extends GeracaoAtributo> geracaoClass = geracaoClasses.get(atributoOID);
			if (geracaoClass == null) {
				throw new  ExcecaoCMS("cms.erro.criacao.oidNaoIdentificado",atributoOID);
			}
			GeracaoAtributo geracaoAtributo = geracaoClass.getConstructor(
					ContextoAssinaturaCMSFramework.class, List.class, int.class, boolean.class).newInstance(contextoFramework, null, index, false);
			return geracaoAtributo.executar();
		} catch (ExcecaoCMS e1) {
			throw e1;
		} catch (Exception e) {
			throw new ExcecaoCMS(e);
		}
	}

	/**
	 * Counter-signature signed attributes: only signingTime and messageDigest, taken from the same
	 * registry by their CMSAttributes OIDs; unlike gerarAtributos, a null list from either
	 * generator is not skipped.
	 */
	private ASN1EncodableVector gerarAtributosAssinados(ContextoAssinaturaCMSFramework contextoFramework, int index) throws ExcecaoCMS {
		ASN1EncodableVector atributosAssinados = new ASN1EncodableVector();

		List<Attribute> atributos;

		atributos = gerarAtributoPorOid(contextoFramework, index, CMSAttributes.signingTime.toString());
		for (Attribute attribute : atributos) {
			atributosAssinados.add(attribute);
		}

		atributos = gerarAtributoPorOid(contextoFramework, index, CMSAttributes.messageDigest.toString());
		for (Attribute attribute : atributos) {
			atributosAssinados.add(attribute);
		}

		return atributosAssinados;
	}


	/**
	 * Hashes the encryptedDigest octets of each SignerInfo in set order;
	 * finalizarContraAssinatura's index slicing assumes exactly this order.
	 */
	@SuppressWarnings({ "rawtypes" })
	private static List<byte[]> calcularHashesAssinatura(CmsSignedData cmsBase, AlgoritmoHash algoritmoHash) throws ExcecaoCMS {
		List<byte[]> hashes = new ArrayList<byte[]>();
		ASN1Set signerInfoSet = cmsBase.signerInfos;
		
		for (int i = 0; i < signerInfoSet.size(); i++) {
			SignerInfo sInfo = new SignerInfo((ASN1Sequence) signerInfoSet.getObjectAt(i));
			byte[] valorDecriptografado = sInfo.getEncryptedDigest().getOctets();
			try {
				byte[] hash = SignerUtil.calcularHashCMSStream(algoritmoHash,
						new ByteArrayInputStream(valorDecriptografado), 2048);
				hashes.add(hash);
			} catch (ExcecaoX509UtilCalcularHash e) {
				throw new ExcecaoCMS("Erro ao calcular o hash do SignatureValue", e);
			}
		}
		return hashes;
	}
}
