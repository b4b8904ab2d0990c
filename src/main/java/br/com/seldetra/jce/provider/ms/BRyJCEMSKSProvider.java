/*
 * Java security provider that, once loaded, exposes Windows certificate stores as JCE KeyStore and
 * CertStore services and native RSA signing as Signature services. The static initializer runs
 * first: it calls ProviderLoader.load and turns ProviderLoader.version into the numeric version
 * the constructor hands to Provider. The constructor then fills the provider's property table
 * inside a privileged action, using three helpers that each write one main entry plus several
 * alias entries. Any instance depends on the static step having succeeded, since a failure there
 * stops the class from initializing.
 */
package br.com.seldetra.jce.provider.ms;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.ProviderLoader;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreMYJNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA1JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA256JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA384JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA512JNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreADDRESSBOOKJNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreCAJNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreROOTJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreADDRESSBOOKJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreCAJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreMYJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreRootJNI;

import java.security.AccessController;
import java.security.KeyStoreSpi;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SignatureSpi;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateException;

/**
 * Provider JCE para acesso aos repositórios Microsoft via JNI.
 *
 * Registra as seguintes implementações:<br />
 * <ul>
 * <li>KeyStores e CertStores para os repositórios lógicos "<b>MY</b>",
 * "<b>CA</b>", "<b>ROOT</b>" e "<b>ADDRESSBOOK</b>", também acessíveis pelos
 * apelidos "Windows-", "Windows/" e "Windows_" seguidos do nome do
 * repositório.</li>
 * <li>Assinatura e verificação RSA com os códigos de hash SHA-1, SHA-256,
 * SHA-384 e SHA-512.</li>
 * </ul>
 */
public final class BRyJCEMSKSProvider extends Provider {

    private static final long serialVersionUID = -1203132485682000026L;

    private static final String providerDescription = "Provider JCE Acme, implementação para acesso e uso dos repositorios de certificado Microsoft utilizando JNI.";

    /**
     * Assigned once at the end of the static block from the value built digit group by digit
     * group.
     */
    private static final double version;

    /*
     * Inicializa o carregador e calcula a versão numérica do provider
     */
    static {

        double doubleVersion = 0.0;

        try {

            // A CertificateException from this call takes the first catch branch below, and
            // anything else takes the second.
            ProviderLoader.load();

            // Cada parte da versão ocupa duas casas decimais
            String[] version = ProviderLoader.version.replaceAll("-SNAPSHOT", "").split("\\.");

            for (int i = 0; i < version.length; i++) {
                // (-i << 1) equals -2i, so group i is scaled by 10^(-2i). For example,
                // "2.3.1-SNAPSHOT" becomes ["2","3","1"], giving 2 + 0.03 + 0.0001 = 2.0301.
                doubleVersion += Double.parseDouble(version[i]) * Math.pow(10.0, (-i << 1));
            }

        } catch (CertificateException e) {

            System.err.println("Erro fatal ao inicializar Provider JCE Acme: " + e.getMessage());
            // The JVM is shut down with status 0 here instead of letting the error propagate.
            System.exit(0);

        } catch (Throwable e) {

            final String message = "Erro ao inicializar Provider JCE Acme: " + e.getMessage();
            // ProviderException is unchecked, so leaving the static block this way makes class
            // initialization fail and any later use of the class fails too.
            throw new ProviderException(message, e);

        }

        version = doubleVersion;

    }

