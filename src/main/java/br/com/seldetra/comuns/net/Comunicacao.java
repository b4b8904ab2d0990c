package br.com.seldetra.comuns.net;

import br.com.seldetra.comuns.BRyNET.RegistroDepuracao;
import br.com.seldetra.comuns.BRyNET.AutenticadorProxy;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoDownloadDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

/**
 * Esta classe representa o modelo para classes de comunicacao, como
 * {@link ComunicacaoHTTP}.
 */
public abstract class Comunicacao {

	/** Tamanho padrao de buffers utilizados */
	public static final int DEFAULT_BUFFER_SIZE = 4096;
		
	/** timeout da conexao */
	protected int timeOut = 120000;
	
	protected Proxy proxy;
	
	/**
	 * Construtor que busca pelas propriedades do sistema e, se estiverem
	 * presentes, configura proxy. As propriedades utilizadas para proxy sao
	 * 'http.proxyHost' e 'http.proxyPort'.
	 */
	public Comunicacao() {
		//tenta configurar usando as propriedades de sistema
		aplicarProxyDoSistema();
	}
	
	/**
	 * Altera proxy global para a URL http inicializada por esta classe. Tanto
	 * a host quanto a porta necessitam ter valores validos.<br>
	 * Alias para {@link #setProxyGlobal(String, String)}.
	 * 
	 * @param host
	 * @param porta
	 * @see #setProxyGlobal(String, String, String, String, String)
	 */
	public void configurarProxy(String host, String porta) {
		setProxyGlobal(host, porta);
	}
	
	/**
	 * Altera proxy global para a URL http inicializada por esta classe. Tanto
	 * a host quanto a porta necessitam ter valores validos.<br>
	 * Diferente de {@link #setProxy(String, int)} ou {@link #setProxy(java.net.Proxy.Type, String, int)}, essa altera as configuracoes padrao HTTP utilizadas pela JVM.<br> 
	 * Tambem chama {@link #aplicarProxyDoSistema()}. 
	 * 
	 * @param host
	 * @param porta
	 * @see #setProxyGlobal(String, String, String, String, String)
	 */
	public void setProxyGlobal(String host, String porta){
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", porta);		
		aplicarProxyDoSistema();
	}
	
	
	
	/**
	 * Altera proxy global para a URL http inicializada por esta classe. Tanto
	 * a host quanto a porta necessitam ter valores validos.<br>
	 * Alias para {@link #setProxyGlobal(String, String, String, String, String)}.
	 * 
	 * @param host
	 * @param porta
	 * @param dominio
	 * @param usuario
	 * @param senha
	 * @see #setProxyGlobal(String, String, String, String, String)
	 */
	public void configurarProxy (
			final String host,
			final String porta,
			final String dominio,
			final String usuario,
			final String senha) {
		
		setProxyGlobal(host, porta, dominio, usuario, senha);
	}
	/**
	 * Altera proxy global para a URL http inicializada por esta classe. Tanto
	 * a host quanto a porta necessitam ter valores validos.<br>
	 * Diferente de {@link #setProxy(String, int)} ou {@link #setProxy(java.net.Proxy.Type, String, int)}, essa altera as configuracoes padrao HTTP utilizadas pela JVM.<br>
	 * Tambem chama {@link #aplicarProxyDoSistema()}. 
	 * 
	 * @param host
	 * @param porta
	 * @param dominio
	 * @param usuario
	 * @param senha
	 * @see #setProxyGlobal(String, String)
	 */
	public void setProxyGlobal (
		final String host,
		final String porta,
		final String dominio,
		final String usuario,
		final String senha) {
		
		if (dominio != null) {
			System.setProperty("http.auth.ntlm.domain", dominio);
		}
		System.setProperty("http.proxyUser", usuario);
		System.setProperty("http.proxyPassword", senha);
		
		setProxyGlobal(host, porta);
	}	
	
