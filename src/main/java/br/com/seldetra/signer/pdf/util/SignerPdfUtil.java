package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoNaoAssinado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoLendoArquivoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoParserDocumentoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoSignerPDFSDK;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.EmissorSerial;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

public class SignerPdfUtil {

	/**
	 * Construtor privado
	 */
	private SignerPdfUtil() {
		super();
	}

	/**
	 * Detecta o tamanho de um documento PDF
	 * 
	 * @param arquivoPDF - Path onde estpa o arquivo PDF.
	 * @param pagina - Página
	 * @return - Vetor de tamanho x e y respectivamente.
	 * @throws ExcecaoParserDocumentoPDF - Erro no parser do documento.
	 * @throws IOException 
	 */
	public static float[] getDimensoesDocumentoPDF(String arquivoPDF, int pagina) throws ExcecaoParserDocumentoPDF, IOException {
		if(arquivoPDF == null) {
			throw new ExcecaoParserDocumentoPDF("Arquivo PDF não pode ser null!");
		}
		if("".equals(arquivoPDF.trim())) {
			throw new ExcecaoParserDocumentoPDF("Arquivo PDF não pode ser vazio!");
		}
		PdfReader reader = new PdfReader(arquivoPDF);
		return getDimensoesDocumentoPDF(reader, pagina);
	}
	
	/**
	 * Detecta o tamanho de um documento PDF
	 * 
	 * @param arquivoPDF - Conteúdo do arquivo PDF.
	 * @param pagina - Página
	 * @return - Vetor de tamanho x e y respectivamente.
	 * @throws ExcecaoParserDocumentoPDF - Erro no parser do documento.
	 * @throws IOException 
	 */
	public static float[] getDimensoesDocumentoPDF(byte[] arquivoPDF, int pagina) throws ExcecaoParserDocumentoPDF, IOException {
		if(arquivoPDF == null)
			throw new ExcecaoParserDocumentoPDF("Arquivo PDF não pode ser null!");
		PdfReader reader = new PdfReader(arquivoPDF);
		return getDimensoesDocumentoPDF(reader, pagina);
	}
	
	/**
	 * Detecta o tamanho de um documento PDF
	 * 
	 * @param reader - Leitor
	 * @param pagina - Página
	 * @return - Vetor de tamanho x e y respectivamente.
	 * @throws ExcecaoParserDocumentoPDF - Erro no parser do documento.
	 */
	public static float[] getDimensoesDocumentoPDF(PdfReader reader, int pagina) throws ExcecaoParserDocumentoPDF {
		float[] retorno = new float[2];
		if (pagina < 1 || reader == null || pagina > reader.getNumberOfPages()) {
			throw new ExcecaoParserDocumentoPDF("Número de página fornecido não é válido!");
		}
		Rectangle tamanhoPagina = reader.getPageSize(pagina);
		retorno[0] = tamanhoPagina.getWidth();
		retorno[1] = tamanhoPagina.getHeight();
		return retorno;
	}

	/**
	 * Calcula a posição da imagem a partir das dimensões do PDF e o tamanho da imagem e posição.
	 * 
	 * @param documentoAltura - Altura do documento
	 * @param documentoLargura - Largura do documento
	 * @param imagemLargura - Largura da imagem
	 * @param imagemAltura - Altura da imagem
	 * @param posicao - Posição da imagem no documento
	 * @return  - Dimensões em contrário com 'x' e 'y' de posição e 'largura' e 'altura' em 'width' e 'height' respectivamente.
	 */
	public static java.awt.Rectangle calcularPosicaoImagem(float documentoAltura, float documentoLargura, int imagemLargura, int imagemAltura, 
												  PosicaoImagem posicao) {
		int bordaSuperior = 0; 
		int bordaDireita = 0;
		int bordaInferior= 0;
		int bordaEsquerda = 0;
		
		return calcularPosicaoImagem(documentoAltura, documentoLargura, imagemLargura, imagemAltura, posicao, 
				 bordaSuperior, 
				 bordaDireita, 
				 bordaInferior,
				 bordaEsquerda);
	}

