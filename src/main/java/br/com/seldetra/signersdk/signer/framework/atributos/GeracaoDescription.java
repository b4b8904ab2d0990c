/*
 * Turns the comment held in the shared signature context into an attribute under
 * oid_cms_description. The same comment is used whatever the signer index, and skipAttribute is
 * not consulted, so whether the attribute appears depends only on whether a comment was set.
 */
package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;
import br.com.seldetra.signersdk.util.SignerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * 
 * Geração do atributo para incluir uma descrição atrelada à assinatura do documento.
 * 
 */
public class GeracaoDescription extends GeracaoAtributo {

	public static final ASN1ObjectIdentifier OID = CMSObjectIdentifiers.oid_cms_description;
	
	public GeracaoDescription(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {
		
		List<Attribute> attributes = null;
				
		// With no comment the method returns null rather than an empty list, so the attribute is
		// left out.
		if (contexto.getComentario() != null) {
			
			// ISO-8859-1, the charset the verifier decodes the description with.
			byte[] descricaoByte = contexto.getComentario().getBytes(StandardCharsets.ISO_8859_1);

			// The encoded bytes go through SignerUtil.intercalaComZero before being wrapped as the
			// only octet string of a one-element DER set.
			DERSet values = new DERSet(new DEROctetString(SignerUtil.intercalaComZero(descricaoByte)));
			Attribute attribute = new Attribute(OID, values);
			
			attributes = Collections.singletonList(attribute);
		}
		
		return attributes;
	}

}