    public BRyJCEMSKSProvider() {

        super("bry-jce-msks", version, providerDescription);

        // The entries are written with the permissions of this class's protection domain rather
        // than those of the calling code.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            // Captures the outer instance so the helper methods below write into this provider's
            // table.
            private final BRyJCEMSKSProvider provider = BRyJCEMSKSProvider.this;

            public final Object run() {

                // KEYSTORE
                registerKeyStore("MY", MSKeyStoreMYJNI.class);
                registerKeyStore("CA", MSKeyStoreCAJNI.class);
                registerKeyStore("ADDRESSBOOK", MSKeyStoreADDRESSBOOKJNI.class);
                registerKeyStore("ROOT", MSKeyStoreRootJNI.class);

                // ALGORITMOS DE ASSINATURA E VERIFICAÇÃO DE ASSINATURA
                registerSignature("RSA", "SHA-1", "Encryption", "1.2.840.113549.1.1.5", AssinaturaRSASHA1JNI.class);

                registerSignature("RSA", "SHA-256", "Encryption", "1.2.840.113549.1.1.11", AssinaturaRSASHA256JNI.class);

                registerSignature("RSA", "SHA-384", "Encryption", "1.2.840.113549.1.1.12", AssinaturaRSASHA384JNI.class);

                registerSignature("RSA", "SHA-512", "Encryption", "1.2.840.113549.1.1.13", AssinaturaRSASHA512JNI.class);

                // Assinatura "RSA" sem hash explícito usa SHA1withRSA
                provider.put("Alg.Alias.Signature.RSA", "SHA1withRSA");

                // CERTSTORE
                registerCertStore("MY", MSCertStoreMYJNI.class);
                registerCertStore("ADDRESSBOOK", MSCertStoreADDRESSBOOKJNI.class);
                registerCertStore("CA", MSCertStoreCAJNI.class);
                registerCertStore("ROOT", MSCertStoreROOTJNI.class);

                return null;
            }

            // MEMBROS PRIVADOS PARA REGISTRO DE ALGORITMOS

            private <T extends CertStoreSpi> void registerCertStore(String name, Class<T> c) {
                // For "MY" this writes "CertStore.MY" and maps the aliases "Windows-MY",
                // "Windows/MY" and "Windows_MY" to "MY". The class is stored by its canonical
                // name, so it must be a top-level or static nested class.
                provider.put("CertStore." + name, c.getCanonicalName());
                provider.put("Alg.Alias.CertStore.Windows-" + name, name);
                provider.put("Alg.Alias.CertStore.Windows/" + name, name);
                provider.put("Alg.Alias.CertStore.Windows_" + name, name);
            }

            private <T extends KeyStoreSpi> void registerKeyStore(String name, Class<T> c) {
                provider.put("KeyStore." + name, c.getCanonicalName());
                provider.put("Alg.Alias.KeyStore.Windows-" + name, name);
                provider.put("Alg.Alias.KeyStore.Windows/" + name, name);
                provider.put("Alg.Alias.KeyStore.Windows_" + name, name);
            }

            private <T extends SignatureSpi> void registerSignature(final String href, final String value,
                    final String mdName, final String oid, final Class<T> c) {

                // For ("RSA", "SHA-256", "Encryption", ...) ifield is "SHA256" and name is
                // "SHA256withRSA", the standard algorithm name that the class is registered under.
                final String ifield = value.replace("-", "");
                final String name = ifield + "with" + href;

                provider.put("Signature." + name, c.getCanonicalName());

                // A null or blank OID leaves only the name-based aliases.
                if (oid != null) {
                    final String oidTrim = oid.trim();
                    if (!"".equals(oidTrim)) {
                        provider.put("Alg.Alias.Signature." + oidTrim, name);
                    }
                }
                // Each spelling, with and without the hyphen, gets an alias. For SHA-256 this
                // gives "SHA256/RSA", "SHA-256/RSA", "SHA256WithRSAEncryption" and
                // "SHA-256WithRSAEncryption", all pointing to "SHA256withRSA".
                for (final String pfx : new String[] { ifield, value }) {
                    provider.put("Alg.Alias.Signature." + pfx + "/" + href, name);
                    if (mdName != null) {
                        final String nameMessageDigest;
                        nameMessageDigest = mdName.trim();
                        if (!"".equals(nameMessageDigest)) {
                            provider.put("Alg.Alias.Signature." + pfx + "With" + href + nameMessageDigest, name);
                        }
                    }
                }

            }
        });
    }

    /**
     * Writes the canonical name of the MY certificate store class to standard output.
     */
    private static void printCertStoreClassName() {
        System.out.println(MSCertStoreMYJNI.class.getCanonicalName());
    }

}