	/**
	 * Calcula a posição da imagem a partir das dimensões do PDF e o tamanho da imagem e posição.
	 * 
	 * @param documentoAltura - Altura do documento
	 * @param documentoLargura - Largura do documento
	 * @param imagemLargura - Largura da imagem
	 * @param imagemAltura - Altura da imagem
	 * @param posicao - Posição da imagem no documento
	 * @param bordaSuperior - Dimensão da borda superior
	 * @param bordaDireita - Dimensão da borda direita
	 * @param bordaInferior - Dimensão da borda inferior
	 * @param bordaEsquerda - Dimensão da borda esquerda
	 * @return  - Dimensões em contrário com 'x' e 'y' de posição e 'largura' e 'altura' em 'width' e 'height' respectivamente.
	 */
	public static java.awt.Rectangle calcularPosicaoImagem(float documentoAltura, float documentoLargura, int imagemLargura, int imagemAltura, 
												  PosicaoImagem posicao,
												  int bordaSuperior, int bordaDireita, int bordaInferior, int bordaEsquerda) {	
		int imageRetanguloX0 = bordaEsquerda,		imageRetanguloY0 = bordaInferior, 	
				imageRetanguloX1 = imagemLargura,   imageRetanguloY1 = imagemAltura;
		if (posicao != null) {
			switch (posicao) {
			case SUPERIOR_ESQUERDO:
				imageRetanguloY0 = (int) ( documentoAltura - (bordaSuperior + imageRetanguloY1) );
				break;
			case SUPERIOR_DIREITO:
				imageRetanguloX0 = (int) (documentoLargura - (bordaDireita + imageRetanguloX1 ) );
				imageRetanguloY0 = (int) (documentoAltura - (bordaSuperior + imageRetanguloY1 ) );
				break;
			case INFERIOR_DIREITO:
				imageRetanguloX0 = (int) (documentoLargura - (bordaDireita + imageRetanguloX1 ) );
				break;
			default:
				break;
			}
		}
		return new java.awt.Rectangle(imageRetanguloX0, imageRetanguloY0, imageRetanguloX0+imageRetanguloX1, imageRetanguloY0+imageRetanguloY1);
	}

	/**
	 * Extrai a lista de certificados assinaturas contidos no backgroud do PDF.
	 * 
	 * @param arquivo - Arquivo a ser verificado path.
	 * @return - Lista de certificados encontrado.
	 * @throws IOException - Erro de IO
	 * @throws ExcecaoLendoArquivoPDF - Erro ao ler o arquivo PDF.
	 * @throws ExcecaoArquivoVazio - Erro se o arquivo esta vazio.
	 * @throws ExcecaoArquivoNaoAssinado - Erro se o arquivo não esta assinado.
	 */
	public static Set<X509Certificado> extrairCertificadosAssinantes(String arquivo) throws IOException, ExcecaoLendoArquivoPDF, ExcecaoArquivoVazio, ExcecaoArquivoNaoAssinado {
		if (arquivo == null) {
			throw new ExcecaoArquivoVazio();
		}
		PdfReader leitorPDF = new PdfReader(arquivo);
		return extrairCertificadosAssinantes(leitorPDF);
	}
	
	/**
	 * Extrai a lista de certificados assinaturas contidos no backgroud do PDF.
	 * 
	 * @param arquivo - Arquivo a ser verificado em byte[].
	 * @return - Lista de certificados encontrado.
	 * @throws IOException - Erro de IO
	 * @throws ExcecaoLendoArquivoPDF - Erro ao ler o arquivo PDF.
	 * @throws ExcecaoArquivoVazio - Erro se o arquivo esta vazio.
	 * @throws ExcecaoArquivoNaoAssinado - Erro se o arquivo não esta assinado.
	 */
	public static Set<X509Certificado> extrairCertificadosAssinantes(byte[] arquivo) throws IOException, ExcecaoLendoArquivoPDF, ExcecaoArquivoVazio, ExcecaoArquivoNaoAssinado {
		if (arquivo == null) {
			throw new ExcecaoArquivoVazio();
		}
		PdfReader leitorPDF = new PdfReader(arquivo);
		return extrairCertificadosAssinantes(leitorPDF);
	}
	
