/*
 * Looks up the file name that the signature context holds for the current signer index and emits
 * it as an attribute under oid_cms_fileName, so the name can differ from one index to the next.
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
 * Geração do atributo para incluir o Nome do documento imputado pelo cliente.
 * 
 */
public class GeracaoNomeArquivo extends GeracaoAtributo {

	public static final ASN1ObjectIdentifier OID = CMSObjectIdentifiers.oid_cms_fileName;

	public GeracaoNomeArquivo(ContextoAssinaturaCMSFramework contexto, List<PDDE> pddes, int index, boolean skipAttribute) {
		super(contexto, pddes, index, skipAttribute);
	}

	@Override
	public List<Attribute> executar() throws ExcecaoCMS {
		
		List<Attribute> atributos = null;
		
		String nomeArquivo = contexto.getNomeDeArquivo(index);
		
		// A null name yields a null return, not an empty list, and skipAttribute plays no part in
		// the decision.
		if (nomeArquivo != null) {

			// ISO-8859-1, the charset the verifier decodes the name with, before
			// SignerUtil.intercalaComZero.
			byte[] nomeArquivoByte = nomeArquivo.getBytes(StandardCharsets.ISO_8859_1);
			// As with the description attribute, the converted bytes pass through
			// SignerUtil.intercalaComZero and become the lone octet string of a DER set.
			DERSet values = new DERSet(new DEROctetString(SignerUtil.intercalaComZero(nomeArquivoByte)));
			Attribute attr = new Attribute(OID, values);
			
			atributos = Collections.singletonList(attr);
		}
		
		return atributos;
	}

}
