package br.com.seldetra.pddesdk.pdde;

import br.com.seldetra.pdde.BRyPDDESDK.AssinadorCMS;
import br.com.seldetra.pdde.BRyPDDESDK.LeitorPDDE;
import br.com.seldetra.pdde.BRyPDDESDK.ProvedorCertPath;
import br.com.seldetra.pdde.BRyPDDESDK.ProvedorSunJSSE;
import br.com.seldetra.pdde.BRyPDDESDK.TempoZulu;
import br.com.seldetra.pdde.BRyPDDESDK.UtilZip;
import br.com.seldetra.pdde.BRyPDDESDK.ExtracaoPDDE;
import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoArquivoPDDEInvalido;
import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoOIDInvalido;
import br.com.seldetra.pddesdk.util.PDDEUtil;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboHashDiferente;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboPKIStatusInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampResponse;

public class PDDE {

    public static final String  PDDE_MONTAR_TSR                             = "br.com.seldetra.pdde.montarTSR";

	public static String MIME_TYPE_REQUISICAO = "application/timestamp-query";

	public static String MIME_TYPE_RESPOSTA = "application/timestamp-reply";

	private static String propriedadeDebug = System.getProperty( "br.com.seldetra.debug" );

	protected static boolean depuracao = false;

	static {
		if( propriedadeDebug != null ) {
			PDDE.depuracao = propriedadeDebug.indexOf( "pdde" ) != -1;

			// Se não, verifica a depuração para todos
			if( !PDDE.depuracao ) {
				PDDE.depuracao = propriedadeDebug.indexOf( "all" ) != -1;
			}
		}

		ProvedorSunJSSE.instalar();
		ProvedorCertPath.instalar();
	}

	protected int timeOut;

	protected String servidor;

	protected int porta;

	protected int tipoArqSaida;

	private String caminhoArqSaida;

	private String nomeArqSaida;

	private String caminhoArquivo;

	private int operacao;

	private int extrairSobreescrevendo;

	protected String politicaRequisicao;

	private int verificaOIDTimestamp;

	protected AlgoritmoHash algoritmoHash;

	protected Requisicao requisicao;

	protected Carimbo recibo;

	protected boolean certReq;

	/**
	 * Se true, será gerado um número aleatório diferente a cada requisição
	 * realizada.
	 */
	protected boolean geraNonce;

	protected byte[] memoriaProtocolada;

	private byte[] memoriaCarimbada;

	private KeyStore keyStore;

	private PrivateKey chavePrivada;

	private X509Certificado certificado;

	/** Certificado usado para verificar os recibos **/
	private X509Certificado certificadoPDDE;

	private String alias;

	private String provider;

	/** Proxy do sdk para transmitir as requisicoes */
    protected Proxy proxy;

	/**
	 * Cria uma instancia de PDDE.
	 */
	public PDDE() {
		this.timeOut = 3500;
		this.porta = 318;
		this.tipoArqSaida = 0;
		this.caminhoArqSaida = "";
		this.nomeArqSaida = "";

		// OID Default do Protocolo
		this.politicaRequisicao = "1.3.6.1.4.1.14975.2.1.0";

		// Algoritmo default para solicitação do protocolo
		this.algoritmoHash = AlgoritmoHash.SHA1;

		// Solicitar certificado por default
		this.certReq = true;

		// Gera numero aleatorio (nonce) a cada requisicao protocolo
		this.geraNonce = true;

		// Adiciona o provider para trabalho com PKCS7
		if( Security.getProvider( "BC" ) == null ) {
			Security.addProvider( new BouncyCastleProvider() );
		}

		this.memoriaProtocolada = null;
		this.memoriaCarimbada = null;
	}

	public void setServidor( final String enderecoIP ) {
		if( enderecoIP != null ) {

			// informação do servidor, formatos válidos:
			// ip:porta
			// host:porta
			// host
			final String enderecoRegex = "(\\w|\\d|-)+(\\.(\\w|\\d|-)+)*(:\\d{1,5})?"; //$NON-NLS-1$

			final boolean enderecoValido = enderecoIP.matches( enderecoRegex );

			if( !enderecoValido ) {
				throw new IllegalArgumentException( "Erro ao decodificar endereço: " + enderecoIP ); //$NON-NLS-1$
			}

			if( enderecoIP.contains( ":" ) ) {
				final String[] enderecoENumeroPorta = enderecoIP.split( ":" ); //$NON-NLS-1$

				this.servidor = enderecoENumeroPorta[ 0 ];
				if( enderecoENumeroPorta.length > 1 ) {
					String numero = enderecoENumeroPorta[ 1 ];
					try {
						this.porta = Integer.parseInt( numero );
					} catch( final NumberFormatException e ) {
						this.servidor = enderecoIP;
					}
				}
			} else {
				this.servidor = enderecoIP;
			}
		} else {
			this.servidor = null;
		}
	}

	public void setTimeOut( final int timeOut ) {
		this.timeOut = timeOut;
	}

	public void setPorta( final int porta ) {
		this.porta = porta;
	}

	public void setTipoArqSaida( final int tipoArqSaida ) {
		this.tipoArqSaida = tipoArqSaida;
	}

	public void setCaminhoArqSaida( final String caminhoArqSaida ) {
		this.caminhoArqSaida = caminhoArqSaida;
	}

	public void setOperacao( final int operacao ) {
		this.operacao = operacao;
	}

	public void setExtrairSobreescrevendo( final int valor ) {
		this.extrairSobreescrevendo = valor;
	}

