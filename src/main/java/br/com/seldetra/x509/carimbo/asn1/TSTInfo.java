package br.com.seldetra.x509.carimbo.asn1;

import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Informações do carimbo do tempo (TSTInfo, RFC 3161): política, hash carimbado, número de série,
 * data, precisão, ordenação, nonce, carimbadora e extensões.
 */
public class TSTInfo {

	private final org.bouncycastle.asn1.tsp.TSTInfo tstInfo;

	/**
	 * @param tstInfo Estrutura decodificada do TSTInfo
	 */
	public TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo tstInfo) {
		this.tstInfo = tstInfo;
	}

	/**
	 * @return Versão do TSTInfo (1)
	 */
	public int getVersao() {
		return DERInteger.getInstance(ASN1Sequence.getInstance(tstInfo.toASN1Object()).getObjectAt(0)).getValue().intValue();
	}

	/**
	 * @return OID da política da carimbadora
	 */
	public String getPolicyID() {
		return tstInfo.getPolicy().getId();
	}

	/**
	 * @return Hash carimbado (messageImprint)
	 */
	public byte[] getHash() {
		return tstInfo.getMessageImprint().getHashedMessage();
	}

	/**
	 * @return Hash carimbado, em hexadecimal
	 */
	public String getHashAsHexString() {
		return X509Util.toHexString(getHash());
	}

	/**
	 * @return Algoritmo do hash carimbado, ou nulo se não for conhecido
	 */
	public AlgoritmoHash getAlgoritmoHash() {
		return AlgoritmoHash.getAlgoritmo(tstInfo.getMessageImprint().getHashAlgorithm().getAlgorithm().getId());
	}

	/**
	 * @return Número de série do carimbo
	 */
	public BigInteger getNumeroSerial() {
		return tstInfo.getSerialNumber().getValue();
	}

	/**
	 * @return Data do carimbo, em UTC, no formato yyyyMMddHHmmss.SSSZ (sempre três dígitos de
	 *         milissegundos)
	 */
	public String getGenTime() {
		try {
			SimpleDateFormat formato = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
			formato.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formato.format(tstInfo.getGenTime().getDate());
		} catch (Exception e) {
			return tstInfo.getGenTime().getTimeString();
		}
	}

	/**
	 * @return Segundos da precisão (accuracy), 0 se ausentes
	 */
	public int getPrecisaoSegundos() {
		Accuracy precisao = tstInfo.getAccuracy();
		return precisao == null ? 0 : valor(precisao.getSeconds());
	}

	/**
	 * @return Milissegundos da precisão (accuracy), 0 se ausentes
	 */
	public int getPrecisaoMilis() {
		Accuracy precisao = tstInfo.getAccuracy();
		return precisao == null ? 0 : valor(precisao.getMillis());
	}

	/**
	 * @return Microssegundos da precisão (accuracy), 0 se ausentes
	 */
	public int getPrecisaoMicros() {
		Accuracy precisao = tstInfo.getAccuracy();
		return precisao == null ? 0 : valor(precisao.getMicros());
	}

	private static int valor(DERInteger inteiro) {
		return inteiro == null ? 0 : inteiro.getValue().intValue();
	}

	/**
	 * @return Campo ordering (falso se ausente)
	 */
	public boolean getOrdering() {
		return tstInfo.getOrdering() != null && tstInfo.getOrdering().isTrue();
	}

	/**
	 * @return Nonce da requisição ecoado pela carimbadora, ou nulo
	 */
	public BigInteger getNonce() {
		return tstInfo.getNonce() == null ? null : tstInfo.getNonce().getValue();
	}

	/**
	 * @return OID da primeira extensão do TSTInfo, ou nulo
	 */
	public String getOidExtensao() {
		ASN1ObjectIdentifier oid = primeiraExtensao();
		return oid == null ? null : oid.getId();
	}

	/**
	 * @return Valor da primeira extensão: o texto, se for uma cadeia de caracteres ASN.1, ou os bytes
	 *         em hexadecimal; nulo se não houver extensão
	 */
	public String getValorExtensao() {
		ASN1ObjectIdentifier oid = primeiraExtensao();
		if (oid == null) {
			return null;
		}
		byte[] valor = tstInfo.getExtensions().getExtension(oid).getValue().getOctets();
		try {
			ASN1Object objeto = ASN1Object.fromByteArray(valor);
			if (objeto instanceof DERString) {
				return ((DERString) objeto).getString();
			}
		} catch (Exception e) {
			// não é ASN.1
		}
		return X509Util.toHexString(valor);
	}

	/**
	 * @return Se a primeira extensão é crítica (falso se não houver extensão)
	 */
	public boolean getCriticaExtensao() {
		ASN1ObjectIdentifier oid = primeiraExtensao();
		if (oid == null) {
			return false;
		}
		X509Extension extensao = tstInfo.getExtensions().getExtension(oid);
		return extensao.isCritical();
	}

	private ASN1ObjectIdentifier primeiraExtensao() {
		X509Extensions extensoes = tstInfo.getExtensions();
		if (extensoes == null || extensoes.getExtensionOIDs().length == 0) {
			return null;
		}
		return extensoes.getExtensionOIDs()[0];
	}

	/**
	 * @return Nome da carimbadora (campo tsa), ou nulo
	 */
	public GeneralName getTSAGN() {
		return tstInfo.getTsa();
	}

	/**
	 * @return Nome da carimbadora como DN, ou nulo se o campo tsa não for um directoryName
	 */
	public X509DistinguishedName getTSADN() {
		GeneralName tsa = tstInfo.getTsa();
		if (tsa == null || tsa.getTagNo() != GeneralName.directoryName) {
			return null;
		}
		return new X509DistinguishedName(X500Name.getInstance(tsa.getName()).toString());
	}
}
