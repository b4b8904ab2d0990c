/*
 * Wraps one BouncyCastle SignerInformation and reads from it the digest and encryption algorithms,
 * the raw signature, signed-attribute values such as content type, message digest and signing
 * time, the signer's issuer and serial, and its counter-signatures. Each signed-attribute getter
 * looks the attribute up by OID in the signed attribute table and decodes only its first value.
 * Counter-signers are returned as new instances flagged as counter-signatures. Replacing the
 * unsigned attributes swaps the wrapped object for a rebuilt one, so later calls see the new
 * table.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.x509.certificado.EmissorSerial;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * 
 * A classe 'CmsSignerInfo' provê métodos para manipular uma 'SignerInformation'.
 *
 */
public class CmsSignerInfo {
	//----------------------------------------------------------------------------------------------------
	// ATRIBUTOS DE CLASSE
	//----------------------------------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(CmsSignerInfo.class.getName());
	/**
	 * The wrapped signer; not final because setUnsignedAttributes replaces it with a rebuilt copy.
	 */
	private SignerInformation signerInformation;
	/**
	 * True only for instances created by getCounterSigners; the public constructor always sets
	 * false.
	 */
	private boolean counterSignature;
	
	//----------------------------------------------------------------------------------------------------
	// MÉTODOS CONSTRUTORES
	//----------------------------------------------------------------------------------------------------
	public CmsSignerInfo(SignerInformation signerInformation) {
		this(signerInformation, false);
	}
	
	private CmsSignerInfo(SignerInformation signerInformation, boolean counterSignature) {
		this.signerInformation = signerInformation;
		this.counterSignature = counterSignature;
	}
	
	//----------------------------------------------------------------------------------------------------
	// MÉTODOS
	//----------------------------------------------------------------------------------------------------
	private AlgoritmoCifragem getEncryptionAlgorithm() {
		// Maps the encryption algorithm OID string to the project's algorithm type through its own
		// lookup.
		return AlgoritmoCifragem.getAlgoritmo(signerInformation.getEncryptionAlgOID());
	}
	
	public final AlgoritmoHash getDigestAlgorithm() {
		return AlgoritmoHash.getAlgoritmo(signerInformation.getDigestAlgOID());		
	}
	
	private byte[] getSignature() {		
		return signerInformation.getSignature();
	}
	
	private AttributeTable getSignedAttributes() {//Atributos assinados
		return signerInformation.getSignedAttributes();
	}
	
	private AttributeTable getUnsignedAttributes() { //Atributos não assinados
		return signerInformation.getUnsignedAttributes();
	}

	private ContentType getContentType() {
		// The content-type attribute must be present in the signed attributes; its first value is
		// the OID that is mapped, and fromOid yields null for an OID outside the seven listed
		// types.
		Attribute attrContentType = signerInformation.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_contentType);

		DEREncodable contentTypeValue;			
		contentTypeValue = attrContentType.getAttrValues().getObjectAt(0);
			  
		return ContentType.fromOid(DERObjectIdentifier.getInstance(contentTypeValue).getId());
	}

	private List<CmsSignerInfo> getCounterSigners() {
		// getCounterSignatures reads the counter-signature attributes from the unsigned
		// attributes; each signer found is wrapped with the flag set to true, in the collection's
		// order.
		Collection<SignerInformation> counterSignatures = signerInformation.getCounterSignatures().getSigners();

		List<CmsSignerInfo> cmsSignerInfoList = new ArrayList<CmsSignerInfo>(counterSignatures.size());

		for (SignerInformation signerInfo : counterSignatures) {
			cmsSignerInfoList.add(new CmsSignerInfo(signerInfo, true));
		}

		return cmsSignerInfoList;
	}

	private SignerInformation getSignerInformation() {		
		return signerInformation;
	}
	
	public final byte[] getMessageDigest() {
		DERObjectIdentifier digestAttrIdentifier = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
		Attribute digestAttr = getSignerInformation().getSignedAttributes().get(digestAttrIdentifier);
		// Only the first value is decoded; the attribute must be present and hold an OCTET STRING,
		// whose bytes are the digest the signer computed over the content.
		DEREncodable digestValue = digestAttr.getAttrValues().getObjectAt(0);

		ASN1OctetString derdData = ASN1OctetString.getInstance(digestValue); 		
		return derdData.getOctets();
	}
	
	private DEREncodable getSignedAttribute(DERObjectIdentifier identifier) {
		Attribute attr = signerInformation.getSignedAttributes().get(identifier);
		// Shared lookup for single-valued signed attributes, used by getSigningTime; any further
		// values are ignored.
		DEREncodable value = attr.getAttrValues().getObjectAt(0);
		return value; 
	}

	@SuppressWarnings("unused")
	private List<DEREncodable> getUnsignedAttributeValues(DERObjectIdentifier identifier) {
		// getAll returns every unsigned attribute with this OID, so repeated attributes each
		// contribute their first value, in table order.
		ASN1EncodableVector attributeSet = signerInformation.getUnsignedAttributes().getAll(identifier);
		@SuppressWarnings("unused")
		int size = attributeSet.size();

		List<DEREncodable> values = new ArrayList<DEREncodable>(attributeSet.size());
		Attribute attributeValue = null;							
		for (int i = 0; i < attributeSet.size(); i++) {
			attributeValue = (Attribute) attributeSet.get(i);
			values.add(attributeValue.getAttrValues().getObjectAt(0));
		}

		return values;
	}
	
	private EmissorSerial getIssuerSerial() throws IOException {
		SignerId signerID = getSignerInformation().getSID();
		// The SID holds the issuer as DER bytes; they are parsed into an X500Name and passed on in
		// its string form, and this parsing can throw IOException.
		X500Name x500Name = X500Name.getInstance(ASN1Object.fromByteArray(signerID.getIssuerAsBytes()));
		BigInteger serialNumber = signerID.getSerialNumber();

		return new EmissorSerial(new X509DistinguishedName(x500Name.toString()), serialNumber);
	}

	private Date getSigningTime() {
		DERObjectIdentifier signTimeAttrIdentifier = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
		// Time.getInstance accepts both UTCTime and GeneralizedTime encodings, so getDate works
		// for either form.
		Time signingTime = Time.getInstance(getSignedAttribute(signTimeAttrIdentifier));
		return signingTime.getDate();
	}

	public final boolean isCounterSignature() {
		return counterSignature;
	}
	
	private boolean verifySignature(X509Certificado signer) {
		try {
			// The "BC" provider must be registered with the JCA, otherwise building the verifier
			// throws and the method returns false.
			JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC");
			return signerInformation.verify(builder.build(signer.getX509Certificate().getPublicKey()));
		} catch (Exception e) {
			// Every failure, from key extraction through verification, is logged and reported as
			// false, the same result as a signature that does not match.
			logger.log(Level.WARNING, "cades.erro.assinatura.verificacao.integridade", e);
			return false;
		}
	}
	
	private void setUnsignedAttributes(AttributeTable unsignedAttributes) {
		// replaceUnsignedAttributes returns a new SignerInformation with the signed part
		// unchanged, so the field must be reassigned; wrappers obtained earlier still hold the old
		// table.
		signerInformation = SignerInformation.replaceUnsignedAttributes(signerInformation, unsignedAttributes);
	}
	
	@SuppressWarnings("unused")
	private SignerInfo getSignerInfoStructure() {
		return signerInformation.toASN1Structure();
	}	
}
