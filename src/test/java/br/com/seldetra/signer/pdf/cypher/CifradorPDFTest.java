/*
 * Exercises the PDF encryptor and decryptor in memory and on disk. Covered are password encryption
 * with restricted permissions, reading those permissions back, refusing input that is already
 * encrypted, decrypting with the owner password, and public-key encryption to a certificate that
 * is then decrypted with the recipient's key from the PdfTeste repository. The helper cifrado
 * builds an owner-password-only document that several tests reuse. The helper legivel is the
 * shared check that the output is unencrypted and still holds the original page text.
 */
package br.com.seldetra.signer.pdf.cypher;

import static br.com.seldetra.signer.pdf.PdfTeste.AC;
import static br.com.seldetra.signer.pdf.PdfTeste.ASSINANTE;
import static br.com.seldetra.signer.pdf.PdfTeste.REPOSITORIO;
import static br.com.seldetra.signer.pdf.PdfTeste.SENHA;
import static br.com.seldetra.signer.pdf.PdfTeste.certificado;
import static br.com.seldetra.signer.pdf.PdfTeste.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.signer.pdf.cypher.permissao.CifradorPermissao;
import br.com.seldetra.signer.pdf.cypher.permissao.PermissaoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarregandoDados;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoChavePrivada;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDocumentoCifrado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoRepositorioNuloInvalido;
import br.com.seldetra.signer.pdf.util.CypherPdfUtil;
import br.com.seldetra.x509.certificado.X509Certificado;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CifradorPDFTest {

	@TempDir
	Path dir;

	/** Imprimir, anotar e leitura de tela; nada mais. */
	private static final CifradorPermissao PERMISSAO = CypherPdfUtil.gerarPermissao(true, false, false, true, false, true, false, false);

	/** Cifrado só com a senha do dono: abre sem senha, com as permissões restritas. */
	private static byte[] cifrado() throws Exception {
		// With a null user password and the owner password "dono", the result opens without a
		// password but keeps PERMISSAO, so it can feed decifreMemoria and the "already encrypted"
		// checks.
		CifradorPDF cifrador = new CifradorPDF();
		cifrador.setCifrar128bits(true);
		// cifreMemoria returns 1 on success, and the bytes are fetched afterwards from
		// getMemoriaCifrada on the same instance, so the getter must come after the call.
		assertEquals(1, cifrador.cifreMemoria(pdf(1), null, "dono", PERMISSAO));
		return cifrador.getMemoriaCifrada();
	}

	private static void legivel(byte[] pdf) throws Exception {
		assertFalse(CypherPdfUtil.isCifrado(pdf));
		// The extracted text must be exactly the "Pagina 1" paragraph written by PdfTeste.pdf(1),
		// which shows the page content survived and not only the file structure.
		assertEquals("Pagina 1", PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1));
	}

	@Test
	void cifraComSenhasEPermissoesELeAsPermissoes() throws Exception {
		Path entrada = Files.write(dir.resolve("plano.pdf"), pdf(1));
		Path saida = dir.resolve("cifrado.pdf");
		CifradorPDF cifrador = new CifradorPDF();
		cifrador.setCifrar128bits(true);
		assertEquals(1, cifrador.cifreArquivo(entrada.toString(), saida.toString(), "leitura", "dono", PERMISSAO));

		// With a user password set, PdfReader fails without it, while getPermissoesArquivo given
		// "leitura" can still read the permission flags.
		assertThrows(BadPasswordException.class, () -> new PdfReader(saida.toString()));
		PermissaoPDF permissao = CypherPdfUtil.getPermissoesArquivo(saida.toString(), "leitura");
		assertTrue(permissao.isImprimir() && permissao.isAnotacoes() && permissao.isLeituraTela());
		// The flags that PERMISSAO leaves false must come back off, alongside the three that were
		// switched on.
		assertFalse(permissao.isCopiar() || permissao.isModificarConteudo() || permissao.isPreenchimento() || permissao.isAssembly());

		assertTrue(CypherPdfUtil.isCifrado(cifrado()));
		// sem escolher, a cifra é a de 128 bits
		CifradorPDF padrao = new CifradorPDF();
		assertEquals(1, padrao.cifreMemoria(pdf(1), null, "dono", PERMISSAO));
		// A new CifradorPDF that never calls setCifrar128bits still produces
		// STANDARD_ENCRYPTION_128, read by opening the file with the owner password.
		assertEquals(PdfWriter.STANDARD_ENCRYPTION_128, new PdfReader(padrao.getMemoriaCifrada(), "dono".getBytes()).getCryptoMode());
		// Even an owner-only document, which PdfReader opens freely, is refused for a second
		// encryption.
		assertThrows(ExcecaoDocumentoCifrado.class, () -> cifrador.cifreMemoria(cifrado(), "a", "b", PERMISSAO));

		// com a senha de abertura, o iText nem abre o documento: é cifrado do mesmo modo
		byte[] comSenha = Files.readAllBytes(saida);
		assertTrue(CypherPdfUtil.isCifrado(saida.toString()));
		// The document with an opening password is refused as well, and getErro must report
		// -40041.
		assertEquals(-40041, assertThrows(ExcecaoDocumentoCifrado.class, () -> cifrador.cifreMemoria(comSenha, "a", "b", PERMISSAO)).getErro());
		// The certificate-based overload refuses the same input, even when given empty recipient
		// and permission arrays.
		assertThrows(ExcecaoDocumentoCifrado.class, () -> cifrador.cifreMemoria(comSenha, new X509Certificado[0], new CifradorPermissao[0]));
	}

	@Test
	void decifraComASenhaDoDono() throws Exception {
		DecifradorPDF decifrador = new DecifradorPDF();
		assertEquals(1, decifrador.decifreMemoria(cifrado(), "dono"));
		// After decifreMemoria returns 1, the plain bytes are read from getMenoriaDecifrada,
		// spelled as it stands.
		legivel(decifrador.getMenoriaDecifrada());

		Path entrada = Files.write(dir.resolve("cifrado.pdf"), cifrado());
		Path saida = dir.resolve("decifrado.pdf");
		assertEquals(1, decifrador.decifreArquivo(entrada.toString(), saida.toString(), "dono"));
		legivel(Files.readAllBytes(saida));

		// A wrong owner password surfaces as ExcecaoCarregandoDados with code -40018, not as an
		// iText password exception.
		ExcecaoCarregandoDados errada = assertThrows(ExcecaoCarregandoDados.class, () -> decifrador.decifreArquivo(entrada.toString(), saida.toString(), "errada"));
		assertEquals(-40018, errada.getErro());
	}

	@Test
	void cifraParaUmCertificadoEDecifraComAChaveDoDestinatario() throws Exception {
		X509Certificado destinatario = certificado(ASSINANTE);
		CifradorPDF cifrador = new CifradorPDF();
		assertEquals(1, cifrador.cifreMemoria(pdf(1), new X509Certificado[] { destinatario }, new CifradorPermissao[] { PERMISSAO }));
		byte[] cifrado = cifrador.getMemoriaCifrada();
		// Once encrypted to a certificate, the bytes cannot be opened by PdfReader without the
		// recipient key, and it fails with an IOException.
		assertThrows(IOException.class, () -> new PdfReader(cifrado));

		// The no-argument DecifradorPDF has no repository, so certificate-based decryption fails
		// with ExcecaoRepositorioNuloInvalido.
		assertThrows(ExcecaoRepositorioNuloInvalido.class, () -> new DecifradorPDF().decifreMemoria(cifrado, destinatario, SENHA));
		DecifradorPDF decifrador = new DecifradorPDF(REPOSITORIO);
		// a AC não tem chave privada no repositório: erro de chave, não NullPointerException
		assertThrows(ExcecaoChavePrivada.class, () -> decifrador.decifreMemoria(cifrado, certificado(AC), SENHA));
		// The recipient certificate and the PKCS#12 password SENHA locate the private key that
		// PdfTeste stored in REPOSITORIO.
		assertEquals(1, decifrador.decifreMemoria(cifrado, destinatario, SENHA));
		legivel(decifrador.getMenoriaDecifrada());

		Path entrada = Files.write(dir.resolve("cifrado.pdf"), cifrado);
		Path saida = dir.resolve("decifrado.pdf");
		// The file variant takes the same certificate and password and writes an unencrypted copy
		// to saida.
		assertEquals(1, decifrador.decifreArquivo(entrada.toString(), saida.toString(), destinatario, SENHA));
		legivel(Files.readAllBytes(saida));
	}
}
