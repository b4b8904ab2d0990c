/*
 * Decrypts PDFs protected either by a password or by a recipient certificate whose private key
 * comes from an IRepositorio. The password path opens the bytes with PdfReader and rewrites them
 * through PdfStamper. The certificate path looks up the alias and private key in the repository,
 * picks a provider, and opens the document by file path. Because of that the in-memory certificate
 * variant first writes the input to a temporary file. Public methods turn the IOException messages
 * iText raises into ExcecaoCarregandoDados with specific messages; memory results are kept in a
 * field read by getMenoriaDecifrada.
 */
package br.com.seldetra.signer.pdf.cypher;

import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarregandoDados;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoChavePrivada;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDestinoInvalido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoParserDocumentoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoRepositorioNuloInvalido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoSignerPDFSDK;
import br.com.seldetra.signer.pdf.util.SignerPdfUtil;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilEscreverArquivo;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Esta classe tem como utilidade a decifragem de PDF's previamente cifrados com senha ou com certificado, cuja chave
 * privada é obtida por meio do repositório passado para a classe.
 */
public class DecifradorPDF {
	/**
	 * Replaced on each decryption and holds the reader of the last document opened.
	 */
	private PdfReader leitor;
	/**
	 * Written only by the decifreMemoria overloads.
	 */
	private byte[] ArquivoDecifrado;
	/**
	 * Required only by the certificate methods; when it is null they throw
	 * ExcecaoRepositorioNuloInvalido.
	 */
	private IRepositorio rep = null;

	static {
		try {
			// Registers BouncyCastle once; any exception during registration is swallowed so class
			// loading never fails here.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
		}catch (Exception ignored){}
	}
	
	/**
	 * Diretório onde os arquivos temporários serão criados
	 */
	public final static String TEMP_ARQUIVOS_DIR = "BRySignerPDF";
	/**
	 * Nome do arquivo PDF temporário
	 */
	public final static String TEMP_ARQUIVO_PDF = "temp.pdf";

	/**
	 * When set it takes precedence over the provider the repository reports for the alias; only
	 * its name reaches PdfReader.
	 */
	private Provider provPreferencial;

	/**
	 * Without a repository only the password methods work until setRepositorio is called.
	 */
	public DecifradorPDF() {
	}

	public DecifradorPDF(IRepositorio repositorio) {
		this.rep = repositorio;
	}

	/**
	 * Define o provider preferencial para uso da decifração, em alguns casos pode ocorrer
	 * a falta de implementação do provedor oferecido pelo repositório para a operação a qual
	 * se deseja utilizar, utilizando-se esse método por meio da passagem de um provedor que implemente
	 * a operação pode-se resolver o problema, mesmo que o repositório não possua implementação
	 * para a operação
	 * @param prov provedor
	 */
	public void setProviderPreferencial(Provider prov){
		this.provPreferencial = prov;
	}
	
	/**
	 * IOException is left to propagate so callers can inspect its message for a wrong password.
	 */
	private byte[] decifrePDF(byte[] arquivo, byte [] senha) throws IOException, ExcecaoParserDocumentoPDF {
		ByteArrayOutputStream streamSaida = null;
		try {
			leitor = new PdfReader(arquivo, senha);
			streamSaida = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(leitor, streamSaida);
			stamper.close();
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF();
		}
		return streamSaida.toByteArray();
	}
	
	/**
	 * Steps run in order: alias from the certificate, private key from alias and password, then
	 * the provider. A null key ends with ExcecaoChavePrivada before any reader is created.
	 */
	private byte[] decifrePDFCertificado(String arquivo, X509Certificado certificado, String senhaCertificado) throws IOException, ExcecaoParserDocumentoPDF, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoSignerPDFSDK {
		ByteArrayOutputStream streamSaida = null;
		try {
			if (rep == null) 
                throw new ExcecaoRepositorioNuloInvalido();

			String alias = rep.getAlias(certificado);
			PrivateKey chavePrivada = rep.getChavePrivada(alias, senhaCertificado);
			Provider p = provPreferencial;
			if(chavePrivada != null){
				if(p == null)
					p = rep.getProvider(alias);
				leitor = new PdfReader(arquivo, certificado.getX509Certificate(), chavePrivada, p.getName());
				
				streamSaida = new ByteArrayOutputStream();
				PdfStamper stamper = new PdfStamper(leitor, streamSaida);
				stamper.close();
			} else {
				throw new ExcecaoChavePrivada();
			}
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF();
		}
		return streamSaida.toByteArray();
	}
		
