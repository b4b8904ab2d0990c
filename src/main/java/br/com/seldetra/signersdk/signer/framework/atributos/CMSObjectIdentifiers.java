package br.com.seldetra.signersdk.signer.framework.atributos;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSAttributes;

/**
 * Interface declarando os atributos assinados da especificação PKCS#7
 * além dos atributos proprietários do produto.
 */
public interface CMSObjectIdentifiers extends CMSAttributes {
	
	/**
	 * Usado para representar o descritivo da assinatura como imputado
	 * pelo consumidor e através de uma chamada.
	 */
	static final ASN1ObjectIdentifier oid_cms_description = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.2");
	
	/**
	 * Usado para representar o nome do arquivo que foi assinado conforme
	 * imputado pelo consumidor e através de uma chamada.
	 */
	static final ASN1ObjectIdentifier oid_cms_fileName = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");

}
