package br.com.seldetra.signer.pdf;

import br.com.seldetra.stubs.windows.RepositorioPasta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;

import testes.Pki;

/**
 * Dados comuns aos testes do assinador PDF: uma AC, um assinante guardado num PKCS#12 e o repositório do Windows com ele.
 */
public final class PdfTeste {

	public static final String ALIAS = "assinante";
	public static final String SENHA = "1234";
	public static final KeyPair CHAVES_AC = Pki.chaves();
	public static final KeyPair CHAVES = Pki.chaves();
	public static final X509Certificate AC = Pki.raiz("CN=AC Teste PDF,O=Teste,C=BR", CHAVES_AC);
	public static final X509Certificate ASSINANTE = new Pki.Emissao("CN=Assinante PDF,O=Teste,C=BR", CHAVES.getPublic(), AC,
			CHAVES_AC.getPrivate()).gerar();
	public static final X509CRL LCR = Pki.lcr(AC, CHAVES_AC.getPrivate(), Pki.dias(-1), Pki.dias(7));
	public static final IRepositorio REPOSITORIO = repositorio();

	private PdfTeste() {
	}

	public static X509Certificado certificado(X509Certificate certificado) {
		return new X509Certificado(certificado);
	}

	/** PDF novo (A4) com uma linha de texto por página. */
	public static byte[] pdf(int paginas) throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Document documento = new Document();
		PdfWriter.getInstance(documento, saida);
		documento.open();
		for (int i = 1; i <= paginas; i++) {
			documento.newPage();
			documento.add(new Paragraph("Pagina " + i));
		}
		documento.close();
		return saida.toByteArray();
	}

	/** Imagem PNG para assinaturas visíveis. */
	public static Path imagem(Path dir) throws Exception {
		Path arquivo = dir.resolve("rubrica.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", arquivo.toFile());
		return arquivo;
	}

	public static AcroFields campos(byte[] pdf) throws Exception {
		return new PdfReader(pdf).getAcroFields();
	}

	/** Verdadeiro se o PDF contém algum XObject de imagem. */
	public static boolean temImagem(byte[] pdf) throws Exception {
		PdfReader leitor = new PdfReader(pdf);
		for (int i = 1; i < leitor.getXrefSize(); i++) {
			PdfObject objeto = leitor.getPdfObject(i);
			if (objeto != null && objeto.isStream() && PdfName.IMAGE.equals(((PRStream) objeto).get(PdfName.SUBTYPE))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Repositório do Windows, aberto pelo RepositorioLocator como o programa faz, sobre o substituto do provider
	 * (stubs) numa pasta temporária com o PKCS#12 do assinante. O surefire roda cada classe de teste na sua JVM.
	 */
	private static IRepositorio repositorio() {
		try {
			File pasta = Files.createTempDirectory("repositorio-pdf").toFile(), meu = new File(pasta, "MY"), p12 = new File(meu, ALIAS + ".p12");
			for (File f : new File[] { pasta, meu, p12 }) f.deleteOnExit();
			meu.mkdir();
			try (OutputStream saida = new FileOutputStream(p12)) {
				Pki.pkcs12(ALIAS, CHAVES.getPrivate(), SENHA.toCharArray(), ASSINANTE, AC).store(saida, SENHA.toCharArray());
			}
			System.setProperty(RepositorioPasta.DIRETORIO, pasta.getPath());
			System.setProperty(RepositorioPasta.SENHA, SENHA);
			return RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
