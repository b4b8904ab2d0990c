/*
 * Implements the repository operations on a Java KeyStore that each subclass supplies through
 * getKeyStore, which every KeyStore access goes through instead of a stored field. Imports copy
 * entries from a PKCS#12 or JKS file into that KeyStore. Lookups map certificates to aliases and
 * back. Chain building starts from the chain stored with an alias and appends issuers found among
 * all stored certificates. GeneralSecurityException from the KeyStore is wrapped as
 * ExcecaoX509Repositorio.
 */
package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IRepositorio sobre um KeyStore do Java (token PKCS#11, banco NSS, repositório do Windows pelo
 * SunMSCAPI). As subclasses só dizem como obter o KeyStore.
 * <p>
 * Partes do repositório: PESSOAL são as entradas com chave privada; as demais são certificados
 * sem chave: RAIZ os auto-assinados, AC os de autoridade certificadora e OUTROS os de entidade
 * final.
 */
public abstract class RepositorioKeyStoreAbstract implements IRepositorio {

	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		// A null alias makes importar copy every entry of the file; the same senha opens the file
		// and recovers its private keys.
		importar(new RepositorioArquivo(tipo, repositorio, senha), null, senha, null);
	}

	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), null, senha, null);
	}

	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), null, senha, null);
	}

	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		// With an alias only that entry is copied; if the file yields no entry for it, importar
		// throws ExcecaoAliasNaoEncontrado.
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, null);
	}

	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, null);
	}

	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, null);
	}

	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, ExcecaoArquivoInexistente {
		// The alias must name a private-key entry in the file, otherwise importar finds no entry
		// and throws ExcecaoAliasNaoEncontrado.
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, cadeia);
	}

	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, cadeia);
	}

	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		importar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, cadeia);
	}

	/**
	 * Copia entradas do arquivo para o repositório, com o alias que têm no arquivo. Com alias
	 * nulo copia todas; com cadeia, só aceita chave privada e a grava com essa cadeia.
	 */
	private void importar(RepositorioArquivo arquivo, String alias, String senha, X509Certificado[] cadeia)
			throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {
		// singletonList lets one loop serve both the single-alias and the whole-file case.
		List<String> aliases = alias == null ? arquivo.getTodosAlias() : Collections.singletonList(alias);
		for (String nome : aliases) {
			KeyStore.Entry entrada;
			if (arquivo.isKeyEntry(nome)) {
				entrada = arquivo.getPrivateKeyEntry(nome, senha);
				if (cadeia != null) {
					// Java's PrivateKeyEntry constructor rejects an empty chain, or one whose
					// first certificate's key algorithm differs from the private key's, with an
					// unchecked IllegalArgumentException.
					X509Certificate[] certificados = new X509Certificate[cadeia.length];
					for (int i = 0; i < cadeia.length; i++) {
						certificados[i] = cadeia[i].getX509Certificate();
					}
					// Keeps only the private key from the file's entry and pairs it with the given
					// chain instead of the file's.
					entrada = new KeyStore.PrivateKeyEntry(((KeyStore.PrivateKeyEntry) entrada).getPrivateKey(), certificados);
				}
			} else {
				// A certificate-only entry is refused when a chain is given: entrada stays null
				// and the check below reports the alias as not found.
				entrada = cadeia == null ? arquivo.getTrustedCertificateEntry(nome) : null;
			}
			if (entrada == null) {
				throw new ExcecaoAliasNaoEncontrado("Alias não encontrado no arquivo: " + nome);
			}
			try {
				// Private keys are stored under an empty password, so the file's senha is not
				// carried over; certificate entries take no protection. setEntry overrides an
				// existing entry with the same alias. Entries written before a failing alias stay
				// in the KeyStore.
				getKeyStore().setEntry(nome, entrada, entrada instanceof KeyStore.PrivateKeyEntry ? new KeyStore.PasswordProtection(new char[0]) : null);
			} catch (GeneralSecurityException e) {
				throw new ExcecaoX509Repositorio(e);
			}
		}
	}

	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			// KeyStore returns the alias of the first entry whose certificate matches, or null
			// when none does.
			return getKeyStore().getCertificateAlias(certificado.getX509Certificate());
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	/**
	 * @return Cadeia gravada com o alias, completada com os emissores que estiverem no
	 *         repositório; vazia se o alias não existir
	 */
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		try {
			// getCertificateChain yields a chain only for private-key entries. For a
			// certificate-only entry it is null, and the single certificate is used instead. A
			// null alias skips the KeyStore, and getCertificado then returns null.
			Certificate[] gravada = alias == null ? null : getKeyStore().getCertificateChain(alias);
			if (gravada == null) {
				X509Certificado certificado = getCertificado(alias);
				if (certificado == null) {
					// The early return is needed because completar reads the last element and
					// fails on an empty list.
					return cadeia;
				}
				gravada = new Certificate[] { certificado.getX509Certificate() };
			}
			for (Certificate certificado : gravada) {
				// Wrappers built from the chain carry no alias, unlike those from getCertificado.
				cadeia.add(new X509Certificado(certificado));
			}
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return completar(cadeia);
	}

	/**
	 * @return Cadeia do certificado: a do seu alias, ou, se ele não estiver no repositório, ele
	 *         e os emissores que estiverem no repositório
	 */
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {
		// An alias exists only if this exact certificate is stored; otherwise the chain starts
		// from the given certificate itself.
		String alias = getAlias(cert);
		if (alias != null) {
			return getCadeiaCertificacao(alias);
		}
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		cadeia.add(cert);
		return completar(cadeia);
	}

	/** Acrescenta à cadeia os emissores do último certificado, até um auto-assinado. */
	private List<X509Certificado> completar(List<X509Certificado> cadeia) throws ExcecaoX509Repositorio {
		List<X509Certificado> todos = null;
		// Precondition: cadeia is not empty; both callers ensure it.
		X509Certificado ultimo = cadeia.get(cadeia.size() - 1);
		while (!ultimo.isAutoAssinado()) {
			// All certificates are loaded lazily, at most once, and only if the last certificate
			// is not self-signed.
			todos = todos != null ? todos : getTodosCertificados();
			X509Certificado emissor = null;
			for (X509Certificado candidato : todos) {
				// Candidates already in the list (by X509Certificado.equals) are skipped, and the
				// first remaining issuer in getTodosCertificados order wins. Example: leaf A
				// issued by B, B issued by self-signed R gives [A] → [A, B] → [A, B, R], and the
				// loop stops at R.
				if (!cadeia.contains(candidato) && emitiu(candidato, ultimo)) {
					emissor = candidato;
					break;
				}
			}
			// With no issuer in the repository the chain ends short of a root instead of failing.
			if (emissor == null) {
				break;
			}
			cadeia.add(emissor);
			ultimo = emissor;
		}
		return cadeia;
	}

	private static boolean emitiu(X509Certificado emissor, X509Certificado certificado) {
		X509Certificate x509 = certificado.getX509Certificate();
		// The name comparison runs first, so the signature is verified only for a candidate whose
		// subject equals the issuer.
		if (!x509.getIssuerX500Principal().equals(emissor.getX509Certificate().getSubjectX500Principal())) {
			return false;
		}
		try {
			x509.verify(emissor.getX509Certificate().getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
		try {
			// KeyStore.getCertificate gives the trusted certificate, or the first of a key entry's
			// chain; the wrapper keeps the alias.
			Certificate certificado = alias == null ? null : getKeyStore().getCertificate(alias);
			return certificado == null ? null : new X509Certificado(certificado, alias);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio {
		X509DistinguishedName emissor = new X509DistinguishedName(emissorDN);
		for (X509Certificado certificado : getTodosCertificados()) {
			// Linear scan over every stored certificate, returning the first match in alias order.
			if (certificado.getNumeroSerial().equals(serial) && certificado.getX509EmissorDN().equals(emissor)) {
				return certificado;
			}
		}
		return null;
	}

	/** A senha é passada ao KeyStore; tokens PKCS#11 e o Windows a ignoram. */
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio {
		try {
			// A null senha reaches getKey as a null array. A certificate-only entry, a non-private
			// key or a null alias give null. Only an unrecoverable key throws, as
			// ExcecaoChavePrivadaIrrecuperavel; its catch must precede that of its superclass
			// GeneralSecurityException.
			Key chave = alias == null ? null : getKeyStore().getKey(alias, senha == null ? null : senha.toCharArray());
			return chave instanceof PrivateKey ? (PrivateKey) chave : null;
		} catch (UnrecoverableKeyException e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
		X509Certificado certificado = getCertificado(alias);
		return certificado == null ? null : certificado.getX509Certificate().getPublicKey();
	}

	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		try {
			// Counts every entry, private-key and certificate-only alike.
			return getKeyStore().size();
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
		// All aliases share the one KeyStore provider, so the argument is ignored.
		return getProvider();
	}

	public Provider getProvider(X509Certificado cer) throws ExcecaoX509Repositorio {
		return getProvider();
	}

	public Provider getProvider() throws ExcecaoX509Repositorio {
		return getKeyStore().getProvider();
	}

	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		try {
			// Collections.list copies the enumeration into a new ArrayList, so later KeyStore
			// changes do not alter the returned list.
			return Collections.list(getKeyStore().aliases());
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		for (String alias : getTodosAlias()) {
			// Aliases whose entry holds no certificate, such as secret keys, are skipped.
			X509Certificado certificado = getCertificado(alias);
			if (certificado != null) {
				certificados.add(certificado);
			}
		}
		return certificados;
	}

	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		try {
			for (X509Certificado certificado : getTodosCertificados()) {
				TipoRepositorioEnum parte;
				// The tests run in order. A private-key entry is PESSOAL even when self-signed.
				// Among certificate-only entries, self-signed is RAIZ before the end-entity test
				// splits OUTROS from AC.
				if (getKeyStore().isKeyEntry(certificado.getAlias())) {
					parte = TipoRepositorioEnum.PESSOAL;
				} else if (certificado.isAutoAssinado()) {
					parte = TipoRepositorioEnum.RAIZ;
				} else {
					parte = certificado.isEntidadeFinal() ? TipoRepositorioEnum.OUTROS : TipoRepositorioEnum.AC;
				}
				// Each certificate gets a non-null part, so a null tipo matches none and gives an
				// empty list.
				if (parte == tipo) {
					certificados.add(certificado);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return certificados;
	}

	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
		try {
			// A null alias gives false without touching the KeyStore.
			return alias != null && getKeyStore().containsAlias(alias);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
		return getAlias(cert) != null;
	}

	public void remover(String alias) throws ExcecaoX509Repositorio {
		try {
			// A null or unknown alias throws ExcecaoAliasNaoEncontrado before deleteEntry is
			// reached.
			if (!hasAlias(alias)) {
				throw new ExcecaoAliasNaoEncontrado("Alias não encontrado: " + alias);
			}
			getKeyStore().deleteEntry(alias);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
		// When the certificate is not stored, getAlias gives null and remover(String) throws
		// ExcecaoAliasNaoEncontrado.
		remover(getAlias(certificado));
	}
}
