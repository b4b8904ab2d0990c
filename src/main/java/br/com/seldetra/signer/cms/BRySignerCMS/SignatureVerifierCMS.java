package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.ResetFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.util.ConfiguracaoBase;
import br.com.seldetra.signersdk.cert.DadosAssinatura;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoAssinatura;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoHashInvalido;
import br.com.seldetra.signersdk.excecoes.ExcecaoDiretorioInvalido;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.estrategias.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Classe de alto nível para verificação de assinaturas do tipo CMS ou PKCS#7
 */
public class SignatureVerifierCMS {
	
	static {
		SunProviderProxy.registerProvider();
		ConfigInitializer.inicializar();
	}
	
	/**
	 * Formato hexadecimal dos dados da assinatura em memória
	 */
	public static final int HEXA = 0;
	/**
	 * Formato base 64 dos dados da assinatura em memória
	 */
	public static final int BASE64 = 1;
	/**
	 * Formato binário dos dados da assinatura em memória
	 */
	public static final int BINARIO = 2;
	
	/**
	 * Lista de algoritmos de Hash que foram utilizado para calcular o digest do memsagem
	 */
	private HashSet<AlgoritmoHash> algoritmosHash = null;
	
	/**
	 * Lista de certificados utilizados na verificação para não repetir certificados utilizados em varias verificações
	 */
	private List<X509Certificado> certificadosCadeia = null;
	
	/**
	 * Dados das assinaturas verificadas
	 */
	private ArrayList<DadosAssinatura> dadosAssinaturas;
	/**
	 * Lista de LCRs complementares para verificar a cadeia
	 */
	private List<X509LCR> lcrs = new ArrayList<X509LCR>();
	/**
	 * Diretório onde estão armazenadas as LCRs para verificar a cadeia do certificado
	 */
	private String caminhoLCRs;
	/**
	 * Formato do array de bytes em memoria onde se encotra a assinatura, pode ser do tipo hexadecimal, 
	 * base 64 ou binário
	 */
	private int formatoDadosMemoria = HEXA;
	/**
	 * Cópia completa da última assinatura verificada
	 */
	private byte[] assinaturaCompleta;
	/**
	 * Variável de configuração. Indica se um repositório de certificados será usado para 
	 * recuperar a cadeia de um certificado
	 */
	private boolean usarRepositorio;
	/**
	 * Variável de configuração. Indica se as LCRs para verificar a cadeia, devem ser recuperadas da Internet automaticamente
	 */
	private boolean baixarLCRs;
	/**
	 * Última exceção ocorrida durante a verificação
	 */
	private Exception excecao;
	/**
	 * Variável de configuração. Indica qual é o repositório de certificados que será usado para recuperar a cadeia de certificação de um certificado
	 */
	private IRepositorio repositorio;
	/**
	 * Instancia do baixador de LCRs, que pode recuperar direto da internet as LCRs
	 */
	private BaixadorDeLCR baixadorLCRs;
	/**
	 * Variável de configuração. Hashes dos certificados confiáveis
	 */
	private String[] raizesConfiaveis;
	/**
	 * Variável de configuração. Indica se a cadeia do certificado da assinatura deve ser icp-Brasil
	 */
	private boolean icpBrasil;
	/**
	 * Variável de configuração. Indica qual é a instancia do verificador de cadeia
	 */
	private VerificadorCadeia verificadorCadeia;
	/**
	 * Lista de certificados complementares para verificar a cadeia
	 */
	private List<X509Certificado> certificados;
	
	/**
	 * Lista de LCRs complementares, utilizadas para realizar a verificação da assinatura.
	 */
	private List<X509LCR> lcrsComplementares;
	/**
	 * Status da última verificação de cadeia realizada
	 */
	private StatusCadeia statusCadeia;
	/**
	 * Data em que a verificação da cadeia deve ser realizada, pode ser a data contida no Carimbo de tempo
	 */
	private Date dataVerificacao;
	
	/**
	 * Variável de estado que indica quais são os carimbos contidos na assinatura
	 */
	private List<Carimbo> carimbos;
	private FileHandlerOutputStream arquivoHandler;
	private List<SignerInformation> signerInformations;
	
	/**
	 * Construtor que adiciona o Provider BouncyCastle na instancia da JVM, instancia o Verificador de cadeia, ativa a validação de revogação
	 * e desativa a opção de baixar LCRs.
	 * */
	public SignatureVerifierCMS() {
		Security.addProvider(new BouncyCastleProvider());

		baixarLCRs = false;
		this.usarRepositorio = false;
		verificadorCadeia = new VerificadorCadeia();
		verificadorCadeia.setValidarRevogacao(true);
	}
	
	/**
	 * Construtor que adiciona o Provider BouncyCastle na instancia da JVM, instancia o Verificador de cadeia, ativa a validação de revogação
	 * e desativa a opção de baixar LCRs.
	 * @param cacheLCR
	 * 		Qualquer forma de cache utilizada para manter as LCRs carregadas. Utilizado para aumentar a velocidade da aplicação
	 * @param cacheCertificado
	 * 		Qualquer forma de cache utilizada para manter os certificados carregados. Utilizado para aumentar a velocidade da aplicação
	 * @see VerificadorCadeia
	 */
	public SignatureVerifierCMS(EstrategiaDeCacheAbstract<String, X509LCR>cacheLCR, EstrategiaDeCacheAbstract<String, X509Certificado>cacheCertificado) {
		Security.addProvider(new BouncyCastleProvider());

		baixarLCRs = false;
		this.usarRepositorio = false;
		verificadorCadeia = new VerificadorCadeia(cacheLCR, cacheCertificado);
		verificadorCadeia.setValidarRevogacao(true);
	}
	
	/**
	 * Construtor que adiciona o Provider BouncyCastle na instancia da JVM, instancia o Verificador de cadeia, ativa a validação de revogação
	 * e desativa a opção de baixar LCRs.
	 * <p>
	 * Carrega todos os certificados e adiciona no verificador de cadeia
	 * @param caminhoDiretorioCertificados Caminho do diretório que contem os certificados
	 * @throws ExcecaoCadeia Não foi possível adicionar os certificados no verificador de cadeia
	 * @see VerificadorCadeia
	 */
	public SignatureVerifierCMS(String caminhoDiretorioCertificados) throws ExcecaoCadeia {
		this();
		List<X509Certificado>listaCertificados = carregarCertificados(caminhoDiretorioCertificados);
		try {
			verificadorCadeia.addCertificados(listaCertificados);
		} catch (ExcecaoCadeia ex) {
			excecao = ex;
			throw ex;
		}
	}

	/**
	 * Verificar a assinatura de um arquivo
	 * @param caminhoArquivo
	 * 		Caminho do arquivo assinado
	 * @return
	 * 		Um número inteiro indicando o resultado da validação da assinatura. 
	 */
	public int verifiqueAssinatura(String caminhoArquivo) {
		
		excecao = null;
		dadosAssinaturas = new ArrayList<DadosAssinatura>();
		FileHandlerOutputStream fh = null;
				
		try {
			//Recuperar bytes do arquivo
			File file = new File(caminhoArquivo);
			fh = UteisIO.getFileHandlerOutputStream("Exemplo-CMS-", new FileInputStream(file) );
			
			try {
				if(!X509Util.isAttached(fh.getInputStream()))
					return -30123;
			} catch (Exception e) {
				return -30128;
			}

			int codigo;
			CMSSignedData signedData = new CMSSignedData(fh.getInputStream());
			if(signedData.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.digestedData.getId())) {
				codigo = verifiqueAssinaturaMem(formatoDadosMemoria == HEXA ? Hex.encode(fh.getData()) : formatoDadosMemoria == BASE64 ? Base64.encode(fh.getData()) : fh.getData());
			}else {
				codigo = verificarAssinaturas(signedData);
			}
			fh.close();
			
			if(codigo < 0)return codigo;
		
			//Copia completa da assinatura
			assinaturaCompleta = Arrays.clone(signedData.getEncoded());

		} catch (FileNotFoundException ex) {
			excecao = ex;
			return -30101;
		} catch (CMSException ex) {
			excecao = ex;
			return -30128;
		} catch (Exception ex) {
			excecao = ex;
			return -916;
		} finally {
			if(fh != null)
				fh.closeQuietly();
		}
		
