package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * 
 * Classe abstrata para suportar a geração dos atributos.
 * 
 * <p>Se encarregará de receber entradas e retorna uma lista de atributos para
 * o adicionador.</p>
 *
 */
public abstract class GeracaoAtributo {

	/** Contexto da assinatura compartilhado entre os geradores de atributos. */
	protected final ContextoAssinaturaCMSFramework contexto;
	
	/** Índice. */
	protected int index;
	
	/** 
	 * 
	 * Lista de PDDE usados na geração de carimbos.
	 * 
	 */
	protected List<PDDE> pddes;
	
	/** Indicador se o atributo será ou não adicionado tendo em vista a assinatura. */
	protected boolean skipAttribute;
	
	/**
	 * 
	 * Construtor padrão para atribuição do contexto gerado para a assinatura,
	 * bem como de outros atributos necessários para construção do atributo.
	 * 
	 * @param contexto contexto da assinatura CMS;
	 * @param pddes lista de PDDE da classe;
	 * @param index número do signatário;
	 * @param skipAttribute booleano indicando se o atributo deve ou não ser 
	 * adicionado.
	 */
	protected GeracaoAtributo(
			ContextoAssinaturaCMSFramework contexto,
			List<PDDE> pddes,
			int index,
			boolean skipAttribute) {
		
		// index selects this signer's entries in the context, such as its hash, file name and
		// signature block.
		this.index = index;
		this.contexto = contexto;
		// pddes may be null; only the timestamp generators read it, and they reject a null or
		// empty list.
		this.pddes = pddes;
		// Among the subclasses shown, only GeracaoContentType reads this flag.
		this.skipAttribute = skipAttribute;
	}
	
	/**
	 * 
	 * Geração do atributo a partir do OID.
	 * 
	 * @return lista de atributos gerados;
	 * @throws ExcecaoCMS caso haja falha na geração do atributo.
	 */
	public abstract List<Attribute> executar() throws ExcecaoCMS;

}
