package br.com.seldetra.comuns.net;

import br.com.seldetra.comuns.BRyNET.RegistroDepuracao;
import br.com.seldetra.comuns.BRyNET.VerificadorHostQualquer;
import br.com.seldetra.comuns.BRyNET.ClienteMultipart;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoDownloadDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.excecoes.ExcecaoInicializaoSSL;
import br.com.seldetra.comuns.net.util.SSLUtils;
import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Esta classe possui as funcionalidades para baixar (dowload) e enviar
 * arquivos via HTTP.
 *
 */
public class ComunicacaoHTTP extends Comunicacao {
	private String nomeCookie;
	private String valorCookie;
	
	//resultado da conexao
	private int responseCode = 0;
	private String responseMessage = null;
	
	private boolean ignorarValidacaoSSL = false;
	
	private String contentType;
	private String contentEncoding;
	private Map<String,List<String>> headerFields;
	private int tamanhoDadosASeremRecebidos;
	
	/**
	 * construtor principal
	 */
	public ComunicacaoHTTP() {
	}
	
	/**
	 * construtor com definicao de trustStore.
	 * @param trustStore
	 * @param trustStorePassword
	 */
	public ComunicacaoHTTP(String trustStore, String trustStorePassword) {
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
	}
	
	/**
	 * construtor com definicao de trustStore.
	 * @param trustStore
	 * @param trustStorePassword
	 * @param trustStoreType
	 */
	public ComunicacaoHTTP(String trustStore, String trustStorePassword, String trustStoreType) {
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
	}
	

	@Override
	public byte[] baixarArquivo(String url) 
			throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {
		
		URL urlObjeto;
		try {
			urlObjeto = new URL(url);
		} catch (MalformedURLException e) {
			throw new ExcecaoAbrirConexao("URL para download inv\u00e1lida!", e);
		}
		
		return baixarArquivo(urlObjeto);
	}
	
	
	@Override
	public byte[] baixarArquivo(URL url)
			throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {
		
		byte[] resultado = baixarBytes(url);
		
		return resultado;
	}
	
	private byte[] baixarBytes(URL url) 
			throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {
		
		HttpURLConnection conn = abrirConexao(url);
				
		//conecta ao inputStream
		BufferedInputStream bufferedInputStream;
		try {
			responseCode = conn.getResponseCode();
			responseMessage = conn.getResponseMessage();
			bufferedInputStream = new BufferedInputStream(conn.getInputStream());
		} catch (UnknownHostException unknowHost) {
			throw new ExcecaoAbrirConexao("Servidor inexistente!",unknowHost);
		} catch(ConnectException e){
			throw new ExcecaoEstouroDeTempo(e);
		} catch(SocketTimeoutException e ){
			throw new ExcecaoEstouroDeTempo(e);
		} catch(IOException e ){
			throw new ExcecaoAbrirConexao(e,responseCode,responseMessage);
		} catch(Throwable t){
			throw new ExcecaoAbrirConexao(t);
		}
		
		//le os bytes do inputStream
		try {
			int tamanhoRecebido = conn.getContentLength();
			contentType = conn.getContentType();
			contentEncoding = conn.getContentEncoding();
			headerFields = conn.getHeaderFields();
			tamanhoDadosASeremRecebidos = tamanhoRecebido;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int inByte;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			BufferedInputStream in = new BufferedInputStream(bufferedInputStream);
			while(-1 != (inByte = in.read(buffer))) {
				baos.write(buffer, 0, inByte);
			}
			byte[] baixados = baos.toByteArray();
			
			if(tamanhoRecebido < 0) {
				tamanhoDadosASeremRecebidos = baixados.length;
			}
			
			bufferedInputStream.close();
			baos.flush();
			baos.close();
			
	
			return baixados;			
		}catch(InterruptedIOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		} catch(IOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		} finally {
			conn.disconnect();
		}		
	}


