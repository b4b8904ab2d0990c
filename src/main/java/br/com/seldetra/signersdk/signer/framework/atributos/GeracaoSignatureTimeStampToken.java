/*
 * Produces the signatureTimeStampToken attribute by sending the signature block stored for the
 * current index to the PDDE list through the inherited buildTimeStampAttributes. That method
 * returns the token from the first PDDE that succeeds.
 */
package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 
 * Geração do atributo signatureTimeStampToken a partir do bloco de assinatura.
 * 
 */
public class GeracaoSignatureTimeStampToken extends GeracaoCarimbos {
	
	public static final ASN1ObjectIdentifier OID = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

	public GeracaoSignatureTimeStampToken(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {
		
		// A null or empty PDDE list makes the helper throw ExcecaoCMS before any request is made.
		// skipAttribute is not checked here, so the stamp is always requested.
		return buildTimeStampAttributes(new ByteArrayInputStream(contexto.getBlocoDeAssinatura(index)), OID);
	}

}