	/**
	 * Retorna os emissores e as datas das assinaturas de um documento.
	 * 
	 * @param arquivo - O arquivo que se deseja pegar.
	 * @return - Emissor e datas das assinturas, sendo so aceito o certificado de entidade final.
	 * @throws ExcecaoSignerPDFSDK
	 * @throws IOException
	 */
	public static Map<EmissorSerial, List<Date>> getEmissoresDatas(String arquivo) throws ExcecaoSignerPDFSDK, IOException {
		if (arquivo == null) {
			throw new ExcecaoArquivoVazio();
		}
		PdfReader leitorPDF = new PdfReader(arquivo);
		return getEmissoresDatas(leitorPDF);
	}

	/**
	 * Retorna os emissores e as datas das assinaturas de um documento.
	 * 
	 * @param arquivo - O arquivo que se deseja pegar na forma de byte[].
	 * @return - Emissor e datas das assinturas, sendo so aceito o certificado de entidade final.
	 * @throws ExcecaoSignerPDFSDK
	 * @throws IOException
	 */
	public static Map<EmissorSerial, List<Date>> getEmissoresDatas(byte[] arquivo) throws ExcecaoSignerPDFSDK, IOException {
		if (arquivo == null) {
			throw new ExcecaoArquivoVazio();
		}
		PdfReader leitorPDF = new PdfReader(arquivo);
		return getEmissoresDatas(leitorPDF);
	}

	/**
	 * Retorna os emissores e as datas das assinaturas de um documento.
	 * 
	 * @param leitorPDF - Leitor do arquivo PDF.
	 * @return - Emissor e datas das assinturas, sendo so aceito o certificado de entidade final.
	 */
	public static Map<EmissorSerial, List<Date>> getEmissoresDatas(PdfReader leitorPDF) throws ExcecaoSignerPDFSDK {
		Map<EmissorSerial, List<Date>> retorno = new HashMap<>();
		AcroFields fields = leitorPDF.getAcroFields();
		ArrayList<String> listaNomes = fields.getSignatureNames();
		if (listaNomes.size() == 0) {
			throw new ExcecaoArquivoNaoAssinado();
		}
		for (Iterator iterator = listaNomes.iterator(); iterator.hasNext();) {
			try {
				String nomeCampo = (String) iterator.next();
				PdfDictionary dic = fields.getSignatureDictionary(nomeCampo);
				PdfString conteudo = (PdfString) PdfReader.getPdfObject(dic.get(PdfName.CONTENTS)); 
				CMSSignedData data;
				data = new CMSSignedData(conteudo.getBytes());
				Store certs = data.getCertificates();
				Collection certos = certs.getMatches(null);
				for (Iterator iterator2 = certos.iterator(); iterator2.hasNext();) {
					X509CertificateHolder ch = (X509CertificateHolder) iterator2.next();
					try {
						X509Certificado cc = new X509Certificado(ch.getEncoded());
						if (cc.isEntidadeFinal()) {
							atualizarMapa(retorno, new Date(), cc);
						}
					} catch (Exception e) {
						// Só pegamos os necessarios
					}
				}
				SignerInformationStore sis = data.getSignerInfos();
				Collection signerColl = sis.getSigners();
				if (signerColl != null) {
					Iterator signerIt = signerColl.iterator();
					if (signerIt != null) {
						while (signerIt.hasNext()) {
							SignerInformation sinfo = (SignerInformation) signerIt.next();
							AttributeTable atTable = sinfo .getUnsignedAttributes();
							if (atTable != null) {
								Attribute atTimeStamp = atTable .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
								if (atTimeStamp != null) {
									try {
										DERSet derset = (DERSet) atTimeStamp.getAttrValues();
										DERSequence seq = (DERSequence) derset .getObjectAt(0);
										ASN1InputStream asn1 = new ASN1InputStream(seq.getEncoded());
										CMSSignedData sd = new CMSSignedData(asn1);
										Carimbo carimbo = new Carimbo(sd.getEncoded());
										X509Certificado certificadoCarimbadora = carimbo.getCertificado();
										atualizarMapa(retorno, carimbo.getDataCarimbo(), certificadoCarimbadora);
									} catch (Exception e) {
										// O campo pode nao existir
									}
								}
							}
						}
					}
				}
			} catch (CMSException e) {
				continue; // Continua!
			} catch (Exception e) {
				continue; // Continua!
			}
		}
		return retorno;
	}
	
