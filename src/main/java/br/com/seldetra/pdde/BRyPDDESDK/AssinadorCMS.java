package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.x509.certificado.X509Certificado;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provê métodos para a assinatura de dados.
 * Esses métodos lidam com dados não encodificados.
 */
public final class AssinadorCMS
{
    private static String provedor;

    static
    {
        if(Security.getProvider( "BC" ) == null)
        {
            Security.addProvider( new BouncyCastleProvider( ) );
        }
    }

    /**
     * Assina dados obtidos de um array de bytes.
     *
     * @param dados           Dados a serem assinados, passados através de um array de bytes.
     * @param chavePrivada    A chave privada para executar a assinatura.
     * @param certificado     O certificado de assinatura.
     * @throws Exception      No caso de ocorrer um erro durante o processo de assinatura.
     * @return byte[ ]        Um array de bytes no padrão PKCS#7 contendo assinatura de entrada.
     */
    public static byte[ ] assinar
            (
                    byte[ ] dados,
                    PrivateKey chavePrivada,
                    X509Certificado certificado
            ) throws Exception
    {
        return AssinadorCMS.assinar( dados, chavePrivada, certificado, "BC" );
    }

    /**
     * Assina dados obtidos de um array de bytes.
     * Utiliza um provider de segurança fornecido pelo usuário.
     * @param dados                          Dados a serem assinados, passados através de um array de bytes.
     * @param chavePrivada                   A chave privada para executar a assinatura.
     * @param certificado                    O certificado de assinatura.
     * @param provider                       O provider de segurança a ser utilizado.
     * @throws Exception                     No caso de ocorrer um erro durante o processo de assinatura.
     * @return                               Um array de bytes no padrão PKCS#7 contendo assinatura de entrada.
     */
    public static byte[ ] assinar
            (
                    byte[ ] dados,
                    PrivateKey chavePrivada,
                    X509Certificado certificado,
                    String provider
            ) throws Exception
    {
        if(provider == null)
        {
            throw new NullPointerException( "Provider não pode ser nulo!" );
        }

        byte[ ] encoded = null;
        ArrayList<Certificate> certList = new ArrayList<Certificate>( );
        certList.add( certificado.getX509Certificate( ) );
        CertStore certs = CertStore.getInstance
                (
                        "Collection", new CollectionCertStoreParameters( certList )
                );

        CMSSignedDataGenerator gerador = new CMSSignedDataGenerator( );

        gerador.addSigner( chavePrivada, certificado.getX509Certificate( ), CMSSignedDataGenerator.DIGEST_SHA1 );

        gerador.addCertificatesAndCRLs( certs );

        CMSSignedData cms = gerador.generate
                (
                        new CMSProcessableByteArray( dados ), true, provider
                );

        encoded = cms.getEncoded( );
        return encoded;
    }
}
