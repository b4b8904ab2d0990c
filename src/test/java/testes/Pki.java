/*
 * Produces test PKI material (RSA keys, X.509 v3 certificates, v2 CRLs and in-memory PKCS#12
 * stores) through BouncyCastle's generators, always signing with SHA256withRSA. A typical chain
 * starts with chaves() and raiz() for a self-signed CA, then builds each further certificate with
 * new Emissao(dn, key, caCert, caPrivateKey), optional setters, and gerar(). The CA's key then
 * signs revocation lists in lcr(), and pkcs12() packs a key with its chain. Certificate serials
 * and CRL numbers come from the shared SERIAL counter. Every checked failure is rethrown as
 * IllegalStateException.
 */
package testes;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Chaves, certificados, LCRs e repositórios PKCS#12 gerados para os testes (BouncyCastle 1.46).
 */
@SuppressWarnings("deprecation")
public final class Pki {

	/**
	 * Seeded from the clock. Each incrementAndGet gives a new value, even across threads, so the
	 * counter never repeats within a run; explicit values passed to serial() bypass it.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		// Added only when absent, because gerar and lcr ask for the provider by the name "BC".
		// Without it, generate fails and the caller sees an IllegalStateException.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private Pki() {
	}

	/** Par de chaves RSA de 1024 bits. */
	public static KeyPair chaves() {
		try {
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			gerador.initialize(1024);
			return gerador.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Agora mais n dias. */
	public static Date dias(int n) {
		// The L suffix makes the product a long: dias(3650) adds 315,360,000,000 ms, which would
		// overflow int arithmetic. A negative n gives a past instant, so dias(-1) is 24 hours ago.
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}

	/** AC raiz auto-assinada, válida de ontem a dez anos. */
	public static X509Certificate raiz(String dn, KeyPair kp) {
		// With a null issuer, gerar uses the subject as issuer name, leaves out
		// AuthorityKeyIdentifier and signs with kp's own private key; ac(true) adds keyCertSign
		// and cRLSign.
		return new Emissao(dn, kp.getPublic(), null, kp.getPrivate()).ac(true).gerar();
	}

	/** Emissão de um certificado; sem emissor, o certificado é auto-assinado. */
	public static final class Emissao {
		private final String dn;
		private final PublicKey chave;
		private final X509Certificate emissor;
		private final PrivateKey chaveEmissor;
		private boolean ac;
		private boolean carimbo;
		/**
		 * These defaults and the serial below are taken when the Emissao is constructed, not when
		 * gerar runs, so a builder kept for a while carries its creation-time validity.
		 */
		private Date de = dias(-1);
		private Date ate = dias(3650);
		private String urlLcr;
		private String urlAia;
		private BigInteger serial = BigInteger.valueOf(SERIAL.incrementAndGet());
		private final List<Object[]> extensoes = new ArrayList<Object[]>();

		/**
		 * chaveEmissor must belong to emissor, or to chave when emissor is null, for the signature
		 * to verify; nothing here checks that pairing.
		 */
		public Emissao(String dn, PublicKey chave, X509Certificate emissor, PrivateKey chaveEmissor) {
			this.dn = dn;
			this.chave = chave;
			this.emissor = emissor;
			this.chaveEmissor = chaveEmissor;
		}

		public Emissao ac(boolean ac) {
			this.ac = ac;
			return this;
		}

		public Emissao validade(Date de, Date ate) {
			this.de = de;
			this.ate = ate;
			return this;
		}

		public Emissao lcr(String urlDistribuicao) {
			this.urlLcr = urlDistribuicao;
			return this;
		}

		public Emissao aia(String urlCaIssuers) {
			this.urlAia = urlCaIssuers;
			return this;
		}

		/** Uso estendido de chave id-kp-timeStamping, crítico. */
		public Emissao carimbo() {
			this.carimbo = true;
			return this;
		}

		public Emissao serial(BigInteger serial) {
			this.serial = serial;
			return this;
		}

		/**
		 * Kept as {oid, critical, value} triples and appended after the fixed extensions, in call
		 * order.
		 */
		public Emissao extensao(String oid, boolean critica, ASN1Encodable valor) {
			extensoes.add(new Object[] { oid, critica, valor });
			return this;
		}

		public X509Certificate gerar() {
			try {
				X509V3CertificateGenerator g = new X509V3CertificateGenerator();
				X500Principal sujeito = new X500Principal(dn);
				g.setSerialNumber(serial);
				g.setSubjectDN(sujeito);
				g.setIssuerDN(emissor == null ? sujeito : emissor.getSubjectX500Principal());
				g.setNotBefore(de);
				g.setNotAfter(ate);
				g.setPublicKey(chave);
				g.setSignatureAlgorithm("SHA256withRSA");
				// The subject key identifier hashes chave, and the authority key identifier below
				// is taken from the issuer certificate, linking each certificate to its parent's
				// key.
				g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(chave));
				if (emissor != null) {
					g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(emissor));
				}
				g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ac));
				// CA certificates may only sign certificates and CRLs; end-entity certificates get
				// signature, non-repudiation and key encipherment. Both are marked critical.
				g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ac ? KeyUsage.keyCertSign | KeyUsage.cRLSign
						: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
				if (carimbo) {
					g.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
				}
				if (urlLcr != null) {
					GeneralNames nomes = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlLcr));
					// The distribution point carries only a full-name URI, with no reasons and no
					// CRL issuer.
					DistributionPoint ponto = new DistributionPoint(new DistributionPointName(nomes), null, null);
					g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { ponto }));
				}
				if (urlAia != null) {
					g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
							AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, urlAia)));
				}
				for (Object[] e : extensoes) {
					g.addExtension(new DERObjectIdentifier((String) e[0]), (Boolean) e[1], (ASN1Encodable) e[2]);
				}
				// The signature uses chaveEmissor through BC; for a root this is the certificate's
				// own private key.
				return g.generate(chaveEmissor, "BC");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** LCR assinada pelo emissor, com número e identificador da chave da autoridade. */
	public static X509CRL lcr(X509Certificate emissor, PrivateKey chave, Date thisUpdate, Date nextUpdate, BigInteger... revogados) {
		try {
			X509V2CRLGenerator g = new X509V2CRLGenerator();
			g.setIssuerDN(emissor.getSubjectX500Principal());
			g.setThisUpdate(thisUpdate);
			g.setNextUpdate(nextUpdate);
			g.setSignatureAlgorithm("SHA256withRSA");
			for (BigInteger serial : revogados) {
				// Each serial is revoked as of thisUpdate with reason keyCompromise; with no
				// serials the CRL simply has no entries.
				g.addCRLEntry(serial, thisUpdate, CRLReason.keyCompromise);
			}
			g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(emissor));
			// The CRL number draws from the same counter as certificate serials, so a later lcr
			// call always gets a larger number within a run.
			g.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(SERIAL.incrementAndGet())));
			return g.generate(chave, "BC");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Repositório PKCS#12 em memória com a chave e sua cadeia. */
	public static KeyStore pkcs12(String alias, PrivateKey chave, char[] senha, X509Certificate... cadeia) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loading with null initializes an empty store; setKeyEntry on an unloaded KeyStore
			// throws KeyStoreException.
			ks.load(null, null);
			// cadeia is expected leaf first, and its first certificate should match chave; senha
			// protects this entry.
			ks.setKeyEntry(alias, chave, senha, cadeia);
			return ks;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
