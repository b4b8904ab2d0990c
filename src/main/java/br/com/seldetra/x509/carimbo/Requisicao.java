package br.com.seldetra.x509.carimbo;

import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * Requisição de carimbo do tempo (TimeStampReq, RFC 3161): hash a carimbar, algoritmo, política,
 * nonce, pedido do certificado da carimbadora e extensões.
 */
public class Requisicao {

	/**
	 * OID da extensão que pede à carimbadora um carimbo destacado (arco UUID 2.25, sem registro).
	 */
	public static final String OID_EXTENSAO_DETACHED = "2.25.135248591272830806610046222831591105292";

	private byte[] hash;

	/** Nulo: SHA-1. */
	private AlgoritmoHash algoritmoHash;

	private String reqPolicy;

	private BigInteger nonce;

	private boolean certReq;

	/** Extensões: OID, criticidade e valor. */
	private final Map<String, X509Extension> extensoes = new LinkedHashMap<String, X509Extension>();

	private byte[] requisicaoAssinada;

	public Requisicao() {
	}

	/**
	 * Lê uma requisição já codificada.
	 * 
	 * @param requisicao TimeStampReq em DER
	 * @throws ExcecaoRequisicaoInvalida Conteúdo que não é uma TimeStampReq
	 */
	public Requisicao(byte[] requisicao) throws ExcecaoRequisicaoInvalida {
		try {
			TimeStampRequest lida = new TimeStampRequest(requisicao);
			this.hash = lida.getMessageImprintDigest();
			this.algoritmoHash = AlgoritmoHash.getAlgoritmo(lida.getMessageImprintAlgOID());
			if (this.algoritmoHash == null) {
				throw new ExcecaoRequisicaoInvalida("Algoritmo de hash desconhecido: " + lida.getMessageImprintAlgOID());
			}
			this.reqPolicy = lida.getReqPolicy();
			this.nonce = lida.getNonce();
			this.certReq = lida.getCertReq();
			if (lida.hasExtensions()) {
				for (Object oid : lida.getExtensionOIDs()) {
					extensoes.put(oid.toString(), lida.getExtension((ASN1ObjectIdentifier) oid));
				}
			}
		} catch (ExcecaoRequisicaoInvalida e) {
			throw e;
		} catch (Exception e) {
			throw new ExcecaoRequisicaoInvalida("Requisição de carimbo inválida", e);
		}
	}

	/**
	 * @return Hash a carimbar (messageImprint)
	 */
	public byte[] getHash() {
		return hash;
	}

	/**
	 * @param hash Hash a carimbar
	 */
	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	/**
	 * @param reqPolicy OID da política pedida (nulo: a da carimbadora)
	 */
	public void setReqPolicy(String reqPolicy) {
		this.reqPolicy = reqPolicy;
	}

	/**
	 * @param algoritmoHash Algoritmo do hash; sem ele, SHA-1
	 */
	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	/**
	 * @param nonce Número aleatório que a carimbadora deve devolver no carimbo
	 */
	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	/**
	 * Pede um carimbo destacado à carimbadora (extensão {@link #OID_EXTENSAO_DETACHED}, não crítica).
	 * 
	 * @param valor Valor da extensão
	 */
	public void adicionaExtensaoDetached(byte[] valor) {
		extensoes.put(OID_EXTENSAO_DETACHED, new X509Extension(false, new DEROctetString(valor)));
	}

	/**
	 * @param certReq true para que o carimbo traga o certificado da carimbadora
	 */
	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	/**
	 * @return Requisição (TimeStampReq) em DER
	 */
	public byte[] getRequisicao() {
		try {
			return getTimeStampRequest().getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("Erro ao codificar a requisição de carimbo", e);
		}
	}

	/**
	 * @return Requisição assinada (CMS em volta da TimeStampReq), se houver
	 */
	public byte[] getRequisicaoAssinada() {
		return requisicaoAssinada;
	}

	/**
	 * @param requisicaoAssinada Requisição assinada pelo solicitante
	 */
	public void setRequisicaoAssinada(byte[] requisicaoAssinada) {
		this.requisicaoAssinada = requisicaoAssinada;
	}

	/**
	 * @return Requisição no formato do BouncyCastle
	 */
	public TimeStampRequest getTimeStampRequest() {
		TimeStampRequestGenerator gerador = new TimeStampRequestGenerator();
		if (reqPolicy != null) {
			gerador.setReqPolicy(reqPolicy);
		}
		gerador.setCertReq(certReq);
		for (Map.Entry<String, X509Extension> extensao : extensoes.entrySet()) {
			gerador.addExtension(extensao.getKey(), extensao.getValue().isCritical(), extensao.getValue().getValue().getOctets());
		}
		return gerador.generate((algoritmoHash == null ? AlgoritmoHash.SHA1 : algoritmoHash).getOid(), hash, nonce);
	}
}
