package br.com.seldetra.signer.pdf;

import br.com.seldetra.x509.certificado.X509Certificado;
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
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import testes.Pki;

/**
 * Dados comuns aos testes do assinador PDF: uma AC, um assinante guardado num PKCS#12 e um repositório sobre ele.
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
	public static final IRepositorio REPOSITORIO = repositorio(Pki.pkcs12(ALIAS, CHAVES.getPrivate(), SENHA.toCharArray(), ASSINANTE, AC));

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
	 * Repositório de teste sobre um KeyStore: atende somente aos métodos que o assinador e o decifrador chamam.
	 */
	private static IRepositorio repositorio(final KeyStore ks) {
		return (IRepositorio) Proxy.newProxyInstance(PdfTeste.class.getClassLoader(), new Class<?>[] { IRepositorio.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getAlias":
				return ks.getCertificateAlias(((X509Certificado) a[0]).getX509Certificate());
			case "getCertificado":
				Certificate c = ks.getCertificate((String) a[0]);
				return c == null ? null : new X509Certificado(c);
			case "getChavePrivada":
				return ks.getKey((String) a[0], SENHA.toCharArray());
			case "getProvider":
				return Security.getProvider("BC");
			case "getCadeiaCertificacao":
				List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
				String nome = ks.getCertificateAlias(((X509Certificado) a[0]).getX509Certificate());
				for (Certificate cert : nome == null ? new Certificate[0] : ks.getCertificateChain(nome)) {
					cadeia.add(new X509Certificado(cert));
				}
				return cadeia;
			case "getTodosCertificados":
				return Collections.emptyList();
			case "toString":
				return "repositorio de teste";
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}
}
