package br.com.seldetra.signersdk.util;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.cms.BRySignerCMS.GerenciadorCadeiaLCR;
import br.com.seldetra.signer.cms.BRySignerCMS.CmsSignedData;
import br.com.seldetra.signersdk.excecoes.ExcecaoAlgoritmosHashDiferentes;
import br.com.seldetra.signersdk.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signersdk.excecoes.ExcecaoAssinaturaInvalida;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.excecoes.ExcecaoContentTypeDiferentes;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoAssinatura;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoHashInvalido;
import br.com.seldetra.signersdk.excecoes.ExcecaoDestinoInvalido;
import br.com.seldetra.signersdk.excecoes.ExcecaoHashsDiferentes;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.signersdk.signer.framework.atributos.GeracaoSignatureTimeStampToken;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.certificado.EmissorSerial;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Classe de manipulações de dados binários para assinaturas C.A.D.E.S</p>
 */
public class SignerUtil {

	private static Logger logger = LoggerFactory.getLogger(SignerUtil.class);
	
	/** Prefixo para criação do arquivo temporário */
	public static final String PREFIXO_CMS = "bry-cms-";
	
	/** Extensão de arquivos binário de assinaturas C.M.S */
	public static final String EXTENSAO_CMS = ".p7s";
	
	/**
	 * Converte um array de bytes em uma string em representação hexadecimal
	 * 
	 * @param bytes Bytes a serem convertidos
	 * @return String com os dados em representação hexadecimal
	 */
	public static String toHexString(byte[] bytes) {
		final StringBuffer hexString = new StringBuffer();
		for (final byte b : bytes) {
			hexString.append(toHexString(b));
		}
		return hexString.toString().trim();
	}
	
	public static byte[] sha1(final byte[] bytes) {
		byte[] sha1 = null;
		try {
			sha1 = X509Util.calcularHash(AlgoritmoHash.SHA1, bytes);
		} catch (final ExcecaoX509UtilCalcularHash e) {
		}
		return sha1;
	}

	public static String hexSHA1(final byte[] bytes) {
		String hexSha1 = null;
		try {
			hexSha1 = X509Util.calcularHashString(AlgoritmoHash.SHA1, bytes);
		} catch (final ExcecaoX509UtilCalcularHash e) {
		}
		return hexSha1;
	}
	
	/**
	 * Converte uma string hexadecimal para array de bytes
	 */
	public static byte[] toHexBytes(final String hex) {
		return Hex.decode(hex);
	}
	
	/**
	 * Converte um array de bytes para sua representação hexadecimal em bytes
	 */
	public static byte[] toHexBytes(final byte bytes[]) {
		return Hex.encode(bytes);
	}
	
	/**
	 * Converte um byte para o char representando em hexadecimal
	 * 
	 * @param b Byte a ser convertido
	 * @return Caracteres formando o hexadecimal do byte
	 */
	public static String toHexString(final byte b) {
		final StringBuffer hexString = new StringBuffer();
		char c;
		if ( ( c = (char) ( (b >> 4) & 0x0F) ) > '\u0009') {
			c = (char) (c - '\n' + 'a');
		} else {
			c = (char) (c + '0');
		}
		hexString.append(c);
		if ( (c = (char) (b & 0x0F)) > '\u0009'){
			c = (char) (c - '\n' + 'a');
		} else {
			c = (char) (c + '0');
		}
		hexString.append(c);
		return hexString.toString().toUpperCase();
	}
	
	/**
	 * Método para calcular o hash dos dados do inputStream a partir do algoritmo informado
	 * 
	 * @param algoritmo
	 * @param inputStream
	 * @param size Tamanho do buffer com o qual o inputStream deve ser digerido
	 * @return Hash calculado
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	public static byte[] calcularHashCMSStream(final AlgoritmoHash algoritmo, final InputStream inputStream, final int size) throws ExcecaoX509UtilCalcularHash {
		Digest digestor = null;
		switch (algoritmo){					
			default:
				break;
			case MD5:
				digestor = new MD5Digest();
				break;
			case SHA1:
				digestor = new SHA1Digest();
				break;
			case RIPEMD160:
				digestor = new RIPEMD160Digest();
				break;
			case SHA224:
				digestor = new SHA224Digest();
				break;
			case SHA256:
				digestor = new SHA256Digest();
				break;
			case SHA384:
				digestor = new SHA384Digest();
				break;
			case SHA512:
				digestor = new SHA512Digest();
				break;
		}
		
		byte[] saida = null;
		try {
			int bytesRead = 0;
			byte[] byteArray = new byte[size];
			while (-1 != (bytesRead = inputStream.read(byteArray))) {
				digestor.update(byteArray, 0, bytesRead);
			}
			saida = new byte[digestor.getDigestSize()];
			digestor.doFinal(saida, 0);
			if(inputStream.markSupported()){							
				try {
					inputStream.reset();
				} catch (IOException e) {
					logger.warn("Não foi possível resetar o inputStream");
				}
			}else{
				if(inputStream instanceof FileInputStream){					
					((FileInputStream)inputStream).getChannel().position(0);
				}
			}
			return saida;
		}
		catch (Exception e){
			throw new ExcecaoX509UtilCalcularHash(e);
		}
	}
	
	private static Digest createDigest(final AlgoritmoHash algoritmo){
		Digest digestor = null;
		switch (algoritmo){
			default:
				break;
			case MD5:
				digestor = new MD5Digest();
				break;
			case SHA1:
				digestor = new SHA1Digest();
				break;
			case RIPEMD160:
				digestor = new RIPEMD160Digest();
				break;
			case SHA224:
				digestor = new SHA224Digest();
				break;
			case SHA256:
				digestor = new SHA256Digest();
				break;
			case SHA384:
				digestor = new SHA384Digest();
				break;
			case SHA512:
				digestor = new SHA512Digest();
				break;
		}
		return digestor;
	}

	/**
	 * Adiciona certificados e LCRs aos já existentes em uma assinatura
	 * 
	 * @param assinatura bytes da assinatura C.M.S
	 * @param novosCertificados Collection de certificados a serem adicionados
	 * @param novasLCRs Collection de LCRs a serem adicionadas
	 * @return Bytes da assinatura C.M.S com os certificados e LCRs adicionados
	 */
	public static byte[] addCadeiaCertificacaoLCR(final byte[] assinatura,
			final Collection<X509Certificado> novosCertificados,
			final Collection<X509LCR> novasLCRs) {
		return replaceCadeiaECRLs(assinatura, novosCertificados, novasLCRs, false);
	}
	
	/**
	 * Substitui os certificados e a LCR de uma assinatura existente
	 * 
	 * @param assinatura bytes da assinatura C.M.S
	 * @param novosCertificados Collection de certificados a serem usados na
	 *  substituição
	 * @param novasLCRs Collection de LCRs para substitui-las
	 * @return Bytes da assinatura C.M.S com os certificados e LCRs substituídas
	 */
	public static byte[] setCadeiaCertificacaoLCR(final byte[] assinatura,
			final Collection<X509Certificado> novosCertificados,
			final Collection<X509LCR> novasLCRs) {
		return replaceCadeiaECRLs(assinatura, novosCertificados, novasLCRs, true);
	}
	