	public void setPoliticaRequisicao( final String politicaRequisicao ) {
		if( politicaRequisicao != null ) {
			try {
				// valida se o OID é válido
				new DERObjectIdentifier( politicaRequisicao );
			} catch( final Exception e ) {
				throw new ExcecaoOIDInvalido( "OID (" + politicaRequisicao + ") da politica inválido!", e ); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}
		this.politicaRequisicao = politicaRequisicao;
	}

	public void setVerificaOIDTimestamp( final int verificaOIDTimestamp ) {
		this.verificaOIDTimestamp = verificaOIDTimestamp;
	}

	/**
	 * Deve retornar o algoritmo de hash utilizado para realizar o protocolo.
	 *
	 * @return Algoritmo de Hash.
	 */
	public AlgoritmoHash getAlgoritmoHash() {
		return this.algoritmoHash;
	}

	/**
	 * Deve configurar o algoritmo de hash utilizado para realizar o protocolo.
	 *
	 * @param algoritmoHash
	 *            Algoritmo de Hash.
	 */
	public void setAlgoritmoHash( final AlgoritmoHash algoritmoHash ) {
		this.algoritmoHash = algoritmoHash;
	}

	/**
	 * Retorna o indicativo de geração de um número aleatório diferente a cada
	 * requisição.
	 *
	 * @return true para gerar Nonce
	 */
	public boolean isGeraNonce() {
		return this.geraNonce;
	}

	/**
	 * Indica se deve ser gerado um número aleatório diferente a cada requisição
	 * realizada.
	 *
	 * @param geraNonce
	 *            true para ativar
	 */
	public void setGeraNonce( final boolean geraNonce ) {
		this.geraNonce = geraNonce;
	}

	/**
	 * Método para protocolar um hash.
	 *
	 * @param hash
	 *            a ser protocolado.
	 * @return int código de erro ou sucesso.
	 */
	public int protocolaHash( final byte[] hash ) {
		this.nomeArqSaida = X509Util.toHexString( hash );

		// força o carimbo como TSR
		final int tipoArqSaidaAnterior = this.tipoArqSaida;
		this.tipoArqSaida = 1;

		try {
			if( !validaTamanhoHash( hash ) ) {
				return Erros.ERRO_HASH_INVALIDO;
			}

			// Realiza a chamada do protocolar, gravando a resposta em arquivo
			return this.protocolar( hash, 0, hash );
		} finally {
			this.tipoArqSaida = tipoArqSaidaAnterior;
		}
	}

	/**
	 * Valida através do algoritmo de hash passado se o tamanho está correto
	 * @param hash O hash a ser validado.
	 * @return True caso o hash é válido.
	 */
	private boolean validaTamanhoHash(byte[] hash) {
		boolean valido = true; 

		if( AlgoritmoHash.SHA1 == this.algoritmoHash && hash.length != 20 ) {
			valido = false;
		} else if( AlgoritmoHash.SHA224 == this.algoritmoHash && hash.length != 28 ) {
			valido = false;
		} else if( AlgoritmoHash.SHA256 == this.algoritmoHash && hash.length != 32 ) {
			valido = false;
		} else if( AlgoritmoHash.SHA384 == this.algoritmoHash && hash.length != 48 ) {
			valido = false;
		} else if( AlgoritmoHash.SHA512 == this.algoritmoHash && hash.length != 64 ) {
			valido = false;
		}

		return valido;
	}

	/**
	 * Método para protocolar um memória de hash.
	 *
	 * @param hash
	 *            a ser protocolado.
	 * @return int código de erro ou sucesso.
	 */
	public int protocolaHashMemoria( final byte[] hash ) {
		this.nomeArqSaida = X509Util.toHexString( hash );

		if( !validaTamanhoHash( hash ) ) {
			return Erros.ERRO_HASH_INVALIDO;
		}

		// Realiza a chamada do protocolar, mantendo a resposta em memória
		return this.protocolar( hash, 1, hash );
	}

	/**
	 * Protocola um arquivo digital e caso necessário, grava o carimbo ou o
	 * arquivo PDDE no diretório default ou informado.
	 *
	 * @param nomeArquivo
	 *            do arquivo a ser protocolado (caminho completo).
	 * @return código de erro se houver algum problema no processo ou o
	 *         resultado da protocolação.
	 */
	public int protocolaArquivo( final String nomeArquivo ) {
		try {
			byte[] arquivo = PDDEUtil.lerArquivo( nomeArquivo );

			if( arquivo == null ) {
				return Erros.ERRO_ARQUIVO_NAO_EXISTE;
			}

			int pos = nomeArquivo.lastIndexOf( System.getProperty( "file.separator" ) );

			this.nomeArqSaida = nomeArquivo.substring( pos + 1, nomeArquivo.length() );
			this.caminhoArquivo = nomeArquivo;

			final byte[] hashArquivo = X509Util.calcularHash( algoritmoHash, arquivo );

			// Realiza a chamada do protocolar, gravando a resposta em arquivo
			return this.protocolar( hashArquivo, 0, arquivo );
		} catch( final FileNotFoundException e ) {
			return Erros.ERRO_ARQUIVO_NAO_EXISTE;
		} catch( final IOException e ) {
			return Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
		} catch( final ExcecaoX509UtilCalcularHash e ) {
			return Erros.ERRO_CALCULANDO_HASH;
		}
	}

	/**
	 * Protocola um conteúdo na memória, já com o carimbo de tempo é possível
	 * utilizar o método getMemoriaProtocolada afim de obter o recibo.
	 *
	 * @param dados
	 *            Dados em memória.
	 * @return código de erro se houver algum problema no processo ou o
	 *         resultado da protocolação.
	 */
	public int protocolaMemoria( final byte[] dados ) {
		try {
			final byte[] hashMemoria = X509Util.calcularHash( this.algoritmoHash, dados );

			// Realiza a chamada do protocolar, mantendo a resposta em memória
			return this.protocolar( hashMemoria, 1, dados );
		} catch( final ExcecaoX509UtilCalcularHash e ) {
			return Erros.ERRO_CALCULANDO_HASH;
		}
	}

	public int protocolaStream( final InputStream inputStream ) {
		try {
			final byte[] hashConteudo = X509Util.calcularHash( this.algoritmoHash, inputStream );
			return this.protocolaHashMemoria( hashConteudo );
		} catch( final ExcecaoX509UtilCalcularHash e ) {
			return Erros.ERRO_CALCULANDO_HASH;
		}
	}

	/**
	 * Obtém o carimbo em memória gerado a partir do último processo de
	 * protocolação em memória;
	 *
	 * @return byte[] para a memória protocolada
	 */
	public byte[] getMemoriaProtocolada() {
		return this.memoriaProtocolada;
	}

	/**
	 * Obtém o conteúdo assinado carimbado gerado a partir do último processo
	 * de carimbo de conteúdo assinado;
	 *
	 * @return byte[] para a memória carimbada
	 */
	public byte[] getMemoriaCarimbada() {
		return this.memoriaCarimbada;
	}

	/**
	 * Carimba um conteúdo em cms, em um path carimbado (.p7s).
	 *
	 * @param nomeArquivo
	 *            nome do arquivo a ser carimbado.
	 * @return Integer código de sucesso.
	 */

	public int carimbarArquivoAssinado( final String nomeArquivo ) {
		byte[] memoria;
		try {
			memoria = PDDEUtil.lerArquivo( nomeArquivo );
		} catch( final IOException e ) {
			return Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
		}

		int pos = nomeArquivo.lastIndexOf( System.getProperty( "file.separator" ) );

		this.nomeArqSaida = nomeArquivo.substring( pos + 1, nomeArquivo.length() );
		this.caminhoArquivo = nomeArquivo;

		int retorno = this.carimbarMemoriaAssinada( memoria );

		if( retorno == Erros.SUCESSO ) {
			if( "".equals( this.caminhoArqSaida ) ) {
				this.caminhoArqSaida = System.getProperty( "user.dir" );
			}

			try {
				PDDEUtil.escreverArquivo( this.caminhoArqSaida + System.getProperty( "file.separator" ) + this.nomeArqSaida, getMemoriaCarimbada() );
				return Erros.SUCESSO;
			} catch( final IOException e ) {
				return Erros.ERRO_TENTANDO_ESCREVER_ARQUIVO;
			}
		}

		return retorno;
	}

	/**
	 * Carimba um conteúdo em cms em memória.
	 *
	 * @param memoria
	 *            byte[] em memória.
	 * @return Integer código de sucesso ou erro.
	 */
	public int carimbarMemoriaAssinada( final byte[] memoria ) {
		// Ler conteudo assinado
		CMSSignedData cms = null;
		CMSSignedData cmsCarimbado = null;

		int resultadoOperacao = 0;

		try {
			cms = new CMSSignedData( memoria );

			resultadoOperacao = contarSignatarios( cms );

			if( resultadoOperacao > 0 ) {

				Collection<SignerInformation> assinantes = cms.getSignerInfos().getSigners();
				List<SignerInformation> assinantesCarimbados = new ArrayList<SignerInformation>();

				for( SignerInformation assinante : assinantes ) {
					final SignerInformation old = assinante;
					// Percorre atributos não assinados
					boolean possuiAtributoTimestamp = possuiAtributoTimestamp( old );

					if( possuiAtributoTimestamp ) {
						// Se tem atributo carimbo, continua na lista
						assinantesCarimbados.add( old );
					} else {
						// Se não possui, requisita carimbo para o servidor
						int respostaProtocolacao = protocolaMemoria( old.getSignature() );
						if( respostaProtocolacao >= 0 ) {
							// Decodifica carimbo recebido
							byte[] carimboSuccess = getMemoriaProtocolada();
							final int operacaoAnterior = this.operacao;
							setOperacao( 0 );

							int respostaVerificarCarimbo = verificaProtocolacaoMemoria( carimboSuccess, old.getSignature() );
							setOperacao( operacaoAnterior );
							if( respostaVerificarCarimbo >= 0 ) {
								// Recupera resposta em 1o plano
								DERSequence derSequence = null;
								ASN1InputStream ais = new ASN1InputStream( carimboSuccess );

								derSequence = (DERSequence) ais.readObject();
								ais.close();

								TimeStampResp tspResp = new TimeStampResp( derSequence );

								DERObjectIdentifier id = new DERObjectIdentifier( "1.2.840.113549.1.9.16.2.14" );
								Attribute attr = new Attribute( id, new DERSet( tspResp.getTimeStampToken() ) );

								ASN1EncodableVector unsignedAttributes = ( old.getUnsignedAttributes() != null ) ? old.getUnsignedAttributes().toASN1EncodableVector() : new ASN1EncodableVector();

								unsignedAttributes.add( attr );

								// Cria nova lista de assinantes
								SignerInformation signer = SignerInformation.replaceUnsignedAttributes( old, new AttributeTable( unsignedAttributes ) );
								assinantesCarimbados.add( signer );
							} else {
								// Erro na verificação do carimbo
								return respostaVerificarCarimbo;
							}
						} else {
							// Erro na requisição
							return respostaProtocolacao;
						}
					}
				}

				SignerInformationStore signerStoreCarimbado = new SignerInformationStore( assinantesCarimbados );

				cmsCarimbado = CMSSignedData.replaceSigners( cms, signerStoreCarimbado );

				memoriaCarimbada = cmsCarimbado.getEncoded();
				resultadoOperacao = Erros.SUCESSO;

			} else if( resultadoOperacao < 0 ) {
				return resultadoOperacao;
			} else {
				resultadoOperacao = Erros.ERRO_ARQUIVO_SEM_ASSINATURAS;
			}
		} catch( final IOException e ) {
			resultadoOperacao = Erros.ERRO_ARQUIVO_NAO_EXISTE;
		} catch( final CMSException e ) {
			resultadoOperacao = Erros.ERRO_CALCULANDO_HASH;
		} catch( final Exception e ) {
			registrarErro( e );
			resultadoOperacao = Erros.FALHA;
		}

		return resultadoOperacao;
	}

	/**
	 * Obtém o status (PKIStatusInfo) do último recibo.
	 *
	 * @return Inteiro com o status da PKIStatusInfo ou -50103 se ocorrer algum erro.
	 */
	public int getStatusRecibo() {
		try {
			return this.recibo.getPKIStatusInfo();
		} catch( final Exception e ) {
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		}
	}

	public int getFailureInfoRecibo() {
		int failinfo = Erros.ERRO_RECIBO_SEM_FAILURE_INFO;

		try {
			if( getStatusRecibo() <= 1 ) {
				return failinfo; // positivo
			}

			switch( this.recibo.getPKIFailureInfo() ) {
				case 4:
					failinfo = Erros.ERRO_BAD_DATA_FORMAT;
					break;
				case 32:
					failinfo = Erros.ERRO_BAD_REQUEST;
					break;
				case 48:
					failinfo = Erros.ERRO_BAD_ALG;
					break;
				case 50:
					failinfo = Erros.ERRO_BAD_REQUEST;
					break;
				case 53:
					failinfo = Erros.ERRO_BAD_DATA_FORMAT;
					break;
				case 128:
					failinfo = Erros.ERRO_BAD_ALG;
					break;
				case 256:
					failinfo = Erros.ERRO_UNACCEPTED_POLICY;
					break;
				case 512:
					failinfo = Erros.ERRO_TIME_NOT_AVAILABLE;
					break;
				case 13361:
					failinfo = Erros.ERRO_TIME_NOT_AVAILABLE;
					break;
				case 13617:
					failinfo = Erros.ERRO_UNACCEPTED_POLICY;
					break;
				case 13618:
					failinfo = Erros.ERRO_SYSTEM_FAILURE;
					break;
				case 13873:
					failinfo = Erros.ERRO_UNACCEPTED_EXTENSION;
					break;
				case 14129:
					failinfo = Erros.ERRO_ADD_INFO_NOT_AVAILABLE;
					break;
				case 4194304:
					failinfo = Erros.ERRO_ADD_INFO_NOT_AVAILABLE;
					break;
				case 8388608:
					failinfo = Erros.ERRO_UNACCEPTED_EXTENSION;
					break;
				case 1073741824:
					failinfo = Erros.ERRO_SYSTEM_FAILURE;
					break;
				default:
					failinfo = Erros.ERRO_ESTRUTURA_TSTINFO;
					break;
			}

			return failinfo;

		} catch( final Exception e ) {
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		}
	}

	public String getFailureInfoReciboDescricao() {
		String failinfoDescricao = null;

		try {
			int i = this.recibo.getPKIFailureInfo();
			
			// Somente quando há informação de falha
			if(i > 1) {
				failinfoDescricao = this.recibo.getPKIFailureInfoDescricao();
			}
			
		} catch (ExcecaoCarimboPKIStatusInfo e) {
			if(e.getMessage() != null) {
				failinfoDescricao = e.getMessage();
			}
		} catch( final Exception e ) {
			failinfoDescricao = "pdde.erro.estruturaTstinfo";
		}

		return failinfoDescricao;
	}

	/**
	 * Utilizado para conferir um recibo (.p7d) com o seu arquivo original, o
	 * resultado é dado pelo retorno deste método.
	 *
	 * @param nomeReciboComExtensao
	 *            com a extensao .p7d e o nome original do arquivo carimbado.
	 * @return resultado da verificacao do carimbo de tempo.
	 */
	public int verificaPDDE( String nomeReciboComExtensao ) {
		try {
			// Extrai informações do PDDE
			ExtracaoPDDE extracaoPDDE = LeitorPDDE.lerArquivoPDDE( nomeReciboComExtensao );

			// informacoes do recibo
			recibo = new Carimbo( new ByteArrayInputStream( extracaoPDDE.getRecibo() ), certReq );

			if( recibo.getCertificado() == null ) {
				recibo.setCertificado( this.certificadoPDDE );
			}

			// Verifica carimbo do PDDE
			int resultadoOperacao = verificarCarimbo( recibo, extracaoPDDE.getConteudoOriginal() );

			// Preenche atributos da classe
			this.nomeArqSaida = extracaoPDDE.getNomeOriginal();

			if( resultadoOperacao == 10 ) {
				if( this.caminhoArqSaida == null || this.caminhoArqSaida.isEmpty() ) {
					this.caminhoArqSaida = System.getProperty( "user.dir" ); //$NON-NLS-1$
				}
				// salva arquivos dependendo da operacao
				switch( this.operacao ) {
					case 1:
						final File saida1 = arquivoNaPasta( this.caminhoArqSaida, extracaoPDDE.getNomeOriginal() );

						if( saida1 == null ) {
							return Erros.ERRO_TSTINFO_NULO;
						}

						if( saida1.exists() && this.extrairSobreescrevendo == 1 ) {
							final FileOutputStream fos1 = new FileOutputStream( saida1 );
							try {
								fos1.write( extracaoPDDE.getConteudoOriginal() );
							} finally {
								fos1.close();
							}
						} else if( !saida1.exists() ) {
							final FileOutputStream fos1 = new FileOutputStream( saida1 );
							try {
								fos1.write( extracaoPDDE.getConteudoOriginal() );
							} finally {
								fos1.close();
							}
						}

						break;
					case 2:
						final File saida2 = arquivoNaPasta( this.caminhoArqSaida, extracaoPDDE.getNomeRecibo() );

						if( saida2 == null ) {
							return Erros.ERRO_TSTINFO_NULO;
						}

						if( saida2.exists() && this.extrairSobreescrevendo == 1 ) {
							final FileOutputStream fos2 = new FileOutputStream( saida2 );
							try {
								fos2.write( extracaoPDDE.getRecibo() );
							} finally {
								fos2.close();
							}
						} else if( !saida2.exists() ) {
							final FileOutputStream fos2 = new FileOutputStream( saida2 );
							try {
								fos2.write( extracaoPDDE.getRecibo() );
							} finally {
								fos2.close();
							}
						}
						break;
					case 3:
						// Grava arquivo original com o nome original
						final File saidaArquivo = arquivoNaPasta( this.caminhoArqSaida, extracaoPDDE.getNomeOriginal() );
						final File saidaRecibo = arquivoNaPasta( this.caminhoArqSaida, extracaoPDDE.getNomeRecibo() );

						if( saidaArquivo == null || saidaRecibo == null ) {
							return Erros.ERRO_TSTINFO_NULO;
						}

						if( saidaArquivo.exists() && this.extrairSobreescrevendo == 1 || !saidaArquivo.exists() ) {
							final FileOutputStream fos1 = new FileOutputStream( saidaArquivo );
							try {
								fos1.write( extracaoPDDE.getConteudoOriginal() );
							} finally {
								fos1.close();
							}
						}

						// Grava arquivo do recibo
						if( saidaRecibo.exists() && this.extrairSobreescrevendo == 1 || !saidaRecibo.exists() ) {
							final FileOutputStream fos1 = new FileOutputStream( saidaRecibo );
							try {
								fos1.write( extracaoPDDE.getRecibo() );
							} finally {
								fos1.close();
							}
						}
						break;
					default:
						break;
				}
			}

			return resultadoOperacao;

		} catch( final ExcecaoCarimboInvalido e ) {
			return Erros.ERRO_ASN1_ESTRUTURA_TSR;
		} catch( final ExcecaoCarimboAssinaturaInvalida e ) {
			return Erros.ERRO_RECIBO_ASSINATURA;
		} catch( final ExcecaoCarimboTSTInfoInvalido e ) {
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		} catch( final ExcecaoArquivoPDDEInvalido e ) {
			return Erros.ERRO_TSTINFO_NULO;
		} catch( final FileNotFoundException e ) {
			return Erros.ERRO_ARQUIVO_NAO_EXISTE;
		} catch( final IOException e ) {
			return Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
		} catch( final ExcecaoCarimboSemCertificado e ) {
			return Erros.ERRO_CARIMBO_SEM_CERTIFICADO;
		}
	}

	/**
	 * Monta o arquivo de saída dentro da pasta informada.
	 *
	 * @return o arquivo ou null se o nome levar para fora da pasta.
	 */
	private static File arquivoNaPasta( final String pasta, final String nome ) throws IOException {
		final String separador = System.getProperty( "file.separator" ); //$NON-NLS-1$
		final File destino = new File( pasta + separador + nome );
		String prefixo = new File( pasta + separador ).getCanonicalPath();
		if( !prefixo.endsWith( separador ) ) {
			prefixo += separador;
		}
		if( nome == null || !destino.getCanonicalPath().startsWith( prefixo ) ) {
			return null;
		}
		return destino;
	}

	/**
	 * Verifica o status do carimbo e, caso o conteúdo original seja
	 * informado, confere o hash desse conteúdo com o do carimbo.
	 *
	 * @param carimbo
	 *            carimbo a ser verificado.
	 * @param arquivo
	 *            conteúdo original ou null.
	 * @return 10 se o hash confere, 11 se não houver conteúdo a conferir ou
	 *         código de erro.
	 */
	private int verificarCarimbo( final Carimbo carimbo, final byte[] arquivo ) {
		if( carimbo == null ) {
			return -50122;
		}

		try {
			if( carimbo.getPKIStatusInfo() > 1 ) {
				return Erros.ERRO_ESTRUTURA_TSTINFO;
			}

			if( !carimbo.possuiOIDTimeStamp() && this.verificaOIDTimestamp == 1 ) {
				return Erros.ERRO_OIDCERTIFICADO_NAO_TIMESTAMP;
			}

			if( arquivo == null ) {
				return 11;
			}

			final byte[] hashArquivo = X509Util.calcularHash( this.algoritmoHash, arquivo );
			carimbo.verificarHashConteudoOriginal( hashArquivo );

			return 10;
		} catch( final ExcecaoCarimboHashDiferente e ) {
			return Erros.ERRO_HASH_COMPARACAO;
		} catch( final ExcecaoCarimboTSTInfoInvalido e ) {
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		} catch( final ExcecaoX509UtilCalcularHash e ) {
			return Erros.ERRO_CALCULANDO_HASH;
		}
	}

	/**
	 * Verifica um TimeStampToken gravado em arquivo, este pode ser tanto um
	 * Recibo que possui um hash do conteúdo original, que deve ser comparado
	 * com o Conteúdo Original, ou, no caso de saída .p7d, um carimbo montado
	 * junto ao conteúdo original.
	 *
	 * @param nomeReciboComExtensao
	 *            caminho do arquivo do Recibo ou TimeStampToken.
	 * @param conteudoOriginal
	 *            caminho do arquivo do Conteúdo Original.
	 * @return resultado da verificação ou código de erro.
	 */
	public int verificaTSR( final String nomeReciboComExtensao, final String conteudoOriginal ) {
		int resultadoOperacao = 0;

		try {
			ByteArrayInputStream bIS = new ByteArrayInputStream( PDDEUtil.lerArquivo( nomeReciboComExtensao ) );
			byte[] conteudoOriginalBuffer = PDDEUtil.lerArquivo( conteudoOriginal );

			if( this.tipoArqSaida != 2 ) {
				this.recibo = new Carimbo( bIS, certReq );
				if( this.recibo.getCertificado() == null ) {
					this.recibo.setCertificado( this.certificadoPDDE );
				}

				resultadoOperacao = verificarCarimbo( this.recibo, conteudoOriginalBuffer );
			} else {
				this.recibo = new Carimbo( bIS, conteudoOriginalBuffer, 0, certReq );
				if( this.recibo.getCertificado() == null ) {
					this.recibo.setCertificado( this.certificadoPDDE );
				}
				resultadoOperacao = 10;
			}

		} catch( final ExcecaoCarimboAssinaturaInvalida e ) {
			resultadoOperacao = Erros.ERRO_RECIBO_ASSINATURA;
		} catch( final ExcecaoCarimboTSTInfoInvalido e ) {
			resultadoOperacao = Erros.ERRO_ESTRUTURA_TSTINFO;
		} catch( final ExcecaoCarimboInvalido e ) {
			resultadoOperacao = Erros.ERRO_ASN1_ESTRUTURA_TSR;
		} catch( final FileNotFoundException e ) {
			resultadoOperacao = Erros.ERRO_ARQUIVO_NAO_EXISTE;
		} catch( final IOException e ) {
			resultadoOperacao = Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
		} catch( final ExcecaoCarimboSemCertificado e ) {
			resultadoOperacao = Erros.ERRO_CARIMBO_SEM_CERTIFICADO;
		}

		return resultadoOperacao;
	}

	/**
	 * Verifica um TimeStampToken em memória, conferindo, caso informado, o
	 * hash do conteúdo original com o do carimbo.
	 *
	 * @param carimbo
	 *            array de bytes do Recibo ou TimeStampToken.
	 * @param conteudoOriginal
	 *            Conteúdo Original ou null.
	 * @return resultado da verificação ou código de erro.
	 */
	public int verificaProtocolacaoMemoria( final byte[] carimbo, final byte[] conteudoOriginal ) {
		if( carimbo == null ) {
			return -50122;
		}

		try {
			this.recibo = new Carimbo( new ByteArrayInputStream( carimbo ), certReq );

			if( this.recibo.getCertificado() == null ) {
				this.recibo.setCertificado( this.certificadoPDDE );
			}

			return verificarCarimbo( this.recibo, conteudoOriginal );

		} catch( final ExcecaoCarimboAssinaturaInvalida e ) {
			return Erros.ERRO_RECIBO_ASSINATURA;
		} catch( final ExcecaoCarimboTSTInfoInvalido e ) {
			return Erros.ERRO_ESTRUTURA_TSTINFO;
		} catch( final ExcecaoCarimboInvalido e ) {
			return Erros.ERRO_ASN1_ESTRUTURA_TSR;
		} catch( final ExcecaoCarimboSemCertificado e ) {
			return Erros.ERRO_CARIMBO_SEM_CERTIFICADO;
		}
	}

	public String getServidor() {
		return this.servidor;
	}

	public int getPorta() {
		return this.porta;
	}

	public String getCaminhoArqSaida() {
		return this.caminhoArqSaida;
	}

	public String getNomeArqSaida() {
		return this.nomeArqSaida;
	}

	public String getPoliticaRequisicao() {
		return this.politicaRequisicao;
	}

	public int getTipoArqSaida() {
		return this.tipoArqSaida;
	}

	public int getOperacao() {
		return this.operacao;
	}

	public int getExtrairSobreescrevendo() {
		return this.extrairSobreescrevendo;
	}

	public int getVersaoRecibo() {
		try {
			return this.recibo.getTSTInfo().getVersao();
		} catch( final Exception e ) {
			return 0;
		}
	}

	public String getPoliticaRecibo() {
		try {
			return this.recibo.getTSTInfo().getPolicyID();
		} catch( final Exception e ) {
			return "";
		}

	}

	public String getHashRecibo() {
		try {
			return X509Util.toHexString( this.recibo.getTSTInfo().getHash() ).toUpperCase();
		} catch( final Exception e ) {
			return "";
		}
	}

	public String getNumeroSerieRecibo() {
		try {
			return this.recibo.getTSTInfo().getNumeroSerial().toString();
		} catch( final Exception e ) {
			return "";
		}
	}

	public String getDataRecibo() {
		try {
			return this.recibo.getTSTInfo().getGenTime();
		} catch( final Exception e ) {
			return "";
		}
	}

	public String getDataReciboLocal(int offsetHoras) {
		String dataLocal = "";
		
		try {
			String dataAmericana = this.recibo.getTSTInfo().getGenTime();
	
			TempoZulu convertorUS = new TempoZulu(dataAmericana);
	
			GregorianCalendar gcal = (GregorianCalendar) convertorUS.calendario.clone();
			gcal.add(Calendar.HOUR_OF_DAY, offsetHoras);
	
			dataLocal = TempoZulu.formatar(gcal);
		} catch(final Exception e) {
			return "";
		}

		return dataLocal;
	}

	public int getPrecisaoSegundosRecibo() {
		try {
			return this.recibo.getTSTInfo().getPrecisaoSegundos();
		} catch( final Exception e ) {
			return 0;
		}
	}

	public int getPrecisaoMilisegundosRecibo() {
		try {
			return this.recibo.getTSTInfo().getPrecisaoMilis();
		} catch( final Exception e ) {
			return 0;
		}
	}

	public int getPrecisaoMicrosegundosRecibo() {
		try {
			return this.recibo.getTSTInfo().getPrecisaoMicros();
		} catch( final Exception e ) {
			return 0;
		}

	}

	public boolean getOrderingRecibo() {
		try {
			return this.recibo.getTSTInfo().getOrdering();
		} catch( final Exception e ) {
			return false;
		}

	}

	public BigInteger getNonceRecibo() {
		try {
			return this.recibo.getTSTInfo().getNonce();
		} catch( final Exception e ) {
			return BigInteger.valueOf( 0 );
		}

	}

	public String getTSACN() {
		String cn = "";
		if( this.recibo != null ) {
			cn = this.recibo.getCertificado().getAssuntoCN();
		}
		return cn;
	}

	public String getTSAO() {
		String o = "";
		if( this.recibo != null ) {
			o = this.recibo.getCertificado().getAssuntoO();
		}
		return o;
	}

	public String getTSAOU() {
		String ou = "";
		if( this.recibo != null ) {
			ou = this.recibo.getCertificado().getAssuntoOUFormatado();
		}
		return ou;
	}

	public String getTSAL() {
		String l = "";
		if( (this.recibo != null) && (this.recibo.getCertificado() != null) && (this.recibo.getCertificado().getAssuntoL() != null) ) {
			l = this.recibo.getCertificado().getAssuntoL();
		}
		return l;
	}

	public String getTSAS() {
		String s = "";
		if( (this.recibo != null) && (this.recibo.getCertificado() != null) && (this.recibo.getCertificado().getAssuntoST() != null) ) {
			s = this.recibo.getCertificado().getAssuntoST();
		}
		return s;
	}

	public String getTSAC() {
		String c = "";
		if( this.recibo != null ) {
			c = this.recibo.getCertificado().getAssuntoC();
		}
		return c;
	}

	public String getTSAE() {
		String e = "";
		if( this.recibo != null ) {
			e = this.recibo.getCertificado().getAssuntoE();
		}
		return e;
	}

	public String getTSAHash() {
		try {
			return X509Util.toHexString( this.recibo.getHashCertificado() );
		} catch( final Exception e ) {
			return "";
		}
	}

	public String getOIDExtensaoAlvara() {
		try {
			return this.recibo.getTSTInfo().getOidExtensao();
		} catch( final Exception e ) {
			return "";
		}
	}

	public String getValorExtensaoAlvara() {
		try {
			return this.recibo.getTSTInfo().getValorExtensao();
		} catch( final Exception e ) {
			return "";
		}
	}

	public boolean getCriticaExtensaoAlvara() {
		try {
			return this.recibo.getTSTInfo().getCriticaExtensao();
		} catch( final Exception e ) {
			return false;
		}
	}
	
	private static Integer contarSignatarios(CMSSignedData cms) {
		Integer resultado = 0;

    	try {
			cms.getCertificatesAndCRLs( "Collection", "SUN" ); //$NON-NLS-1$ //$NON-NLS-2$
			SignerInformationStore signerInfoStore = cms.getSignerInfos();
			resultado = signerInfoStore.getSigners().size();

    	} catch( final NoSuchAlgorithmException e ) {
    		resultado = -50122;
    	} catch( final NoSuchProviderException e ) {
    		resultado = Erros.ERRO_CARREGANDO_DADOS;
    	} catch( final CMSException e ) {
    		resultado = Erros.ERRO_CARREGANDO_DADOS;
    	}

    	return resultado;
	}

    private static boolean possuiAtributoTimestamp(SignerInformation signer) {
    	boolean possui = false;
    	final AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
		if( (unsignedAttributes != null) && (unsignedAttributes.get( new DERObjectIdentifier( "1.2.840.113549.1.9.16.2.14" ) ) != null) ) { //$NON-NLS-1$
			possui = true;
		}

		return possui;
    }

	private static TimeStampResp parseTimeStampResp( byte[] data ) throws IOException {
		DERSequence derSequence = null;

		ASN1InputStream ais = new ASN1InputStream( data );
		derSequence = (DERSequence) ais.readObject();
		ais.close();

		return new TimeStampResp( derSequence );
	}

	private static SignerInformation substituirAtributos( TimeStampResp tspResp, SignerInformation old ) {

		DERObjectIdentifier id = new DERObjectIdentifier( "1.2.840.113549.1.9.16.2.14" ); //$NON-NLS-1$
		Attribute attr = new Attribute( id, new DERSet( tspResp.getTimeStampToken() ) );

		ASN1EncodableVector postSignedAttributes = new ASN1EncodableVector();

		postSignedAttributes.add( attr );

		// Return signer information with nested attributes.
		return SignerInformation.replaceUnsignedAttributes( old, new AttributeTable( postSignedAttributes ) );
	}

	/**
	 * Método para protocolar uma requisição montada externamente.
	 *
	 * @param derRequisicao
	 *            requisição montada.
	 * @return int código de erro ou sucesso.
	 */
	public int protocolaRequisicao( byte[] derRequisicao ) {
		return this.protocolar( derRequisicao, 3, null );
	}

	/**
	 * Define os parâmetros necessários para realizar protocolação assinada.
	 *
	 * @param key
	 * @param cert
	 * @param nomeProvedor
	 * @return Código de erro ou sucesso.
	 */
	public int setCertificadoAutenticacao( final PrivateKey key, final X509Certificado cert, final String nomeProvedor ) {
		// Limpa informação de alias antiga
		limparCertificado();

		if( (key == null) || (cert == null) || (nomeProvedor == null) ) {
			// Erro ao configura chave privada do certificado recebido!
			return Erros.ERRO_CERTIFICADO_OU_CHAVE_PRIVADA_INEXISTENTE;
		}

		// Salva informações para posterior uso a fim de assinar ou
		// autenticar uma requisição de carimbo
		this.chavePrivada = key;
		this.certificado = cert;
		this.provider = nomeProvedor;

		// Tudo OK!
		return Erros.SUCESSO;
	}

	public int setCertificadoAutenticacao( final String nomeRepositorio, final String senhaRepositorio ) {
		int resultado = Erros.SUCESSO;
		FileInputStream keystoreFile = null;
		try {
			keystoreFile = new FileInputStream( nomeRepositorio );
			resultado = this.setCertificadoAutenticacao( keystoreFile, senhaRepositorio );
		} catch( Exception e ) {
			resultado = Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		} finally {
			if( keystoreFile != null ) {
				try {
					keystoreFile.close();
				} catch( final IOException e ) {
					// Nada a fazer
				}
			}
		}

		return resultado;
	}

	public int setCertificadoAutenticacao( final IRepositorio repositorio, final String alias ) {
		return this.setCertificadoAutenticacao( repositorio, alias, null );
	}

	public int setCertificadoAutenticacao( final IRepositorio repositorio, final String alias, final String senha ) {
		// Limpa informação de alias antiga
		limparCertificado();

		try {
			// Salva informações para posterior uso a fim de assinar a requisição
			this.chavePrivada = repositorio.getChavePrivada( alias, senha );
			this.certificado = repositorio.getCertificado( alias );
			this.provider = repositorio.getProvider( alias ).getName();
		} catch( final ExcecaoChavePrivadaIrrecuperavel e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		} catch( final ExcecaoAliasNaoEncontrado e ) {
			// Erro ao configura chave privada do certificado recebido!
			return Erros.ERRO_CERTIFICADO_OU_CHAVE_PRIVADA_INEXISTENTE;
		} catch( final ExcecaoCarregandoKeyStore e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		} catch( final ExcecaoX509Repositorio e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		}

		// Tudo OK!
		return Erros.SUCESSO;
	}

	public int setCertificadoAutenticacao( final IRepositorio repositorio, final X509Certificado cert ) {
		return setCertificadoAutenticacao( repositorio, cert, null );
	}

	public int setCertificadoAutenticacao( final IRepositorio repositorio, final X509Certificado cert, final String senha ) {
		// Limpa informação de alias antiga
		limparCertificado();

		try {
			final String alias = repositorio.getAlias( cert );

			// Salva informações para posterior uso a fim de assinar a requisição
			this.chavePrivada = repositorio.getChavePrivada( alias, senha );
			this.certificado = repositorio.getCertificado( alias );
			this.provider = repositorio.getProvider( alias ).getName();
		} catch( final ExcecaoChavePrivadaIrrecuperavel e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		} catch( final ExcecaoAliasNaoEncontrado e ) {
			// Erro ao configura chave privada do certificado recebido!
			return Erros.ERRO_CERTIFICADO_OU_CHAVE_PRIVADA_INEXISTENTE;
		} catch( final ExcecaoCarregandoKeyStore e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		} catch( final ExcecaoX509Repositorio e ) {

			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		}

		// Tudo OK!
		return Erros.SUCESSO;
	}

	/**
	 * Define os parâmetros necessários para realizar protocolação assinada.
	 *
	 * @param streamRepositorio
	 *            repositório PKCS12 com a chave privada para assinatura da
	 *            requisição de carimbo.
	 * @param senhaRepositorio
	 *            senha do repositório com a chave privada para assinatura da
	 *            requisição de carimbo
	 * @return Código de erro ou sucesso.
	 */
	public int setCertificadoAutenticacao( final InputStream streamRepositorio, final String senhaRepositorio ) {

		limparCertificado();

		try {
			// Obtém o repositório da chave privada
			this.keyStore = KeyStore.getInstance( "PKCS12" ); //$NON-NLS-1$
			this.keyStore.load( streamRepositorio, senhaRepositorio.toCharArray() );

			final Enumeration<String> aliases = this.keyStore.aliases();

			// Para Cada Alias...
			while( aliases.hasMoreElements() ) {

				// Obtém o alias atual...
				this.alias = aliases.nextElement().toString();

				// Obtém a chave privada...
				this.chavePrivada = (PrivateKey) this.keyStore.getKey( this.alias, senhaRepositorio.toCharArray() );
				this.certificado = new X509Certificado( this.keyStore.getCertificate( this.alias ) );

				// Verifica se obtém o repositório corretamente...
				if( (this.chavePrivada == null) || (this.certificado == null) ) {
					continue;
				}

				return Erros.SUCESSO;
			}

		} catch( final Exception e ) {
			// Erro nas configurações de segurança do keystore
			return Erros.ERRO_ACESSANDO_CHAVE_PRIVADA;
		}
		// Todos os aliases percorridos
		return Erros.ERRO_CERTIFICADO_OU_CHAVE_PRIVADA_INEXISTENTE;
	}

	/**
	 * Limpa todos os dados do certificado de autenticação.
	 */
	private void limparCertificado() {
		this.keyStore = null;
		this.chavePrivada = null;
		this.certificado = null;
		this.alias = null;
		this.provider = null;
	}

	/**
	 * Retorna se o objeto possui dados para realizar a protocolação assinada.
	 *
	 * @return True se o objeto possui repositório para protocolação assinada.
	 */
	public boolean isProtocolacaoComAutenticacao() {
		if( (this.chavePrivada != null) && (this.certificado != null) ) {

			// Informa que utilizará autenticação
			return true;
		}
		// Não utilizará autenticação
		return false;
	}

	/**
	 * Obtem o certificado da autoridade de carimbos de tempo com o qual é
	 * verificado os recibos emitidos.
	 *
	 * @return o certificado X509Certificado
	 */
	public X509Certificado getCertificadoPDDE() {
		X509Certificado certificado = null;
		if( this.recibo != null ) {
			certificado = this.recibo.getCertificado();
		}
		if( certificado == null ) {
			certificado = this.certificadoPDDE;
		}

		return certificado;
	}

	/**
	 * Chama a rotina para realização da operação de protocolação no servidor.
	 *
	 * @param conteudoHash
	 *            Conteúdo hash original a ser protocolado.
	 * @param tipo
	 *            Tipo da requisição (0 grava a resposta em arquivo, 3 para
	 *            requisição DER montada externamente, demais mantêm a resposta
	 *            em memória)
	 * @param arquivo
	 *            byte[] com o conteúdo original, usado na montagem do .p7d.
	 * @return código de sucesso ou erro.
	 */
	protected int protocolar( byte[] conteudoHash, int tipo, byte[] arquivo ) {
		byte[] requisicaoAssinada = null;
		byte[] resposta = null;
		BigInteger nonce = null;
		this.requisicao = null;

		// ###################//
		// Montagem da requisição //
		// ###################//
		if( tipo == 3 ) {
			try {
				this.requisicao = new Requisicao( conteudoHash );
				conteudoHash = this.requisicao.getHash();
			} catch( final ExcecaoRequisicaoInvalida e ) {
				return Erros.ERRO_BAD_DATA_FORMAT;
			}
		} else {
			this.requisicao = new Requisicao();
			this.requisicao.setHash( conteudoHash );
			this.requisicao.setReqPolicy( this.politicaRequisicao );
			this.requisicao.setAlgoritmoHash( this.algoritmoHash );

			// Adiciona número aleatório diferente
			if( this.geraNonce ) {
				nonce = BigInteger.valueOf( new Random( new Date().getTime() ).nextLong() );
				this.requisicao.setNonce( nonce );
			}

			// Setando a flag para PDDE com extensao detached
			if( this.tipoArqSaida == 2 ) {
				final byte[] extensaoPDDE = new byte[ 1 ];
				extensaoPDDE[ 0 ] = 1;
				this.requisicao.adicionaExtensaoDetached( extensaoPDDE );
			}
		}

		// Configura a solicitação do carimbo
		this.requisicao.setCertReq( this.certReq );

		if( this.isProtocolacaoComAutenticacao() ) {
			// ###################//
			// Assinatura da requisição //
			// ###################//
			System.err.println( "Assinando requisição!" );
			final int resultadoAssinatura = this.assinarRequisicao( this.requisicao );
			if( resultadoAssinatura >= 0 ) {
				requisicaoAssinada = this.requisicao.getRequisicaoAssinada();
				System.err.println( "Requisição assinada!" );
			} else {
				return Erros.ERRO_ASSINANDO_REQUISICAO;
			}
		} else {
			requisicaoAssinada = this.requisicao.getRequisicao();
		}

		Socket socket;

		try {
			System.err.println( "Estabelecendo comunicação! - " + this.servidor + ":" + this.porta + " - " + this.timeOut );
			// Constrói socket fazendo uso ou não de proxy
			if (proxy != null) {
				socket = new Socket(proxy);
			} else {
				socket = new Socket();
			}

			// Estabelece conexão
			socket.connect( new InetSocketAddress( this.servidor, this.porta ), this.timeOut );

			System.err.println( "Conexão estabelecida! - " + this.servidor + ":" + this.porta + " - " + this.timeOut );
		} catch( final IllegalArgumentException e ) {
			if (proxy != null) {
				if (depuracao) {
					System.out.println( "Erro ao estabelecer conexão com: " + this.servidor + " na porta " + this.porta + " pelo proxy: " + this.proxy);
					e.printStackTrace();
				}
				return Erros.ERRO_PROXY_ESTABELECER_CONEXAO;
			} else {
				// Erro ao estabelecer conexão
				if( depuracao ) {
					// Gera mensagem de erro caso o modo depuração
					// esteja ligado
					System.out.println( "Erro ao estabelecer conexão com: " + this.servidor + " na porta " + this.porta ); //$NON-NLS-1$
					e.printStackTrace();
				}

				return Erros.ERRO_SOCKET_CONEXAO;
			}
		} catch( final Throwable t ) {
			final Throwable erro = t;
			erro.printStackTrace();

			// Erro ao estabelecer conexão
			if( depuracao ) {
				// Gera mensagem de erro caso o modo depuração
				// esteja ligado
				System.out.println( "Erro ao estabelecer conexão com: " + this.servidor + " na porta " + this.porta ); //$NON-NLS-1$
				erro.printStackTrace();
			}

			return Erros.ERRO_SOCKET_CONEXAO;
		}

		try {
		if( socket.isConnected() ) {
			try {
				socket.setSoTimeout( this.timeOut );
			} catch( final SocketException e ) {
				return Erros.ERRO_WSASTARTUP;
			}

			BufferedInputStream streamEntrada = null;
			BufferedOutputStream streamSaida = null;

			try {
				streamEntrada = new BufferedInputStream( socket.getInputStream() );
				streamSaida = new BufferedOutputStream( socket.getOutputStream() );
			} catch( final IOException ioe ) {
				registrarErro( ioe );
				return Erros.ERRO_ABRIR_SOCKET;
			}

			try {
				gravarRequisicaoDebug( requisicaoAssinada );

				byte[] messageSize = PDDEUtil.intToByteArray( requisicaoAssinada.length + 1 );

				// juntando os dois arrays de bytes em um só
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				outputStream.write( messageSize );

				// Acrescenta a flag para segurar a conexão
				outputStream.write( 0 );

				// Acrescenta a requisição assinada
				outputStream.write( requisicaoAssinada );

				final byte[] buf = outputStream.toByteArray();
				streamSaida.write( buf, 0, buf.length );
				streamSaida.flush();
			} catch( final IOException ioe ) {
				registrarErro( ioe );
				return Erros.ERRO_ENVIA_DADOS;
			}

			byte[] buffer = new byte[ 4 ];
			byte[] flagConexaoAberta = new byte[ 1 ];

			try {
				int totalRespostaServidor = 0;
				// ###################//
				// Leitura da resposta do servidor //
				// ###################//

				long tempoIntervalo = System.currentTimeMillis() + this.timeOut;

				while( streamEntrada.available() < 4 && System.currentTimeMillis() < tempoIntervalo ) {
					try {
						Thread.sleep( 1 );
					} catch( InterruptedException e ) {
						return Erros.ERRO_TIMEOUT;
					}
				}

				streamEntrada.read( buffer, 0, 4 );

				// pois a resposta do servidor além dos dados possui 4 bytes com o
				// tamanho dos dados recebidos
				totalRespostaServidor = new BigInteger( buffer ).intValue();

				// Se depois do timeout, não chegou nada, retorna erro
				if( System.currentTimeMillis() >= tempoIntervalo ) {
					return Erros.ERRO_TIMEOUT;
				}

				while( streamEntrada.available() < totalRespostaServidor && System.currentTimeMillis() < tempoIntervalo ) {
					try {
						Thread.sleep( 1 );
					} catch( InterruptedException e ) {
						return Erros.ERRO_TIMEOUT;
					}
				}

				if( System.currentTimeMillis() >= tempoIntervalo ) {
					return Erros.ERRO_TIMEOUT;
				}

				streamEntrada.read( flagConexaoAberta, 0, 1 );

				totalRespostaServidor = totalRespostaServidor - 1;
				resposta = new byte[ totalRespostaServidor ];
				final int resposta_length = resposta.length;
				for( int total = 0; total < resposta_length; total += streamEntrada.read( resposta, total, (resposta.length - total) ) ) {}

				streamEntrada.close();
				streamSaida.close();
				socket.close();

				gravarRespostaDebug( resposta );
				montarTSR( resposta );
			} catch( final InterruptedIOException e ) {
				registrarErro( e );
				return Erros.ERRO_TIMEOUT;
			} catch( final IOException e ) {
				registrarErro( e );
			return Erros.ERRO_RECEBE_DADOS;
			}

			try {
				if( this.tipoArqSaida == 2 ) {
					// se for protocolar um conteúdo em arquivo
					this.recibo = new Carimbo( new ByteArrayInputStream( resposta ), arquivo, 0, certReq );

					if( this.recibo.getCertificado() == null ) {
						this.recibo.setCertificado( this.certificadoPDDE );
					}

					// Grava resposta com carimbo (CMS)
					resposta = this.recibo.getAssinatura();
				} else {
					this.recibo = new Carimbo( new ByteArrayInputStream( resposta ), certReq );

					if( this.recibo.getCertificado() == null ) {
						this.recibo.setCertificado( this.certificadoPDDE );
					}
				}

				// Se não for solicitação PKCS7 deve obter objeto tsr para trazer
				// outras informações
				// sobre a protocolação como retorno.
				if( this.tipoArqSaida != 2 ) {
					if( this.recibo.getPKIStatusInfo() > 1 ) {
						// Recibo com erro

						if( tipo == 0 ) {
							salvarResposta( resposta );
						} else {
							this.memoriaProtocolada = resposta;
						}

						return getFailureInfoRecibo();
					}

					// Valida nonce, caso tenha sido usado
					if( nonce != null ) {
						if( !nonce.equals( this.recibo.getTSTInfo().getNonce() ) ) {
							return Erros.ERRO_NONCE_COMPARACAO;
						}
					}

					this.recibo.verificarHashConteudoOriginal( conteudoHash );

					if( tipo == 0 ) {
						final int respostaSalvar = this.salvarResposta( resposta );

						if( respostaSalvar != 1 ) {
							return respostaSalvar;
						}
					} else {
						this.memoriaProtocolada = resposta;
					}

					if( this.recibo.getPKIStatusInfo() == 0 ) {
						return 0; // positivo
					}
					return (this.recibo.getPKIStatusInfo() == 1) ? 1 : this.recibo.getPKIStatusInfo(); // positivo parcial
				}

				if( tipo != 0 ) {
					this.memoriaProtocolada = resposta;
					return 0;
				}

				final int respostaSalvar = this.salvarResposta( resposta );

				return (respostaSalvar == 1) ? 0 : respostaSalvar;

			} catch( final ExcecaoCarimboAssinaturaInvalida e ) {
				registrarErro( e );
				return Erros.ERRO_RECIBO_ASSINATURA;
			} catch( final ExcecaoCarimboTSTInfoInvalido e ) {
				registrarErro( e );
				return Erros.ERRO_ESTRUTURA_TSTINFO;
			} catch( final ExcecaoCarimboInvalido e ) {
				registrarErro( e );
				return Erros.ERRO_ASN1_ESTRUTURA_TSR;
			} catch( final ExcecaoCarimboHashDiferente e ) {
				registrarErro( e );
				return Erros.ERRO_HASH_COMPARACAO;
			} catch( final ExcecaoCarimboSemCertificado e ) {
				registrarErro( e );
				return Erros.ERRO_CARIMBO_SEM_CERTIFICADO;
			}

		} else {
			// Erro ao estabelecer conexão
			return Erros.ERRO_SOCKET_CONEXAO;
		}
		} finally {
			try {
				socket.close();
			} catch( final IOException e ) {
				// Nada a fazer
			}
		}
	}

	/**
	 * Assina uma requisição feita ao servidor com o certificado de autenticação
	 * configurado no objeto.
	 *
	 * @param requisicao
	 *            a ser assinada.
	 * @return Código de sucesso ou erro.
	 */
	protected final int assinarRequisicao( Requisicao requisicao ) {
		try {
			// Gera a requisição assinada
			byte[] requisicaoAssinada = null;

			if( this.provider != null ) {
				requisicaoAssinada = AssinadorCMS.assinar( requisicao.getRequisicao(), this.chavePrivada, this.certificado, this.provider );
			} else {
				requisicaoAssinada = AssinadorCMS.assinar( requisicao.getRequisicao(), this.chavePrivada, this.certificado );
			}

			requisicao.setRequisicaoAssinada( requisicaoAssinada );
		} catch( Exception e ) {
			registrarErro( e );
			e.printStackTrace();
			// Erro ao assinar requisição para carimbo de tempo!
			return Erros.ERRO_ASSINANDO_REQUISICAO;
		}

		// Tudo OK!
		return Erros.SUCESSO;
	}

	/**
	 * Método para salvar o recibo e o conteúdo original no formato desejado no
	 * path definido (.tsr, .pdde, .p7d), no método é informado o array de bytes
	 * gerado pela chamada, e o formato do conteúdo resposta; A critério do
	 * desenvolvedor salvar os arquivos resposta ou utilizar a memória.
	 *
	 * @return Integer código de sucesso.
	 */
	protected final int salvarResposta( byte[] conteudo ) {
		final String caminhoArqSaidaConfigurado = this.caminhoArqSaida;
		try {
		if( this.caminhoArqSaida.equals( "" ) ) {
			try {
				this.caminhoArqSaida = new File( this.caminhoArquivo ).getParent();
				if( this.caminhoArqSaida == null ) {
					this.caminhoArqSaida = System.getProperty( "user.dir" );
				}
			} catch( final Exception e ) {
				this.caminhoArqSaida = System.getProperty( "user.dir" );
			}
		}

		if( !this.caminhoArqSaida.substring( this.caminhoArqSaida.length() - 1 ).equals( System.getProperty( "file.separator" ) ) ) {
			this.caminhoArqSaida += System.getProperty( "file.separator" );
		}

		if( this.tipoArqSaida != 0 ) {
			String extensao = ".tsr";
			if( this.tipoArqSaida == 2 ) {
				extensao = ".p7d";
			}
			try {
				final File arquivo = new File( this.caminhoArqSaida + this.nomeArqSaida + extensao );

				if( arquivo.exists() && this.extrairSobreescrevendo == 0 ) {
					// Se o arquivo já existe e não pode ser sobrescrito...
					return Erros.ERRO_RECIBO_EXISTE;
				}

				final FileOutputStream fos = new FileOutputStream( this.caminhoArqSaida + this.nomeArqSaida + extensao );
				try {
					fos.write( conteudo );
				} finally {
					fos.close();
				}
			} catch( final Exception e ) {
				return Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
			}

			this.nomeArqSaida = this.caminhoArqSaida + this.nomeArqSaida + extensao;

			return 1;
		}

		// Realiza a montagem do recibo no formato PDDE
		final File tsrFile = new File( this.caminhoArqSaida + this.nomeArqSaida + ".tsr" );

		if( tsrFile.exists() && this.extrairSobreescrevendo == 0 ) {
			// Se o arquivo já existe e não pode ser sobrescrito...
			return Erros.ERRO_RECIBO_EXISTE;
		}

		try {
			final FileOutputStream fos = new FileOutputStream( tsrFile );
			try {
				fos.write( conteudo );
			} finally {
				fos.close();
			}
		} catch( final Exception e ) {
			return Erros.ERRO_TENTANDO_ABRIR_ARQUIVO;
		}

		final String nomeTsr = tsrFile.getAbsolutePath();
		final String[] arquivos = { this.caminhoArquivo, nomeTsr };

		final File arquivoPDDE = new File( this.caminhoArqSaida + this.nomeArqSaida + ".pdde" );

		// Verifica a disponibilidade do nome do arquivo de saída PDDE
		if( arquivoPDDE.exists() && this.extrairSobreescrevendo == 0 ) {
			tsrFile.delete();
			// Se o arquivo já existe e não pode ser sobrescrito...
			return Erros.ERRO_PDDE_EXISTE;
		}

		// Monta o arquivo PDDE com o conteúdo original e o carimbo
		try {
			UtilZip.compactar( arquivos, this.caminhoArqSaida + this.nomeArqSaida + ".pdde", "BRyPDDE##" );
		} catch( final IOException e ) {
			return Erros.ERRO_FUNCAO_ZIP;
		}

		// Remove arquivo TSR temporário
		tsrFile.delete();

		this.nomeArqSaida = this.caminhoArqSaida + this.nomeArqSaida + ".pdde";

		return 1;
		} finally {
			this.caminhoArqSaida = caminhoArqSaidaConfigurado;
		}
	}

	/**
	 * Seta o certificado que está presente no repositório interno do SDK para
	 * verificação de Recibos obtidos por essa instância do PDDE.
	 *
	 * @param certificado
	 *            certificado da protocoladora
	 */
	public void setCertificadoPDDE(X509Certificado certificado) {
		this.certificadoPDDE = certificado;
	}

	/**
	 * Permite que seja obtido o objeto com a informação da instância do
	 * recibo utilizado para verificação dos carimbos de tempo.
	 *
	 * @return Carimbo obtido no protocolamento ou na verificação de um
	 *         carimbo de tempo.
	 */
	public Carimbo getRecibo() {
		return this.recibo;
	}

	/**
	 * Retorna os dados da última requisição montada para o servidor; este
	 * objeto é atualizado a cada protocolação.
	 *
	 * @return Requisicao Instância
	 */
	public Requisicao getRequisicao() {
		return this.requisicao;
	}

    /**
     * Obtém a instância da classe TimeStampResponse da Bouncy Castle montada a
     * partir da resposta do servidor, quando a propriedade
     * "br.com.seldetra.pdde.montarTSR" estiver com o valor "true".
     * @return TimeStampResponse ou null
     */
	protected TimeStampResponse tsr;
    public TimeStampResponse getTSR() {
        return tsr;
    }

    protected final void montarTSR(byte[] respostaCustodia) {
        if (Boolean.TRUE.toString().equals(System.getProperty(PDDE_MONTAR_TSR))) {
            try {
                tsr = new TimeStampResponse(respostaCustodia);
            } catch (Throwable e) {
                registrarErro(e);
            }
        }
    }

    /**
     * Registra o erro e ativa o modo depuração.
     *
     * @param e
     *            Exception lançada.
     */
    protected static void registrarErro( Throwable e ) {
		// Ativa modo depuração
		PDDE.depuracao = true;

		// Mostra Stack Trace do erro
		e.printStackTrace();
	}

	/**
	 * Escreve a requisição recebida em um arquivo caso esteja no modo de depuração.
	 *
	 * @param requisicao que será gravada em arquivo
	 * @throws IOException
	 */
    protected final void gravarRequisicaoDebug( byte[] requisicao ) throws IOException {
		// Grava arquivo da requisição
		if( PDDE.depuracao ) {
			PDDEUtil.escreverArquivo( System.getProperty( "user.home" ) + System.getProperty( "file.separator" ) + this.getClass().getSimpleName() + ".req", requisicao );
		}
	}

	/**
	 * Escreve a resposta recebida em um arquivo caso esteja no modo de depuração.
	 *
	 * @param resposta que será gravada em arquivo
	 * @throws IOException
	 */
    protected final void gravarRespostaDebug( byte[] resposta ) throws IOException {
		// Grava arquivo de resposta vindo do servidor
		if( PDDE.depuracao ) {
			PDDEUtil.escreverArquivo( System.getProperty( "user.home" ) + System.getProperty( "file.separator" ) + this.getClass().getSimpleName() + ".tsr", resposta );
		}
	}

	/**
	 * Indica se deve ser solicitado o certificado do assinante do carimbo.
	 *
	 * @return true para solicitá-lo
	 */
	public boolean isCertReq() {
		return this.certReq;
	}

	/**
	 * Indica se deve ser solicitado o certificado do assinante do carimbo.
	 *
	 * @param certReq
	 *            true para solicitar
	 */
	public void setCertReq( boolean certReq ) {
		this.certReq = certReq;
	}

	public String getProtocolo() {
		return "SOCKET";
	}

	public void setProxy(Proxy proxySdk) {
		if (proxySdk != null && !Proxy.Type.SOCKS.equals(proxySdk.type())) {
			throw new IllegalArgumentException( "Tipo de proxy não aceito: " + proxySdk.type()); //$NON-NLS-1$
		}

		this.proxy = proxySdk;
	}

	public Proxy getProxy() {
		return proxy;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass())
		       .append(":")
		       .append(this.getServidor())
		       .append(":")
		       .append(this.getPorta());

		return builder.toString();
	}
}
