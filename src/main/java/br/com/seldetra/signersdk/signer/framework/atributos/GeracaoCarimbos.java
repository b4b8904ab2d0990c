package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;

/**
 *
 * Para uso de gerações de atributos que impliquem em protocolo de documentos com a carimbadora.
 * 
 * <p>Geração de carimbo digital a partir de bloco de assinatura.</p>
 * 
 */
public abstract class GeracaoCarimbos extends GeracaoAtributo {

	/**
	 * 
	 * Construtor base para atribuição da lista de carimbadoras.
	 * 
	 * @param contexto contexto da assinatura CMS;
	 * @param pddes lista de PDDE usados para carimbar;
	 * @param index número do signatário;
	 * @param skipAttribute booleano indicando se o atributo deve ou não ser
	 * adicionado.
	 */
	public GeracaoCarimbos(
			ContextoAssinaturaCMSFramework contexto,
			List<PDDE> pddes,
			int index,
			boolean skipAttribute) {
		
		super(contexto, pddes, index, skipAttribute);
	}

	/**
	 * 
	 * Método padrão para geração de atributos de carimbo.
	 * 
	 * <p>Verifica se a resposta da autoridade de carimbos do tempo é um ASN e
	 * se de fato trata especificamente de uma resposta de carimbadora.</p>
	 * 
	 * @param inputStream informação a ser protocolada;
	 * @param oid identificador do objeto.
	 * @return atributo de assinatura padrão preenchido.
	 * @throws ExcecaoCMS caso a lista de carimbadoras seja nula ou vazia ou
	 * nenhuma delas gere o carimbo.
	 */
	protected final List<Attribute> buildTimeStampAttributes(InputStream inputStream, ASN1ObjectIdentifier oid) throws ExcecaoCMS {
		
		// Both stay null until a PDDE is tried. On leaving the loop, a non-null attribute means
		// one PDDE succeeded.
		Attribute timeStampAttribute = null;
		ExcecaoCMS excecaoCMS = null;
		
		// Fails before any protocol call, so an empty list never yields a null attribute.
		if (pddes == null || pddes.isEmpty())
			throw new ExcecaoCMS("cms.erro.lista.nula_vazia.carimbadoras", "");
		
		// PDDEs are tried in list order, and the first one that yields a parsable response wins.
		for (PDDE pdde : pddes) {
			
			// qualquer retorno diferente de zero indica falha no protocolo
			if (pdde.protocolaStream(inputStream) != 0) {
				// Only the most recent failure is kept. Earlier ones are overwritten.
				excecaoCMS = new ExcecaoCMS("cms.erro.carimbo", "");
				continue;
			}
			
			try {
				
				// The protocoled bytes are parsed as an ASN.1 TimeStampResp, and only its token
				// goes into the attribute.
				byte[] digest = pdde.getMemoriaProtocolada();
				DERObject asnObject = new ASN1InputStream(digest).readObject();
				TimeStampResp timeStampResponse = TimeStampResp.getInstance(asnObject);
				ContentInfo contentInfo = timeStampResponse.getTimeStampToken();		
				
				timeStampAttribute = new Attribute(oid, new DERSet(contentInfo));
			}
			catch (Throwable e) {
				
				// Catching Throwable means any parse or structure failure, even an Error, moves on
				// to the next PDDE.
				excecaoCMS = new ExcecaoCMS("cms.erro.estrutura.geracao.TimeStampResp", e);
				
				continue;
			}
			
			// Stop at the first success so no further timestamp requests are made.
			break;
		}

		// Earlier failures are dropped once any PDDE succeeds.
		if (excecaoCMS != null && timeStampAttribute == null)
			throw excecaoCMS;
		
		// The attribute is never null here, because a non-empty list either sets it or leaves a
		// failure to throw.
		return Arrays.asList(timeStampAttribute);
	}

}
