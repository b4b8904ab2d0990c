/*
 * Encrypts a PDF held in memory or read from a file, either with read/write passwords through
 * iText's PdfEncryptor or for a set of recipient certificates through PdfStamper. The public
 * cifreArquivo overloads read the input file whole, call the matching private method and write the
 * bytes to the output path. The cifreMemoria overloads keep the result in a field that
 * getMemoriaCifrada returns. A PDF that is already encrypted is refused with
 * ExcecaoDocumentoCifrado, and the cifraForte flag picks 128-bit or 40-bit strength in both paths.
 */
package br.com.seldetra.signer.pdf.cypher;

import br.com.seldetra.signer.pdf.cypher.permissao.CifradorPermissao;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarregandoDados;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDocumentoCifrado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoParserDocumentoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoSignerPDFSDK;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilEscreverArquivo;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfEncryptor;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Esta classe é responsável por cifrar PDF's. Por meio dela o usuario consegue impedir que outras pessoas consigam
 * abrir seus arquivos PDF.
 */
public class CifradorPDF {
	/**
	 * Replaced on every encryption call, so it always holds the reader of the most recent input.
	 */
	private PdfReader leitor = null;
	/**
	 * Set only by the cifreMemoria overloads; the cifreArquivo overloads use a local of the same
	 * name and leave this field unchanged.
	 */
	private byte[] arquivoCifrado = null;
	/**
	 * Defaults to 128-bit; false gives 40-bit.
	 */
	private Boolean cifraForte = true;

