/*
 * Fetches signature policies by URL, first from a cache keyed by policy OID, otherwise through
 * BaixadorBase. baixar stores in instance state whether the URL names a CAdES (.der) or XAdES
 * policy. toObjeto later reads that state to pick the PoliticaAssinatura subclass by name, so it
 * depends on baixar having run first.
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.signer.lpa.Padrao;
import br.com.seldetra.signer.politica.cache.CachePAEmArquivo;
import br.com.seldetra.x509.baixador.BaixadorBase;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.logging.Logger;

public class BaixadorDePA extends BaixadorBase<String, PoliticaAssinatura> {
	private static final Logger logger = Logger
			.getLogger(BaixadorDePA.class.getName());

	private static final String OID_BASE = "2.16.76.1.7.1.";

	private Padrao padraoBaixado;
	
	public BaixadorDePA(EstrategiaDeCacheAbstract<String, PoliticaAssinatura> cache) {
		super(cache);
	}

	public BaixadorDePA(Padrao padraoBaixado) throws ExcecaoCache {
		super(new CachePAEmArquivo(padraoBaixado));
	}

	@Override
	public PoliticaAssinatura baixar(URL endereco) throws Exception {
		setPadraoBaixado(endereco.toString().endsWith(".der") ? Padrao.CAdES : Padrao.XAdES);

		// The key comes from the file name alone, so the cache is checked before any download.
		String chave = urlToChave(endereco.toString());
		PoliticaAssinatura politicaBaixada = cache.get(chave);
		if(politicaBaixada == null) {
			logger.fine("Política '" + endereco + "' não encontrada no cache");
			politicaBaixada = super.baixar(endereco);
		}

		return politicaBaixada;
	}
	
	protected String getChave(PoliticaAssinatura politica) {
		return politica.getOid();
	}

	private Padrao getPadraoBaixado() {
		return padraoBaixado;
	}

	protected boolean isExpirado(PoliticaAssinatura politica) {
		return false;
	}

	private void setPadraoBaixado(Padrao padraoBaixado) {
		this.padraoBaixado = padraoBaixado;
	}

	@Override
	protected PoliticaAssinatura toObjeto(byte[] arquivo) throws Exception {
		// For CAdES the class looked up is PoliticaAssinatura's qualified name followed by CAdES;
		// it needs a public byte[] constructor.
		Class<?> classe = Class.forName(
				PoliticaAssinatura.class.getName() + getPadraoBaixado().name());
		Constructor<?> construtor = classe.getConstructor(byte[].class);
		PoliticaAssinatura politica = PoliticaAssinatura.class
				.cast(construtor.newInstance(new Object[] { arquivo }));
		return politica;
	}
	
	/**
	 * Obtém a chave (oid) de uma politica a partir do perfil e da versão contidos na sua URL.
	 * 
	 * @param endereco URL da politica
	 * @return a oid da politica
	 */
	private String urlToChave(String endereco) {
		// localiza o perfil da politica.
		endereco = endereco.substring(endereco.indexOf("_AD_") + 4);
		// Trace: a URL ending in _AD_RB_v2_1.der leaves RB_v2_1.der, split into [RB, v2, 1, der],
		// giving perfil ADRB, versao 2.1 and extension der; RB.der alone splits into two parts and
		// keeps versao 1.
		String[] partes = endereco.split("[_]|[.]");
		String perfil = "AD" + partes[0];
		String versao = "1";
		
		int index = 1;
		if(partes.length > 2) {
			versao = partes[index++].substring(1) + '.' + partes[index++];
			// Drops a .0 minor part, so v2_0 yields 2.
			versao = versao.replace(".0", "");
		}
		
		String extensao = partes[index];

		// Ordinal plus one, plus five for XML: ADRB.der gives 1 and key 2.16.76.1.7.1.1.2.1;
		// RT_v2_0.xml gives 2 + 5 = 7 and key 2.16.76.1.7.1.7.2.
		int numeroPerfil = Perfil.valueOf(perfil).ordinal() + 1;
		if (extensao.equals("xml"))	numeroPerfil += 5;

		return OID_BASE + numeroPerfil + '.' + versao;
	}

}