	/**
	 * Este metodo procura por propriedades de sistema que possam satisfazer o
	 * uso de um proxy usando autenticacao http.
	 */
	private static void aplicarProxyDoSistema() {
		// configura o uso de proxy
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		
		if(proxyHost != null && proxyPort != null) {			
			RegistroDepuracao.registrar("Utilizando proxy: " + proxyHost + ":" + proxyPort);
			//tenta autenticar com o proxy
			autenticarProxy(System.getProperty("http.auth.ntlm.domain"),
					System.getProperty("http.proxyUser"),
					System.getProperty("http.proxyPassword"));
		}
	}

	/**
	 * configura autenticacao no proxy
	 * @param domain dominio do proxy (opcional)
	 * @param username nome de usuario do proxy
	 * @param password senha do proxy
	 */
	private static void autenticarProxy(
			String domain, 
			String username, 
			String password) {


		if(username != null && password != null) {
			RegistroDepuracao.registrar("Proxy autenticado: true",
					"Proxy usu\u00e1rio: " + username,
					"Proxy senha: ******");

			// se informado, acrescenta o dominio na identificacao do usuario
			if(domain != null) {
				RegistroDepuracao.registrar("Proxy com dominio: " + domain);
				username = domain + "\\" + username;
			}
			Authenticator.setDefault(new AutenticadorProxy(username, password));
		} else {
			RegistroDepuracao.registrar("Proxy autenticado: false");
		}

	}		

	/**
	 * Baixa o arquivo indicado pela url.
	 * 
	 * @param url url do arquivo que deve ser baixado
	 * @return array de bytes referente ao conteudo do arquivo.
	 * @throws ExcecaoErroConexao erro conexao nao foi estabelecida.
	 * @throws ExcecaoAbrirConexao erro ao abrir a conexao.
	 * @throws ExcecaoEstouroDeTempo erro excecao tratada.
	 */
	public abstract byte[] baixarArquivo(String url) 
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo;
	
	/**
	 * Baixa o arquivo indicado pela url especificada.
	 * 
	 * @param url - Objeto da URL para download.
	 * @return array de bytes referente ao conteudo do arquivo.
	 * @throws ExcecaoErroConexao erro conexao nao foi estabelecida.
	 * @throws ExcecaoAbrirConexao erro ao abrir a conexao.
	 * @throws ExcecaoEstouroDeTempo erro excecao tratada.
	 */
	public abstract byte[] baixarArquivo(URL url)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo;	
	
	
	/**
	 * Baixa o arquivo indicado pela url, salva no disco rigido e retorna o
	 * conteudo que fora baixado.
	 * 
	 * @param url url do arquivo que deve ser baixado
	 * @param nome diretorio onde o arquivo sera salvo. Se o caminho nao
	 *  existir, os diretorios serao criados.
	 * @param nmarq nome do arquivo a ser salvo
	 * @return array de bytes referente ao conteudo do arquivo.
	 * @throws ExcecaoErroConexao erro conexao nao foi estabelecida.
	 * @throws ExcecaoAbrirConexao erro ao abrir a conexao.
	 * @throws ExcecaoEstouroDeTempo erro excecao tratada.
	 */
	public abstract byte[] baixarArquivo(String url, String nome, String nmarq)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo;
	
	
	/**
	 * Upload uma String de um Arquivo baixada em formato de POST.
	 * 
	 * @param url url de destino onde o arquivo sera enviado
	 * @param nomeCampo nome do campo dentro da tag no HTML
	 * @param fileName caminho local do arquivo (concatenado diretamente com nomeArquivo, sem separador).
	 * @param nomeArquivo nome do arquivo a ser enviado
	 * @throws ExcecaoErroConexao erro conexao nao foi estabelecida.
	 * @throws ExcecaoAbrirConexao erro ao abrir a conexao.
	 * @throws ExcecaoEstouroDeTempo erro excecao tratada.
	 * @throws ExcecaoEnvioDeDados erro relacionado com o envio de dados.
	 */
	public abstract void subirArquivo(
			String url,
			String nomeCampo,
			String fileName,
			String nomeArquivo)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados;	
	
