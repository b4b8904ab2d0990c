/*
 * Parses a CMS SignedData structure and exposes its signers, certificates, CRLs and signed
 * content. The public constructor first passes the input through CmsSignedData, which yields a
 * file-backed handler for any embedded content and a DER stream of the structure. When content
 * exists, the parser gets those bytes plus a stream over the stored content, and that stream is
 * read to the end before signers are requested. The content handler is shared state:
 * getContentStream reads from it, and close or finalize release it, after which no content is
 * available.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.certificado.EmissorSerial;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;

/**
 *
 * A classe 'SignedDataReader' serve para realizar a leitura de algum arquivo CMS assinado. Permite a realização da interpretação, recuperando informações do assinante,
 * como assinaturas individualizadas, LCR, certificados ou o conteúdo.
 *
 */
public class SignedDataReader {
	//----------------------------------------------------------------------------------------------------
	// ATRIBUTOS DE CLASSE
	//----------------------------------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(SignedDataReader.class.getName());
	/**
	 * Created once in a constructor; every getter queries it anew on each call.
	 */
	private CMSSignedDataParser parser;
	private boolean hasSignedContent;
	/**
	 * File-backed copy of the signed content; null when the structure has no embedded content,
	 * after close, or when copying failed.
	 */
	private FileHandlerOutputStream contentHandler;

