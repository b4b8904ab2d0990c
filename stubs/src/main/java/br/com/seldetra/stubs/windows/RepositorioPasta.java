/*
 * STAND-IN (substituto): KeyStore e CertStore de um repositório lógico do Windows (MY, CA, ROOT,
 * ADDRESSBOOK) mantido numa pasta, no lugar dos MSKeyStore*JNI / MSCertStore*JNI de br.com.seldetra.jce.provider.ms.
 * Pasta: <propriedade repositorio.windows.dir, padrão stubs/repositorio>/<repositório>. Cada arquivo
 * é uma entrada cujo alias é o nome do arquivo sem extensão: .p12/.pfx é um PKCS#12 com chave
 * privada (aberto com a propriedade repositorio.windows.senha; sem ela, senha vazia) e
 * .cer/.crt/.der/.pem é um certificado sem chave. Como no Windows, a senha da chave é ignorada e a
 * cadeia é montada com os certificados de todos os repositórios.
 */
package br.com.seldetra.stubs.windows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * KeyStore de um repositório lógico do Windows sobre uma pasta; {@link Busca} é o CertStore.
 */
public class RepositorioPasta extends KeyStoreSpi {

	/** Propriedade de sistema com a pasta que contém as pastas dos repositórios. */
	public static final String DIRETORIO = "repositorio.windows.dir";

	/** Propriedade de sistema com a senha dos arquivos PKCS#12. */
	public static final String SENHA = "repositorio.windows.senha";

	static final String[] LOJAS = { "MY", "CA", "ROOT", "ADDRESSBOOK" };

	private final String loja;

	private Map<String, Entrada> entradas = new LinkedHashMap<String, Entrada>();

	/** Um arquivo da pasta: o certificado, a chave e a cadeia do PKCS#12 (ou só o certificado). */
	private static final class Entrada {
		File arquivo;
		X509Certificate certificado;
		PrivateKey chave;
		List<X509Certificate> cadeia = new ArrayList<X509Certificate>();
	}

	RepositorioPasta(String loja) {
		this.loja = loja;
	}

	private static File pasta(String loja) {
		return new File(System.getProperty(DIRETORIO, "stubs/repositorio"), loja);
	}

