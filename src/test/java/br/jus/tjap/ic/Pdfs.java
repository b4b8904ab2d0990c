package br.jus.tjap.ic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;

/** PDFs dos testes: um documento novo e a conferência das assinaturas de um PDF assinado. */
public final class Pdfs {

	private Pdfs() {
	}

	public static byte[] novo(String texto) throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Document documento = new Document();
		PdfWriter.getInstance(documento, saida);
		documento.open();
		documento.add(new Paragraph(texto));
		documento.close();
		return saida.toByteArray();
	}

	/** Confere cada assinatura (integridade e autor) e devolve quantas o PDF tem. */
	public static int assinaturasValidas(byte[] pdf, X509Certificate assinante) throws Exception {
		AcroFields campos = new PdfReader(pdf).getAcroFields();
		List<String> nomes = campos.getSignatureNames();
		for (String nome : nomes) {
			assertTrue(campos.verifySignature(nome).verify(), "assinatura " + nome);
			assertTrue(campos.verifySignature(nome).getSigningCertificate().equals(assinante), "autor da assinatura " + nome);
		}
		return nomes.size();
	}

}