	/**
	 * A missing input file is reported with ExcecaoArquivoInexistente before any reading. Returns
	 * 1 on success.
	 */
	public Integer decifreArquivo(String caminhoArquivo, String caminhoSaida, String senha) throws ExcecaoArquivoInexistente, ExcecaoDestinoInvalido, ExcecaoArquivoVazio, ExcecaoCarregandoDados, ExcecaoParserDocumentoPDF, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilEscreverArquivo {
		byte [] arquivo = null;
		byte [] senhaPDF = null;
		byte[] arquivoDecifrado = null;
		
		File arquivoPDF = new File(caminhoArquivo);
		
		if(arquivoPDF.exists()){
			try {
				// Closed in finally so the handle is released even if reading fails.
				FileInputStream fis = new FileInputStream(arquivoPDF.getAbsolutePath());
				try {
					arquivo =  IOUtils.toByteArray(fis);
				} finally {
					fis.close();
				}
				if(senha != null)
					senhaPDF = senha.getBytes();
				arquivoDecifrado = decifrePDF(arquivo, senhaPDF);
				
				try (OutputStream fos = new FileOutputStream(caminhoSaida)) {
					fos.write(arquivoDecifrado);
				}
			} catch (IOException e) {
				// Messages are lower-cased and compared exactly; a match gives a fixed message
				// with code -40018L, and any other IOException, including a failed write of the
				// output, becomes a plain ExcecaoCarregandoDados.
				if(e.getMessage().toLowerCase().equals("bad user password") || e.getMessage().toLowerCase().equals("bad certificate and key."))
					throw new ExcecaoCarregandoDados("Senha ou certificado utilizado incorreto", -40018L);
				else
					throw new ExcecaoCarregandoDados();
			}
		}else{
			throw new ExcecaoArquivoInexistente();
		}
		
		return 1;
	}
	
	/**
	 * Takes the absolute path because the certificate reader is opened from a file rather than
	 * from bytes.
	 */
	public Integer decifreArquivo(String caminhoArquivo, String caminhoSaida, X509Certificado certificado, String senhaCertificado) throws ExcecaoArquivoInexistente, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoSignerPDFSDK, ExcecaoX509UtilEscreverArquivo  {
		byte[] arquivoDecifrado = null;
		
		File arquivoPDF = new File(caminhoArquivo);
		
		if(arquivoPDF.exists()){
			try {
				arquivoDecifrado = decifrePDFCertificado(arquivoPDF.getAbsolutePath(), certificado, senhaCertificado);
							
				try (OutputStream fos = new FileOutputStream(caminhoSaida)) {
					fos.write(arquivoDecifrado);
				}
			} catch (IOException e) {
				if(e.getMessage().toLowerCase().equals("bad user password") || e.getMessage().toLowerCase().equals("bad certificate and key."))
					throw new ExcecaoCarregandoDados("Senha ou certificado utilizado incorreto", e, -40018L);
				else {
					// A "can't find algorithm" message means the chosen provider lacks the needed
					// operation, the case setProviderPreferencial is meant for.
					if (e.getMessage().toLowerCase().contains("can't find algorithm"))
						throw new ExcecaoCarregandoDados("Provider não oferece suporte à operação necessária.", e, -40018L);
					else
						throw new ExcecaoCarregandoDados(e);
				}
			}
		}else{
			throw new ExcecaoArquivoInexistente();
		}
		
		return 1;
	}
	
	/**
	 * Every IOException, including a wrong password, becomes a plain ExcecaoCarregandoDados here,
	 * without the message mapping the file variants do.
	 */
	public int decifreMemoria(byte[] arquivo, String senha) throws ExcecaoSignerPDFSDK {
		byte [] senhaPDF = null;
		try {
			if(senha != null)
				senhaPDF = senha.getBytes();
			this.ArquivoDecifrado = decifrePDF(arquivo, senhaPDF);
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados();
		}
		return 1;
	}
	
	/**
	 * The input is written to the fixed name temp.pdf inside SignerPdfUtil's temporary directory,
	 * decrypted from that path, then deleted in finally whether decryption succeeds or fails.
	 */
	public int decifreMemoria(byte[] arquivo, X509Certificado certificado, String senha) throws ExcecaoSignerPDFSDK, ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio, ExcecaoX509UtilEscreverArquivo {
		String dirTemp = "";
		char barra = File.separatorChar;
		try {			
			dirTemp = SignerPdfUtil.getDiretorioTemporario();
			dirTemp = dirTemp + barra + TEMP_ARQUIVO_PDF;
			
			try (OutputStream fos = new FileOutputStream(dirTemp)) {
				fos.write(arquivo);
			}
			
			File arquivoTemp = new File(dirTemp);
			
			// A temporary file that is missing just after the write is reported as
			// ExcecaoCarregandoDados.
			if(arquivoTemp.exists()){
				try {
					this.ArquivoDecifrado = decifrePDFCertificado(arquivoTemp.getAbsolutePath(), certificado, senha);
				} finally {
					arquivoTemp.delete();
				}
			}else{
				throw new ExcecaoCarregandoDados();
			}
		} catch (IOException e) {
			if(e.getMessage().toLowerCase().equals("bad user password") || e.getMessage().toLowerCase().equals("bad certificate and key."))
				throw new ExcecaoCarregandoDados("Senha ou certificado utilizado incorreto", e, -40018L);
			else {
				if (e.getMessage().toLowerCase().contains("can't find algorithm"))
					throw new ExcecaoCarregandoDados("Provider não oferece suporte à operação necessária.", e, -40018L);
				else
					throw new ExcecaoCarregandoDados(e);
			}
		}
		return 1;
	}
	
	public void setRepositorio(IRepositorio rep) {
		this.rep = rep;
	}


	/**
	 * Null until a decifreMemoria call succeeds.
	 */
	public byte[] getMenoriaDecifrada() {
		return this.ArquivoDecifrado;
	}

}