	@Override
	public byte[] baixarArquivo(String url, String nome, String nmarq)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo {
		
        String nomeArq = nome + File.separatorChar + nmarq;
		try {
			// cria os diretorios caso nao existam
            new File(nome).mkdirs();

            URL urlObjeto;
			try {
				urlObjeto = new URL(url);
			} catch (MalformedURLException e) {
				throw new ExcecaoAbrirConexao("URL para download inv\u00e1lida!", e);
			}
            
			byte[] dados = baixarBytes(urlObjeto);
            
            FileOutputStream fos = new FileOutputStream(nomeArq);
            try {
                fos.write(dados);
                fos.flush();
            } finally {
                fos.close();
            }
            
            return dados;
			
		}catch(InterruptedIOException e) {
			throw new ExcecaoEstouroDeTempo();
		} catch(IOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		}
		
	}
	
	
	@Override
	public void subirArquivo(
			String url,
			String nomeCampo,
			String caminho,
			String nomeArquivo)
	    throws  ExcecaoErroConexao,
	            ExcecaoAbrirConexao,
	            ExcecaoEstouroDeTempo,
	            ExcecaoEnvioDeDados {
		
		URL urlObjeto;
		try {
			urlObjeto = new URL(url);
		} catch (MalformedURLException e) {
			throw new ExcecaoAbrirConexao("URL para download inv\u00e1lida!", e);
		}
		
		subirArquivo(urlObjeto, nomeCampo, caminho, nomeArquivo);
	}
	
	
	@Override
	public int subirArquivo(
			URL url,
			String nomeCampo,
			String caminho,
			String nomeArquivo)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados {
		
		ByteArrayOutputStream baos;
		byte[] dados;
		
		try {
			baos = new ByteArrayOutputStream();
			
			FileInputStream fileInputStream = new FileInputStream(caminho+nomeArquivo);
			try {
				// le o arquivo inteiro em blocos para a memoria
				int inByte;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				BufferedInputStream in = new BufferedInputStream(fileInputStream);
				while(-1 != (inByte = in.read(buffer))) {
					baos.write(buffer, 0, inByte);
				}
				dados = baos.toByteArray();
			} finally {
				fileInputStream.close();
			}
			baos.flush();
			baos.close();
		} catch(FileNotFoundException e) {
			throw new ExcecaoEnvioDeDados("Arquivo de origem n\u00e3o encontrado!", e);
		} catch(IOException e) {
			throw new ExcecaoEnvioDeDados("Erro ao ler arquivo de origem!", e);
		}

		return subirArquivo(url, nomeCampo, dados, nomeArquivo);
	}
	
	
	
	
	
	@Override
	public int subirArquivo(String url, String nomeCampo, byte[] dados, String nomeArquivo)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {
		
		URL urlObjeto;
		try {
			urlObjeto = new URL(url);
		} catch (MalformedURLException e) {
			throw new ExcecaoAbrirConexao("URL para download inv\u00e1lida!", e);
		}
		
		return subirArquivo(urlObjeto, nomeCampo, dados, nomeArquivo);
	}
		
