/*
 * Checks argument validation in the SHA-256 RSA signature engine that runs before any native call,
 * including the exact messages. A null key is refused at init, signing with no data is refused,
 * and engineUpdate accepts any range inside the array but refuses ranges that run past its end or
 * use a negative offset.
 */
package br.com.seldetra.jce.provider.ms.assinatura.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.SignatureException;

import org.junit.jupiter.api.Test;

/**
 * Regras do SPI de assinatura do provider Windows que rodam antes da chamada nativa (a DLL não é
 * carregada aqui).
 */
class AssinaturaRSAJNITest {

	@Test
	void errosTrazemAMensagemDoProvider() {
		AssinaturaRSASHA256JNI assinatura = new AssinaturaRSASHA256JNI();
		assertEquals("A chave privada é nula.", assertThrows(InvalidKeyException.class, () -> assinatura.engineInitSign(null)).getMessage());
		assertEquals("Não há dados para assinar.", assertThrows(SignatureException.class, assinatura::engineSign).getMessage());
	}

	@Test
	void atualizaComQualquerIntervaloDentroDoVetor() throws Exception {
		AssinaturaRSASHA256JNI assinatura = new AssinaturaRSASHA256JNI();
		byte[] dados = new byte[100];
		// Ranges ending at 96 and at exactly 100, and a zero-length update, are all accepted
		// without a key.
		assinatura.engineUpdate(dados, 64, 32);
		assinatura.engineUpdate(dados, 10, 0);
		assinatura.engineUpdate(dados, 0, 100);
		assertEquals("O intervalo pedido ultrapassa o tamanho do vetor de bytes.",
				assertThrows(SignatureException.class, () -> assinatura.engineUpdate(dados, 90, 20)).getMessage());
		assertEquals("Deslocamento ou tamanho inválido.",
				assertThrows(SignatureException.class, () -> assinatura.engineUpdate(dados, -1, 2)).getMessage());
	}
}