	//----------------------------------------------------------------------------------------------------
	// MÉTODOS
	//----------------------------------------------------------------------------------------------------
	private SignedDataReader(CMSSignedDataParser parser) {
		// Wraps a parser that already exists; any signed content it carries is copied into a file
		// handler, and an IOException there is only printed, leaving the flag true with no
		// handler.
		this.parser = parser;
		
		CMSTypedStream rcmsTypedStream;
		if ((rcmsTypedStream = this.parser.getSignedContent()) != null) {
			hasSignedContent = true;
			
			try {
				contentHandler = SignerUtil.getFileHandler(rcmsTypedStream.getContentStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * O método 'SignedDataReader' realiza a leitura de um inputStream cmsSigndata.
	 * @param cmsSigndata
	 */
	public SignedDataReader(InputStream cmsSigndata) throws CMSException {
		try {
			// readInput must run before the flag is checked, because it sets both hasSignedContent
			// and contentHandler.
			byte[] cmsSignedData = readInput(cmsSigndata);
			if (hasSignedContent) {				
				parser = new CMSSignedDataParser(new CMSTypedStream(contentHandler.getInputStream()), cmsSignedData);
				// Draining reads the whole content through the parser so its digest calculators
				// see every byte; signer information read later depends on these digests.
				parser.getSignedContent().drain();
			} else {
				parser = new CMSSignedDataParser(cmsSignedData);
			}
		} catch (Exception e) {
			// Releases any content copy made before the failure, then rethrows as CMSException
			// with the cause kept.
			close();
			throw new CMSException(e.getMessage(), e);
		}
	}

	private SignedDataReader(InputStream cmsSignedData, InputStream cmsSignedContent) throws CMSException {
		try {
			byte[] cmsSignedDataArray = readInput(cmsSignedData);
			
			// The separately supplied content is copied first, and the parser reads from that copy
			// rather than from the caller's stream.
			contentHandler = SignerUtil.getFileHandler(cmsSignedContent);
			
			parser = new CMSSignedDataParser(new CMSTypedStream(contentHandler.getInputStream()), cmsSignedDataArray);
			parser.getSignedContent().drain();
		} catch (Exception e) {
			close();
			throw new CMSException(e.getMessage(), e);
		}
	}
	
	private byte[] readInput(InputStream cmsSigndata) throws IOException {
		byte[] rcmsSignedData;
		CmsSignedData cmsSignedData = new CmsSignedData(cmsSigndata);
		contentHandler = cmsSignedData.getContent2();
		hasSignedContent = contentHandler != null;
		// The whole re-encoded structure is read into memory before parsing.
		rcmsSignedData = IOUtils.toByteArray(cmsSignedData.toDerStream());			
					
		return rcmsSignedData;
	}
	
	private void loadSignedContent() {
		CMSTypedStream rcmsTypedStream;
		// Same copying step as the parser-based constructor; getSignedContent returns null for a
		// structure without embedded content.
		if ((rcmsTypedStream = parser.getSignedContent()) != null) {
			hasSignedContent = true;
			
			try {
				contentHandler = SignerUtil.getFileHandler(rcmsTypedStream.getContentStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setHasSignedContent(boolean hasSignedContent) {		
		this.hasSignedContent = hasSignedContent;
	}
	
	private boolean hasSignedContent() {
		return hasSignedContent;
	}
	
	/**
	 * O método 'getSigners2', retorna uma lista com informações dos assinantes do pacote, mas na forma de 'CmsSignerInfo'
	 */
	public final List<CmsSignerInfo> getSigners2() {
		@SuppressWarnings("unchecked")
		Collection<SignerInformation> signersInfo = null;
		List<CmsSignerInfo> cmsSignersInfo = null;
		
		try {
			// A CMSException from reading the signer infos is logged at FINE and the method
			// returns null, so callers must treat null as a parse failure rather than an empty
			// list.
			if ((signersInfo = parser.getSignerInfos().getSigners()) != null) {
				cmsSignersInfo = new ArrayList<CmsSignerInfo>(signersInfo.size());

				for (SignerInformation signerInfo : signersInfo)
					cmsSignersInfo.add(new CmsSignerInfo(signerInfo));
			}
		} catch (CMSException e) {
			logger.log(Level.FINE, "cades.erro.estrutura.assinaturas", e);
		}

		return cmsSignersInfo;
	}	

	private List<X509Certificado> getCertificates() {
		Collection<X509CertificateHolder> holder;
		List<X509Certificado> rcmsCertificates = null;

		try {
			// getMatches(null) selects every certificate in the store; each is re-encoded and
			// parsed into the project's certificate type, and an exception part way returns the
			// list built so far, or null if it occurs before the list exists.
			if ((holder = parser.getCertificates().getMatches(null)) != null) {
				rcmsCertificates = new ArrayList<X509Certificado>(holder.size());

				for (X509CertificateHolder certificateHolder : holder)
					rcmsCertificates.add(new X509Certificado(certificateHolder.getEncoded()));
			}
		} catch (CMSException e) {
			logger.log(Level.FINE, "cades.erro.estrutura.certificados", e);
		} catch (ExcecaoX509 e) {
			logger.log(Level.FINE, "cades.erro.instanciar.certificados", e);
		} catch (IOException e) {
			logger.log(Level.FINE, "cades.erro.codificacao.certificado2", e);
		}

		return rcmsCertificates;
	}

	private X509Certificado findCertificate(EmissorSerial issuerSerial) {
		X509Certificado rcmsCertificate = null;

		if (getCertificates() != null) {
			for (X509Certificado cert : getCertificates()) {
				// A match requires both the issuer name and the serial number to be equal; the
				// first matching certificate wins, and null means none matched or the certificate
				// list could not be read.
				if (issuerSerial.getEmissor().equals(cert.getX509EmissorDN())
						&& issuerSerial.getSerial().equals(cert.getNumeroSerial())) {
					rcmsCertificate = cert;
					break;
				}
			}
		}

		return rcmsCertificate;
	}
	
	public final InputStream getContentStream() {
		// Returns null when there is no embedded content or after close.
		if (contentHandler != null)
			return contentHandler.getInputStream();
		
		return null;
	}
	
	private FileHandlerOutputStream getContentHandler() {
		return contentHandler;
	}	

	private List<X509LCR> getCrls() {
		Collection<X509CRLHolder> holder;
		List<X509LCR> rcmsCRLs = null;

		try {
			// Same pattern as getCertificates: all CRLs are decoded into X509LCR objects, and any
			// of the caught exceptions is logged at FINE, leaving a partial list or null.
			if ((holder = parser.getCRLs().getMatches(null)) != null) {
				rcmsCRLs = new ArrayList<X509LCR>(holder.size());

				for (X509CRLHolder crlHolder : holder)
					rcmsCRLs.add(new X509LCR(new ByteArrayInputStream(crlHolder.getEncoded())));
			}
		} catch (CMSException e) {
			logger.log(Level.FINE, "cades.erro.estrutura.lcr", e);
		} catch (ExcecaoLCRNaoDefinida e) {
			logger.log(Level.FINE, "cades.erro.estrutura.lcr", e);
		} catch (ExcecaoLCRInvalida e) {
			logger.log(Level.FINE, "cades.erro.estrutura.lcr", e);
		} catch (IOException e) {
			logger.log(Level.FINE, "cades.erro.codificacao.lcr", e);
		}

		return rcmsCRLs;
	}
	
	/**
	 * Releases the content copy. After this call getContentStream returns null.
	 */
	public void close() {
		if (contentHandler != null) {
			// Setting the field to null makes a second close a no-op and makes getContentStream
			// report that no content remains.
			contentHandler.closeQuietly();
			contentHandler = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the content copy if close was never called; the field is not cleared here
		// because the object is being collected.
		if (contentHandler != null)
			contentHandler.closeQuietly();
		super.finalize();
	}
}
