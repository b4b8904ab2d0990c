package br.com.seldetra.pddesdk.pdde;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoDownloadDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEnvioDeDados;
import br.com.seldetra.comuns.net.excecoes.ExcecaoErroConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.comuns.net.util.SSLUtils;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboHashDiferente;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/** Implementa a conexão HTTP do SDK PDDE.
 */
public class PDDEHTTP
	extends PDDE
{
	private static Logger logger = Logger.getLogger(PDDEHTTP.class.getName());

	/**
	 * One generator is shared by every instance for request nonces. SecureRandom may be used from
	 * several threads.
	 */
	private static final SecureRandom geradorNonce = new SecureRandom();
	
	private ComunicacaoHTTP comunicacao;
	/**
	 * The response fields describe the last exchange. Code and message are refreshed on every
	 * call; the others only when the exchange returns, so after a failure they keep the previous
	 * call's values.
	 */
	private int responseCode;
	private String responseMessage;
	private String contentEncoding;
	private Map<String, List<String>> headerFields;
	private String contentType;
	private int tamanhoDadosRecebidos;
	
	/**
	 * This is set only by setServidor with a non-null address. setServidor(null) clears servidor
	 * but keeps this URL.
	 */
	private URL enderecoUrl;

	/** Quando true, a porta só pode ser dada no endereço (setPorta gera erro). */
	private boolean portaEmUrl;

	/** Cria uma nova conexão HTTP.
	 */
	public PDDEHTTP() {
		this.comunicacao = new ComunicacaoHTTP();
	}

	/** Cria uma nova conexão HTTP já configurando um TrustStore SSL.
	 *
	 * @param sslKeystorePath path do truststore
	 * @param sslKeyStorePassword senha do truststore
	 */
	public PDDEHTTP(final String sslKeystorePath, final String sslKeyStorePassword) {
		SSLUtils.setSSLTrustStore(sslKeystorePath, sslKeyStorePassword);
		this.comunicacao = new ComunicacaoHTTP();
	}

	/* @see br.com.seldetra.pddesdk.pdde.PDDE#setServidor(java.lang.String) */
	@Override
	public void setServidor(final String servidor) {
		if(servidor != null) {
			if(!servidor.matches("(http(s)?://)(\\w|\\d|-)+(\\.(\\w|\\d|-)+)*(:\\d{1,5})?(/(\\w|\\d|-|_|\\.)*)*(\\?\\S*)?")) { //$NON-NLS-1$
				throw new IllegalArgumentException("Erro ao decodificar endereço: " + servidor); //$NON-NLS-1$
			}
	
			String serv = servidor;
			if (!(serv.startsWith("http://")) && !(serv.startsWith("https://"))) { //$NON-NLS-1$ //$NON-NLS-2$
				serv = "http://" + serv;  //$NON-NLS-1$
			}
			try {
				final URL url = new URL(serv);
				url.toExternalForm();
				this.enderecoUrl = url;
			} catch (final MalformedURLException erro) {
				throw new IllegalArgumentException("URL inválida!", erro); //$NON-NLS-1$
			}
		}
		this.servidor = servidor;
	}

	/* @see br.com.seldetra.pddesdk.pdde.PDDE#protocolar(byte[], int, byte[]) */
	@Override
	protected final int protocolar(byte[] dados, final int tipoEntrada, final byte[] hashOriginal) {
		// This is cleared first so an early return never leaves the previous call's request
		// behind.
		this.requisicao = null;
		BigInteger nonce = null;

		// Input type 3 is an encoded request. Its hash replaces dados so the check at the end
		// compares against it, and no nonce, policy or detached extension is added.
		if (tipoEntrada == 3) {
			try {
				this.requisicao = new Requisicao(dados);
				dados = this.requisicao.getHash();
			} catch (final ExcecaoRequisicaoInvalida erro) {
				registrarErro(erro);
				return Erros.ERRO_BAD_DATA_FORMAT;
			}
		} else {
			this.requisicao = new Requisicao();

			this.requisicao.setHash(dados);
			this.requisicao.setReqPolicy(this.politicaRequisicao);
			this.requisicao.setAlgoritmoHash(this.algoritmoHash);

		    // Nonce
			if (this.geraNonce) {
		        // A random long, which may be negative. It is compared with the response nonce
		        // below.
		        nonce = BigInteger.valueOf(geradorNonce.nextLong());
		        this.requisicao.setNonce(nonce);
		    }

	    	// Signature type 2 asks for a detached timestamp through an extension holding the
	    	// single byte 1.
	    	if (this.tipoArqSaida == 2) {
	    		final byte [] extensao = new byte[1];
	    		extensao[0] = 1;
	    		this.requisicao.adicionaExtensaoDetached(extensao);
	    	}
		}
		// The certificate flag overrides whatever a parsed request carried.
		this.requisicao.setCertReq(this.certReq);

		byte[] requisicao;

		if(this.isProtocolacaoComAutenticacao()) {
			// A negative result from assinarRequisicao aborts before anything is sent.
			if(assinarRequisicao(this.requisicao) < 0) {
				return Erros.ERRO_ASSINANDO_REQUISICAO;
			}
			requisicao = this.requisicao.getRequisicaoAssinada();
		} else {
			requisicao = this.requisicao.getRequisicao();

		}

		byte[] arquivoResposta = null;
		try {
			System.out.println("Utilizando proxy: " + this.proxy); //$NON-NLS-1$
			this.comunicacao.setProxy(this.proxy);
			arquivoResposta = this.comunicacao.trocarArquivos(this.enderecoUrl, requisicao, MIME_TYPE_REQUISICAO);
			this.contentType = this.comunicacao.getContentType();
			this.contentEncoding = this.comunicacao.getContentEncoding();
			this.headerFields = this.comunicacao.getHeaderFields();

			this.tamanhoDadosRecebidos = this.comunicacao.getTamanhoDadosASeremRecebidos();

			// A wrong MIME type is only logged; the response is still processed and saved.
			if(!MIME_TYPE_RESPOSTA.equals(this.contentType)) {
				logger.severe("Tipo de arquivo incompativel! - Experado: " + MIME_TYPE_RESPOSTA + " - Recebido: " + this.contentType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			montarTSR(arquivoResposta);
			gravarRespostaDebug(arquivoResposta);
		} catch(final ExcecaoErroConexao erro) {
			registrarErro(erro);
			return Erros.ERRO_ABRIR_SOCKET;
		} catch (final ExcecaoAbrirConexao erro) {
			// For SSL failures the innermost cause decides the code: expired gives -50208, not yet
			// valid gives -50209, anything else -50210.
			if(erro.getCause() != null && erro.getCause() instanceof SSLException) {
				Throwable causa = erro.getCause();
				while(causa.getCause() != null) {
					causa = causa.getCause();
				}
				registrarErro(causa);
				if(causa != null && causa instanceof CertificateExpiredException){
					// Certificado expirado
					return Erros.ERRO_HTTPS_CERTIFICADO_EXPIRADO;
				}
				if(causa != null && causa instanceof CertificateNotYetValidException){
					// Certificado ainda não possui validade
					return Erros.ERRO_HTTPS_CERTIFICADO_AINDA_NAO_VALIDO;
				}
				// Certificado não confiável
				return Erros.ERRO_HTTPS_CERTIFICADO_CARREGANDO_DADOS;
			}
			// A non-SSL open failure shares -50216 with a download failure.
			registrarErro(erro);
			return Erros.ERRO_HTTP_ESTABELECER_CONEXAO_ENTRADA;
		} catch (final ExcecaoEstouroDeTempo erro) {
			registrarErro(erro);
			return Erros.ERRO_SOCKET_CONEXAO;
		} catch (final ExcecaoEnvioDeDados erro) {
			registrarErro(erro);
			return Erros.ERRO_HTTP_ENVIA_DADOS;
		} catch (final ExcecaoDownloadDeDados erro) {
			registrarErro(erro);
			return Erros.ERRO_HTTP_ESTABELECER_CONEXAO_ENTRADA;
		} catch (final IOException erro) {
			registrarErro(erro);
			return Erros.ERRO_HTTP_RECEBE_DADOS;
		}finally{
			// This runs on success and failure alike, so the HTTP code and message are available
			// even after an exception.
			this.responseCode = this.comunicacao.getResponseCode();
			this.responseMessage = this.comunicacao.getResponseMessage();
		}


		// Extrai o carimbo
		try {
			// In detached mode the response bytes are replaced by the extracted signature, which
			// becomes the receipt. No status or nonce check is made on this path.
			if (this.tipoArqSaida == 2) {
				final ByteArrayInputStream stream = new ByteArrayInputStream(arquivoResposta);
				this.recibo = new Carimbo(stream, hashOriginal, 0, this.certReq);
				arquivoResposta = this.recibo.getAssinatura();
			} else {
				final ByteArrayInputStream stream = new ByteArrayInputStream(arquivoResposta);
				this.recibo = new Carimbo(stream, this.certReq);
			}

			if (this.tipoArqSaida != 2) {
				// Per RFC 3161, a status above 1 is not granted. The response is still kept as the
				// receipt before the failure info is returned.
				if (this.recibo.getPKIStatusInfo() > 1) {
					// Only input type 0 goes through salvarResposta; other types just keep the raw
					// bytes.
					if (tipoEntrada != 0) {
						this.memoriaProtocolada = arquivoResposta;
					} else {
						salvarResposta(arquivoResposta);
					}
					return getFailureInfoRecibo();
				}

				// This is checked only when this call generated a nonce, so never for input type
				// 3.
				if (null != nonce && !nonce.equals(this.recibo.getTSTInfo().getNonce())) {
					return Erros.ERRO_NONCE_COMPARACAO;
				}

				// A mismatch throws ExcecaoCarimboHashDiferente, which maps to -50109.
				this.recibo.verificarHashConteudoOriginal(dados);

		        if (tipoEntrada != 0) {
		            this.memoriaProtocolada = arquivoResposta;
		        } else {
		            final int resultado = salvarResposta(arquivoResposta);
		            // salvarResposta signals success with 1; any other value is returned unchanged.
		            if (resultado != 1) {
		            	return resultado;
		            }
		        }

		        if (this.recibo.getPKIStatusInfo() == 0) {
		            return 0;
		        } else if (this.recibo.getPKIStatusInfo() == 1) {
		            // status "warning" eh aceito (RFC 3161)
		            return 1;
		        }

		        // This is reached only with a status below 0, since 0, 1 and above 1 all return
		        // earlier.
		        return this.recibo.getPKIStatusInfo();
			} else {
				if (tipoEntrada == 0) {
					final int resultado = salvarResposta(arquivoResposta);
					// Success 1 from salvarResposta is reported as 0 in detached mode.
					if (resultado == 1) {
						return 0;
					} else{
						return resultado;
					}
				} else {
					this.memoriaProtocolada = arquivoResposta;
					return 0;
				}
			}
		} catch (final ExcecaoCarimboAssinaturaInvalida erro) {
			registrarErro(erro);
			return Erros.ERRO_RECIBO_ASSINATURA;
		} catch (final ExcecaoCarimboTSTInfoInvalido erro) {
			registrarErro(erro);
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		} catch (final ExcecaoCarimboInvalido erro) {
			registrarErro(erro);
			return Erros.ERRO_ASN1_ESTRUTURA_TSR;
		} catch (final ExcecaoCarimboHashDiferente erro) {
			registrarErro(erro);
			return Erros.ERRO_HASH_COMPARACAO;
		} catch(final ExcecaoCarimboSemCertificado erro) {
			registrarErro(erro);
			return Erros.ERRO_CARIMBO_SEM_CERTIFICADO;
		}
	}

	@Override
	public void setTimeOut(final int timeOut) {
		super.setTimeOut(timeOut);
		// The timeout is kept in the base class and also applied to the connection.
		this.comunicacao.setTimeOut(timeOut);
	}

	/** Recupera o valor do código de retorno HTTP.
	 *
	 * @return código de retorno HTTP
	 */
	public int getResponseCode() {
		return this.responseCode;
	}

	/** Recupera o valor da mensagem de retorno HTTP.
	 *
	 * @return mensagem de retorno HTTP.
	 */
	public String getResponseMessage() {
		return this.responseMessage;
	}

	/** Recupera a codificação do conteúdo retornado pelo servidor HTTP.
	 *
	 * @return codificação do conteúdo
	 */
	public String getContentEncoding() {
		return this.contentEncoding;
	}

	/** Recupera os campos de cabeçalho HTTP da resposta do servidor HTTP.
	 *
	 * @return campos retornados
	 */
	public Map<String, List<String>> getHeaderFields() {
		return this.headerFields;
	}

	/** Recupera o MIME Type da resposta do servidor.
	 *
	 * @return MIME Type da resposta
	 */
	public String getContentType() {
		return this.contentType;
	}

	/** Recupera a quantidade de bytes recebida na conexão.
	 *
	 * @return quantidade de bytes recebida
	 */
	public int getTamanhoDadosRecebidos() {
		return this.tamanhoDadosRecebidos;
	}

	/** @param porta quando a porta deve ser definida no endereço do servidor, qualquer valor gera um erro.
	 */
	@Override
	public void setPorta(final int porta) {
		// When portaEmUrl is false the value is accepted but not stored here.
		if(this.portaEmUrl) {
			throw new RuntimeException("A porta deve ser definida junto na url no formato \"http://servidor:porta\""); //$NON-NLS-1$
		}
	}

	/** Recupera a porta definida no endereço no formato "http://servidor:porta"; sem porta no endereço,
	 * retorna a porta padrão do protocolo.
	 */
	@Override
	public int getPorta() {
		try {
			final URL url = new URL(this.servidor);
			// -1 means the address has no port, so the protocol default is used, e.g. 80 for http
			// and 443 for https.
			if (url.getPort() == -1) {
				return url.getDefaultPort();
			}
			return url.getPort();
		} catch (final MalformedURLException erro) {
			registrarErro(erro);
			return -1;
		}
	}

	@Override
	public String getProtocolo() {
		return "HTTP"; //$NON-NLS-1$
	}

	/** Define se o PDDE deve ignorar problemas referentes ao protocolo SSL.<br><br>
	 *
	 * ATENÇÃO: Esta propriedade aplica-se apenas a servidores HTTPS. Erros relacionados
	 * a SSL quanto a certificados expirados, cadeia de certificados incompleta, entre
	 * outros serão todos ignorados, mas isto não certifica a conexão. Não deve-se usar
	 * estes servidores, apenas se realmente necessário.
	 *
	 * @param ignorar define se o PDDE deve ignorar problemas com SSL
	 */
	public void setIgnorarValidacaoSSL(final boolean ignorar) {
		this.comunicacao.setIgnorarValidacaoSSL(ignorar);
	}

	/** Mostra se o PDDE está configurado para ignorar problemas de protocolo SSL.
	 *
	 * @return TRUE, se o PDDE está configurado para ignorar problemas de protocolo SSL
	 */
	public boolean isIgnorarValidacaoSSL() {
		return this.comunicacao.isIgnorarValidacaoSSL();
	}

	@Override
	public void setProxy(final Proxy proxy) {
		// Only HTTP proxies are accepted; null is allowed. The proxy is also reapplied before each
		// exchange.
		if (null != proxy && !Proxy.Type.HTTP.equals(proxy.type())) {
			throw new IllegalArgumentException("Tipo de proxy não aceito: " + proxy.type()); //$NON-NLS-1$
		}
		this.proxy = proxy;
		this.comunicacao.setProxy(this.proxy);
	}
}
