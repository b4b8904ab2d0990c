package br.com.seldetra.x509.lcr;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.estrategias.EstrategiaDeCache;
import br.com.seldetra.x509.lcr.estrategias.SemCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRCaminhoInvalido;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Baixa LCRs por HTTP(S), a partir de uma URL ou dos pontos de distribuição de um certificado,
 * consultando antes a estratégia de cache.
 */
public class BaixadorDeLCR {

	private final EstrategiaDeCache<URL, X509LCR> estrategia;

	/**
	 * Baixador que não guarda as LCRs ({@link SemCache}).
	 */
	public BaixadorDeLCR() {
		this(new SemCache<URL, X509LCR>());
	}

	/**
	 * @param estrategia Estratégia de cache das LCRs baixadas
	 */
	public BaixadorDeLCR(EstrategiaDeCache<URL, X509LCR> estrategia) {
		this.estrategia = estrategia;
	}

	/**
	 * Obtém a LCR da URL: a do cache, se ainda não expirou, ou uma nova, baixada e guardada no cache.
	 * 
	 * @param url Endereço HTTP ou HTTPS da LCR
	 * @return LCR obtida
	 * @throws ExcecaoLCRCaminhoInvalido URL não HTTP(S) ou falha no download
	 * @throws ExcecaoLCRNaoDefinida Conteúdo vazio
	 * @throws ExcecaoLCR Conteúdo que não é uma LCR
	 */
	public X509LCR baixarLCR(URL url) throws ExcecaoLCR {
		X509LCR lcr = estrategia.obter(url);
		if (lcr != null) {
			Date proxima = lcr.getX509crl().getNextUpdate();
			if (proxima == null || proxima.after(new Date())) {
				return lcr;
			}
		}
		if (!url.getProtocol().matches("https?")) {
			throw new ExcecaoLCRCaminhoInvalido("Protocolo não suportado para baixar LCR: " + url);
		}
		byte[] dados;
		try {
			dados = new ComunicacaoHTTP().baixarArquivo(url);
		} catch (ExcecaoComunicacao e) {
			throw new ExcecaoLCRCaminhoInvalido("Não foi possível baixar a LCR de " + url, e);
		}
		lcr = new X509LCR(new ByteArrayInputStream(dados));
		estrategia.guardar(url, lcr);
		return lcr;
	}

	/**
	 * Obtém a LCR do certificado pelos seus pontos de distribuição, na ordem, parando no primeiro que
	 * funcionar.
	 * 
	 * @param certificado Certificado cujas LCRs serão baixadas
	 * @return LCR obtida, ou nulo se o certificado não tiver ponto de distribuição
	 * @throws ExcecaoLCRCaminhoInvalido Nenhum ponto pôde ser baixado
	 * @throws ExcecaoLCRNaoDefinida Nenhum ponto trouxe uma LCR legível
	 */
	public X509LCR baixarLCR(X509Certificado certificado) throws ExcecaoLCRCaminhoInvalido, ExcecaoLCRNaoDefinida {
		ExcecaoLCR erro = null;
		for (int i = 0; i < certificado.getQuantidadePontosDeDistribuicaoLCR(); i++) {
			String ponto = certificado.getPontoDeDistribuicaoLCR(i);
			try {
				return baixarLCR(new URL(ponto));
			} catch (MalformedURLException e) {
				erro = new ExcecaoLCRCaminhoInvalido("Ponto de distribuição inválido: " + ponto, e);
			} catch (ExcecaoLCR e) {
				erro = e;
			}
		}
		if (erro instanceof ExcecaoLCRCaminhoInvalido) {
			throw (ExcecaoLCRCaminhoInvalido) erro;
		}
		if (erro instanceof ExcecaoLCRNaoDefinida) {
			throw (ExcecaoLCRNaoDefinida) erro;
		}
		if (erro != null) {
			throw new ExcecaoLCRNaoDefinida(erro.getMessage(), erro);
		}
		return null;
	}
}
