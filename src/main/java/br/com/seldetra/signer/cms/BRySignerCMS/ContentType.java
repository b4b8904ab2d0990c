package br.com.seldetra.signer.cms.BRySignerCMS;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 *
 * A classe 'ContentType' provê valores dos tipos de 'ContentInfo' asn1, de acordo com o OID/ID.
 *
 */
public enum ContentType {
	/**
	 * Each constant maps a CMS/PKCS#7 content type to its OID. fromOid matches on the
	 * dotted-decimal string.
	 */
	DADOS(PKCSObjectIdentifiers.data),
	DADOS_ASSINADOS(PKCSObjectIdentifiers.signedData),
	DADOS_ENVELOPADOS(PKCSObjectIdentifiers.envelopedData),
	DADOS_ASSINADOS_E_ENVELOPADOS(PKCSObjectIdentifiers.signedAndEnvelopedData),
	DADOS_RESUMIDOS(PKCSObjectIdentifiers.digestedData),
	DADOS_CRIPTOGRAFADOS(PKCSObjectIdentifiers.encryptedData),
	DADOS_COMPACTADOS(PKCSObjectIdentifiers.id_ct_compressedData);
	
	private DERObjectIdentifier oid;

	private static ContentType[] copyValues() { return ContentType.values().clone(); }

	private static ContentType parseName(String desc) {
		return Enum.valueOf(ContentType.class, desc);
	}

	private ContentType(DERObjectIdentifier oid) {
		this.oid = oid;
	}

	private ContentType(String id) {
		this(new DERObjectIdentifier(id));
	}
	
	@SuppressWarnings("unused")
	private DERObjectIdentifier getOid() {
		return oid;
	}

	private String getId() {
		return oid.getId();
	}

	/**
	 * O método 'fromOid' retorna um destes valores, de acordo com a String recebida, ou null, caso não seja possível associar.
	 * @param oid
	 */
	public static ContentType fromOid(String oid) {		
		// Matching uses the dotted string, so any identifier object with the same id matches. The
		// order of checks does not matter because the OIDs are distinct.
		if (oid.equals(DADOS.oid.getId()))
			return DADOS;
		else if (oid.equals(DADOS_ASSINADOS.oid.getId()))
			return DADOS_ASSINADOS;
		else if (oid.equals(DADOS_ASSINADOS_E_ENVELOPADOS.oid.getId()))
			return DADOS_ASSINADOS_E_ENVELOPADOS;
		else if (oid.equals(DADOS_COMPACTADOS.oid.getId()))
			return DADOS_COMPACTADOS;
		else if (oid.equals(DADOS_CRIPTOGRAFADOS.oid.getId()))
			return DADOS_CRIPTOGRAFADOS;
		else if (oid.equals(DADOS_ENVELOPADOS.oid.getId()))
			return DADOS_ENVELOPADOS;
		else if (oid.equals(DADOS_RESUMIDOS.oid.getId()))
			return DADOS_RESUMIDOS;

		// Callers must handle null for any unrecognised content type.
		return null;
	}
}