	/**
	 * Upload uma String de um Arquivo baixada em formato de POST.
	 * 
	 * @param url url de destino onde o arquivo sera enviado
	 * @param nomeCampo nome do campo dentro da tag no HTML
	 * @param fileName caminho local do arquivo (concatenado diretamente com nomeArquivo, sem separador).
	 * @param nomeArquivo nome do arquivo a ser enviado
	 * @return Codigo de resposta - 200, 300, 400, 500, etc.
	 * @throws ExcecaoErroConexao erro conexao nao foi estabelecida.
	 * @throws ExcecaoAbrirConexao erro ao abrir a conexao.
	 * @throws ExcecaoEstouroDeTempo erro excecao tratada.
	 * @throws ExcecaoEnvioDeDados erro relacionado com o envio de dados.
	 */
	public abstract int subirArquivo(
			URL url,
			String nomeCampo,
			String fileName,
			String nomeArquivo)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados;	

	
	
	/**
	 * 
	 * Envia um byte[] como arquivo. Esse e o comportamento esperado par
	 * um form que receba um InputStream.
	 * 
	 * @param url url de destino onde o arquivo sera enviado
	 * @param nomeCampo nome do campo dentro da tag no HTML
	 * @param dados vetor de bytes com os dados a serem enviados
	 * @param nomeArquivo nome do arquivo para enviar
	 * @return Codigo de resposta - 200, 300, 400, 500, etc.
	 * @throws ExcecaoErroConexao 
	 * @throws ExcecaoAbrirConexao 
	 * @throws ExcecaoEstouroDeTempo 
	 * @throws ExcecaoEnvioDeDados 
	 */
	public abstract int subirArquivo(
			String url,
			String nomeCampo,
			byte[] dados,
			String nomeArquivo) 
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados;
	
	
	/**
	 * 
	 * Envia um byte[] como arquivo. Esse e o comportamento esperado par
	 * um form que receba um InputStream.
	 * 
	 * @param url Endereco de destino para a transmissao.
	 * @param nomeCampo nome do campo dentro da tag no HTML
	 * @param dados vetor de bytes com os dados a serem enviados
	 * @param nomeArquivo nome do arquivo para enviar
	 * @return Codigo de resposta - 200, 300, 400, 500, etc.
	 * @throws ExcecaoErroConexao 
	 * @throws ExcecaoAbrirConexao 
	 * @throws ExcecaoEstouroDeTempo 
	 * @throws ExcecaoEnvioDeDados 
	 * @see #subirArquivo(String, String, byte[], String)
	 */
	public abstract int subirArquivo(
			URL url,
			String nomeCampo,
			byte[] dados,
			String nomeArquivo) 
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados;	

	
	/**
	 * Envia os dados do array de bytes e espera uma resposta que
	 * sera retornada como array de bytes.
	 * 
	 * @param url
	 * @param dados
	 * @param contentType
	 * @return
	 * @throws ExcecaoErroConexao
	 * @throws ExcecaoAbrirConexao
	 * @throws ExcecaoEstouroDeTempo
	 * @throws ExcecaoEnvioDeDados
	 * @throws ExcecaoDownloadDeDados
	 */
	public abstract byte[] trocarArquivos(
	        URL url,
	        byte[] dados,
	        String contentType) 
	    throws  ExcecaoErroConexao,
	            ExcecaoAbrirConexao,
	            ExcecaoEstouroDeTempo,
	            ExcecaoEnvioDeDados,
	            ExcecaoDownloadDeDados;
	
	
	/**
	 * Envia uma lista de arquivos como entrada e espera uma resposta que
	 * sera retornada como array de bytes.
	 * 
	 * @param url
	 * @param arquivos
	 * @return
	 * @throws ExcecaoErroConexao
	 * @throws ExcecaoAbrirConexao
	 * @throws ExcecaoEstouroDeTempo
	 * @throws ExcecaoEnvioDeDados
	 * @throws ExcecaoDownloadDeDados
	 */
	public abstract byte[] trocarArquivos(
            URL url,
            List<TransporteDeArquivo> arquivos)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados,
                ExcecaoDownloadDeDados;
	