	/**
	 * Substitui os certificados e LCRs da assinatura existentes
	 * 
	 * @param assinatura
	 * @param certificadosSubstitutos
	 * @param rclsSubstitutas
	 * @param atualizado Se verdadeiro atualiza os certificados e LCR, senão adiciona
	 * @return assinatura com os novos certificados e LCRs
	 */
	private static byte[] replaceCadeiaECRLs(final byte[] assinatura,
			final Collection<X509Certificado> certificadosSubstitutos,
			final Collection<X509LCR> rclsSubstitutas, final boolean atualizado) {
		
		CMSSignedData cmsAssinatura = null;
		try {
			cmsAssinatura = new CMSSignedData(assinatura);
		} catch (CMSException e) {
			throw new IllegalArgumentException("Assinatura C.M.S inválida", e);
		}
		
		ArrayList<Object> cmsCertificadosCRLs = new ArrayList<Object>();
		if (!atualizado){
			Collection<X509Certificado> certificadosAssinatura = getCadeias(assinatura);
			if (certificadosAssinatura != null){
				for (X509Certificado certificado : certificadosAssinatura){
					cmsCertificadosCRLs.add(certificado.getX509Certificate());
				}
			}
		}
		
		if (certificadosSubstitutos != null && !certificadosSubstitutos.isEmpty()){
			for (X509Certificado certificado : certificadosSubstitutos){
				if (!containsCertificate(cmsCertificadosCRLs, certificado.getX509Certificate())){
					cmsCertificadosCRLs.add(certificado.getX509Certificate());
				}
			}							
		}
		
		if (!atualizado && rclsSubstitutas != null && !rclsSubstitutas.isEmpty()) {
			for (final X509LCR lcr : rclsSubstitutas){
				cmsCertificadosCRLs.add(lcr.getX509crl());	
			}
		} 
		
		final Collection<X509LCR> listLCRs = getLCRs(assinatura);
		if (atualizado ? rclsSubstitutas != null : listLCRs != null) {
			for (final X509LCR lcr : (atualizado ? rclsSubstitutas : listLCRs)) {
				if (!containsCRL(cmsCertificadosCRLs, lcr.getX509crl())) {
					cmsCertificadosCRLs.add(lcr.getX509crl());
				}
			}
		}

		try {
			final CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(cmsCertificadosCRLs));
			cmsAssinatura = CMSSignedData.replaceCertificatesAndCRLs(cmsAssinatura, certs);
		} catch ( InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
		} catch (CMSException e) {
		}
		