		return 1;
		}
	
	/**
	 * Realiza a verificação de uma assinatura a partir do array de bytes
	 * @param assinatura
	 * 		Array de bytes contendo a assinatura
	 * @return
	 * 		Um número inteiro indicando o resultado da validação da assinatura. 
	 */
	public int verifiqueAssinaturaMem(byte[] assinatura) {

		assinaturaCompleta = null;
		excecao = null;
		int codigo;
		
		try {
			dadosAssinaturas = new ArrayList<DadosAssinatura>();
			
			switch (formatoDadosMemoria) {
			case HEXA:
				assinatura = Hex.decode( new String(assinatura));
				break;
				
			case BASE64:
				assinatura = Base64.decode(assinatura);
			break;
			}
			
			CMSSignedData signedData = new CMSSignedData(assinatura);
			
			//Validar se o documento informado contém o documento assinado
			try {
				if(extrairConteudo(signedData).length == 0)
					return -30123;
			} catch (Exception e) {
				return -30123;
			}
			
			
			if(signedData.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.digestedData.getId())) {
				
				byte[] conteudo = extrairConteudo(signedData);
				HashMap<String, byte[]>digestConteudo = new HashMap<>();
				digestConteudo.put(SignerUtil.getAlgoritmoHashUtilizado(Hex.encode(conteudo)),conteudo);
				signedData = new CMSSignedData(digestConteudo, assinatura);
				
			}


			codigo = verificarAssinaturas(signedData);
			if(codigo < 0)return codigo;
		
			//Copia completa da assinatura
			assinaturaCompleta = Arrays.clone(assinatura);
			
		} catch (CMSException ex) {
			excecao = ex;
			return -30128;
		} catch (IllegalArgumentException ex) {
			excecao = ex;
			return -30120;
		} catch (ArrayIndexOutOfBoundsException ex) {
			excecao = ex;
			return -30120;
		} catch (NullPointerException ex){
			excecao = ex;
			return -30120;
		}  catch (ExcecaoConteudoAssinatura e) {
			excecao = e;
			return -30123;
		} catch (ExcecaoConteudoHashInvalido e) {
			excecao = e;
			return -30124;
		}
		
		return 1;
	}
	
	/**
	 * Extrai um documento assinado para um determinado diretório
	 * @param caminhoArquivo
	 * 		Caminho do arquivo assinado
	 * @param caminhoSaida
	 * 		Diretório de saída onde o documento será salvo
	 * @param validarAntes
	 * 		Indica se a verificação da assinatura deve ser realizada antes de extrair o documento
	 * @param sobrescrever
	 * 		Indica se o documento extraído deve ser sobrescrito, caso já exista
	 * @return
	 * 		Resultado da extração do documento.
	 */
	public int extrairDocumento(String caminhoArquivo, String caminhoSaida, boolean validarAntes, boolean sobrescrever) {
		
		excecao = null;
		
		int codigo = 0;
		
		try {
			
			//Validar o diretorio de saida
			if(caminhoSaida == null || caminhoSaida.equals(""))
				return -30116;

			
			//Realizar verificação da assinatura
			if(validarAntes) {
				codigo = verifiqueAssinatura(caminhoArquivo);
				if(codigo != 1)return codigo;
			}

			//Realizar extração do documento
			FileInputStream entrada = new FileInputStream(new File(caminhoArquivo));
			CMSSignedData cms;
			try {
				cms = new CMSSignedData(entrada);
			} finally {
				entrada.close();
			}
			CMSProcessableByteArray sc = (CMSProcessableByteArray)cms.getSignedContent();
			if(sc == null)
				return -30123;

			//Recuperar o nome do arquivo 
			String nomeArquivo = extrairNomeArquivo((SignerInformation)cms.getSignerInfos().getSigners().toArray()[0]);

			File diretorioSaida = new File(caminhoSaida);
			if(!diretorioSaida.isDirectory()) {
				diretorioSaida = new File(caminhoSaida + System.getProperty("file.separator"));
				if(!diretorioSaida.isDirectory())
					return -30116;
			}
			
			File arquivo = null;
			if(nomeArquivo != null) {
				arquivo = new File(diretorioSaida, nomeArquivo);
				if(!estaDentroDoDiretorio(diretorioSaida, arquivo))
					return -30116;
			} else {
				String nome;
				if(caminhoArquivo.lastIndexOf(System.getProperty("file.separator")) == -1)
					nome = caminhoArquivo.substring(0, caminhoArquivo.length() - 4);
				else
					nome = caminhoArquivo.substring(caminhoArquivo.lastIndexOf(System.getProperty("file.separator")), caminhoArquivo.length() - 4);
				arquivo = new File(diretorioSaida, nome);
			}
		
			//Tentar escrever o arquivo em disco
			if(sobrescrever) {
			
				FileOutputStream stream = new FileOutputStream(arquivo);
				try {
					sc.write(stream);
				} finally {
					stream.close();
				}
			
			} else {
				
				if(!arquivo.exists()) {
					FileOutputStream stream = new FileOutputStream(arquivo);
					try {
						sc.write(stream);
					} finally {
						stream.close();
					}
				}
				else
					return -30108;
			}

		} catch (IOException ex) {
			excecao = ex;
			return -30101;
		} catch (CMSException ex) {
			excecao = ex;
			return -30128;
		}
			
		return 1;
	}
	
	/**
	 * Extrai o conteúdo assinado da última assinatura verificada
	 * @return e array de bytes do documento
	 */
	public byte[] extrairDocumento() {
		excecao = null;
		try {
			return extrairConteudo(assinaturaCompleta);
		} catch (ExcecaoConteudoAssinatura ex) {
			excecao = ex;
		}
		return null;
	}
	
	private static byte[] extrairConteudo(byte[] bytesCMS) throws ExcecaoConteudoAssinatura {
		try {			
			return extrairConteudo(new CMSSignedData(bytesCMS));
		} catch (CMSException e) {
			throw new ExcecaoConteudoAssinatura(e);
		}
	}
	
	private static byte[] extrairConteudo(CMSSignedData cmsSignedData) throws ExcecaoConteudoAssinatura {
		try {
			CMSProcessableByteArray byteArray = (CMSProcessableByteArray)cmsSignedData.getSignedContent();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byteArray.write(stream);
			return stream.toByteArray();
		} catch (CMSException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (IOException e) {
			throw new ExcecaoConteudoAssinatura(e);
		} catch (NullPointerException e) {
			throw new ExcecaoConteudoAssinatura("Não é possível extrair conteúdo de assinatura detached.", e);
		}
	}
	
	private static boolean estaDentroDoDiretorio(File diretorio, File arquivo) throws IOException {
		String base = diretorio.getCanonicalPath();
		String alvo = arquivo.getCanonicalPath();
		String prefixo = base.endsWith(File.separator) ? base : base + File.separator;
		return alvo.startsWith(prefixo);
	}
	
	private String extrairNomeArquivo(SignerInformation signInfo) {
		
		Attribute atributo = null;
		try {
		
			//Recuperar o OID com a informação do nome do arquivo assinado
			AttributeTable tabela = signInfo.getSignedAttributes();
			atributo = tabela.get(new DERObjectIdentifier("1.3.6.1.4.1.311.88.2.1"));
			if(atributo == null)
				return null;
	
			//Recuperar o valor do atributo com o nome do arquivo assinado	
			ASN1OctetString valorDoAtributo = (ASN1OctetString) atributo.getAttrValues().getObjectAt(0);

			byte[] conteudo = valorDoAtributo.getOctets();
			
			byte[] zero = new byte[1];
			zero[0] = 0x00;
			
			return new String(conteudo, "ISO-8859-1").replaceAll(new String(zero), "");
		} catch(Exception ex) {
			excecao = ex;
			return null;
		}
		
	}
	
	private static String extrairDescricao(SignerInformation signInfo) {
		
			try {
				//Recuperar o OID com a descrição da assinatura
				AttributeTable tabela = signInfo.getSignedAttributes();
				Attribute atributo = tabela.get(new DERObjectIdentifier("1.3.6.1.4.1.311.88.2.2"));
		
				//Recuperar o valor do atributo com a descrição	
				ASN1OctetString valorDoAtributo = (ASN1OctetString) atributo.getAttrValues().getObjectAt(0);
				
				//Para remover os caracteres nulos que ficam entre as letras
				byte[] conteudo = valorDoAtributo.getOctets();
				
				byte[] zero = new byte[1];
				zero[0] = 0x00;
				
				return new String(conteudo, "ISO-8859-1").replaceAll(new String(zero), "");
			} catch(Exception ex) {
				return null;
			}
	}
	
	/**
	 * Recuperar a quantidade de assinaturas do documento
	 * @return
	 */
	public int getCountAssinaturas() {
		if(dadosAssinaturas != null)
			return dadosAssinaturas.size();
		return 0;
	}
	
	/**
	 * Recuperar o status do certificado, referente a uma assinatura indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 * 		Status do certificado do usuário que assinou o documento
	 */
	public int getStatusCertificado(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusCertificado();
		} catch(IndexOutOfBoundsException ex) {
			return -851;
		}
	}
	
	public DadosAssinatura[] getStatusContraAssinatura(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusContraAssinatura();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	};
	
	/**
	 * Recuperar o status da assinatura digital, referente a uma assinatura indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 */
	public int getStatusAssinatura(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusAssinatura();
		} catch(IndexOutOfBoundsException ex) {
			return -851;
		}
	}

	/**
	 * Recuperar o status da cadeia, referente a uma assinatura indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 * 		Status da cadeia de certificação do certificado que assinou o documento
	 */
	public int getStatusCadeia(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusCadeia();
		} catch(IndexOutOfBoundsException ex) {
			return -102;
		}
	}
	
	/**
	 * @param indexAssinatura indice da assinatura
	 * @return status da verificação da assinatura
	 */
	public int getStatusVerificacao(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusVerificacao();
		} catch(IndexOutOfBoundsException ex) {
			return -102;
		}
	}
	
	/**
	 * @param indexAssinatura indice da assinatura
	 * @return status do carimbo
	 */
	public int getStatusCarimbo(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getStatusCarimbo();
		} catch(IndexOutOfBoundsException ex) {
			return -102;
		}
	}
	
	/**
	 * @param indexAssinatura indice da assinatura
	 * @return retorna o carimbo contido na assinatura
	 */
	public List<Carimbo> getCarimbo(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getCarimbo();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	/**
	 * Recuperar o nome do arquivo assinado, referente a uma assinatura indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 * 		Nome do arquivo assinado
	 */
	public String getNomeArquivo(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getNomeArquivo();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	/**
	 * Recuperar a descrição, referente a uma assinatura indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 * 		Descrição contida na assinatura
	 */
	public String getDescricao(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getDescricao();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	/**
	 * Recuperar o certificado X509 referente a uma assinatura digital indicada pelo índice
	 * @param indexAssinatura
	 * @return
	 * 		Certificado digital do usuário que assinou o documento
	 * @see br.com.seldetra.x509.certificado.X509Certificado
	 */
	public X509Certificado getCertificado(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getCertificado();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	/**
	 * Recuperar a data em que o documento foi assinado
	 * @param indexAssinatura
	 * @return
	 * 		Data em que o documento foi assinado
	 */
	public Date getDataAssinatura(int indexAssinatura) {
		try {
			return dadosAssinaturas.get(indexAssinatura).getDataAssinatura();
		} catch(IndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * Equivalente a {@link #setCaminhoLCRsCadeiaCertificacao(String, String)}
	 * @param caminhoDiretorioCRS
	 *            Caminho do diretório que contem as LCRs usadas para verificar a cadeia
	 * @param caminhoDiretorioCertificados
	 *            Caminho do diretório que contem os certificados
	 * @throws ExcecaoDiretorioInvalido
	 */
	public void setCRLeCaminho(String caminhoDiretorioCRS, String caminhoDiretorioCertificados) throws ExcecaoDiretorioInvalido {
		setCaminhoLCRsCadeiaCertificacao(caminhoDiretorioCRS, caminhoDiretorioCertificados);
	}
	
	/**
	 * Seta o caminho do diretório das LCRs e do diretório no qual os certificados da cadeia de certificação estão localizados.<br>
	 * Certificados de entidade final do diretório não são carregados.<br>
	 * Se um arquivo não puder ser carregado, ele é ignorado sem erro.
	 * @param caminhoDiretorioLCRs
	 *            Caminho do diretório que contem as LCRs para verificar a cadeia
	 * @param caminhoDiretorioCadeiaDeCertificados
	 *            Caminho do diretório que contem os certificados
	 * @throws ExcecaoDiretorioInvalido
	 */
	public void setCaminhoLCRsCadeiaCertificacao(String caminhoDiretorioLCRs, String caminhoDiretorioCadeiaDeCertificados) throws ExcecaoDiretorioInvalido {
		if (caminhoDiretorioLCRs != null && caminhoDiretorioCadeiaDeCertificados != null) {
			File lcrDiretorio = new File(caminhoDiretorioLCRs);
			File caminhoCertificados = new File(caminhoDiretorioCadeiaDeCertificados);
			
			if(lcrDiretorio.exists() && lcrDiretorio.isDirectory()) {
				if(caminhoCertificados.exists() && caminhoCertificados.isDirectory()) {
					this.caminhoLCRs = caminhoDiretorioLCRs;
											
					//Carregar os certificados intermediarios e raizes  
					List<X509Certificado>listaCertificados = carregarCertificados(caminhoDiretorioCadeiaDeCertificados);
				
					verificadorCadeia.resetCertificados();
				
					try {
						verificadorCadeia.addCertificados(listaCertificados);
					} catch(ExcecaoCadeia ex) {
						excecao = ex;
					}
					
					return;
				}
				throw new ExcecaoDiretorioInvalido(caminhoDiretorioCadeiaDeCertificados);
			}
			throw new ExcecaoDiretorioInvalido(caminhoDiretorioLCRs);
		}
		throw new ExcecaoDiretorioInvalido();
	}

	/**
	 * Seta os certificados que serão utilizados para verificar a cadeia.
	 *
	 * @param certificados Lista dos certificados utilizados para realizar a verificação da cadeia
	 */
	public void setCertificados(List<X509Certificado>certificados) {
		this.certificados = certificados;
		if(this.certificados != null && this.certificados.size() > 0)
			try {				
				verificadorCadeia.addCertificados(this.certificados);
			} catch(ExcecaoCadeia ex) {}
	}
	
	/**
	 * Seta as LCRs que serão utilizadas para verificar a cadeia de certificação
	 * @param lcrs Lista de LCRs utilizadas para verificar a cadeia
	 */
	public void setLCRs(List<X509LCR>lcrs) {
		this.lcrs = lcrs;
	}
	
	private int verificarAssinaturas(CMSSignedData signedData) {

		lcrsComplementares = null;
		
		int status = 1;
		this.carimbos = new ArrayList<Carimbo>();
		
		try {
			
			CertStore chainCertStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = signedData.getSignerInfos();
			Collection collectionSigner = signers.getSigners();

			Iterator<?> it = collectionSigner.iterator();
			
			int statusVerificaoAssinaturas = 1;
			
			while(it.hasNext()) {
				
				SignerInformation signer = (SignerInformation) it.next();
				
				
				//Carimbos
				this.carimbos = new ArrayList<Carimbo>();
				int carimbosStatus[] = verificarCarimbos(signer);
				int statusCarimbo = primeiroErro(carimbosStatus);
				List<Carimbo> carimbos2 = carimbos;

				// -50105: assinatura sem carimbo de tempo
				if(statusVerificaoAssinaturas == 1 && statusCarimbo != -50105 )
					statusVerificaoAssinaturas = statusCarimbo;
				
				int statusAssinatura  = 1;
				DadosAssinatura[] contraAssinaturas = null;
				int statusCadeia;
				int statusCertificado;
				X509Certificado certificado = null;
				String descricao = "";
				String nomeArquivo = "";
				
				//Recuperar o certificado que assinou	
				Collection<?> certificates = chainCertStore.getCertificates(signer.getSID());
				if(certificates.size() > 0) {
					
					X509Certificate x509Certificate = null;
					for (Iterator<?> certIt = certificates.iterator(); certIt.hasNext();) {
						x509Certificate = (X509Certificate) certIt.next();
						if(signer.getSID().match(x509Certificate)) {
							try {
								new X509Certificado(x509Certificate.getEncoded());
							} catch (Exception ex) {
								excecao = ex;
								statusVerificaoAssinaturas = -936;
							}
						}
					}					

					certificado = new X509Certificado(x509Certificate);
					
					nomeArquivo = extrairNomeArquivo(signer);
					descricao = extrairDescricao(signer);
					
					statusCadeia = verificarCertificado(signedData, x509Certificate, dataVerificacao);
					if(statusVerificaoAssinaturas == 1)
						statusVerificaoAssinaturas = statusCadeia;
					
					statusCertificado = this.statusCadeia == null ? statusCadeia : codigoStatusCertificado(this.statusCadeia.getStatusEntidadeFinal().getStatusCertificado());
					if(statusVerificaoAssinaturas == 1)
						statusVerificaoAssinaturas = statusCertificado;
							
					try {
						contraAssinaturas = verificarContraAssinaturas(signer, new JcaCertStore(chainCertStore.getCertificates(null)));
					} catch (CertificateEncodingException e) {
						contraAssinaturas = null;
						excecao = e;
					}
					
					//Verificar as assinaturas digitais
					try {
						if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(x509Certificate.getPublicKey())))
							statusAssinatura = -30129;
					} catch(CMSException ex) {
						excecao = ex;
						if(ex instanceof CMSSignerDigestMismatchException)
							statusAssinatura = -30111;
						else
							statusAssinatura = -30128;
					} catch (OperatorCreationException e) {
						excecao = e;
						statusAssinatura = -936;
						e.printStackTrace();
					}
					
					//Status
					if(statusVerificaoAssinaturas == 1)
						statusVerificaoAssinaturas = statusAssinatura;
					
					
				} else {
					statusAssinatura = -30126;
					
					statusVerificaoAssinaturas = -30126;
					statusCertificado = -30126;
					statusCadeia = -30126;
				}
								
				DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado, 
																	nomeArquivo,  
																	descricao, 
																	signer, 
																	Hex.decode(signer.getSignedAttributes().get(new DERObjectIdentifier(CMSAttributes.messageDigest.toString())).getAttrValues().getObjectAt(0).toString().substring(1)));
				dadosAssinatura.setStatusCadeia(statusCadeia);
				dadosAssinatura.setStatusCertificado(statusCertificado);
				dadosAssinatura.setStatusVerificacao(statusVerificaoAssinaturas);
				dadosAssinatura.setStatusCarimbo(statusCarimbo);
				dadosAssinatura.setStatusCarimbos(carimbosStatus);
				dadosAssinatura.setStatusAssinatura(statusAssinatura);
				dadosAssinatura.setCarimbo(carimbos2);
				dadosAssinatura.setStatusContraAssinatura(contraAssinaturas);
				this.dadosAssinaturas.add(dadosAssinatura);
				status = statusVerificaoAssinaturas;
			}
		} catch (NoSuchAlgorithmException ex) {
			excecao = ex;
			status = -30107;
		} catch (NoSuchProviderException ex) {
			excecao = ex;
			status = -30107;
		} catch (CertStoreException ex) {
			excecao = ex;
			status = -40135;
		} catch (CMSException ex) {
			excecao = ex;
			status = -30128;
		} catch (ExcecaoCarimboInvalido e) {
			excecao = e;
			status = -50106;
		} 
		
		return status;
	}

	private DadosAssinatura[] verificarContraAssinaturas(SignerInformation signer, Store chain) {
		
		Collection<?> coleta = signer.getCounterSignatures().getSigners();
		DadosAssinatura[] dados = new DadosAssinatura[coleta.size()];
		X509Certificado certificado = null;
		
		int index = 0;
		for(Iterator<?> it = coleta.iterator(); it.hasNext();) {
			
			int statusCadeia = 1,
				statusCertificado = 1,
				statusVerificacao = 1,
				statusAssinatura = 1;
				int carimbosStatus[] = new int[]{1};
			
			SignerInformation counterSigner = (SignerInformation) it.next();
			certificado = null;
			carimbos = new ArrayList<Carimbo>();
			
			//Verificar o certificado que assinou
			List<X509CertificateHolder> matches = new ArrayList<X509CertificateHolder>(chain.getMatches(counterSigner.getSID()));
			if(matches.size() > 0) {
				
				try {
					for(Iterator<?> itMatch = matches.iterator(); itMatch.hasNext();) {
						X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) itMatch.next();
						if(counterSigner.getSID().match(x509CertificateHolder)) {
							certificado = new X509Certificado(x509CertificateHolder.getEncoded());
						}
					}
					dataVerificacao = new Date();
					carimbosStatus = verificarCarimbos(counterSigner);

					statusVerificacao = statusCadeia = verificarCertificado(certificado, this.dataVerificacao);					
					
					statusCertificado = this.statusCadeia == null ? statusCadeia : codigoStatusCertificado(this.statusCadeia.getStatusEntidadeFinal().getStatusCertificado());
					if(statusVerificacao == 1)
						statusVerificacao = statusCertificado;
					
					//Verificar as assinaturas digitais
					try {
						if(!counterSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificado.getX509Certificate().getPublicKey())))
							statusAssinatura = -30129;
					} catch(CMSException ex) {
						excecao = ex;
						if(ex instanceof CMSSignerDigestMismatchException)
							statusAssinatura = -30111;
						else if(ex instanceof CMSVerifierCertificateNotValidException)
							statusAssinatura = -902;
						else
							statusAssinatura = -30128;
					} catch (OperatorCreationException e) {
						excecao = e;
						statusAssinatura = -936;
					}
					
					//Status
					if(statusVerificacao == 1)
						statusVerificacao = statusAssinatura;
					
				} catch (ExcecaoX509 e) {
					statusVerificacao = -30128;
				} catch (IOException e) {
					statusVerificacao = -936;
				}	

				
			} else {
				statusCertificado = -40112;
				statusVerificacao = -40112;
			}
			
			DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado == null ? null : new X509Certificado(certificado), null, null, counterSigner, null);
			dadosAssinatura.setStatusCadeia(statusCadeia);
			dadosAssinatura.setStatusCertificado(statusCertificado);
			dadosAssinatura.setStatusVerificacao(statusVerificacao);
			dadosAssinatura.setStatusAssinatura(statusAssinatura);
			dadosAssinatura.setStatusCarimbo(primeiroErro(carimbosStatus));
			dadosAssinatura.setStatusCarimbos(carimbosStatus);
			dadosAssinatura.setCarimbo(carimbos);
			
			dados[index++] = dadosAssinatura;
			carimbos = new ArrayList<Carimbo>();
		}
		
		
		return dados;
	}
	
	private int verificarCertificado(CMSSignedData signedData, X509Certificate certificate, Date dataVerifidador) {
		
		X509Certificado x509Certificado = new X509Certificado(certificate);
		this.statusCadeia = null;
		
		int statusCadeia = 1;
		
		try {

            Set<X509Certificado> cadeiaCompleta = new HashSet<X509Certificado>();
            cadeiaCompleta.add(x509Certificado);
            verificadorCadeia.setConfiaveis(getConfiaveis());
            cadeiaCompleta.addAll(cadeiaCertificacao(signedData, x509Certificado));
            
            if (!cadeiaCompleta.isEmpty()) {
                List<X509Certificado> cadeia = new ArrayList<X509Certificado>(cadeiaCompleta);
                verificadorCadeia.addCertificados(cadeia);
                //A cadeia em ordem, pois carregarLCRs pareia cada certificado com o seguinte
                try {
                	cadeia = verificadorCadeia.getCadeiaCertificacao(x509Certificado);
                } catch (ExcecaoCadeia e) { }
                List<X509LCR> lcrs = carregarLCRs(signedData, cadeia, dataVerifidador);
                
                if (lcrs != null && !lcrs.isEmpty())
                    verificadorCadeia.addLCRs(lcrs);
                
                StatusCadeia status;
                if (icpBrasil)
                	status = verificadorCadeia.verificarCadeiaICPBrasil(x509Certificado, dataVerifidador);
                else
                	status = verificadorCadeia.verificarCadeia(x509Certificado, dataVerifidador);
                
                this.statusCadeia = status;
                
                StatusCertificado entidadeFinal = null;
                try {
                	statusCadeia = codigoCadeia(status);
				} catch (Exception e) {
                	entidadeFinal = status.getStatusEntidadeFinal();
				}
                
                if(entidadeFinal != null)
                	statusCadeia = codigoStatusCertificado(entidadeFinal.getStatusCertificado());
                
            } else {
            	statusCadeia = -809;
            }
				
		} catch (ExcecaoCertificado e) {
			e.printStackTrace();
            statusCadeia = -840;
		} catch (ExcecaoCadeia e) {
			e.printStackTrace();
            statusCadeia = -809;
		} catch (ExcecaoLCRNaoDefinida e) {
			e.printStackTrace();
            statusCadeia = -711;
		}
		
		return statusCadeia;
	}
	
	/**
	 * Transforma o resultado da cadeia em um código negativo
	 * @param cadeia
	 * @return
	 */
	private int codigoCadeia(StatusCadeia cadeia) {		
		int status = 1;

		try {
			List<StatusCertificado> statusCertificados = cadeia.getStatus();

			if (statusCertificados.size() == 1)
				status = -899;

			for (int i = 0; i < statusCertificados.size() - 1; i++) {
				int codigo = codigoStatusCertificado(statusCertificados.get(i).getStatusCertificado());
				if (codigo != 1)
					return codigo;
			}

		} catch (Exception e) {
			status = -840;
		}

		return status;
	}
	
	/**
	 * Transforma o resultado de um status certificado em um código negativo
	 * @param statusCertificado
	 * @return
	 */
	private int codigoStatusCertificado(StatusCertificadoEnum statusCertificado) {
		int codigo = 1;
		
		switch (statusCertificado) {			
			case CADEIA_CERTIFICACAO_INCOMPLETA:
				codigo = -899;
				break;
			case CADEIA_CERTIFICACAO_INVALIDA:
				codigo = -807;
				break;
			case CERTIFICADO_AINDA_NAO_VALIDO:
				codigo = -902;
				break;
			case CERTIFICADO_ASSINATURA_INVALIDA:
				codigo = -937;
				break;
			case CERTIFICADO_DESANINHADO:
				codigo = -802;
				break;
			case CERTIFICADO_EXPIRADO:
				codigo = -903;
				break;
			case CERTIFICADO_INVALIDO:
				codigo = -936;
				break;
			case CERTIFICADO_NAO_CONFIAVEL:
				codigo = -910;
				break;
			case CERTIFICADO_PROPOSITO_INVALIDO:
				codigo = -905;
				break;
			case CERTIFICADO_REVOGADO:
				codigo = -901;
				break;
			case CERTIFICADO_SEM_CAMPO_ICP_BRASIL:
				
				if(icpBrasil)
					codigo = -904;
				
				break;
			case ESTADO_REVOGACAO_INDEFINIDO:
				codigo = -900;
				break;
			default:
				codigo = 1;
		}
		
		return codigo;
	}
		
	/**
	 * Recuperar os certificados da cadeia a partir da CMS, do repositório (se configurado),
	 * do verificador de cadeia e dos certificados complementares
	 * @param cmsSigner
	 * @param certificado
	 * 		Certificado que iniciará a busca de cadeia de certificação
	 * @return
	 * 		Lista com todos os certificados encontrados
	 */
	private List<X509Certificado> cadeiaCertificacao(CMSSignedData cmsSigner, X509Certificado certificado) {
		
		HashSet<X509Certificado> set = new HashSet<X509Certificado>();
		
		try {			
			set.addAll(SignerUtil.getCadeias(cmsSigner.getEncoded()));
		} catch (Exception e) { }
		
		//Caso esteja indicando a utilização do repositório.
		if(usarRepositorio) {
			try {
				set.addAll(repositorio.getCadeiaCertificacao(certificado));
			} catch (ExcecaoX509Repositorio e) { } 
		}
		
		try {
			set.addAll(verificadorCadeia.getCadeiaCertificacao(certificado));
		} catch (ExcecaoCadeia e) { }
				
		//Certificados extras informados 
		if(this.certificados != null && this.certificados.size() > 0)
			set.addAll(this.certificados);
		
		return new ArrayList<X509Certificado>(set);
	}
	
	private static List<X509Certificado> carregarCertificados(String path) {
		
		List<X509Certificado>listaCertificados = new ArrayList<X509Certificado>();
		
		File folder = new File(path);
		for (final File fileEntry : folder.listFiles()) {

	         if (fileEntry.isFile()) {
	        	 
	        	 try {
	        		 
					X509Certificado x509Certificado = new X509Certificado(fileEntry.getAbsolutePath());
					 if(!x509Certificado.isEntidadeFinal())
						 listaCertificados.add(x509Certificado);
						
				} catch (Throwable e) {}
	         }
		}
	
	    return listaCertificados;
	}

	/**
	 * Métodos privado para carregar uma lista de LCRs que serão utilizadas para
	 * exeuctar a verificação da cadeia de certificação: LCRs baixadas (se configurado),
	 * embutidas na assinatura, informadas pelo usuário e do diretório de LCRs
	 *
	 * @return
	 * 		Lita de LCRs que serão para realizar a verificação
	 */
	private List<X509LCR> carregarLCRs(CMSSignedData cmsSigner, List<X509Certificado> listaCertificados, Date dataVerifidador) {
			
		List<X509LCR> listaLCRs = new ArrayList<X509LCR>();
		
		//Carregar LCRs da internet
		if(baixarLCRs) {
			
			BaixadorDeLCR baixador = getBaixadorLCRs();		
			for(Iterator<X509Certificado> it = listaCertificados.iterator(); it.hasNext();) {
				
				X509Certificado certificado = (X509Certificado) it.next();
				if(!certificado.isAutoAssinado()) {				
					try {
						listaLCRs.add(baixador.baixarLCR(certificado));
					} catch (Exception ex) {
						excecao = ex;
					}
				}
			}
		}
		
		try {
			Collection<X509LCR> listaLCRS = SignerUtil.getLCRs(cmsSigner.getEncoded());
			listaLCRs.addAll(listaLCRS);
		} catch (Exception e) {}
		
		if(lcrs != null && lcrs.size() > 0) {			
			listaLCRs.addAll(lcrs);
		}
		
		//Carregar diretorio LCRs
		if(caminhoLCRs != null) {

			File folder = new File(caminhoLCRs);
			for (final File fileEntry : folder.listFiles()) {

		         if (fileEntry.isFile()) {
		        	 
		        	 try {	        		 
		        		 
		        		 X509LCR lcr = new X509LCR(fileEntry.getAbsolutePath());
		        		 
		        		 for(int i = 1; i < listaCertificados.size(); i++) {
		        			 X509Certificado certificadoFonte = listaCertificados.get(i-1),
						 certificadoEmitido = listaCertificados.get(i);
					 
		        			 if(!certificadoFonte.isAutoAssinado() && lcr.isEmitida(certificadoEmitido)) {
		        				 lcr.isValida(dataVerifidador, certificadoFonte.getDataTermino());
		        				 listaLCRs.add(lcr);
		        				 break;
					 }
		        		 }
				 
				 
				} catch (Throwable e) {}
		         }
			}	
		}
		
		return listaLCRs;
	}
	
	/**
	 * Seta o formato no qual o array de bytes da assinatura está em memória
	 * @param formato Formato do array de bytes
	 * @return
	 * 		Resultado da operação, 1 caso tudo tenha sido configurado corretamente 
	 * 		ou um código negativo caso o formato seja inválido.
	 * @see Formatos válidos {@link #HEXA}, {@link #BASE64} ou {@link #BINARIO}
	 */
	public int setFormatoDadosMemoria(int formato) {
		if((formato != HEXA) && (formato != BASE64) && (formato != BINARIO)) {
			return -30127;
		}
		this.formatoDadosMemoria = formato;
		return 1;
	}
	
	public String getHashDocumentoOriginal(int indice) {
		try {
			return SignerUtil.toHexString(((DadosAssinatura)dadosAssinaturas.get(indice)).getHashDocumento());
		} catch (Exception e) {
			excecao = e;
		}
		return "";
	}

	public int verifiqueAssinaturaMemDetached(String hashDocumento, byte[] assinatura) {
		assinaturaCompleta = null;
		excecao = null;
		try {
			String algoritmoDigest = "";

			try {
				algoritmoDigest = SignerUtil.getAlgoritmoHashUtilizado(hashDocumento.getBytes());
			} catch (Exception e) {
				excecao = e;
				return -30124;
			}

			this.dadosAssinaturas = new ArrayList<DadosAssinatura>();

			switch (formatoDadosMemoria) {
			case 0:
				assinatura = Hex.decode(new String(assinatura));
				break;
			case 1:
				assinatura = Base64.decode(assinatura);
			}

			byte[] bytesConteudo = Hex.decode(hashDocumento);

			HashMap<String, byte[]> digestConteudo = new HashMap<String, byte[]>();
			digestConteudo.put(algoritmoDigest, bytesConteudo);

			CMSSignedData signedData = new CMSSignedData(digestConteudo, assinatura);

			int status = verificarAssinaturas(signedData);
			if (status < 0) {
				return status;
			}

			this.assinaturaCompleta = Arrays.clone(assinatura);
		} catch (CMSException ex) {
			excecao = ex;
			return -30128;
		} catch (IllegalArgumentException ex) {
			excecao = ex;
			return -30120;
		} catch (ArrayIndexOutOfBoundsException ex) {
			excecao = ex;
			return -30120;
		} catch (NullPointerException ex) {
			excecao = ex;
			return -30120;
		}

		return 1;
	}

	public int verifiqueCompletaAssinaturaMemDetached(String hashDocumento, byte[] assinatura) {
		int status = verifiqueAssinaturaMemDetached(hashDocumento, assinatura);
		try {
			byte[] assinaturaBinaria = formatoDadosMemoria == HEXA ? Hex.decode(new String(assinatura)) : formatoDadosMemoria == BASE64 ? Base64.decode(assinatura) : assinatura;
			List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
			
			for (int i = 0; i < getCountAssinaturas(); i++) {
				X509Certificado certificado = getCertificado(i);				
				cadeia.addAll(verificadorCadeia.getCadeiaCertificacao(certificado));
			}
			assinaturaCompleta = SignerUtil.addCadeiaCertificacaoLCR(assinaturaBinaria, cadeia, getLCRsComplementares());
		} catch (Exception e) {
			excecao = e;
			return -104;
		}
		return status;
	}

	/**
	 * Array de bytes da assinatura completa
	 * @see {@link #extrairDocumento()}
	 * @return
	 */
	public byte[] getAssinaturaCompleta(){
		return assinaturaCompleta;
	}
	
	/**
	 * Recupera o repositório de certificados
	 * @return
	 */
	public IRepositorio getRepositorio() {
		return repositorio;
	}
	
	/**
	 * Seta um repositório de certificados utilizados para completar a cadeia de certificação do certificado
	 * @param repositorio Repositório de certificados
	 * @see {@link IRepositorio}
	 */
	public void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
		usarRepositorio = true;
	}
	
	/**
	 * Indica se o verificador está configurado para baixar as LCRs automaticamente se necessário
	 * @return
	 */
	public boolean isBaixarCRL() {
		return baixarLCRs;
	}
	
	/**
	 * Indica se o verificador está configurado para baixar as LCRs automaticamente se necessário
	 * @return
	 */
	public boolean isBaixarLCRs() {
		return baixarLCRs;
	}
	
	/**
	 * Seta se o verificador deve baixar as LCRs automaticamente se necessário
	 * @param baixar
	 */
	public void setBaixarCRL(boolean baixar) {
		this.baixarLCRs = baixar;
	}
	
	/**
	 * Seta se o verificador deve baixar as LCRs automaticamente se necessário
	 * @param baixar
	 */
	public void setBaixarLCRs(boolean baixar) {
		this.baixarLCRs = baixar;
	}
	
	/**
	 * Recuperar as raízes cadastradas como confiaveis utilizadas para validar o certificado
	 * @return
	 */
	public String[] getRaizesConfiaveis() {
		return getConfiaveis();
	}
	
	/**
	 * Recupera a lista de certificados cadastrados como confiável ou raiz
	 * @return
	 */
	public String[] getConfiaveis() {
		
		if(raizesConfiaveis == null) {
			raizesConfiaveis = ConfiguracaoBase.getHashesCertificadosConfiaveisAsArray();
		}
		
		return raizesConfiaveis;
	}
	
	/**
	 * Recupera a lista de certificados complementares definida pelo usuário
	 * @return
	 */
	public List<X509Certificado> getCertificados() {
		return certificados;
	}
	
	/**
	 * Recupera a lista de LCRs definida pelo usuário
	 * @return
	 */
	public List<X509LCR> getLCRs() {
		return lcrs;
	}
	
	private List<X509LCR> getLCRsComplementares() {
		if(lcrsComplementares == null) 
			lcrsComplementares = new ArrayList<X509LCR>();
		return lcrsComplementares;
	}

	/**
	 * Seta os certificados raizes ou confiáveis
	 * @param raizesConfiaveis
	 */
	public void setRaizesConfiaveis(String[] raizesConfiaveis) {
		setConfiaveis(raizesConfiaveis);
	}
	
	/**
	 * Seta os certificados raizes ou confiáveis
	 * @param raizesConfiaveis
	 */
	public void setConfiaveis(String[] raizesConfiaveis) {
		this.raizesConfiaveis = raizesConfiaveis;
	}
	
	/**
	 * Seta a lista de certificados que serão considerados como confiáveis ou raiz, para validar a cadeia do certificado
	 * @param certificados
	 */
	public void setConfiaveis(List<X509Certificado>certificados) {
		
		if(certificados != null && certificados.size() > 0) {
			String[] raizesConfiaveis = new String[certificados.size()];
			for(int i = 0; i < certificados.size(); i++) {
				raizesConfiaveis[i] = (certificados.get(i)).getHashCertificadoString();
			}
			
			setConfiaveis(raizesConfiaveis);
		}
		
	}
	
	/**
	 * Recuperar a última exceção ocorrida durante a verificação
	 * @return 
	 * 		Erro ocorrido durante a verificação ou extração
	 */
	public Exception getExcecao() {
		return excecao;
	}

	/**
	 * Seta o baixador de LCRs e ativa o download automático de LCRs
	 * @param baixadorLCRs
	 */
	public void setBaixadorLCRs(BaixadorDeLCR baixadorLCRs) {
		this.baixadorLCRs = baixadorLCRs;
		setBaixarLCRs(true);
	}
	
	/**
	 * Recupera o baixador de LCRs, criando um com cache em arquivo caso não tenha sido definido
	 * @return
	 */
	public BaixadorDeLCR getBaixadorLCRs() {
		if(baixadorLCRs == null) {
			baixadorLCRs = new BaixadorDeLCR(new CacheX509LCREmArquivo());
		}
		return baixadorLCRs;
	}
	
	/**
	 * Indica se os certificados válidos devem ser certificados da ICP-Brasil
	 * @return
	 */
	public boolean isIcpBrasil() {
		return icpBrasil;
	}
	
	/**
	 * Seta se os certificados válidos devem ser certificados da ICP-Brasil ou não
	 * @param icpBrasil
	 */
	public void setIcpBrasil(boolean icpBrasil) {
		this.icpBrasil = icpBrasil;
	}
	
	private static Date agora(){
		return new Date();
	}
	
	private static Set<String> algoritmosDigest(CMSSignedData pkcs7DSS) {	
		 Set<String> algortimos = new HashSet<>();
		 for(SignerInformation signer : (Collection<SignerInformation>) (Collection) pkcs7DSS.getSignerInfos().getSigners()) {
			 algortimos.add(signer.getDigestAlgOID()); 
		 } 

		return algortimos;
	}
	
	/**
	 * Executar a verificação da assinatura do arquivo
	 * @param documento Arquivo a ser verificado
	 * @return Código de erro caso a assinatura seja inválida ou 1 caso seja valida
	 * @throws ExcecaoSigner 
	 */
	public int verificar(InputStream documento) throws ExcecaoSigner {
		return verificarStreams(documento, null);
	}
	
	/**
	 * 
	 * Realiza a verificação da assinatura com o documento e conteúdo definido pelo usuário
	 * @param InputStream da assinatura
	 * @param InputStream do documento
	 * @return Código de erro caso a assinatura seja inválida ou 1 caso seja valida
	 * @throws ExcecaoSigner 
	 */
	public int verificar(InputStream documento, InputStream conteudo) throws ExcecaoSigner {
		return verificarStreams(documento, conteudo);
	}
	
	private int verificarStreams(InputStream stream, InputStream inputConteudo) throws ExcecaoSigner {	
		if(dadosAssinaturas == null)
		dadosAssinaturas = new ArrayList<>();
		if(arquivoHandler != null)
		arquivoHandler.closeQuietly();
		if(algoritmosHash == null)
		algoritmosHash = new HashSet<>();
		
		if(signerInformations == null)
			signerInformations = new ArrayList<>();
		
		//Limpar dados de execucoes anteriores
		signerInformations.clear();		
		algoritmosHash.clear();
		dadosAssinaturas.clear();
		getLCRsComplementares().clear();
		getCertificadosCadeia().clear();
		assinaturaCompleta = null;
		
		int status = 1;
		this.carimbos = new ArrayList<Carimbo>();	
		dadosAssinaturas = new ArrayList<DadosAssinatura>();
		
		try {
			CMSSignedDataParser parser = new CMSSignedDataParser(stream);
			arquivoHandler = null;
			
			try {				
				 arquivoHandler = SignerUtil.getFileHandler(parser.getSignedContent().getContentStream());
			} catch (NullPointerException e) {
				
				if(inputConteudo == null)
					status = -30123;
				else {

					if(stream instanceof FileInputStream)
						stream = new ResetFileInputStream((FileInputStream)stream);
					
					if(!stream.markSupported())
						throw new IOException("O InputStream de entrada não suporta o metodo de reset");
					
					stream.reset();
					
					
					arquivoHandler = SignerUtil.getFileHandler(inputConteudo);
					parser = new CMSSignedDataParser(new CMSTypedStream(arquivoHandler.getInputStream()), stream);
					parser.getSignedContent().drain();
				}
			}
			
			Collection extracoes = parser.getCertificates().getMatches(null);
			Collection fontes = parser.getCRLs().getMatches(null);
			
			//Carregar certificados e LCRs
			verificadorCadeia.addCertificados(new ArrayList<>(SignerUtil.convertX509CertificateHolderToX509Certificado(extracoes)));
			if(!fontes.isEmpty())
				verificadorCadeia.addLCRs(new ArrayList<>(SignerUtil.convertX509CRLHolderToX509LCR(fontes)));
			
            // Verificar as assinaturas em suas grupos (informações)
			for (SignerInformation signerInformation : (Collection<SignerInformation>) (Collection) parser.getSignerInfos().getSigners()) {
				signerInformations.add(signerInformation);
				String descricao = extrairDescricao(signerInformation);
				String nomeArquivo = extrairNomeArquivo(signerInformation);
								
				//Recuperar o certificado usado para assinar
				X509Certificado x509Certificado = null;
				for (Iterator<?> it = extracoes.iterator(); it.hasNext();) {
					
					X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) it.next();
					if(signerInformation.getSID().match(x509CertificateHolder)) {
						x509Certificado = new X509Certificado(x509CertificateHolder.getEncoded());;
						break;
					}
				}
				
				//Carimbos
				this.carimbos = new ArrayList<Carimbo>();
				int carimbosStatus[] = verificarCarimbos(signerInformation);
				List<Carimbo> carimbos2 = carimbos;
				int statusCarimbo = primeiroErro(carimbosStatus);
				
				// -50105: assinatura sem carimbo de tempo
				if(status == 1 && statusCarimbo != -50105 )
					status = statusCarimbo;
				
				//Certificados
				int statusCadeia = verificarCertificado(x509Certificado, dataVerificacao);
				if(status == 1)
					status = statusCadeia;
				
				int statusCertificado;
				try {
					 statusCertificado = codigoStatusCertificado(this.statusCadeia.getStatusEntidadeFinal().getStatusCertificado());
				} catch (Exception e) {
					 statusCertificado = statusCadeia;
				}
				
				if(status == 1)
					status = statusCertificado;
				
				//Contra assinaturas
				DadosAssinatura[] contraAssinaturas = null;
				contraAssinaturas = verificarContraAssinaturas(signerInformation, new JcaCertStore(extracoes));

				//Assinatura
				int statusAssinatura = verificarAssinatura(signerInformation, x509Certificado.getX509Certificate());
				
				FileHandlerOutputStream fos = new FileHandlerOutputStream();
				IOUtils.copyLarge(arquivoHandler.getInputStream(), fos);

				String oid = signerInformation.getDigestAlgOID();
				
				AlgoritmoHash algoritmoHash = null;
				if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
					algoritmoHash = AlgoritmoHash.SHA1;
				} else if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA256)){
					algoritmoHash = AlgoritmoHash.SHA256;
				} else if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA512)){
					algoritmoHash = AlgoritmoHash.SHA512;
				}
				
				AlgoritmoHash algoritmoHashFinal = algoritmoHash;
				this.algoritmosHash.add(algoritmoHashFinal);
				
				byte [] algoritmo = X509Util.calcularHash(algoritmoHashFinal, fos.getInputStream());

				//Buffer de transferencia
				fos.getInputStream().close();
				fos.closeQuietly();
				
				//Fechar o conteúdo temporário
				arquivoHandler.getInputStream().close();
				arquivoHandler.closeQuietly();
				
				Arrays.areEqual(algoritmo, Hex.decode(signerInformation.getSignedAttributes().get(new DERObjectIdentifier(CMSAttributes.messageDigest.toString())).getAttrValues().getObjectAt(0).toString().substring(1)));
				
				if(status == 1)
					status = statusAssinatura;
				
				//Dados da assinatura
				DadosAssinatura dadosAssinatura = new DadosAssinatura(x509Certificado, 
																	nomeArquivo,  
																	descricao, 
																	signerInformation, 
																	algoritmo);
				dadosAssinatura.setStatusCadeia(statusCadeia);
				dadosAssinatura.setStatusCertificado(statusCertificado);
				dadosAssinatura.setStatusVerificacao(status);
				dadosAssinatura.setStatusCarimbo(statusCarimbo);
				dadosAssinatura.setStatusCarimbos(carimbosStatus);
				dadosAssinatura.setStatusAssinatura(statusAssinatura);
				dadosAssinatura.setCarimbo(carimbos2);
				dadosAssinatura.setStatusContraAssinatura(contraAssinaturas);
				this.dadosAssinaturas.add(dadosAssinatura);
			}
        } catch (CMSException e) {
        	status = -30123;        	
        	excecao = e;
        } catch (IOException e) {
        	status = -30123;        	
        	excecao = e;
		} catch (ExcecaoCadeia e) {
			status = -899;
			excecao = e;
		} catch (ExcecaoLCRNaoDefinida e) {
			status = -711;
			excecao = e;
		} catch (ExcecaoLCRInvalida e) {
			status = -40135;
			excecao = e;
		} catch (ExcecaoX509 e) {
			status = -30129;
			excecao = e;
		} catch (CertificateEncodingException e) {
			status = -840;
			excecao = e;
		} catch(NullPointerException e) {
			throw new ExcecaoSigner("O documento de entrada não esta válido, verifique se é uma assinatura attached", e);
		} catch(IllegalStateException e) {
			throw new ExcecaoCMS("O documento de entrada não esta válido", new CMSException("O documento de entrada não esta válido", e));
		}
		
		return status;
	}
	
	private void limparEstado() {
		if(dadosAssinaturas == null)
			dadosAssinaturas = new ArrayList<>();
		if(arquivoHandler != null)
			arquivoHandler.closeQuietly();
		if(algoritmosHash == null)
			algoritmosHash = new HashSet<>();
		if(signerInformations == null)
			signerInformations = new ArrayList<>();
		signerInformations.clear();
		algoritmosHash.clear();
		dadosAssinaturas.clear();
		getLCRsComplementares().clear();
		getCertificadosCadeia().clear();
		assinaturaCompleta = null;
	}
	
	private static int primeiroErro(int[] carimbos){
		
		int erro = 1;
		
		for(int carimbo : carimbos) {
			if(carimbo != 1) {
				erro = carimbo;
				break;
			}
		}
		
		return erro;
	}
	
	private int verificarAssinatura(SignerInformation signerInformation, X509Certificate x509Certificate) {
		
		int statusAssinatura = 1;
		
		//Verificar as assinaturas digitais
		try {
			
			if(!signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(x509Certificate.getPublicKey())))
				statusAssinatura = -30129;			
		} 
		catch(CMSException ex) {

			excecao = ex;			
			if(ex instanceof CMSSignerDigestMismatchException)
				statusAssinatura = -30111;
			else
				statusAssinatura = -30128;
				
		} catch (OperatorCreationException e) {
			excecao = e;
			statusAssinatura = -936;
			e.printStackTrace();
		}
		
		return statusAssinatura;
	}
	
	private int verificarCertificado(X509Certificado x509Certificado, Date dataVerificador) {
		
		int statusCadeia = 1;
		this.statusCadeia = null;
		
		try {

            Set<X509Certificado> cadeiaCompleta = new LinkedHashSet<X509Certificado>();
            cadeiaCompleta.add(x509Certificado);
            verificadorCadeia.setConfiaveis(getConfiaveis());
            
			//Adicionar certificados do repositório
			if(usarRepositorio) {
				try {
					verificadorCadeia.addCertificados(repositorio.getCadeiaCertificacao(x509Certificado));
					
				} catch (ExcecaoX509Repositorio e) {
				} catch (ExcecaoCadeia e) {
				}
			}
			
            if(x509Certificado != null && !cadeiaCompleta.isEmpty()) {
            	
            	cadeiaCompleta.addAll(verificadorCadeia.getCadeiaCertificacao(x509Certificado));
                List<X509LCR> lcrs = carregarLCRs(null, new ArrayList<X509Certificado>(cadeiaCompleta), dataVerificador);
                
                if (lcrs != null && !lcrs.isEmpty())
                    verificadorCadeia.addLCRs(lcrs);
                
                getCertificadosCadeia().addAll(cadeiaCompleta);
                getLCRsComplementares().addAll(lcrs);
	                
	            StatusCadeia status;
	            if (icpBrasil)
	            	status = verificadorCadeia.verificarCadeiaICPBrasil(x509Certificado, dataVerificador);
	            else
	            	status = verificadorCadeia.verificarCadeia(x509Certificado, dataVerificador);
                
                this.statusCadeia = status;
                
                StatusCertificado entidadeFinal = null;
                try {
                	statusCadeia = codigoCadeia(status);
				} catch (Exception e) {
                	entidadeFinal = status.getStatusEntidadeFinal();
				}
                
                if(entidadeFinal != null)
                	statusCadeia = codigoStatusCertificado(entidadeFinal.getStatusCertificado());
                
            } else {
            	statusCadeia = -809;
            }
		} catch (ExcecaoCertificado e) {
			e.printStackTrace();
            statusCadeia = -840;
		} catch (ExcecaoCadeia e) {
			e.printStackTrace();
            statusCadeia = -809;
		} catch (ExcecaoLCRNaoDefinida e) {
			e.printStackTrace();
            statusCadeia = -711;
		}
    	
		return statusCadeia;
	}
	
	private List<X509Certificado> getCertificadosCadeia() {
		if(certificadosCadeia == null)
			certificadosCadeia = new ArrayList<>();
		return certificadosCadeia;
	}
	
	private int[] verificarCarimbos(SignerInformation signerInformation) throws ExcecaoCarimboInvalido {
		
		AttributeTable unsigned = signerInformation.getUnsignedAttributes();
		dataVerificacao = new Date();
		int[] status = new int[]{-50105};
		
		if (unsigned != null) {

			ASN1EncodableVector vectorCarimbo = unsigned.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			
			if(vectorCarimbo != null && vectorCarimbo.size() > 0) {
				
				//Validar todos antes 
				status = new int[vectorCarimbo.size()];
				
				try {

					List<Carimbo> carimbos = listarCarimbos(vectorCarimbo); //Colocar todos os carimbos da cadeia em uma lista
					X509Certificado x509Certificado = carimbos.get(vectorCarimbo.size() - 1).getCertificado();

					this.carimbos = carimbos;
					for (int i = vectorCarimbo.size() - 1; i >= 0; i--) {
						
						Carimbo carimbo = (Carimbo) carimbos.get(i);
						status[i] = 1;
						if(carimbo.verificaAssinatura()) {

							Date data = carimbo.getDataCarimbo();
							if(data.before(x509Certificado.getDataTermino()) && data.after(x509Certificado.getDataInicio())) {

								//Validar o certificado que assinou o carimbo
								verificarCertificado(carimbo.getCertificado(), dataVerificacao);							
								try {

									int statusCarimbo = codigoStatusCertificado(this.statusCadeia.getStatusEntidadeFinal().getStatusCertificado());
									//Status
									if(status[i] == 1)
										status[i] = statusCarimbo;
									
								} catch (Exception e) {
									if(status[i] == 1)
										status[i] = -840;
								}
								
								
								//Utilizar a data do carimbo para fazer a validação da cadeia do proximo carimbo
								dataVerificacao = data;

								//Comparar as assinaturas
								byte[] algoritmo = carimbo.getTSTInfo().getHash();
								byte[] calculado = X509Util.calcularHash(carimbo.getTSTInfo().getAlgoritmoHash(), signerInformation.getSignature());
								
								if(!Arrays.areEqual(algoritmo, calculado)) {
									status[i] = -50109;
									dataVerificacao = new Date();
								}
								
							} else {
								status[i] = -50110;
							}
						}
						else 
							status[i] = -50108;

						x509Certificado = carimbo.getCertificado();
					}
					
				} catch (Exception e) {
					status[0] = -50106;
				}
			} else
				status[0] = -50105;
		} else
			status[0] = -50105;
		
		return status;
	}
	
	private static List<Carimbo> listarCarimbos(ASN1EncodableVector vectorCarimbo) throws ExcecaoCarimboInvalido{
		
		List<Carimbo> carimbos = new ArrayList<Carimbo>();
		for(int i = 0; i < vectorCarimbo.size(); i++)
			carimbos.add(Carimbo.getInstance((Attribute)vectorCarimbo.get(i)));

		
		Collections.sort(carimbos);		
		return carimbos;
	}
	
	private static AlgoritmoHash algoritmoHash(String oid) {
		AlgoritmoHash algoritmoHash = null;
		if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
			algoritmoHash = AlgoritmoHash.SHA1;
		} else if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA256)){
			algoritmoHash = AlgoritmoHash.SHA256;
		} else if(oid.equals(CMSSignedDataGenerator.DIGEST_SHA512)){
			algoritmoHash = AlgoritmoHash.SHA512;
		}
		
		return algoritmoHash;
	}
	
	/**
	 * Clonar instancia de verificador. Repassando para o novo objeto todos os atributos relevantes do antigo.<br>
	 * Isso quer dizer que a entidade não é clonada, mas sim a possibilidade de seguir a execução da verificação da anterior
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{	
		SignatureVerifierCMS clone = new SignatureVerifierCMS();
		//Atributos de execucao
		clone.assinaturaCompleta = this.assinaturaCompleta;
		clone.baixadorLCRs = this.baixadorLCRs;
		clone.baixarLCRs = this.baixarLCRs;
		clone.caminhoLCRs = this.caminhoLCRs;
		clone.carimbos = this.carimbos;
		clone.usarRepositorio = this.usarRepositorio;
		clone.certificados = this.certificados;
		clone.raizesConfiaveis = this.raizesConfiaveis;
		clone.dadosAssinaturas = this.dadosAssinaturas;
		clone.dataVerificacao = this.dataVerificacao;
		clone.excecao = this.excecao;
		clone.formatoDadosMemoria = this.formatoDadosMemoria;
		clone.icpBrasil = this.icpBrasil;
		clone.lcrsComplementares = this.lcrsComplementares;
		clone.lcrs = this.lcrs;
		clone.repositorio = this.repositorio;
		clone.statusCadeia = this.statusCadeia;
		clone.verificadorCadeia = this.verificadorCadeia;
		return clone;
	}
	
	/**
	 * Retornar todos os dados relativos a verificação da assinatura
	 * @return
	 */
	public List<DadosAssinatura> getStatusDaAssinatura(){
		return dadosAssinaturas;
	};
	
	/**
	 * Verificar a assinatura antes de completar caso a verificação retorne erro será gerado uma exceção
	 * @param assinatura
	 * @param carimbador
	 * @return
	 * @throws ExcecaoSigner 
	 * @throws IOException 
	 */
	public InputStream verificarComplentar(InputStream assinatura, PDDE carimbador) throws ExcecaoSigner, IOException {
		try {
			
			int resultado = verificar(assinatura, null);
			if(resultado != 1) {
				throw new ExcecaoCMS("Não possível completar a assinatura devido ao erro de verificação: " + resultado);
			}
			
			Collection listaSignInfo = new ArrayList<>();
			if(carimbador != null) {
				for(SignerInformation signerInfo : signerInformations) {
					listaSignInfo.add(SignerUtil.carimbaSignerInfo(signerInfo.toASN1Structure(), carimbador));
				}
			} else
			listaSignInfo.addAll(SignerUtil.convertSignerInformationToSignerInfo(signerInformations));
			
			CmsSignedData gerador = new CmsSignedData(algoritmosHash, certificadosCadeia, lcrsComplementares, listaSignInfo, arquivoHandler);
			return gerador.openStream();
			
		} catch (CertificateEncodingException e) {
			throw new ExcecaoCMS(e);
		} catch (CRLException e) {
			throw new ExcecaoCMS(e);
		}	
	}
}
