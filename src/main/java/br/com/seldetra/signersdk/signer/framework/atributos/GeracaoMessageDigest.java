/*
 * Wraps the precomputed hash for one signer, taken from the context's hash list at the stored
 * index, as the messageDigest attribute. No hashing happens here.
 */
package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;

/**
 * 
 * Geração o atributo que trata do Message-Digests para
 * cálculo da assinatura do documento original.
 * 
 */
public class GeracaoMessageDigest extends GeracaoAtributo {

	public static final ASN1ObjectIdentifier OID = CMSAttributes.messageDigest;

	public GeracaoMessageDigest(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {

		// The list entry is cast to byte[], so an entry of another type raises ClassCastException
		// and an index past the end of the list raises IndexOutOfBoundsException. skipAttribute is
		// ignored, and the result is never null.
		DERSet values = new DERSet(new DEROctetString((byte[]) contexto.getHashes().get(index)));
		Attribute attribute = new Attribute(OID, values);
		
		return Collections.singletonList(attribute);			
	}

}