	/** Lê as entradas da pasta do repositório, em ordem de nome de arquivo. */
	private static Map<String, Entrada> ler(String loja) throws IOException {
		Map<String, Entrada> lidas = new LinkedHashMap<String, Entrada>();
		File[] arquivos = pasta(loja).listFiles();
		if (arquivos == null) {
			return lidas;
		}
		Arrays.sort(arquivos);
		for (File arquivo : arquivos) {
			String nome = arquivo.getName();
			int ponto = nome.lastIndexOf('.');
			String extensao = ponto < 0 ? "" : nome.substring(ponto + 1).toLowerCase();
			Entrada entrada = new Entrada();
			entrada.arquivo = arquivo;
			try (InputStream dados = new FileInputStream(arquivo)) {
				if (extensao.equals("p12") || extensao.equals("pfx")) {
					lerPkcs12(entrada, dados);
				} else if (Arrays.asList("cer", "crt", "der", "pem").contains(extensao)) {
					entrada.certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(dados);
					entrada.cadeia.add(entrada.certificado);
				} else {
					continue;
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Arquivo inválido no repositório: " + arquivo, e);
			}
			lidas.put(nome.substring(0, ponto), entrada);
		}
		return lidas;
	}

	private static void lerPkcs12(Entrada entrada, InputStream dados) throws Exception {
		char[] senha = System.getProperty(SENHA, "").toCharArray();
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
		try {
			pkcs12.load(dados, senha);
		} catch (IOException e) {
			throw new IOException("Arquivo " + entrada.arquivo + " não abre com a senha da propriedade " + SENHA + ": " + e.getMessage(), e);
		}
		for (String alias : Collections.list(pkcs12.aliases())) {
			if (pkcs12.isKeyEntry(alias)) {
				entrada.chave = (PrivateKey) pkcs12.getKey(alias, senha);
				for (Certificate certificado : pkcs12.getCertificateChain(alias)) {
					entrada.cadeia.add((X509Certificate) certificado);
				}
				entrada.certificado = entrada.cadeia.get(0);
				return;
			}
		}
		throw new KeyStoreException("PKCS#12 sem chave privada");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		entradas = ler(loja);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(new ArrayList<String>(entradas.keySet()));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return alias != null && entradas.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entradas.size();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return engineContainsAlias(alias) ? entradas.get(alias).certificado : null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate certificado) {
		for (Map.Entry<String, Entrada> entrada : entradas.entrySet()) {
			if (entrada.getValue().certificado.equals(certificado)) {
				return entrada.getKey();
			}
		}
		return null;
	}

	/**
	 * Cadeia do certificado, completada, até um certificado auto-emitido, com os emissores
	 * encontrados no próprio PKCS#12 e nos quatro repositórios.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if (!engineContainsAlias(alias)) {
			return null;
		}
		Entrada entrada = entradas.get(alias);
		List<X509Certificate> cadeia = new ArrayList<X509Certificate>(entrada.cadeia);
		List<X509Certificate> candidatos = new ArrayList<X509Certificate>(entrada.cadeia);
		for (String outra : LOJAS) {
			try {
				for (Entrada lida : ler(outra).values()) {
					candidatos.addAll(lida.cadeia);
				}
			} catch (IOException e) {
				// repositório ilegível: os emissores dele não entram na cadeia
			}
		}
		X509Certificate ultimo = cadeia.get(cadeia.size() - 1);
		while (!ultimo.getIssuerX500Principal().equals(ultimo.getSubjectX500Principal())) {
			X509Certificate emissor = null;
			for (X509Certificate candidato : candidatos) {
				if (!cadeia.contains(candidato) && emitiu(candidato, ultimo)) {
					emissor = candidato;
					break;
				}
			}
			if (emissor == null) {
				break;
			}
			cadeia.add(emissor);
			ultimo = emissor;
		}
		return cadeia.toArray(new Certificate[cadeia.size()]);
	}

	private static boolean emitiu(X509Certificate emissor, X509Certificate certificado) {
		try {
			certificado.verify(emissor.getPublicKey());
			return certificado.getIssuerX500Principal().equals(emissor.getSubjectX500Principal());
		} catch (Exception e) {
			return false;
		}
	}

	/** A senha é ignorada, como no Windows. */
	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		if (!engineIsKeyEntry(alias)) {
			throw new UnrecoverableKeyException("O certificado " + alias + " não tem chave privada associada");
		}
		return entradas.get(alias).chave;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias) && entradas.get(alias).chave != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return engineContainsAlias(alias) && entradas.get(alias).chave == null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return engineContainsAlias(alias) ? new Date(entradas.get(alias).arquivo.lastModified()) : null;
	}

	/** Apaga o arquivo da entrada, como o Windows apaga o certificado do repositório. */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (!engineContainsAlias(alias) || !entradas.get(alias).arquivo.delete()) {
			throw new KeyStoreException("Não foi possível remover o certificado " + alias);
		}
		entradas.remove(alias);
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("O substituto do repositório do Windows não grava entradas: copie o arquivo para " + pasta(loja));
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		engineSetKeyEntry(alias, (Key) null, null, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		engineSetKeyEntry(alias, (Key) null, null, null);
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("O repositório do Windows não é gravado em stream");
	}

	/** CertStore de um repositório: os certificados dos arquivos da pasta, lidos a cada busca. */
	public static class Busca extends CertStoreSpi {

		private final String loja;

		Busca(String loja) throws InvalidAlgorithmParameterException {
			super(null);
			this.loja = loja;
		}

		@Override
		public Collection<? extends Certificate> engineGetCertificates(CertSelector seletor) throws java.security.cert.CertStoreException {
			List<Certificate> encontrados = new ArrayList<Certificate>();
			try {
				for (Entrada entrada : ler(loja).values()) {
					if (seletor == null || seletor.match(entrada.certificado)) {
						encontrados.add(entrada.certificado);
					}
				}
			} catch (IOException e) {
				throw new java.security.cert.CertStoreException(e);
			}
			return encontrados;
		}

		/** O substituto não guarda LCRs. */
		@Override
		public Collection<? extends CRL> engineGetCRLs(CRLSelector seletor) {
			return Collections.emptyList();
		}
	}
}
