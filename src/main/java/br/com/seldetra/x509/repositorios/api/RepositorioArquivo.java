package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.List;

/**
 * Repositório num arquivo PKCS#12 ou JKS, aberto com a sua senha.
 */
public class RepositorioArquivo {

	private final KeyStore keyStore;

	/**
	 * @param tipo Formato do arquivo
	 * @param caminho Caminho do arquivo
	 * @param senha Senha do arquivo
	 * @throws ExcecaoArquivoInexistente Se o arquivo não existir
	 * @throws ExcecaoSenhaInvalida Se a senha não abrir o arquivo
	 * @throws ExcecaoArquivoRepositorioInvalido Se o arquivo não for do formato informado
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipo, String caminho, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		this(tipo, abrir(caminho), senha);
	}

	/**
	 * @param tipo Formato do arquivo
	 * @param repositorio Conteúdo do arquivo
	 * @param senha Senha do arquivo
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipo, byte[] repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {
		this(tipo, new ByteArrayInputStream(repositorio), senha);
	}

	/**
	 * @param tipo Formato do arquivo
	 * @param repositorio Conteúdo do arquivo; é lido até o fim e fechado
	 * @param senha Senha do arquivo
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {
		try {
			keyStore = KeyStore.getInstance(tipo.getTipoKeyStore());
			keyStore.load(repositorio, senha == null ? null : senha.toCharArray());
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw new ExcecaoSenhaInvalida("Senha inválida para o repositório " + tipo, e);
			}
			throw new ExcecaoArquivoRepositorioInvalido("Arquivo de repositório " + tipo + " inválido", e);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		} finally {
			try {
				repositorio.close();
			} catch (IOException e) {
				// nada a fazer
			}
		}
	}

	private static InputStream abrir(String caminho) throws ExcecaoArquivoInexistente {
		if (caminho == null || !new File(caminho).isFile()) {
			throw new ExcecaoArquivoInexistente("Arquivo de repositório inexistente: " + caminho);
		}
		try {
			return new FileInputStream(caminho);
		} catch (IOException e) {
			throw new ExcecaoArquivoInexistente("Arquivo de repositório inacessível: " + caminho, e);
		}
	}

	/** @return Aliases do arquivo */
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		try {
			return Collections.list(keyStore.aliases());
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	/** @return true se o alias tiver chave privada */
	public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return alias != null && keyStore.isKeyEntry(alias);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	/**
	 * @param alias Alias da entrada
	 * @param senha Senha da chave
	 * @return Chave privada e cadeia do alias, ou nulo se o alias não tiver chave
	 * @throws ExcecaoSenhaInvalida Se a senha não abrir a chave
	 */
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {
		if (!isKeyEntry(alias)) {
			return null;
		}
		try {
			return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(senha == null ? null : senha.toCharArray()));
		} catch (UnrecoverableEntryException e) {
			throw new ExcecaoSenhaInvalida("Senha inválida para a chave " + alias, e);
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	/**
	 * @return Certificado confiável do alias, ou nulo se o alias não existir ou tiver chave
	 */
	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			if (alias == null || !keyStore.isCertificateEntry(alias)) {
				return null;
			}
			return new KeyStore.TrustedCertificateEntry(keyStore.getCertificate(alias));
		} catch (GeneralSecurityException e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
}
