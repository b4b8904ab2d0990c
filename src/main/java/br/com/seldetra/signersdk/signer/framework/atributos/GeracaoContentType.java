/*
 * Builds the signed content-type attribute whose single value is the PKCS#7 data OID, or returns
 * null when skipAttribute was set at construction. The context, PDDE list and index passed in are
 * only stored by the superclass and are not read here.
 */
package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 
 * Geração do atributo Content-Type.
 * 
 * <p>Não fará nada caso o indicador skipAttribute esteja ativo.</p>
 * 
 */
public class GeracaoContentType extends GeracaoAtributo {
	
	public static final ASN1ObjectIdentifier OID = CMSAttributes.contentType;

	public GeracaoContentType(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {
		
		List<Attribute> attributes = null;
		
		// When the attribute is skipped, callers get null rather than an empty list and must check
		// for it.
		if (!skipAttribute) {
			
			DERSet values = new DERSet(PKCSObjectIdentifiers.data);
			Attribute attribute = new Attribute(OID, values);

			attributes = Collections.singletonList(attribute);
		}
		
		return attributes;
	}

}
