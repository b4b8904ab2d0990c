/*
 * Converts the signing date kept in the signature context into a signingTime attribute. The same
 * date is used whatever the index, and skipAttribute is not checked.
 */
package br.com.seldetra.signersdk.signer.framework.atributos;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.signer.framework.ContextoAssinaturaCMSFramework;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

/**
 * 
 * Gera o objeto referente ao parâmetro para informações adicionais para o ASN.
 * 
 * Essas informações estão relacionadas a data e hora da assinatura do documento.
 * 
 */
public class GeracaoSigningTime extends GeracaoAtributo {

	public static final ASN1ObjectIdentifier OID = CMSAttributes.signingTime;
	
	public GeracaoSigningTime(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {
		
		Date signingTime = contexto.getDataAssinatura();
		List<Attribute> atributos = null;
		
		// If the context holds no date, the method returns null, so the attribute is omitted
		// rather than stamped with the current time.
		if (signingTime != null) {
		
			// BouncyCastle's Time encodes dates in the years 1950 to 2049 as UTCTime and all other
			// dates as GeneralizedTime.
			Time time = new Time(signingTime);
			DERSet values = new DERSet(time);
			Attribute attr = new Attribute(OID, values);
			
			atributos = Collections.singletonList(attr);
		}
		
		return atributos;
	}

}
