/*
 * Base class for signers that keeps a key repository and signs byte arrays with it.
 * assinaComChavePrivada finds the certificate's alias in the repository, loads its private key,
 * asks getSuiteAssinatura for a Signature engine that matches the key's algorithm, and signs the
 * bytes. Subclasses implement assinar and coAssinar, and the repository must be set before
 * signing.
 */
package br.com.seldetra.signer.assinatura;

import br.com.seldetra.signer.excecoes.ExcecaoParametrosInvalidos;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.util.List;

public abstract class AssinadorAbstract {

	protected IRepositorio repositorio;

	protected AssinadorAbstract(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}

	/**
	 * The bytes are passed straight to update, so the engine hashes them again with the suite's
	 * hash. A null repository is rejected before any lookup, and a missing key becomes
	 * ExcecaoParametrosInvalidos.
	 */
	protected byte[] assinaComChavePrivada(byte[] messageDigest, X509Certificado cert, AlgoritmoHash algoritmoAssinatura) throws ExcecaoSigner{

		PrivateKey chavePrivada = null;
		byte[] assinatura = null;
		if (this.repositorio == null) {
			String chave = "signer.excecao.repositorio.ausente";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave));
		}

		try {
			String alias = repositorio.getAlias(cert);
			chavePrivada = repositorio.getChavePrivada(alias, null);

			if (chavePrivada == null) { throw new ExcecaoChavePrivadaIrrecuperavel("Chave privada não encontrada"); }

			Signature signer = getSuiteAssinatura(algoritmoAssinatura, chavePrivada);
			signer.initSign(chavePrivada);
			signer.update(messageDigest);
			assinatura = signer.sign();

		} catch (ExcecaoChavePrivadaIrrecuperavel e) {
			String chave = "signer.erro.certificado.chavePrivada";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave), e);
		} catch (ExcecaoX509Repositorio e) {
			String chave = "signer.erro.certificado.chavePrivada";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave), e);
		} catch (ExcecaoSigner e) {
			throw e;
		} catch (Exception e) {
			throw new ExcecaoSigner(e);
		}

		return assinatura;
	}

	public abstract List<InputStream> assinar(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;

	public abstract List<InputStream> coAssinar(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner;

	/**
	 * Builds the suite name as the hash enum's name in upper case, then "with", then the key's
	 * algorithm. For example, SHA1 with an RSA key gives "SHA1withRSA", and an EC key gives
	 * "SHA1withECDSA".
	 */
	private Signature getSuiteAssinatura(AlgoritmoHash algoritmoAssinatura, PrivateKey chavePrivada)
			throws ExcecaoX509Repositorio, ExcecaoSigner {
		if (algoritmoAssinatura == null) {
			String chave = "signer.excecao.algoritmoHash.ausente";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave));
		}
		String sufixoSuite = null;
		String provider = null;
		String algHash = algoritmoAssinatura.name();
		if (repositorio != null) {
			Provider p = repositorio.getProvider();
			if (p != null) {
				provider = p.getName();
			}
		}

		Signature signature = null;
		// Alterando algoritmo de acordo com o algoritmo da chave privada para evitar erro.
		if (sufixoSuite == null) {
			// The suffix is taken from the private key's own algorithm, so the suite always
			// matches the key type.
			sufixoSuite = chavePrivada.getAlgorithm();
		}

		// This provider keeps the "EC" suffix, and every other provider gets "ECDSA".
		if (sufixoSuite.equals("EC") && !"Mozilla-JSS".equals(provider)) {
			sufixoSuite = "ECDSA";
		}

		// Clearing the name makes the lookup below use the default provider list instead of this
		// named provider.
		if ("SunJSSE".equals(provider)) {
			provider = null;
		}

		String suite = null;

		suite = algHash.toUpperCase() + "with";
		suite += sufixoSuite;

		try {

			if (provider != null) {
				signature = Signature.getInstance(suite, provider);
			} else {
				signature = Signature.getInstance(suite);
			}
		} catch (NoSuchAlgorithmException e) {
			String chave = "signer.excecao.algoritmoHash.ausente";
			throw new ExcecaoSigner(chave, Mensagens.getInstance().getString(chave, suite), e);
		} catch (NoSuchProviderException e) {
			String chave = "signer.excecao.provider.ausente";
			throw new ExcecaoSigner(chave, Mensagens.getInstance().getString(chave, provider), e);
		}

		return signature;
	}

}