	static {
		// Registra o provedor BouncyCastle caso ainda não esteja registrado
		if (Security.getProvider("BC") == null) {
			// The lookup guard keeps a second instance of the provider from being added when
			// several classes run this block.
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Null passwords stay null byte arrays; non-null ones use the platform default charset, the
	 * same conversion DecifradorPDF applies, so both sides must run with matching charsets.
	 */
	private byte[] cifrarPDF(byte[] arquivo, String senhaLeitura, String senhaEscrita, CifradorPermissao permissoes)
			throws ExcecaoDocumentoCifrado, ExcecaoSignerPDFSDK {
		ByteArrayOutputStream byteStreamSaida = null;
		byte[] sLeitura = null, sEscrita = null;
		try {
			leitor = new PdfReader(arquivo);
			// Checked before any output is built; a BadPasswordException while opening is mapped
			// to the same exception.
			if (leitor.isEncrypted()) {
				throw new ExcecaoDocumentoCifrado();
			}
			if (senhaLeitura != null)
				sLeitura = senhaLeitura.getBytes();
			if (senhaEscrita != null)
				sEscrita = senhaEscrita.getBytes();
			byteStreamSaida = new ByteArrayOutputStream();
			// getPermissoes() supplies the iText permission bitmask applied to users who open with
			// the read password.
			PdfEncryptor.encrypt(leitor, byteStreamSaida, sLeitura, sEscrita, permissoes.getPermissoes(),
					cifraForte);
		} catch (BadPasswordException e) {
			throw new ExcecaoDocumentoCifrado();
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados(e);
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF(e);
		}
		return byteStreamSaida.toByteArray();
	}

	/**
	 * Certificate i gets permission entry i, and a null entry gives that recipient 0, no
	 * permissions: certificates [a, b] with permissions [p, null] give [p.getPermissoes(), 0].
	 * With an empty certificate array setEncryption is skipped and the stamper writes the document
	 * without encryption.
	 */
	private byte[] cifrarPDFCertificado(byte[] arquivo, X509Certificado[] publicCertificado,
                                        CifradorPermissao[] permisoes) throws ExcecaoDocumentoCifrado, ExcecaoSignerPDFSDK {
		ByteArrayOutputStream byteStreamSaida = null;
		try {
			leitor = new PdfReader(arquivo);
			if (leitor.isEncrypted()){
				throw new ExcecaoDocumentoCifrado();
			}
			byteStreamSaida = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(leitor, byteStreamSaida);
			if (publicCertificado.length > 0) {
				Certificate[] certs = new Certificate[publicCertificado.length];
				int[] permissoes = new int[publicCertificado.length];
				for (int i = 0; i < publicCertificado.length; i++) {
					certs[i] = publicCertificado[i].getX509Certificate();
					if (permisoes[i] != null) {
						permissoes[i] = permisoes[i].getPermissoes();
					} else {
						permissoes[i] = 0;
					}
				}
				if (cifraForte) {
					stamper.setEncryption(certs, permissoes, PdfWriter.STANDARD_ENCRYPTION_128);
				} else {
					stamper.setEncryption(certs, permissoes, PdfWriter.STANDARD_ENCRYPTION_40);
				}
			}
			// Closing the stamper is what writes the document into byteStreamSaida; without it the
			// returned bytes would be incomplete.
			stamper.close();
		} catch (BadPasswordException e) {
			throw new ExcecaoDocumentoCifrado();
		} catch (IOException e) {
			throw new ExcecaoCarregandoDados();
		} catch (DocumentException e) {
			throw new ExcecaoParserDocumentoPDF();
		}
		return byteStreamSaida.toByteArray();
	}

	public void setCifrar128bits(Boolean forte) {
		this.cifraForte = forte;
	}

	/**
	 * Returns 1 on success; every failure is reported by an exception. An existing output file is
	 * overwritten.
	 */
	public Integer cifreArquivo(String caminhoArquivo, String caminhoSaida,
								X509Certificado[] certificados, CifradorPermissao[] permisoes) throws IOException,
                                                                      ExcecaoDocumentoCifrado, ExcecaoSignerPDFSDK,
                                                                      ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo,
                                                                      ExcecaoX509UtilEscreverArquivo {
		byte[] arquivo;
		try (FileInputStream fis = new FileInputStream(caminhoArquivo)) {
			arquivo = IOUtils.toByteArray(fis);
		}
		byte[] arquivoCifrado = null;
		arquivoCifrado = cifrarPDFCertificado(arquivo, certificados, permisoes);
		try (OutputStream fos = new FileOutputStream(caminhoSaida)) {
			fos.write(arquivoCifrado);
		}
		return 1;
	}

	public Integer cifreArquivo(String caminhoArquivo, String caminhoSaida, String senhaLeitura,
								String senhaEscrita, CifradorPermissao permissao) throws IOException,
                                                                          ExcecaoDocumentoCifrado,
                                                                          ExcecaoSignerPDFSDK, ExcecaoArquivoVazio,
                                                                          ExcecaoX509UtilLerArquivo,
                                                                          ExcecaoX509UtilEscreverArquivo {
		byte[] arquivo;
		try (FileInputStream fis = new FileInputStream(caminhoArquivo)) {
			arquivo = IOUtils.toByteArray(fis);
		}
		byte[] arquivoCifrado = null;
		arquivoCifrado = cifrarPDF(arquivo, senhaLeitura, senhaEscrita, permissao);
		try (OutputStream fos = new FileOutputStream(caminhoSaida)) {
			fos.write(arquivoCifrado);
		}
		return 1;
	}

	/**
	 * Result is read afterwards through getMemoriaCifrada.
	 */
	public Integer cifreMemoria(byte[] arquivo, String senhaLeitura,
                                String senhaEscrita, CifradorPermissao permissao) throws ExcecaoDocumentoCifrado, ExcecaoSignerPDFSDK {
		this.arquivoCifrado = cifrarPDF(arquivo, senhaLeitura, senhaEscrita, permissao);
		return 1;
	}

	public Integer cifreMemoria(byte[] arquivo, X509Certificado[] publicCertificado,
			CifradorPermissao[] permissao) throws ExcecaoDocumentoCifrado, ExcecaoSignerPDFSDK {
		this.arquivoCifrado = cifrarPDFCertificado(arquivo, publicCertificado, permissao);
		return 1;
	}

	/**
	 * Null until a cifreMemoria call succeeds; returns the stored array itself.
	 */
	public byte[] getMemoriaCifrada() {
		return arquivoCifrado;
	}
	
}