		byte[] assinaturaFinal = null;
		try {
			assinaturaFinal = cmsAssinatura.getEncoded();
		} catch (IOException e) {
		}
		return assinaturaFinal;
	}
	
	/**
	 * Retorna uma coleção de certificados de uma assinatura C.M.S
	 * 
	 * @param assinatura Bytes da assinatura C.M.S
	 * 
	 * @return Coleção de certificados
	 */
	public static List<X509Certificado> getCadeias(final byte[] assinatura) {
		
		final CMSSignedData cmsAssinatura;
		Collection<X509Certificado> listCadeias = new ArrayList<X509Certificado>();
		try {
			cmsAssinatura = new CMSSignedData(assinatura);
			
			final CertStore certificadosStore = cmsAssinatura.getCertificatesAndCRLs("Collection", "BC");
			final Collection<? extends Certificate> listCertificados = certificadosStore.getCertificates(new X509CertSelector());

			listCadeias = new ArrayList<X509Certificado>();
			final Iterator<? extends Certificate> iterator = listCertificados.iterator();
			while (iterator.hasNext()) {
				final Certificate cmsCert = iterator.next();
				listCadeias.add(new X509Certificado(cmsCert));
			}
		} catch (NoSuchAlgorithmException | NoSuchProviderException e1) {
		} catch (CMSException e) {
		} catch (CertStoreException e) {
		}
		return new ArrayList<>(listCadeias);
	}
	
	/**
	 * Retorna uma coleção de LCR de uma assinatura C.M.S
	 * 
	 * @param assinatura Bytes da assinatura C.M.S
	 * @return Coleção de LCRs
	 */
	public static Collection<X509LCR> getLCRs(final byte[] assinatura) {
		Collection<X509LCR> listLCRs = null;
		try {
			final CMSSignedData cmsAssinatura = new CMSSignedData(assinatura);
			final CertStore cmsCRLs = cmsAssinatura.getCertificatesAndCRLs("Collection", "BC");
			final Collection<?> listCRLs = cmsCRLs.getCRLs(new X509CRLSelector());
			listLCRs = new ArrayList<X509LCR>();
			final Iterator<?> iterator = listCRLs.iterator();
			while (iterator.hasNext()) {
				final X509CRL x509Crl = (X509CRL) iterator.next();
				listLCRs.add(new X509LCR(x509Crl));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return listLCRs;
	}
	
	public static byte[] intercalaComZero(final byte[] a) {
		final byte[] b = new byte[a.length << 1];
		int k = 0;
		for(int i=0; i < b.length; i++) {
		   if((i % 2) == 0) {
			   b[i] = a[k++];
		   } else {
			   b[i] = 0;
		   }
		}
		return b;
	}
	
	public static byte[] acrescentaZero(final byte[] a) {
		final byte[] b = new byte[a.length + 1];
		for(int i=0; i < a.length; i++) {
			   b[i] = a[i];
		}
		b[a.length] = 0;
		return b;
	}
	
	public static byte[] concatena(final byte[] a, final byte[] b) {
		final byte[] c = new byte[a.length + b.length];
		int i = 0;
		for(i=0; i < a.length; i++) {
		   c[i] = a[i];
		}
		for(int k=0; k < b.length; k++) {
			c[i++] = b[k];
		}
		return c;
	}
	
	public static String inverte(final String str) {
		String[] ss = str.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i=ss.length-1; i >= 0; i--) {
			sb.append(ss[i] + ",");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		return sb.toString();
	}
	
	public static byte[] juntar(final byte[] dados, final byte[] assinaturaCms) {
		try {
			
			SignedData signedData = parseSignedData(assinaturaCms);
			ContentInfo ci2 = new ContentInfo(CMSObjectIdentifiers.data,
					new BERConstructedOctetString(dados));
			
			SignedData nova = new SignedData(signedData.getDigestAlgorithms(),
					 						 ci2,
					 						 signedData.getCertificates(),
					 						 signedData.getCRLs(),
					 						 signedData.getSignerInfos());
			
			ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.signedData,
					nova);		
			
			return ci.getDEREncoded();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Extrai o conteúdo de uma assinatura CMS 
	 * 
	 * @param streamAssinado Stream contendo a assinatura CMS contendo o conteúdo assinado
	 * 
	 * @return Um fileHandler representando o conteúdo abstraído da assinatura.
	 * @throws ExcecaoConteudoAssinatura para problemas durante o processo da extração, se a assinatura for inválida
	 * ou não possuir o conteúdo. 
	 */
	public static FileHandlerOutputStream extrairConteudoCMS(final InputStream streamAssinado) throws ExcecaoConteudoAssinatura {
		FileHandlerOutputStream conteudoCMS = null;
		try {
			final CMSSignedDataParser signedData = new CMSSignedDataParser(streamAssinado);
			final CMSTypedStream signedContent = signedData.getSignedContent();			
			conteudoCMS = getFileHandler(signedContent.getContentStream());
			
		} catch (final CMSException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final IOException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final NullPointerException e) {
			throw new ExcecaoConteudoAssinatura("Não é possível extrair conteúdo da assinatura.", e);
		}
		return conteudoCMS;
	}
	
	/**
	 * Extrai o conteúdo de uma assinatura CMS 
	 * 
	 * @param assinaturaCms Bytes contendo a assinatura CMS contendo o conteúdo assinado
	 * 
	 * @return Bytes representando o conteúdo abstraído da assinatura.
	 * @throws ExcecaoConteudoAssinatura para problemas durante o processo da extração, se a assinatura for inválida
	 * ou destacada. 
	 */
	public static byte[] extrairConteudoCMS(byte[] assinaturaCms) throws ExcecaoConteudoAssinatura {
		byte[] conteudoCMS = null;
		try {
			final CMSSignedData dadosAssinados = new CMSSignedData(assinaturaCms);
			final CMSProcessableByteArray conteudoAssinado = (CMSProcessableByteArray) dadosAssinados.getSignedContent();
			final ByteArrayOutputStream saida = new ByteArrayOutputStream();
			conteudoAssinado.write(saida);
			conteudoCMS = saida.toByteArray();
			
		} catch (final CMSException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final IOException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final NullPointerException e) {
			throw new ExcecaoConteudoAssinatura("Não é possível extrair conteúdo de assinatura detached.", e);
		}
		return conteudoCMS;
	}
	
	/**
	 * Extrai o conteúdo de uma assinatura CMS 
	 * 
	 * @param assinatura Caminho para o arquivo contendo a assinatura CMS
	 * @param destino Caminho onde deve ser salvo o conteúdo do arquivo extraído da assinatura
	 * 
	 * @return true se o conteúdo for extraído com sucesso.
	 * 
	 * @throws ExcecaoConteudoAssinatura para problemas durante o processo da extração ou a assinatura for inválida. 
	 */
	public static boolean extrairConteudoCMS(final String assinatura, final String destino) throws ExcecaoConteudoAssinatura {
		boolean conteudoCMS = false;
		try {
			final byte[] signedData = FileUtils.readFileToByteArray(new File(assinatura));
			final CMSSignedData dadosAssinados = new CMSSignedData(signedData);
			
			final CMSProcessableByteArray conteudoAssinado = (CMSProcessableByteArray) dadosAssinados.getSignedContent();
			final FileOutputStream saida = new FileOutputStream(destino);

			try {
				conteudoAssinado.write(saida);
			} finally {
				saida.close();
			}
			conteudoCMS = true;
		} catch (final CMSException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final IOException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (final NullPointerException e) {
			throw new ExcecaoConteudoAssinatura("Não é possível extrair conteúdo de assinatura detached.", e);
		}
		return conteudoCMS;
	}
	
	/**
	 * Extrai a assinatura de uma assinatura CMS 
	 * 
	 * @param assinaturaCms
	 * @return assinatura extraida do CMS
	 * 
	 * @throws ExcecaoAssinaturaInvalida
	 */	
	public static byte[] extrairAssinaturaCMS(final byte[] assinaturaCms) throws ExcecaoAssinaturaInvalida {
		
		SignedData signedData = null; 
		
		try {
			signedData = parseSignedData(assinaturaCms);		
			
			final ContentInfo contentInfo = new ContentInfo(signedData.getEncapContentInfo().getContentType(), null);
			
			final ASN1Set digestAlgorithms = signedData.getDigestAlgorithms();
			
			signedData = new SignedData(digestAlgorithms, contentInfo, signedData.getCertificates(),
					signedData.getCRLs(), signedData.getSignerInfos());
			
			final ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);		
			return ci.getDEREncoded();
			
		} catch (IOException e) {
			throw new ExcecaoAssinaturaInvalida(e);
		}
	}
	
	/**
	 * Junta duas assinaturas CMS do mesmo conteúdo em uma única assinatura
	 * 
	 * @param assinadoA Primeira assinatura CMS
	 * @param assinadoB Segunda assinatura CMS
	 * @return Assinatura CMS com os certificados, LCRs e assinantes de ambas, ou nulo em caso de erro de leitura
	 * @throws ExcecaoHashsDiferentes
	 * @throws ExcecaoAlgoritmosHashDiferentes
	 * @throws ExcecaoContentTypeDiferentes
	 */
	public static byte[] juntarAssinados(final byte[] assinadoA, final byte[] assinadoB)
			throws ExcecaoContentTypeDiferentes, ExcecaoHashsDiferentes, ExcecaoAlgoritmosHashDiferentes {

		try {
			SignedData signedDataA = parseSignedData(assinadoA);		
			SignedData signedDataB = parseSignedData(assinadoB);
			
			final ContentInfo contentInfoA = signedDataA.getEncapContentInfo();
			final ContentInfo contentInfoB = signedDataB.getEncapContentInfo();
				
			if (!contentInfoA.getContentType().getDERObject().equals(contentInfoB.getContentType().getDERObject())){
				throw new ExcecaoContentTypeDiferentes();
			}			

			final Collection<byte[]> digestsA = extractSignedAttributeDigests(assinadoA);
			final Collection<byte[]> digestsB = extractSignedAttributeDigests(assinadoB);
			
			for(byte[] hashA : digestsA){
				for(byte[] hashB : digestsB){
					if(!Arrays.equals(hashA, hashB)) {
						throw new ExcecaoHashsDiferentes();
					}
				}
			}
			
			if (!signedDataA.getDigestAlgorithms().equals(signedDataB.getDigestAlgorithms())){
				throw new ExcecaoAlgoritmosHashDiferentes();
			}
			
			final ASN1Set digestAlgorithms = signedDataA.getDigestAlgorithms();
			final ASN1Set certificados = mergeAsn1Sets(signedDataA.getCertificates(), signedDataB.getCertificates());
			final ASN1Set crls = mergeAsn1Sets(signedDataA.getCRLs(), signedDataB.getCRLs());
			final ASN1Set signerInfos = mergeAsn1Sets(signedDataA.getSignerInfos(), signedDataB.getSignerInfos());
			
			signedDataA = new SignedData(digestAlgorithms, contentInfoA, certificados, crls, signerInfos);
			final ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.signedData, signedDataA);		

			return ci.getDEREncoded();

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Junta duas assinaturas CMS do mesmo tipo de conteúdo em uma única assinatura
	 * 
	 * @param assinadoA Primeira assinatura CMS
	 * @param assinadoB Segunda assinatura CMS
	 * @return ContentInfo da assinatura com os certificados, LCRs, assinantes e algoritmos de ambas
	 * @throws IOException
	 * @throws ExcecaoContentTypeDiferentes
	 */
	public static ContentInfo juntarAssinados(InputStream assinadoA, InputStream assinadoB)
			throws IOException, ExcecaoContentTypeDiferentes {
		

		SignedData signedDataA = parseSignedData(assinadoA);		
		SignedData signedDataB = parseSignedData(assinadoB);
		
		final ContentInfo contentInfoA = signedDataA.getEncapContentInfo();
		final ContentInfo contentInfoB = signedDataB.getEncapContentInfo();
			
		if (!contentInfoA.getContentType().getDERObject().equals(contentInfoB.getContentType().getDERObject())){
			throw new ExcecaoContentTypeDiferentes();
		}			
		
		final ASN1Set digestAlgorithms = mergeAsn1Sets(signedDataA.getDigestAlgorithms(), signedDataB.getDigestAlgorithms());
		final ASN1Set certificados = mergeAsn1Sets(signedDataA.getCertificates(), signedDataB.getCertificates());
		final ASN1Set crls = mergeAsn1Sets(signedDataA.getCRLs(), signedDataB.getCRLs());
		final ASN1Set signerInfos = mergeAsn1Sets(signedDataA.getSignerInfos(), signedDataB.getSignerInfos());
		
		SignedData signedData = new SignedData(digestAlgorithms, contentInfoA, certificados, crls, signerInfos);
		final ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);		

		return ci;
	}
	
	/**
	 * Metodo auxiliar para extração do hash dos atributos assinados da assinatura cms
	 * 
	 * @param cms
	 * @return Coleção de byte[] contendo os hashs correspondentes
	 */
	@SuppressWarnings("unchecked")
	private static Collection<byte[]> extractSignedAttributeDigests(final byte[] cms){		
		final Collection<byte[]> list = new ArrayList<>();
		SignerInformationStore signerInfos = null;
		try {
			signerInfos = new CMSSignedData(cms).getSignerInfos();
			for(final SignerInformation signerInformation : (Collection<SignerInformation>) signerInfos.getSigners()){
				list.add(signerInformation.getSignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.4")).getEncoded());
			}			
		} catch (final CMSException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}		
		return list;
	}
	
	private static ASN1Set mergeAsn1Sets(final ASN1Set setA, final ASN1Set setB){
		
		if(setA == null){
			return setB;
		}
		
		if(setB == null){
			return setA;
		}
		
		final ASN1EncodableVector newContent = new ASN1EncodableVector();
		final Enumeration<?> elementsA = setA.getObjects();
		final Enumeration<?> elementsB = setB.getObjects();
		
		while(elementsA.hasMoreElements()){
			newContent.add((DEREncodable) elementsA.nextElement());
		}
		
		while(elementsB.hasMoreElements()){
			addIfAbsent((DEREncodable) elementsB.nextElement(), newContent);
		}		
		
		return new BERSet(newContent);
	}
	
	private static void addIfAbsent(final DEREncodable der, final DEREncodableVector der2) {
		
		boolean absent = false;
		
		for(int i = 0; i < der2.size(); i++) {
			
			final DEREncodable element = der2.get(i);
			
			try {
				if(Arrays.equals(der.getDERObject().getEncoded(), element.getDERObject().getEncoded())) {
					absent = true;
				}
			} catch (final IOException e) {
				return;
			}
		}
		
		if(!absent) {
			der2.add(der);
		}
	}
	
	/**
	 * Efetua a leitura do arquivo passado por parâmetro
	 * 
	 * @param caminho do arquivo
	 * 
	 * @return returno um array de bytes com o conteudo do arquivo
	 * @throws IOException
	 * @throws ExcecaoArquivoVazio
	 */
	public static byte[] lerArquivo(final String caminho) throws IOException, ExcecaoArquivoVazio {
		
		final File segmento = new File(caminho);
		final int tamanhoSegmento = (int) segmento.length();
		
		if (segmento.exists() && tamanhoSegmento == 0){
			throw new ExcecaoArquivoVazio();
		}
		
		byte[] vetorBytes = new byte[tamanhoSegmento];
		final FileInputStream inputStream = new FileInputStream(segmento);
		inputStream.read(vetorBytes, 0, tamanhoSegmento);
		inputStream.close();
		
		return vetorBytes;
	}
	
	
	/**
	 * Cria e escreve o arquivo contendo os dados da assinatura
	 * 
	 * @param assinatura assinatura final
	 * @param caminhoDestino caminho aonde o novo arquivo sera criado
	 * @param nomeArquivo nome do novo arquivo
	 * @throws IOException
	 * @throws ExcecaoDestinoInvalido
	 */
	public static void escreverArquivo(final CMSSignedData assinatura,
			final String caminhoDestino, final String nomeArquivo)
			throws IOException, ExcecaoDestinoInvalido {

		final File destinoArquivo = new File(caminhoDestino);
		if (!destinoArquivo.isDirectory()) {
			throw new ExcecaoDestinoInvalido();
		}

		String destino = caminhoDestino;
		if (caminhoDestino.lastIndexOf(System.getProperty("file.separator")) != caminhoDestino
				.length()) {
			destino += System.getProperty("file.separator");
		}

		destino += nomeArquivo;

		final FileOutputStream outputStream = new FileOutputStream(destino);
		try {
			outputStream.write(assinatura.getEncoded());
		} finally {
			outputStream.close();
		}
	}

	public static String obterNomeDoArquivo(final String caminho) {

		try {
			final File arquivo = new File(caminho);
			String nomeArquivo = arquivo.getName();
			final String extensao = nomeArquivo.substring(
					Math.max(0, nomeArquivo.lastIndexOf(".")), nomeArquivo.length());

			if (extensao.equalsIgnoreCase(".p7s")) {
				nomeArquivo = nomeArquivo.substring(0,
						nomeArquivo.lastIndexOf("."));
			}
			return nomeArquivo;
		} catch (final Exception e) {
			return caminho;
		}
	}
	
	public static String converterParaDataUTC(final Date data) {
		if (data != null) {
			final SimpleDateFormat frt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			final SimpleTimeZone tz = new SimpleTimeZone(0, "Z");
			frt.setTimeZone(tz);
			return frt.format(data);
		}
		return "";
	}
	
	private static boolean containsCertificate(final ArrayList<?> collection, final X509Certificate certificado) {
		for (final Object object : collection) {
			try {
				if (((X509Certificate) object).equals(certificado)) {
					return true;
				}
			} catch (final ClassCastException cce) {
			}
		}
		return false;
	}
	
	private static boolean containsCRL(final ArrayList<?> collection, final X509CRL crl) {
		for (final Object object : collection) {
			try {
				final X509CRL crlAlvo = (X509CRL) object;
				
				if (crlAlvo.getIssuerDN().getName().equals(crl.getIssuerDN().getName())){
					return true;
				}if (crlAlvo.equals(crl)) {
					return true;
				}
			} catch (final ClassCastException cce) {
			}
		}
		return false;
	}
	
	private static SignedData parseSignedData(final byte[] cms) throws IOException{
		final ASN1InputStream lecturer = new ASN1InputStream(cms);			
		final DERSequence sequence = (DERSequence) lecturer.readObject();
		final ContentInfo contentInfo = new ContentInfo(sequence);
		return new SignedData((ASN1Sequence) contentInfo.getContent());
	}
	
	private static SignedData parseSignedData(final InputStream cms) throws IOException{
		
		final ASN1InputStream lecturer = new ASN1InputStream(cms);		
		final DERSequence sequence = (DERSequence) lecturer.readObject();
		final ContentInfo contentInfo = new ContentInfo(sequence);
		return new SignedData((ASN1Sequence) contentInfo.getContent());
	}
	
	public static Collection<X509Certificado> extrairCertificadosFinais(final byte[] assinaturaCms) {
		final Collection<X509Certificado> listaCertificados = getCadeias(assinaturaCms);
		for (final Iterator<X509Certificado> iterator = listaCertificados.iterator(); iterator.hasNext();){
			final X509Certificado certificado = iterator.next();
			if (!certificado.isEntidadeFinal()){
				iterator.remove();
			}
		}
		return listaCertificados;
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<EmissorSerial, Date> getEmissoresDatas(final byte[] assinatura) throws ExcecaoAssinaturaInvalida {
		
		final HashMap<EmissorSerial, Date> emissores;
		try {
			emissores = new HashMap<>();
			final CMSSignedData cmsAssinatura = new CMSSignedData(assinatura);
			for(final SignerInformation assinatuario : ((Collection<SignerInformation>) cmsAssinatura.getSignerInfos().getSigners())){
				emissores.putAll(buildEmissorDatas(assinatuario));	
			}
		} catch (final CMSException e) {
			throw new ExcecaoAssinaturaInvalida(e);
		}		
		return emissores;		
	}

	private static HashMap<EmissorSerial, Date> buildEmissorDatas(final SignerInformation assinatuario){
		
		final HashMap<EmissorSerial, Date> emissores = new HashMap<>();
		List<Carimbo> carimbos = null;
		Date dataExpiracao = null;
		
		try {			
			carimbos = getCarimbos(assinatuario.getUnsignedAttributes());
			dataExpiracao = carimbos.get(0).getDataCarimbo();
		} catch (final Exception e) {		
			dataExpiracao = new Date();
		}
		
		final X509DistinguishedName emissorEntidadeFinal = new X509DistinguishedName(assinatuario.getSID().getIssuer().getName());
		final BigInteger serialNumber = assinatuario.getSID().getSerialNumber();
		
		emissores.put(new EmissorSerial(emissorEntidadeFinal, serialNumber), dataExpiracao);
		
		// Carimbo de uma TSA
		if ((carimbos != null) && (carimbos.size() > 0)){
			final Carimbo carimbo = carimbos.get(0);
			final X509Certificado tsa = carimbo.getCertificado();
			final X509DistinguishedName emissorNosCarimbos = tsa.getX509EmissorDN();
			final BigInteger serieNosCarimbos = tsa.getNumeroSerial();
			emissores.put(new EmissorSerial(emissorNosCarimbos, serieNosCarimbos), dataExpiracao);
		}
		return emissores;
	}
	
	/**
	 * Retorna uma lista com um ou mais carimbos
	 * @param carimbos tabela de atributos contendo os carimbos
	 * @return lista de carimbos
	 * @throws ExcecaoCarimboInvalido
	 */
	public static List<Carimbo> getCarimbos(final AttributeTable carimbos) throws ExcecaoCarimboInvalido{		
		
		final List<Carimbo> listCarimbos = new ArrayList<>();
		final ASN1EncodableVector unsignedAttributes = carimbos.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		
		for (int iCarimbo = 0; iCarimbo < unsignedAttributes.size(); iCarimbo++) {
			listCarimbos.add(Carimbo.getInstance((Attribute)unsignedAttributes.get(iCarimbo)));
		}
		
		Collections.sort(listCarimbos);
		return listCarimbos;
	}
	
	public static int countCertificados(final String diretorio){
		
		CacheX509CertificadoEmArquivo cache;
		
		try{ cache = new CacheX509CertificadoEmArquivo();
		}
		catch (final ExcecaoCache e){ e.printStackTrace();
			return 0;
		}
		
		cache.importarCertificados(diretorio);
		return cache.size();
	}
	
	public static int getInputStreamSize(final InputStream is) throws IOException {
		return is.available();
	}
	
	public static String getAlgoritmoHashUtilizado(final byte[] hash) throws ExcecaoConteudoHashInvalido{
		if (hash != null && hash.length > 0) {
			switch (hash.length){
				case (40) : return CMSSignedDataGenerator.DIGEST_SHA1;
				case (64) : return CMSSignedDataGenerator.DIGEST_SHA256;
				case (128): return CMSSignedDataGenerator.DIGEST_SHA512;
				default : throw new ExcecaoConteudoHashInvalido("erro.verificado.cms.verificaTipoConteudoHash.invalido", "Conteudos HASH possui tamanho incompatível com os algoritmos SHA1, SHA256 e SHA512");
			}
		}
		else{
			throw new ExcecaoConteudoHashInvalido("erro.verificado.cms.hash.invalido", "Hash inválido");
		}
	}
	
	public static AlgoritmoHash getAlgoritmoFromHash(final byte[] hash){
		AlgoritmoHash algoritmo = null;
		if(hash != null){
			algoritmo = hash.length   == 16 ? AlgoritmoHash.MD5 : algoritmo;
			algoritmo = algoritmo == null & hash.length == 20 ? AlgoritmoHash.SHA1 : algoritmo;
			algoritmo = algoritmo == null & hash.length == 32 ? AlgoritmoHash.SHA256 : algoritmo;
			algoritmo = algoritmo == null & hash.length == 48 ? AlgoritmoHash.SHA384 : algoritmo;
			algoritmo = algoritmo == null & hash.length == 64 ? AlgoritmoHash.SHA512 : algoritmo;
		}
		return algoritmo;
	}
	
	/**
	 * Carrega a cadeia de certificação a partir de um diretório informado
	 * 
	 * @param diretorio - Caminho para o diretório com os certificados
	 * @param certificado - Certificado para o qual deseja-se montar a cadeia de certificação
	 * @return Uma coleção com a cadeia de certificação do certificado; se o certificado for nulo,
	 * todos os certificados do diretório.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws ExcecaoDestinoInvalido 
	 * @throws ExcecaoX509 
	 */
	public static Collection<X509Certificate> carregaCadeiaDeDiretorio(final String diretorio, final X509Certificate certificado) 
			throws ExcecaoDestinoInvalido, FileNotFoundException, IOException, ExcecaoX509{
		
		final Collection<X509Certificate> cadeia = new ArrayList<>();
		final Collection<X509Certificado> cadeiaCertificados;
		if (certificado == null){
			cadeiaCertificados = carregaCertificadosDeDiretorio(diretorio);
		}
		else{
			cadeiaCertificados = carregaCertificadosDeDiretorio(diretorio, new X509Certificado(certificado));
		}
		
		for (final X509Certificado c : cadeiaCertificados){
			cadeia.add(c.getX509Certificate());
		}
		return cadeia;
	}
	
	/**
	 * Carrega a uma Coleção de certificados de um diretório
	 * 
	 * @param diretorio - Caminho para o diretório com certificados
	 * @return Coleção de certificados
	 * @throws IOException 
	 * @throws ExcecaoX509 
	 * @throws FileNotFoundException 
	 * @throws ExcecaoDestinoInvalido 
	 */
	public static Collection<X509Certificado> carregaCertificadosDeDiretorio(final String diretorio) 
			throws FileNotFoundException, ExcecaoX509, IOException, ExcecaoDestinoInvalido {
		
		final Collection<X509Certificado> certificados = new ArrayList<>();
		final File diretorioCertificados = new File(diretorio);
		if(diretorioCertificados.isDirectory()){
			for(File f : diretorioCertificados.listFiles()){
				if(f.isFile()){
					final InputStream is = new FileInputStream(f);
					try {
						certificados.add(new X509Certificado(IOUtils.toByteArray(is)));
					} finally {
						is.close();
					}
				}
			}
			return certificados;
		}
		else{
			throw new ExcecaoDestinoInvalido();
		}
	}
	
	public static Collection<X509Certificado> carregaCertificadosDeDiretorio(final String diretorio, final X509Certificado certificado) 
			throws ExcecaoDestinoInvalido, FileNotFoundException, IOException, ExcecaoX509{
		
		final List<X509Certificado> certificados = (List<X509Certificado>) carregaCertificadosDeDiretorio(diretorio);
		final GerenciadorCadeiaCertificacao gerenciadorCadeia = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmMemoria(certificados));
		return gerenciadorCadeia.getCadeiaCertificado(certificado);
	}

	/**
	 * Carrega a cadeia de certificação do certificado a partir dos certificados de um diretório
	 * 
	 * @param diretorio
	 * @param certificado
	 * @return cadeia de certificação do certificado
	 * @throws FileNotFoundException
	 * @throws ExcecaoDestinoInvalido
	 * @throws IOException
	 * @throws ExcecaoX509
	 */ 
	public static Collection<X509Certificado> carregaCadeiaDeDiretorio(final String diretorio, final X509Certificado certificado) 
			throws FileNotFoundException, ExcecaoDestinoInvalido, IOException, ExcecaoX509{
		return carregaCertificadosDeDiretorio(diretorio, certificado);
	}
	
	public static FileHandlerOutputStream getFileHandler(final InputStream is) throws IOException {
		return UteisIO.getFileHandlerOutputStream(PREFIXO_CMS, is);
	}
	
	public static Collection<X509Certificate> convertX509CertificadoToX509Certificate(
			Collection<X509Certificado> listX509Certificado){
		
		Collection<X509Certificate> listX509Certificates = new ArrayList<X509Certificate>();
		
		for (X509Certificado x509Certificado : listX509Certificado) {
			listX509Certificates.add(x509Certificado.getX509Certificate());
		}
		return listX509Certificates;
	}
	
	public static Collection<X509Certificado> convertX509CertificateHolderToX509Certificado(
			Collection<X509CertificateHolder> listX509CertificateHolder) throws ExcecaoX509, IOException{
		Collection<X509Certificado> listX509Certificado = new ArrayList<X509Certificado>();
		for (final Iterator<X509CertificateHolder> iterator = listX509CertificateHolder.iterator(); iterator.hasNext();) {
			listX509Certificado.add(new X509Certificado(iterator.next().getEncoded()));
		}
		return listX509Certificado; 
	}
	
	public static Collection<X509CertificateHolder> convertX509CertificateToX509CertificateHolder(
			Collection<X509Certificate> listX509Certificate) throws CertificateEncodingException, IOException{
		Collection<X509CertificateHolder> listX509CertificateHolder = new ArrayList<X509CertificateHolder>();
		for (final Iterator<X509Certificate> iterator = listX509Certificate.iterator(); iterator.hasNext();) {
			listX509CertificateHolder.add(new X509CertificateHolder(iterator.next().getEncoded()));
		}
		return listX509CertificateHolder;
	}
	
	public static Collection<X509CRL> convertX509LCRToX509CRL(
			Collection<X509LCR> listX509LCR) {
		Collection<X509CRL> listX509CRL = new ArrayList<X509CRL>();
		for (final Iterator<X509LCR> iterator = listX509LCR.iterator(); iterator.hasNext();) {
			listX509CRL.add(iterator.next().getX509crl());
		}
		
		return listX509CRL;
	}
	
	public static Collection<X509LCR> convertX509CRLHolderToX509LCR(
			Collection<X509CRLHolder> listX509CRLHolder) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida, IOException {
		Collection<X509LCR> listX509LCR = new ArrayList<X509LCR>();
		for (Iterator<X509CRLHolder> iterator = listX509CRLHolder.iterator(); iterator.hasNext();) {
			X509CRLHolder x509CRLHolder = iterator.next();
			listX509LCR.add(new X509LCR(new ByteArrayInputStream(x509CRLHolder.getEncoded())));
		}
		return listX509LCR;
	}

	public static Collection<X509LCR> convertX509CRLToX509LCR(
			Collection<X509CRL> listX509CRL) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida, IOException {
		Collection<X509LCR> listX509LCR = new ArrayList<X509LCR>();
		for (Iterator<X509CRL> iterator = listX509CRL.iterator(); iterator.hasNext();) {
			X509CRL x509CRL = iterator.next();
			listX509LCR.add(new X509LCR(x509CRL));
		}
		return listX509LCR;
	}
	
	
	public static Collection<X509CRLHolder> convertX509LCRToX509CRLHolder(
			Collection<X509LCR> listX509LCR) throws CRLException, IOException {
		Collection<X509CRLHolder> listX509CRL = new ArrayList<X509CRLHolder>();
		for (Iterator<X509LCR> iterator = listX509LCR.iterator(); iterator.hasNext();) {
			X509LCR x509LCR = iterator.next();
			listX509CRL.add(new X509CRLHolder(x509LCR.getX509crl().getEncoded()));
		}
		return listX509CRL;
	}

	
	public static Collection<X509Certificado> convertX509CertificateToX509Certificado(
			Collection<X509Certificate> listX509Certificate) throws CertificateEncodingException, ExcecaoX509{
		Collection<X509Certificado> listX509Certificado = new ArrayList<X509Certificado>();
		for (Iterator<X509Certificate> iterator = listX509Certificate.iterator(); iterator.hasNext();) {
			X509Certificate x509Certificate = iterator.next();
			listX509Certificado.add(new X509Certificado(x509Certificate.getEncoded()));
		}
		return listX509Certificado;
	}
	
	public static Collection<X509CertificateHolder> convertX509CertificadoToX509CertificateHolder(
			Collection<X509Certificado> cadeia) throws ExcecaoCertificado, IOException{
		
		Collection<X509CertificateHolder> cadeiaHolder = new ArrayList<X509CertificateHolder>();
		for (Iterator<X509Certificado> iterator = cadeia.iterator(); iterator.hasNext();) {
			X509Certificado x509Certificado = iterator.next();
			cadeiaHolder.add(new X509CertificateHolder(x509Certificado.getEncoded()));
		}
		return cadeiaHolder;
	}
	
	
	public static InputStream completarAssinatura(final InputStream assinaturaCMSInputStream, 
			final PDDE pdde,
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados)
			throws ExcecaoCMS, IOException, ExcecaoX509, CMSException{
		return completeSignature(assinaturaCMSInputStream, false, pdde, cacheLCR, cacheCertificados);
	}
	
	public static InputStream completarAssinatura(final InputStream assinaturaCMSInputStream, 
			final boolean isBaixarLCRs,
			final PDDE pdde,
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados)
			throws ExcecaoCMS, IOException, ExcecaoX509, CMSException{
		return completeSignature(assinaturaCMSInputStream, isBaixarLCRs, pdde, cacheLCR, cacheCertificados);
	}
	
	private static InputStream completeSignature(final InputStream assinaturaCMSInputStream, 
			final boolean isBaixarLCRs,
			final PDDE pdde,
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados)
					throws IOException, ExcecaoCMS, ExcecaoX509, CMSException{
		
		try {
			CmsSignedData cmsSignedDataAntigo = new CmsSignedData(assinaturaCMSInputStream);
			
			ASN1Set certificados = CmsSignedData.toSet(cmsSignedDataAntigo.certificates);
			
			
			HashSet<X509Certificado> certificadosUtilizados = new HashSet<>();
			HashSet<X509CRL> crls = new HashSet<>();
			HashSet<X509CertificateHolder> certificadosHolder = new HashSet<X509CertificateHolder>();
			List<SignerInfo> newSignerInfo = new ArrayList<SignerInfo>();
			
			// Lista de signerInfos
			ASN1Set signerInfos = cmsSignedDataAntigo.signerInfos;
			Enumeration<?> signerInfoEnum = signerInfos.getObjects();
			
			while (signerInfoEnum.hasMoreElements()) {
				
				DERSequence sequenceDerAssinaturas = (DERSequence) signerInfoEnum.nextElement();
				
				SignerInfo signerInfoObject = new SignerInfo(sequenceDerAssinaturas);
				
				List<X509Certificado> certificadosLCR = new ArrayList<X509Certificado>();
				
				Date dateCarimboSignerInfo = null;
				
				// Obtem o certificado
				X509Certificado certificadoAssinatura = findSignerCertificate(certificados, certificadosHolder, signerInfoObject);
				
				logger.info("Encontrando o certificado do signatário: " + certificadoAssinatura.getAssuntoCN());
				
				// Monta a cadeia de certificacao 
				certificadosLCR.addAll(loadCadeia(certificados, cacheCertificados, cacheLCR, certificadoAssinatura));
	
				logger.info("Adicionados " + certificadosLCR.size() + " certificados na cadeia");
				
				// Adiciona o certificado de assinatura na cadeia, para ser colocado a assinaturas
				certificadosLCR.add(certificadoAssinatura);
				
				logger.info("Adicionado o certificado do signatário " + certificadoAssinatura.getAssuntoCN() + " na cadeia");
				
				certificadosUtilizados.addAll(certificadosLCR);
					
				// Verifica se a assinatura possui carimbos de tempo nos atributos não assinados
				if(signerInfoObject.getUnauthenticatedAttributes() != null){
					AttributeTable tabelaAtributos = new AttributeTable(signerInfoObject.getUnauthenticatedAttributes()); 
					ASN1EncodableVector assinaturaTimeStampVector = tabelaAtributos.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
					
					if(assinaturaTimeStampVector.size() > 0){
						List<Carimbo> listCarimboAssinatura = parseCarimbos(assinaturaTimeStampVector);
						
						// Utiliza a data do último carimbo da lista ordenada
						dateCarimboSignerInfo = listCarimboAssinatura.get(listCarimboAssinatura.size() - 1).getDataCarimbo();
					}
				} 
				
				// Verifica se a data do signerInfo é nula e atualiza com a data atual
				// para ser possível obter a LCR de acorde com a data do carimbo ou
				// com a data atual, caso a assinatura não possua carimbo
				boolean isPossuiCarimbo = false;
				if(dateCarimboSignerInfo == null){
					dateCarimboSignerInfo = new Date();
					logger.warn("Não foi possível obter uma data de carimbo, utilizando data atual : " + dateCarimboSignerInfo);
				} else {
					isPossuiCarimbo = true;
					logger.warn("Data de carimbo : " + dateCarimboSignerInfo);
				}
				// Obtem uma coleção de LCR para a cadeia do signatário
				List<X509CRL> listAscsLcr = new ArrayList<X509CRL>();
				listAscsLcr.addAll(loadLCRs(cacheLCR, certificadosLCR, dateCarimboSignerInfo, isBaixarLCRs));					
				
				logger.info("Adicionadas " + listAscsLcr.size() + " LCRs");
				
				// Adiciona as LCRS obtidas da cadeia de certificados ao array de 
				// LCR que será adicionada no CMS de assinatura.
				crls.addAll(listAscsLcr);
				
				
				if(pdde != null){
					// Carimba a assinatura caso ainda não possua carimbo
					if(!isPossuiCarimbo){
						newSignerInfo.add(carimbaSignerInfo(signerInfoObject, pdde));
						logger.info("Adicionado carimbo de tempo");
					} else {
						newSignerInfo.add(signerInfoObject);
					}
				} else {
					newSignerInfo.add(signerInfoObject);
				}
			}
			
			cmsSignedDataAntigo.setCertificates(convertX509CertificadoToX509Certificate(certificadosUtilizados));
			cmsSignedDataAntigo.setCrls(crls);
			cmsSignedDataAntigo.setSignerInfos(newSignerInfo);
			
			return cmsSignedDataAntigo.openStream();

		} catch (CertificateEncodingException e){
			throw new ExcecaoCMS("Erro ao configurar a cadeia", e);
		} catch (CRLException ex){
			throw new ExcecaoCMS("Erro ao configurar as LCRs", ex);
		}
			
	}
	
	/**
	 * Método que encapsula a obtenção do certificado do assinatuario dentro das 
	 * informações da assinatura do CMS.
	 * 
	 * @param certificados lista de certificados presentes na assinatura.
	 * @param certificadosHolder conjunto onde são acumulados os certificados percorridos.
	 * @param signerInfoObject informação de assinatura.
	 * @return o certificado do assinatuario.
	 * @throws ExcecaoX509 exceção eventual ao obter o certificado a partir dos bytes.
	 * @throws IOException exceção eventual ao obter o certificado a partir dos bytes.
	 * @throws ExcecaoCMS caso a assinatura não possua o certificado do signatário.
	 */
	private static X509Certificado findSignerCertificate(final ASN1Set certificados, 
			HashSet<X509CertificateHolder> certificadosHolder,
			SignerInfo signerInfoObject) 
			throws ExcecaoX509, IOException, ExcecaoCMS{
		
		// Varre os certificados e obtem certificado do assinatuario para ser possível montar a cadeia
		// de certificacao
		for (int indexNovoCS = 0; indexNovoCS < certificados.size(); indexNovoCS++) {
			
			X509CertificateHolder certificadoHolder = new X509CertificateHolder((X509CertificateStructure) certificados.getObjectAt(indexNovoCS));
			
			SignerIdentifier signerIdentifier = new SignerIdentifier(certificadoHolder.getIssuerAndSerialNumber());
			certificadosHolder.add(certificadoHolder);
			if(signerIdentifier.equals(signerInfoObject.getSID())){
				return new X509Certificado(certificadoHolder.getEncoded());
			}
		}
		
		throw new ExcecaoCMS("Assinatura invalida, nao possui o certificado do signatario");
	}


	/**
	 * Monta a cadeia de certificação do signatário, usando o cache de certificados ou,
	 * na falta dele e havendo cache de LCR, os certificados embutidos na assinatura.
	 * 
	 * @param certificados certificados presentes na assinatura
	 * @param cacheCertificados cache de certificados
	 * @param cacheLCR cache de LCR
	 * @param certificadoAssinatura certificado do signatário
	 * @return a cadeia de certificação, ou uma coleção vazia se não for possível montá-la
	 */
	private static Collection<X509Certificado> loadCadeia(final ASN1Set certificados, 
			final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados, 
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			final X509Certificado certificadoAssinatura){
		
		if(cacheCertificados != null){
			
			try {
				logger.info("Utilizando cache de certificacao");
				GerenciadorCadeiaCertificacao gerenciadorCertificacao =  new GerenciadorCadeiaCertificacao(cacheCertificados);
				return gerenciadorCertificacao.getCadeiaCertificado(certificadoAssinatura);
				
			} catch (Exception e) {
				logger.warn("Não foi possível carregar a cadeia do " + certificadoAssinatura.getAssuntoCN());
			}				
		} else if(cacheLCR != null){
			
			try {
				logger.info("Procurando cadeia dentro da assinatura para completar LCR");
				Collection<X509CertificateHolder> x509Certificates = new ArrayList<X509CertificateHolder>();
				for (int i = 0; i < certificados.size(); i++)
					x509Certificates.add(new X509CertificateHolder((X509CertificateStructure) certificados.getObjectAt(i)));
				
				Collection<X509Certificado> x509Certificados = convertX509CertificateHolderToX509Certificado(x509Certificates);
				
				ArrayList<X509Certificado> certificadosLCR = new ArrayList<X509Certificado>(x509Certificados);
				
				return new GerenciadorCadeiaCertificacao(certificadosLCR).getCadeiaCertificado(certificadoAssinatura);
				
			} catch (Exception e) {
				logger.warn("Não foi possível carregar a cadeia do " + certificadoAssinatura.getAssuntoCN());
			}	
		}
		return new ArrayList<X509Certificado>();
	}
	
	/**
	 * Realiza a obtenção de uma lista de LCR presentes em uma cadeia de certificados podendo utilizar um cache para isso, 
	 * ou baixar as LCR online. 
	 * 
	 * @param cacheLCR o cache de LCR que podera ser utilizado para recuperar as LCR.
	 * @param certificadosLCR os certificados da cadeia de certificação, quando a recuperação de LCR será feita e cache.
	 * @param dateCarimboSignerInfo a data do carimbo de tempo, utilizado para identificar a LCR mais recente conforme a 
	 * data que foi assinada.
	 * @param isBaixarLCRs se as LCRs deverão ser baixadas online ou não.
	 * @return uma coleção de LCRs.
	 */
	private static Collection<X509CRL> loadLCRs(final EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR, 
			final List<X509Certificado> certificadosLCR, final Date dateCarimboSignerInfo,
			final boolean isBaixarLCRs){
		
		Collection<X509CRL> crls = new ArrayList<X509CRL>();
		boolean obtidasDoCache = false;
		
		if(cacheLCR != null){
			try {	
				logger.info("Buscando LCRs a partir da cadeia");
				crls = convertX509LCRToX509CRL(((ICacheX509LCR) cacheLCR).getLCRs(new ArrayList<>(certificadosLCR), dateCarimboSignerInfo));
				obtidasDoCache = true;
			} catch (Exception e) {
			}
		}
		if(!obtidasDoCache && isBaixarLCRs){
			try {
				logger.info("Buscando LCRs online");
				GerenciadorCadeiaLCR gerenciadorLCRs = new GerenciadorCadeiaLCR();
				gerenciadorLCRs.setObterLCROnline(true);
				crls = gerenciadorLCRs.baixarLCRs(certificadosLCR);
			} catch (Exception exce){
				logger.warn("Não foi possível obter as LCRs ");
			}
		}	
		return crls;
	}
	
	
	/**
	 * Geração de carimbo de tempo para <code>SignerInfo</code>.
	 * @param signerInfo {@link SignerInfo} a ser carimbado.
	 * @param pdde contexto de carimbo de tempo.
	 * @return o mesmo {@code SignerInfo} com a adição do carimbo de tempo inserido em seus atributos.
	 * @throws IOException falha na obtenção dos bytes do bloco de assinatura para geração do StampToken.
	 * @throws ExcecaoCMS falha na geração do carimbo de tempo.
	 */
	public static SignerInfo carimbaSignerInfo(final SignerInfo signerInfo, final PDDE pdde) throws IOException, ExcecaoCMS{
		
		ContextoAssinaturaCMSFramework contextoDeAssinatura = new ContextoAssinaturaCMSFramework(null, null);
		contextoDeAssinatura.setBlocosDeAssinatura(Arrays.asList(signerInfo.getEncryptedDigest().getOctets()));
		GeracaoSignatureTimeStampToken geracaoCarimbo = new GeracaoSignatureTimeStampToken(contextoDeAssinatura, Arrays.asList(pdde), 0, false);
		List<?> carimbos = geracaoCarimbo.executar();
		
		// Copiando os atributos anteriores de signerInfo
		ASN1EncodableVector signerInfoAtributos = new ASN1EncodableVector();
		if(signerInfo.getUnauthenticatedAttributes() != null){
			AttributeTable tabelaAtributos = new AttributeTable(signerInfo.getUnauthenticatedAttributes());
			signerInfoAtributos = tabelaAtributos.toASN1EncodableVector();
		}
		
		// Inserindo os carimbos no SignerInfo
		signerInfoAtributos.add((DEREncodable) carimbos.get(0));
		
		return new SignerInfo(signerInfo.getSID(), 
				signerInfo.getDigestAlgorithm(), 
				signerInfo.getAuthenticatedAttributes(),
				signerInfo.getDigestEncryptionAlgorithm(), 
				signerInfo.getEncryptedDigest(), 
				new DERSet(signerInfoAtributos));
	}
	
	
	/**
	 * Extrai a data do último carimbo de tempo de um {@code SignerInfo}.
	 * @param signerInfo {@link SignerInfo} a ter suas datas extraídas.
	 * @return a data do último carimbo ({@link Date}), ou nulo se não houver carimbo.
	 * @throws ExcecaoCarimboInvalido falha na obtenção do carimbo de tempo do atributo de assinatura.
	 */
	private static Date extractSignatureDate(final SignerInfo signerInfo) throws ExcecaoCarimboInvalido{
		
		Date dateCarimboSignerInfo = null;
		
		if(signerInfo.getUnauthenticatedAttributes() != null){
			AttributeTable tabelaAtributos = new AttributeTable(signerInfo.getUnauthenticatedAttributes()); 
			ASN1EncodableVector assinaturaTimeStampVector = tabelaAtributos.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if(assinaturaTimeStampVector.size() > 0){
				List<Carimbo> listCarimboAssinatura = parseCarimbos(assinaturaTimeStampVector);
				dateCarimboSignerInfo = listCarimboAssinatura.get(listCarimboAssinatura.size()-1).getDataCarimbo();
			}	
		}
		
		return dateCarimboSignerInfo;
	}
	
	private static List<Carimbo> parseCarimbos(ASN1EncodableVector assinaturaTimeStampVector) throws ExcecaoCarimboInvalido{
		List<Carimbo> listCarimboAssinatura = new ArrayList<Carimbo>();
		for (int iCarimbo = 0; iCarimbo < assinaturaTimeStampVector.size(); iCarimbo++) {
			listCarimboAssinatura.add(Carimbo.getInstance((Attribute)assinaturaTimeStampVector.get(iCarimbo)));
		}
		Collections.sort(listCarimboAssinatura);
		return listCarimboAssinatura;
	}

	
	public static Collection<SignerInfo> convertSignerInformationToSignerInfo(
			Collection<SignerInformation> listSignerInfo){
		
		Collection<SignerInfo> listCmsSignerInfo = new ArrayList<SignerInfo>();
		
		for (SignerInformation signerInfo : listSignerInfo) {
			listCmsSignerInfo.add(signerInfo.toASN1Structure());		
		}
		return listCmsSignerInfo;
	}
	
	public static boolean isAttached(final FileHandlerOutputStream fileHandler){
		final InputStream is = fileHandler.getInputStream();
		final boolean isAttached = X509Util.isAttached(is);
		IOUtils.closeQuietly(is);
		return isAttached;
	}

}