	/**
	 * Retorna o tempo limite para execucao de conexao, comunicacao, read e
	 * write.<br>
	 * Retornar o tempo limite com valor maior que zero (0) quer dizer que 
	 * a operacao deve retornar antes de uma quantidade em milissegundos 
	 * definida, caso contrario, um {@link InterruptedIOException} eh lancado 
	 * por essa operacao.
	 * 
	 * @return
	 */
	public int getTimeOut() {
		return timeOut;
	}
	
	
	
	/**
	 * Configura o tempo limite para execucao de conexao, comunicacao, read e
	 * write.<br>
	 * Configurar o tempo limite com valor maior que zero (0) quer dizer 
	 * que a operacao deve retornar antes de uma quantidade em milissegundos
	 * especificada, caso contrario, um {@link InterruptedIOException} eh
	 * lancado por essa operacao.
	 * 
	 * @param tempoLimite
	 */
	public void setTimeOut(int tempoLimite) {
		this.timeOut = tempoLimite;
	}
	
	
	/**
	 * Retorna o proxyUtilizado na conexão ou null caso não exista.
	 * @return
	 */
	public Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * Altera o proxy utilizado na conexão. Para remover use null. via como 
	 * seria inserido na JVM( {@link Proxy} Type.HTTP, adress ).<br>
	 * Nao necessita rodar {@link #aplicarProxyDoSistema()}.
	 * 
	 * @param proxy representacao de proxy
	 * @see #setProxy(String, int)
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	/**
	 * Utiliza a classe {@link #setProxy(java.net.Proxy)} para configurar um proxy
	 * sem autenticacao. Utiliza Type.HTTP.
	 * @param host
	 * @param porta
	 * @see #setProxy(Type, String, int)
	 */
	public void setProxy (final String host,final int porta){
	 	setProxy(Proxy.Type.HTTP, host, porta);
	}
	/**
	 * Utiliza a classe {@link #setProxy(java.net.Proxy)} para configurar um proxy
	 * com autenticacao.
	 * @param host
	 * @param porta
	 * @param dominio
	 * @param usuario
	 * @param senha
	 * @see #setProxy(Type, String, int, String, String, String)
	 */	
	public void setProxy (	
			final String host,
			final int porta,
			final String dominio,
			final String usuario,
			final String senha){
			setProxy(Proxy.Type.HTTP, host, porta, dominio, usuario, senha);
	}
	/**
	 * Utiliza a classe {@link Proxy} e cria um proxy com o InetAdress fornecido e o Type.
	 * @param type
	 * @param host
	 * @param porta
	 */
	public void setProxy(
			final Proxy.Type type,
			final String  host,
			final int porta ){
		setProxy(new Proxy (type, new InetSocketAddress(host, porta)));
	}	
	
	/**
	 * Utiliza {@link #setProxy(java.net.Proxy)} para configurar um proxy e
	 * configura a autenticacao com o dominio, usuario e senha fornecidos.
	 * @param type
	 * @param host
	 * @param porta
	 * @param dominio
	 * @param usuario
	 * @param senha
	 * @see #setProxy(java.net.Proxy)
	 */
	public void setProxy(
			final Proxy.Type type,
			final String  host,
			final int porta,
			final String dominio,
			final String usuario,
			final String senha){
		setProxy(new Proxy (type, new InetSocketAddress(host, porta)));
		autenticarProxy(dominio, usuario, senha);
	}
	
	/**
	 * Altera as propriedades globais do sistema, alterando a propriedade
	 * correspondente ao params http.nonProxyHosts, indicando os hosts que
	 * nao devem passar por nenhum proxy.
	 *
	 * @param nao_proxy enderecos especificos de hosts <br>
	 * que nao devem passar por nenhum proxy.
	*/
	public static void setSemProxyPara(final String nao_proxy){
		System.setProperty("http.nonProxyHosts", nao_proxy);
	}		
}
