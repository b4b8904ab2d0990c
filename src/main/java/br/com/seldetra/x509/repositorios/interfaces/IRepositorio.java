package br.com.seldetra.x509.repositorios.interfaces;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

/**
 * Repositório de certificados e chaves privadas (repositório do sistema operacional, token PKCS#11,
 * banco de certificados do navegador...). Os certificados são identificados pelo alias que têm no
 * repositório.
 */
public interface IRepositorio {

	/**
	 * Importa todas as entradas de um arquivo PKCS#12 ou JKS.
	 */
	void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio;

	void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio;

	void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio;

	/**
	 * Importa uma entrada (alias) de um arquivo PKCS#12 ou JKS.
	 */
	void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;

	void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;

	void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoArquivoInexistente, ExcecaoX509Repositorio;

	/**
	 * Importa a chave privada de um alias do arquivo com a cadeia informada no lugar da do arquivo.
	 */
	void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, ExcecaoArquivoInexistente;

	void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;

	void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio;

	/** @return Alias do certificado no repositório, ou nulo */
	String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio;

	/** @return Cadeia de certificação do alias, começando pelo próprio certificado */
	List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio;

	/** @return Cadeia de certificação do certificado */
	List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio;

	/** @return Certificado do alias, ou nulo */
	X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio;

	/** @return Certificado com esse emissor e número de série, ou nulo */
	X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio;

	/** @return Chave privada do alias; a senha pode ser nula onde o repositório não a pede */
	PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio;

	/** @return Chave pública do certificado do alias, ou nulo */
	PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio;

	/** @return KeyStore do repositório */
	KeyStore getKeyStore() throws ExcecaoX509Repositorio;

	/** @return Quantidade de entradas do repositório */
	int getNumeroCertificados() throws ExcecaoX509Repositorio;

	/** @return Provider que usa as chaves do alias */
	Provider getProvider(String alias) throws ExcecaoX509Repositorio;

	/** @return Provider que usa a chave do certificado */
	Provider getProvider(X509Certificado cer) throws ExcecaoX509Repositorio;

	/** @return Todos os aliases */
	List<String> getTodosAlias() throws ExcecaoX509Repositorio;

	/** @return Todos os certificados, com seus aliases */
	List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio;

	boolean hasAlias(String alias) throws ExcecaoX509Repositorio;

	boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio;

	void remover(String alias) throws ExcecaoX509Repositorio;

	void remover(X509Certificado certificado) throws ExcecaoX509Repositorio;

	/**
	 * Prepara o repositório; perfil é o que cada repositório precisa (o diretório do perfil do
	 * navegador, por exemplo).
	 */
	void inicializa(String perfil) throws ExcecaoX509Repositorio;

	/** @return Certificados de uma das partes do repositório (pessoal, outros, AC, raiz) */
	List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio;

	/** @return Provider do repositório */
	Provider getProvider() throws ExcecaoX509Repositorio;
}