	private static void atualizarMapa(Map<EmissorSerial, List<Date>> mapa, Date dataAssinatura, X509Certificado certificado) {
		EmissorSerial es = new EmissorSerial( certificado.getX509EmissorDN(), certificado.getNumeroSerial());
		List<Date> listaDatas = mapa.get(es);
		if (listaDatas == null) {
			listaDatas = new ArrayList<>();
		}
		listaDatas.add(dataAssinatura);
		mapa.put(es, listaDatas);
	}


	/**
	 * Extrai a lista de certificados assinantes pelo PdfReader.
	 * 
	 * @param leitorPDF - Arquivo PDF a ser verificado.
	 * @return - Lista de certificados encontrado.
	 */
	public static Set<X509Certificado> extrairCertificadosAssinantes(PdfReader leitorPDF) throws IOException, ExcecaoLendoArquivoPDF, ExcecaoArquivoVazio, ExcecaoArquivoNaoAssinado {
		return extraiCertificadosAssinantes(leitorPDF);
	}
	
	/**
	 * Extrai a lista de certificados assinantes pelo PdfReader.
	 * 
	 * @param leitorPDF - Arquivo PDF a ser verificado.
	 * @return - Lista de certificados encontrado.
	 */
	protected static Set<X509Certificado> extraiCertificadosAssinantes(PdfReader leitorPDF) throws IOException, ExcecaoLendoArquivoPDF, ExcecaoArquivoVazio, ExcecaoArquivoNaoAssinado {
		Set<X509Certificado> retorno = new HashSet<>();
		if (leitorPDF == null) {
			throw new ExcecaoLendoArquivoPDF();
		}
		AcroFields fields = leitorPDF.getAcroFields();
		List<String> listaNomes = fields.getSignatureNames();
		if(listaNomes.size() > 0) {
			for (Iterator iterator = listaNomes.iterator(); iterator.hasNext();) {
				try {
					String nomeCampo = (String) iterator.next();
					PdfDictionary dic = fields.getSignatureDictionary(nomeCampo);
					PdfString conteudo = (PdfString) PdfReader.getPdfObject(dic.get(PdfName.CONTENTS)); 
					CMSSignedData data;
					data = new CMSSignedData(conteudo.getBytes());
					Store certs = data.getCertificates();
					Collection certos = certs.getMatches(null);
					for (Iterator iterator2 = certos.iterator(); iterator2.hasNext();) {
						X509CertificateHolder ch = (X509CertificateHolder) iterator2.next();
						try {
							X509Certificado cc = new X509Certificado(ch.getEncoded());
							if(cc.isEntidadeFinal())
								retorno.add(cc);
						} catch (Exception e) {
							//Só pegamos os necessarios
						}
					}
		            SignerInformationStore sis = data.getSignerInfos();
		            Collection signerColl = sis.getSigners();
		    		if(signerColl != null) {
			            Iterator signerIt = signerColl.iterator();
			            if (signerIt != null) {
			                while (signerIt.hasNext()) {
			                    SignerInformation sinfo = (SignerInformation)signerIt.next();
			                    AttributeTable atTable = sinfo.getUnsignedAttributes();
			                    if (atTable != null) {
			                        Attribute atTimeStamp = atTable.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			                        if (atTimeStamp != null) {
			                            try {
			                                DERSet derset = (DERSet)atTimeStamp.getAttrValues();
			                                DERSequence seq = (DERSequence)derset.getObjectAt(0);
			                                ASN1InputStream asn1 = new ASN1InputStream(seq.getEncoded());
			                                CMSSignedData sd = new CMSSignedData((ASN1InputStream)asn1);
			                                Carimbo carimbo = new Carimbo(sd.getEncoded());
			                                X509Certificado certificadoCarimbadora = carimbo.getCertificado();
				                            retorno.add(certificadoCarimbadora);
				                        }
			                            catch (Exception e) {
			                            	// O campo pode nao existir
			                            }
			                        }
			                    }
			                }
			            }
		    		}
				}
				catch (CMSException e) {
					continue;	// Continua!
				}
				catch (Exception e) {
					continue;	// Continua!
				}
			}
			return retorno;
		}
		throw new ExcecaoArquivoNaoAssinado();
	}