	@Override
	public int subirArquivo(
			URL url,
			String nomeCampo,
			byte[] dados_envio,
			String nomeArquivo)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados {

		return enviarArquivo(url, nomeCampo, dados_envio, nomeArquivo);
        
	}
	
	
	private int enviarArquivo(
			URL url,
			String nomeCampo,
			byte[] dados_envio,
			String nomeArquivo)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo, ExcecaoEnvioDeDados {
		
		HttpURLConnection conexao = abrirConexao(url);
		ClienteMultipart post_cliente;
		try {
			post_cliente = new ClienteMultipart(conexao);
		} catch (IOException e) {
			try {
				responseCode = conexao.getResponseCode();
				responseMessage = conexao.getResponseMessage();				
			} catch (IOException ioe) {
				throw new ExcecaoAbrirConexao(e,responseCode,responseMessage);
			}
			catch(Throwable t){
				throw new ExcecaoAbrirConexao(e);
			}
			throw new ExcecaoAbrirConexao(e);			
		}
		
		try {
			// adiciona o arquivo e o cookie
			post_cliente.adicionarArquivo(nomeCampo, nomeArquivo,dados_envio);
			if(nomeCookie != null) {
				post_cliente.adicionarCookie(nomeCookie, valorCookie);
			}			
		} catch (IOException e) {
			throw new ExcecaoEnvioDeDados(e);
		} 
		
		InputStream in_stream;
		try {
			in_stream = post_cliente.enviar();
		} catch (IOException e) {
			conexao.disconnect();
			throw new ExcecaoAbrirConexao(e);
		}
		BufferedInputStream reader = new BufferedInputStream(in_stream);
		try {
			
			int res_size = conexao.getContentLength();
			contentType = conexao.getContentType();
			contentEncoding = conexao.getContentEncoding();
			headerFields = conexao.getHeaderFields();
			tamanhoDadosASeremRecebidos = res_size;

			if(res_size == -1) {
				res_size = 64;
			}


			byte[] res_array = new byte[res_size];
			StringBuilder output = new StringBuilder();
			output.append("\n\n");
			output.append("********************");
			int bytesRead = 0;
			while ((bytesRead = reader.read(res_array)) > 0) {
				// resposta descartada: o metodo retorna apenas o codigo de resposta
			}
			output.append("********************");
			output.append("\n\n");
			
			reader.close();

			return conexao.getResponseCode();
		}catch(InterruptedIOException e){
			throw new ExcecaoEstouroDeTempo(e);
		} catch(IOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// ignorado
			}
			conexao.disconnect();
		}
		
	}
		
	
	private byte[] enviarListaArquivos(
			URL url,
			List<TransporteDeArquivo> arquivos)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados {
		
		if(arquivos == null || arquivos.size() == 0) {
			throw new ExcecaoEnvioDeDados("Sem dados para enviar!");
		}
		
		HttpURLConnection conexao = abrirConexao(url);
		ClienteMultipart post_cliente;
		try {
			post_cliente = new ClienteMultipart(conexao);
		} catch (IOException e1) {
			try {
				responseCode = conexao.getResponseCode();
				responseMessage = conexao.getResponseMessage();
			} catch (IOException e) {
				throw new ExcecaoAbrirConexao(e1);
			}
			throw new ExcecaoAbrirConexao(e1,responseCode,responseMessage);
		}
		
		try {
			// adiciona os arquivos e o cookie
			for(TransporteDeArquivo transporteDeArquivo : arquivos) {
				post_cliente.adicionarArquivo(transporteDeArquivo);
			}
			if(nomeCookie != null) {
				post_cliente.adicionarCookie(nomeCookie, valorCookie);
			}			
		} catch (IOException e) {
			throw new ExcecaoEnvioDeDados(e);
		} 
		
		InputStream in_stream;
		try {
			in_stream = post_cliente.enviar();
		} catch (IOException e1) {
			try {
				responseCode = conexao.getResponseCode();
				responseMessage = conexao.getResponseMessage();
				contentType = conexao.getContentType();
				contentEncoding = conexao.getContentEncoding();
				headerFields = conexao.getHeaderFields();
				throw new ExcecaoAbrirConexao(e1,responseCode,responseMessage);
			} catch (IOException e) {
				throw new ExcecaoAbrirConexao(e1);
			} finally {
				conexao.disconnect();
			}
			
		}
		
		BufferedInputStream reader = new BufferedInputStream(in_stream);
		try {
			int tamanhoRecebido= conexao.getContentLength();
			tamanhoDadosASeremRecebidos = tamanhoRecebido;
			return lerResposta(reader, tamanhoRecebido);
			
		}catch(InterruptedIOException e){
			throw new ExcecaoEstouroDeTempo(e);
		} catch(IOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		} catch (Throwable t) {
			throw new ExcecaoAbrirConexao(t);
		} finally {
			conexao.disconnect();
		}		
	}
	
	

	
	@Override
	public byte[] trocarArquivos(URL url, List<TransporteDeArquivo> arquivos)
		throws ExcecaoErroConexao, ExcecaoAbrirConexao, ExcecaoEstouroDeTempo,
													ExcecaoEnvioDeDados, ExcecaoDownloadDeDados {
		return enviarListaArquivos(url,arquivos);
	}
		
	/**
	 * Envia os dados via POST com o content-type informado e retorna a
	 * resposta do servidor.
	 * @throws ExcecaoDownloadDeDados
	 */
	@Override
    public byte[] trocarArquivos(
            URL url,
            byte[] dados_envio,
            String parametros)
        throws  ExcecaoErroConexao,
                ExcecaoAbrirConexao,
                ExcecaoEstouroDeTempo,
                ExcecaoEnvioDeDados,
                ExcecaoDownloadDeDados {
		
		
		InputStream in_stream;
		
		HttpURLConnection con = abrirConexao(url);
		
		OutputStream output_stream;
		try {
			con.setInstanceFollowRedirects(false); 
			con.setRequestMethod("POST");
	        con.setRequestProperty("Content-type",parametros);
	        con.setRequestProperty("CONTENT_LENGTH", ""+dados_envio.length);
	        
	        output_stream = con.getOutputStream();
	        
		} catch (UnknownHostException u) {
			throw new ExcecaoAbrirConexao("Servidor inexistente!");
		} catch(ConnectException e){
			throw new ExcecaoEstouroDeTempo();			
		} catch (IOException e) {
			throw new ExcecaoAbrirConexao(e);
		} catch (Throwable t) {
			throw new ExcecaoAbrirConexao(t);
		} 
		
		try {
			try {
				output_stream.write(dados_envio);
				output_stream.flush();
			} finally {
				output_stream.close();
			}
	        
	        responseCode = con.getResponseCode();
	        responseMessage = con.getResponseMessage();	        
	        
		} catch (IOException e) {
			con.disconnect();
			throw new ExcecaoEnvioDeDados(e);
		} catch (Throwable t) {
			con.disconnect();
			throw new ExcecaoAbrirConexao(t);
		}
		
		
		BufferedInputStream reader;
		try{
	        //popula os dados do retorno
	        contentEncoding = con.getContentEncoding();
			headerFields = con.getHeaderFields();
			in_stream = con.getInputStream();
			reader = new BufferedInputStream(in_stream);
		} catch (IOException e) {
			con.disconnect();
			throw new ExcecaoAbrirConexao(e, responseCode, responseMessage);
		}
		try {

			int tamanhoRecebido = con.getContentLength();
			contentType = con.getContentType();
			contentEncoding = con.getContentEncoding();
			headerFields = con.getHeaderFields();
			tamanhoDadosASeremRecebidos = tamanhoRecebido;
			return lerResposta(reader, tamanhoRecebido);
			
		}catch(InterruptedIOException e){
			throw new ExcecaoEstouroDeTempo(e);
		} catch(IOException e) {
			throw new ExcecaoEstouroDeTempo(e);
		} finally {
			con.disconnect();
		}
		
		
	}

	private byte[] lerResposta(BufferedInputStream bufferedInputStream, 
			int tamanhoRecebido) 
			throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int inByte;
        byte[] buffer = new byte[1024];

        BufferedInputStream in = new BufferedInputStream(bufferedInputStream);
        while(-1 != (inByte = in.read(buffer))) {
            baos.write(buffer, 0, inByte);
        }
        byte[] res_array = baos.toByteArray();
        if(tamanhoRecebido < 0) {
        	tamanhoDadosASeremRecebidos = res_array.length;
        }
        bufferedInputStream.close();
        baos.flush();
        baos.close();
        
        return res_array;
	}
	
	/**
	 * Estabelece uma conexao usando proxy, se previamente inicializado.
	 * @param url
	 * @return
	 * @throws ExcecaoErroConexao erro nao possivel abrir conexao.
	 */
	private HttpURLConnection abrirConexao(URL url)
		throws ExcecaoErroConexao {
		
		try {
			
			boolean https = url.getProtocol().equalsIgnoreCase("https");
			
	        HttpURLConnection con;
	        if(proxy != null){
	        	con = (HttpURLConnection)url.openConnection(proxy);
	        }else{
	        	con = (HttpURLConnection)url.openConnection();
	        }
	        
	        // configuracoes SSL
	        if(https) {
	        	HttpsURLConnection conHttps = (HttpsURLConnection)con;
	        	// se a opcao de ignorar validacao de certificado SSL foi ativada,
	        	// configura o objeto de conexao para ignorar tanto o certificado
	        	// quanto o HostnameVerifier.
	        	if(ignorarValidacaoSSL) {
		        	HostnameVerifier hostnameVerifier = new VerificadorHostQualquer();
		        	conHttps.setHostnameVerifier(hostnameVerifier);
	        		try {
						SSLSocketFactory socketFactory = SSLUtils.getSSLSocketFactorySemValidacao();
		        		conHttps.setSSLSocketFactory(socketFactory);
					} catch (ExcecaoInicializaoSSL e) {
						throw new ExcecaoErroConexao(e);
					}
	        	}
	        }
	        
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        con.setUseCaches(false);
	        //define timeout da conexao(parte tcp) e comunicacao(leitura dados do inputStream)
	        con.setConnectTimeout(timeOut);
	        con.setReadTimeout(timeOut);
	        //loga o timeout setado
	        RegistroDepuracao.registrar("Timeout setado connect: " + con.getConnectTimeout());
	        RegistroDepuracao.registrar("Timeout setado read: " + con.getReadTimeout());
	        
	        return con;
	        
		} catch (IOException ie) {
			throw new ExcecaoErroConexao(ie);
		}
	}
	
	/**
	 * Retorna o valor do campo content-type da resposta de ultima consulta
	 * por comunicacao com servidor. Comunicacao deve ser efetuada no mesmo
	 * objeto de conexao para obter esse valor.
	 * 
	 * @return
	 */
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Quando necessario, seta o cookie de autenticacao. Caso nao usado, 
	 * nao trocara no processo de autenticacao.
	 * 
	 * @param nome nome do cookie
	 * @param valor
	 */
	public void setCookie(String nome, String valor) {
		this.nomeCookie = nome;
		this.valorCookie = valor;
		
	}
	
	/**
	 * Retorna o nome do cookie, se tiver valor existente, para a conexao
	 * realizada por esse objeto.
	 * 
	 */
	public String getNomeCookie() {
		return nomeCookie;
	}

	/**
	 * Retorna o valor do cookie, se tiver valor existente, para a conexao
	 * realizada por esse objeto.
	 * 
	 */
	public String getValorCookie() {
		return valorCookie;
	}

	/**
	 * Retorna a codificacao do conteudo de resposta vindo do servidor
	 * 
	 */
	public String getContentEncoding() {
		return contentEncoding;
	}
	
	/**
	 * Retorna o header de resposta vindo do servidor
	 * 
	 */
	public Map<String,List<String>> getHeaderFields(){
		return headerFields;
	}

	/**
	 * Retorna o tamanho dos dados a serem recebidos baseado na resposta do servidor
	 * @return tamanho dos dados a serem recebidos
	 */
	public int getTamanhoDadosASeremRecebidos() {
		return tamanhoDadosASeremRecebidos;
	}
	
	/**
	 * Retorna o codigo de resposta da conexao.
	 * 
	 * @return codigo de resposta. 0 = conexao
	 * ainda nao utilizada.
	 */
	public int getResponseCode(){
		return responseCode;
	}
	
	/**
	 * Retorna a mensagem de resposta da conexao.
	 * 
	 * @return mensagem de resposta. null = conexao
	 * ainda nao utilizada.
	 */
	public String getResponseMessage(){
		return responseMessage;
	}

	/**
	 * Em caso de conexao HTTPS, configura o objeto de conexao para ignorar
	 * possiveis erros de certificado SSL, acreditando plenamente em qualquer
	 * certificado retornado pelo servidor. Neste caso, a configuracao de 
	 * HostnameVerifier tambem e ignorada e, em vez disso, a conexao acredita
	 * em qualquer HOST utilizado, ignorando completamente a validacao de HOST
	 * comparando o endereco com o controlado pelo certificado SSL.
	 * 
	 * @param ignorar tipo booleano para configurar se a validacao de certificados
	 * deve ignorada ou nao.
	 */
	public void setIgnorarValidacaoSSL(boolean ignorar) {
		this.ignorarValidacaoSSL = ignorar;
	}
	
	/**
	 * Retorna o tipo booleado configurado para saber se ignora ou nao a
	 * validacao de certificado SSL em conexao HTTPS.
	 */
	public boolean isIgnorarValidacaoSSL() {
		return ignorarValidacaoSSL;
	}
	
	/**
	 * Metodo de teste
	 * @param argumentos
	 */
	public static void main(String[] argumentos) throws Exception {
		ComunicacaoHTTP http = new ComunicacaoHTTP();
		http.setTimeOut(1000);
		
		System.out.println("tentando baixar arquivo...");
		http.baixarArquivo(new URL("http://icp.caixa.gov.br/repositorio/ACCAIXAPJ1.crl"));
		System.out.println("arquivo baixado!");
	}
	
}
