/*
 * Lazily created single factory that turns policy bytes into the PoliticaAssinatura subclass named
 * after the given Padrao, found by reflection and built through its byte[] constructor.
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.signer.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.lpa.Padrao;
import br.com.seldetra.signer.util.Mensagens;

import java.lang.reflect.Constructor;

public class FabricaPA {
	private static FabricaPA instance;

	private FabricaPA() {};
	
	public static FabricaPA getInstance() {
		if(instance == null) instance = new FabricaPA();
		return instance;
	}
	
	public PoliticaAssinatura gerarPoliticaAssinatura(byte[] bytesPA, Padrao padrao)
			throws ExcecaoPoliticaAssinatura {
		try{
			Class<?> classe = Class.forName(PoliticaAssinatura.class.getName() + padrao.name());
			Constructor<?> construtor = classe.getConstructor(byte[].class);
			return PoliticaAssinatura.class.cast(construtor.newInstance(new Object[]{bytesPA}));
		} catch(ClassNotFoundException e) {
			String chave = "signer.erro.pa.parserNaoEncontrado";
			throw new ExcecaoPoliticaAssinatura(chave,
					Mensagens.getInstance().getString(chave, padrao.name()), e);
		} catch(Exception e) {
			String chave = "signer.erro.pa.parser";
			throw new ExcecaoPoliticaAssinatura(chave,
					Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}
}