	/**
	 * Método para obter o conteúdo do InputStream em byte[].
	 * 
	 * @param in - inputStream recebido.
	 * @return - conteúdo do InputStream em byte[]
	 * @throws IOException - Possíveis excecões que podem ser lançadas.
	 */
	public static byte[] streamToByteArray(InputStream in) throws IOException {
		byte[] retorno = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			baos.write(buf, 0, n);
		}
		retorno = baos.toByteArray();
		return retorno;
	}

	/**
	 * Adiciona um campo assinatura no PDF passado.
	 * 
	 * @param arquivoPDF - PDF que servira como o arquivo origem (O que não tinha a assinatura.) OBS: O documento será clonado.
	 * @param retangulo - A posição da assinatura que será adicionada em PDF.
	 * @param nomeAssinatura - O nome do campo que identifica a assinatura dentro do PDF.
	 * @param pagina - A página que o novo campo de assinatura será adicionado.
	 * @return - Um clone do documento passado mais a assinatura solicitada (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static byte[] adicionarAssinaturaVazia(byte[] arquivoPDF, java.awt.Rectangle retangulo, String nomeAssinatura, Integer pagina) throws DocumentException, IOException, ExcecaoArquivoVazio{
		PdfReader reader = new PdfReader(arquivoPDF);
		return adicionarAssinaturaVazia(reader, retangulo, nomeAssinatura, pagina);
	}
	
	/**
	 * Adiciona um campo assinatura no PDF passado.
	 * 
	 * @param arquivo - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @param retangulo - A posição da assinatura que será adicionada em PDF.
	 * @param nomeAssinatura - O nome do campo que identifica a assinatura dentro do PDF.
	 * @param pagina - A página que o novo campo de assinatura será adicionado.
	 * @return - Um clone do documento passado mais a assinatura solicitada (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static byte[] adicionarAssinaturaVazia(String arquivo, java.awt.Rectangle retangulo, String nomeAssinatura, Integer pagina) throws DocumentException, IOException, ExcecaoArquivoVazio{
			PdfReader reader = new PdfReader(arquivo);
			return adicionarAssinaturaVazia(reader, retangulo, nomeAssinatura, pagina);
	}
	
	/**
	 * Adiciona um campo assinatura no PDF passado.
	 * 
	 * @param reader - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @param retangulo - A posição da assinatura que será adicionada em PDF.
	 * @param nomeAssinatura - O nome do campo que identifica a assinatura dentro do PDF.
	 * @param pagina - A página que o novo campo de assinatura será adicionado.
	 * @return - Um clone do documento passado mais a assinatura solicitada (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static byte[] adicionarAssinaturaVazia(PdfReader reader, java.awt.Rectangle retangulo, String nomeAssinatura, Integer pagina) throws DocumentException, IOException, ExcecaoArquivoVazio{
			PdfStamper stamper = null;
			
			ByteArrayOutputStream byteStreamSaida = null;
			PdfName name = null;
			byteStreamSaida = new ByteArrayOutputStream();
			stamper = new PdfStamper(reader, byteStreamSaida, '\0', true);
			PdfFormField sig = PdfFormField.createSignature(stamper.getWriter());
			sig.setWidget(new Rectangle(retangulo.x, retangulo.y, retangulo.width, retangulo.height), name);
			sig.setFlags(PdfAnnotation.FLAGS_PRINT);
			sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
			sig.setFieldName(nomeAssinatura);
			sig.setPage(pagina);
			stamper.addAnnotation(sig,pagina);
			stamper.close();
			return byteStreamSaida.toByteArray();
	}
	
	/**
	 * Informa o nome de uma nova assinatura para um documento.
	 * 
	 * @param reader - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @return - O nome da nova assinatura (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static String getNomeNovaAssinatura(PdfReader reader) throws DocumentException, IOException, ExcecaoArquivoVazio{
			PdfStamper stamper = PdfStamper.createSignature(reader, new ByteArrayOutputStream(), '\0', null, true);
			return stamper.getSignatureAppearance().getNewSigName();
	}
	
	/**
	 * Informa o nome de uma nova assinatura para um documento.
	 * 
	 * @param arquivoPDF - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @return - O nome da nova assinatura (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static String getNomeNovaAssinatura(String arquivoPDF) throws DocumentException, IOException, ExcecaoArquivoVazio{
		PdfReader reader = new PdfReader(arquivoPDF);
		return getNomeNovaAssinatura(reader);
	}
	
	/**
	 * Informa o nome de uma nova assinatura para um documento.
	 * 
	 * @param arquivoPDF - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @return - O nome da nova assinatura (vazia).
	 * @throws DocumentException - Caso o documento seja invalido ou corrompido.
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 */
	public static String getNomeNovaAssinatura(byte[] arquivoPDF) throws DocumentException, IOException, ExcecaoArquivoVazio{
		PdfReader reader = new PdfReader(arquivoPDF);
		return getNomeNovaAssinatura(reader);
	}
	
	/**
	 * Retorna todas assinaturas vazias de um documento.
	 * 
	 * @param arquivoPDF - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @return - Uma lista com os nomes das assinaturas que são vazias (sem conteúdo).
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 * @throws ExcecaoX509UtilLerArquivo - Não é possível ler o arquivo.
	 */
	public static List<String> getListaAssinaturaVazias(String arquivoPDF) throws IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo{
		PdfReader reader = new PdfReader(arquivoPDF);
		return getListaAssinaturaVazias(reader);
	}
	
	/**
	 * Retorna todas assinaturas vazias de um documento.
	 * 
	 * @param arquivoPDF - PDF que servira como o arquivo origem (O que não tinha a assinatura.) na forma de byte[].
	 * @return - Uma lista com os nomes das assinaturas que são vazias (sem conteúdo).
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 * @throws ExcecaoX509UtilLerArquivo - Não é possível ler o arquivo.
	 */
	public static List<String> getListaAssinaturaVazias(byte[] arquivoPDF) throws IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo{
		PdfReader reader = new PdfReader(arquivoPDF);
		return getListaAssinaturaVazias(reader);
	}
	
	/**
	 * Retorna todas assinaturas vazias de um documento.
	 * 
	 * @param reader - PDF que servira como o arquivo origem (O que não tinha a assinatura.)
	 * @return - Uma lista com os nomes das assinaturas que são vazias (sem conteúdo).
	 * @throws IOException - Arquivo não existe.
	 * @throws ExcecaoArquivoVazio - Caso o documento esteja vazio.
	 * @throws ExcecaoX509UtilLerArquivo - Não é possível ler o arquivo.
	 */
	public static List<String> getListaAssinaturaVazias(PdfReader reader) throws IOException, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo{
			AcroFields fields = reader.getAcroFields();
			return fields.getBlankSignatureNames();
	}
	
	/**
	 * Retorna o nível de certficação de um documento.
	 * 
	 * @param reader - O arquivo.
	 * @return - O nível de certificação.
	 * @throws ExcecaoArquivoVazio - Nenhum arquivo foi encontrado.
	 * @throws IOException - O arquivo não existe.
	 * @throws ExcecaoX509UtilLerArquivo - Caso não seja possível ler/abrir o arquivo.
	 */
	public static int getLevelCertificacao(PdfReader reader) throws ExcecaoArquivoVazio, IOException, ExcecaoX509UtilLerArquivo{
		return reader.getCertificationLevel();
	}
	
	/**
	 * Retorna o nível de certficação de um documento.
	 * 
	 * @param reader - O arquivo.
	 * @return - O nível de certificação.
	 * @throws ExcecaoArquivoVazio - Nenhum arquivo foi encontrado.
	 * @throws IOException - O arquivo não existe.
	 * @throws ExcecaoX509UtilLerArquivo - Caso não seja possível ler/abrir o arquivo.
	 */
	public static TipoCertificacaoPDF getLevelCertificacaoEnum(PdfReader reader) throws ExcecaoArquivoVazio, IOException, ExcecaoX509UtilLerArquivo{
		TipoCertificacaoPDF retorno = null;
		int nivel = getLevelCertificacao(reader);
		switch (nivel) {
			case PdfSignatureAppearance.NOT_CERTIFIED:
				retorno = TipoCertificacaoPDF.NENHUMA_CERTIFICACAO;
				break;
			case PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS:
				retorno = TipoCertificacaoPDF.PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS;
				break;
			case PdfSignatureAppearance.CERTIFIED_FORM_FILLING:
				retorno = TipoCertificacaoPDF.PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS;
				break;
			case PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED:
				retorno = TipoCertificacaoPDF.DESABILITAR_QUALQUER_ALTERACAO;
				break;
			default:
				break;
		}
		return retorno;
	}
	
	/**
	 * Retorna o nível de certficação de um documento.
	 * 
	 * @param arquivoPDF - O arquivo.
	 * @return - O nível de certificação.
	 * @throws ExcecaoArquivoVazio - Nenhum arquivo foi encontrado.
	 * @throws IOException - O arquivo não existe.
	 * @throws ExcecaoX509UtilLerArquivo - Caso não seja possível ler/abrir o arquivo.
	 */
	public static TipoCertificacaoPDF getLevelCertificacao(String arquivoPDF) throws ExcecaoArquivoVazio, IOException, ExcecaoX509UtilLerArquivo{
			PdfReader reader = new PdfReader(arquivoPDF);
			return getLevelCertificacaoEnum(reader);
	}
	
	/**
	 * Retorna o nível de certficação de um documento.
	 * 
	 * @param arquivoPDF - O arquivo.
	 * @return - O nível de certificação.
	 * @throws ExcecaoArquivoVazio - Nenhum arquivo foi encontrado.
	 * @throws IOException - O arquivo não existe.
	 * @throws ExcecaoX509UtilLerArquivo - Caso não seja possível ler/abrir o arquivo.
	 */
	public static TipoCertificacaoPDF getLevelCertificacao(byte[] arquivoPDF) throws ExcecaoArquivoVazio, IOException, ExcecaoX509UtilLerArquivo{
			PdfReader reader = new PdfReader(arquivoPDF);
			return getLevelCertificacaoEnum(reader);
	}
	
	/**
	 * Retorna o diretório temporário do SO.
	 * 
	 * @return - Um caminho contendo o diretório temporário do SO.
	 */
	public static String getDiretorioTemporario() {
		// Cria um arquivo temporário usando o prefixo 'tmp'
		String dirTemp = "";
		try {
			File temp = File.createTempFile("tmp", null);

			// Recupera o diretório do arquivo temporário
			dirTemp = temp.getParentFile().getAbsolutePath();
			temp.delete();
		} catch (IOException e) {
			// Não foi possível encontrar o diretório temporário
		}
		return dirTemp;
	}
	
	/**
	 * Carrega uma lista de LCR em um diretório especificado.
	 * 
	 * @param caminho - Diretório a ser vasculhado em busca de arquivos *.crl.
	 * @return - Lista de objetos X509LCR carregados.
	 * @throws ExcecaoLCRNaoDefinida - LCR vazia ou nula.
	 * @throws ExcecaoLCRInvalida - Não foi possível validar a LCR para instânciar o objeto.
	 * @throws ExcecaoLCRCaminhoInvalido - Caminho inválido.
	 */
	public static List<X509LCR> carregarLCRsDePasta(String caminho) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida, ExcecaoLCRCaminhoInvalido {
		List<X509LCR> retorno = new ArrayList<>();
		File dir = new File(caminho);

		FilenameFilter filtroCRL = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("crl");
			}
		};
		File[] arquivos = dir.listFiles(filtroCRL);
		if (arquivos != null) {
			for (File arquivoLCR : arquivos) {
				if (!arquivoLCR.isDirectory()) {
					try {
						X509LCR lcr = new X509LCR(new File(URI.create(arquivoLCR.toURI().toURL().toString())).getPath());
						retorno.add(lcr);
					} catch (MalformedURLException e) {
						throw new ExcecaoLCRCaminhoInvalido(e);
					}
				}
			}
		}
		return retorno;
	}
	
	/**
	 * Carrega uma lista de certificados em um diretório especificado.
	 * 
	 * @param caminho - Diretório a ser vasculhado em busca de arquivos *.cer.
	 * @return - Lista de objetos X509Certificado carregados.
	 * @throws ExcecaoX509 - Diretório vazio.
	 */
	public static List<X509Certificado> carregarCertificadosDePasta(String caminho) throws ExcecaoX509 {
		List<X509Certificado> retorno = new ArrayList<>();
		File dir = new File(caminho);

		FilenameFilter filtroCRL = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("cer");
			}
		};
		File[] arquivos = dir.listFiles(filtroCRL);
		if (arquivos != null) {
			for (File arquivoCert : arquivos) {
				if (!arquivoCert.isDirectory()) {
					try {
						X509Certificado lcr = new X509Certificado(new File(URI.create(arquivoCert.toURI().toURL().toString())).getPath());
						retorno.add(lcr);
					} catch (MalformedURLException e) {
						throw new ExcecaoX509(e);
					}
				}
			}
		}
		return retorno;
	}
	
	/**
	 * Retorna o algoritmo de uma representação binária de um hashcode.
	 * 
	 * @param hash - Hashcode em byte[].
	 * @return - Algoritmo identificado.
	 */
	public static AlgoritmoHash getAlgoritmoFromHash(byte[] hash) {
		AlgoritmoHash algoritmo = null;
		if(hash != null) {
			if(hash.length == 128 / 8) {
				algoritmo = AlgoritmoHash.MD5;
			}
			if(algoritmo == null & hash.length == 160 / 8) {
				algoritmo = AlgoritmoHash.SHA1;
			}
			if(algoritmo == null & hash.length == 256 / 8) {
				algoritmo = AlgoritmoHash.SHA256;
			}
			if(algoritmo == null & hash.length == 384 / 8) {
				algoritmo = AlgoritmoHash.SHA384;
			}
			if(algoritmo == null & hash.length == 512 / 8) {
				algoritmo = AlgoritmoHash.SHA512;
			}
		}
		return algoritmo;
	}
	
	public static String converteAlgoritmoHash(AlgoritmoHash algoritmoHash) throws ExcecaoPDF {
		if(algoritmoHash.equals(AlgoritmoHash.SHA1)) {
			return "SHA1withRSA";
		}
		if(algoritmoHash.equals(AlgoritmoHash.SHA256)) {
			return "SHA256withRSA";
		}
		if(algoritmoHash.equals(AlgoritmoHash.SHA512)) {
			return "SHA512withRSA";
		}
		throw new ExcecaoPDF("Algoritmo de hash não compatível.");
	}
}
