/*
 * Tests Carimbo and Requisicao against a stub TSA that is started before each test and stopped
 * after it. A request with a SHA-256 hash, nonce and certificate flag is encoded and posted over
 * HTTP by protocolar. The response is parsed into a Carimbo whose status, TSTInfo, certificate and
 * signature are checked. Other tests cover tokens without a certificate, a tampered token,
 * detached checking against the original content, and decoding a request.
 */
package br.com.seldetra.x509.carimbo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.carimbo.ServidorCarimbo;
import testes.Pki;

class CarimboTest {

	private ServidorCarimbo tsa;

	private byte[] hash;

	@BeforeEach
	void iniciar() throws Exception {
		tsa = new ServidorCarimbo(0, 0);
		// The SHA-256 of "conteudo" is the message imprint, and is later searched for inside the
		// encoded token.
		hash = X509Util.calcularHash(AlgoritmoHash.SHA256, "conteudo".getBytes("UTF-8"));
	}

	@AfterEach
	void parar() {
		tsa.parar();
	}

	@Test
	void pedeOCarimboPorHttpEConfereOToken() throws Exception {
		Carimbo carimbo = new Carimbo(new ByteArrayInputStream(protocolar(requisicao(BigInteger.TEN, true))), true);

		// A status of 0 is "granted" in the time-stamp protocol.
		assertEquals(0, carimbo.getPKIStatusInfo());
		assertEquals(BigInteger.TEN, carimbo.getTSTInfo().getNonce());
		assertEquals(AlgoritmoHash.SHA256, carimbo.getTSTInfo().getAlgoritmoHash());
		// genTime has 14 date-time digits, a dot, three millisecond digits and Z.
		assertTrue(carimbo.getTSTInfo().getGenTime().matches("\\d{14}\\.\\d{3}Z"));
		carimbo.verificarHashConteudoOriginal(hash);
		assertTrue(carimbo.verificaAssinatura());
		assertTrue(carimbo.possuiOIDTimeStamp());
		assertEquals(new X509Certificado(tsa.getCertificado()), carimbo.getCertificado());
		// Reparsing the token's own bytes must give the same timestamp date.
		assertEquals(carimbo.getDataCarimbo(), Carimbo.getInstance(carimbo.getBytes()).getDataCarimbo());
	}

	@Test
	void tokenAlteradoOuSemCertificado() throws Exception {
		// With certReq false, the TSA returns a token without its certificate.
		byte[] semCertificado = protocolar(requisicao(BigInteger.ONE, false));
		// The false flag lets the certificate-less token be parsed. The true flag on the next line
		// demands a certificate.
		Carimbo carimbo = new Carimbo(new ByteArrayInputStream(semCertificado), false);
		byte[] alterado = new Carimbo(new ByteArrayInputStream(protocolar(requisicao(BigInteger.ONE, true))), true).getBytes();
		// Flips the low bit of the first byte of the hash inside the token, changing the message
		// imprint so that the signature no longer matches.
		alterado[indice(alterado, hash)] ^= 1;

		assertThrows(ExcecaoCarimboSemCertificado.class, () -> new Carimbo(new ByteArrayInputStream(semCertificado), true));
		// Without a certificate there is no key to check the signature with, so the check is false
		// until one is set.
		assertFalse(carimbo.verificaAssinatura());
		carimbo.setCertificado(new X509Certificado(tsa.getCertificado()));
		assertTrue(carimbo.verificaAssinatura());
		// um certificado que não confere é recusado, e o da carimbadora continua valendo
		assertThrows(ExcecaoCarimboAssinaturaInvalida.class, () -> carimbo.setCertificado(new X509Certificado(Pki.raiz("CN=Outra TSA", Pki.chaves()))));
		assertEquals(new X509Certificado(tsa.getCertificado()), carimbo.getCertificado());
		assertTrue(carimbo.verificaAssinatura());
		assertThrows(ExcecaoCarimboAssinaturaInvalida.class, () -> new Carimbo(alterado));
	}

	@Test
	void modoDestacadoConfereOConteudoOriginal() throws Exception {
		byte[] resposta = protocolar(requisicao(BigInteger.ONE, true));
		byte[] conteudo = "conteudo".getBytes("UTF-8");

		// In detached mode the token is checked against the original content: the right content is
		// accepted and different content is rejected.
		assertEquals(0, new Carimbo(new ByteArrayInputStream(resposta), conteudo, 0, true).getPKIStatusInfo());
		assertThrows(ExcecaoCarimboAssinaturaInvalida.class,
				() -> new Carimbo(new ByteArrayInputStream(resposta), "outro".getBytes("UTF-8"), 0, true));
	}

	@Test
	void requisicaoCodificada() throws Exception {
		Requisicao lida = new Requisicao(requisicao(BigInteger.TEN, true).getRequisicao());

		assertArrayEquals(hash, lida.getHash());
		assertEquals(BigInteger.TEN, lida.getTimeStampRequest().getNonce());
		assertEquals(AlgoritmoHash.SHA256.getOid(), lida.getTimeStampRequest().getMessageImprintAlgOID());
		// Raw hash bytes are not an encoded request.
		assertThrows(ExcecaoRequisicaoInvalida.class, () -> new Requisicao(hash));
	}

	/** Requisição como a do cliente HTTP de carimbo: hash, algoritmo, nonce e pedido do certificado. */
	private Requisicao requisicao(BigInteger nonce, boolean certReq) {
		Requisicao requisicao = new Requisicao();
		requisicao.setHash(hash);
		requisicao.setAlgoritmoHash(AlgoritmoHash.SHA256);
		requisicao.setNonce(nonce);
		requisicao.setCertReq(certReq);
		return requisicao;
	}

	private static int indice(byte[] dados, byte[] trecho) {
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte index. It
		// returns -1 when the hash does not appear.
		return new String(dados, StandardCharsets.ISO_8859_1).indexOf(new String(trecho, StandardCharsets.ISO_8859_1));
	}

	private byte[] protocolar(Requisicao requisicao) throws Exception {
		// Posts the encoded request to the stub's HTTP port with the time-stamp query content type
		// and returns the raw response.
		return new ComunicacaoHTTP().trocarArquivos(new URL("http://127.0.0.1:" + tsa.getPortaHttp() + "/"), requisicao.getRequisicao(),
				"application/timestamp-query");
	}
}
