package br.com.seldetra.x509.baixador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.lcr.ServidorArquivos;

import java.net.URL;

import org.junit.jupiter.api.Test;

class BaixadorBaseTest {

	/** Baixa textos "chave:versao"; a versão "velha" conta como expirada. */
	private static final class BaixadorDeTexto extends BaixadorBase<String, String> {

		BaixadorDeTexto() {
			super(new CacheEmMemoria<String, String>());
		}

		@Override
		protected String toObjeto(byte[] bytes) throws Exception {
			return new String(bytes, "UTF-8");
		}

		@Override
		protected String getChave(String objeto) {
			return objeto.split(":")[0];
		}

		@Override
		protected boolean isExpirado(String objeto) {
			return objeto.endsWith(":velha");
		}
	}

	@Test
	void baixaGuardaNoCacheEBaixaDeNovoSoQuandoExpira() throws Exception {
		try (ServidorArquivos servidor = new ServidorArquivos()) {
			URL url = new URL(servidor.publicar("/lpa", "lpa:velha".getBytes("UTF-8")));
			BaixadorDeTexto baixador = new BaixadorDeTexto();

			assertEquals("lpa:velha", baixador.baixar(url));
			servidor.publicar("/lpa", "lpa:nova".getBytes("UTF-8"));
			assertEquals("lpa:nova", baixador.baixar("lpa", url));
			assertEquals("lpa:nova", baixador.baixar("lpa", url));
			assertEquals(2, servidor.pedidos("/lpa"));
		}
	}
}
