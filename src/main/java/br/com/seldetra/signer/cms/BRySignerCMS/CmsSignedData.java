/*
 * Holds the parts of a CMS SignedData (digest algorithm set, certificates, CRLs, signer infos and
 * encapsulated content) as Bouncy Castle ASN.1 objects and turns them back into an encoded
 * message. An instance is filled either by parsing an existing message through parse, which the
 * stream constructor and load call, or from collections given to the other constructors and
 * setters. addSignerInfo, addCounterSignatures and mergeCertificate each build a new DER set and
 * store it in the field. buildSignedData joins the fields into one SignedData, which toDerStream
 * encodes without content and which writeTo, called by openStream, streams with the content
 * embedded. Static helpers build SignerInfo values from a certificate, a hash algorithm, attribute
 * vectors and signature bytes.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.util.Store;

/**
 * @see org.bouncycastle.cms.CMSSignedData
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public final class CmsSignedData {

    // DigestAlgorithmIdentifiers of the SignedData; addDigestAlgorithm keeps each OID once, and
    // parse rebuilds the set from the signers when the set it reads is empty.
    private ASN1Set digestAlgorithms;
    // Kept as an implicitly tagged [0] set so it can go straight into SignedData; toSet strips the
    // tag when the plain set is needed.
    public ASN1TaggedObject certificates;
    // Encapsulated data streamed by writeTo; toDerStream does not read it, and copy does not carry
    // it over.
    public FileHandlerOutputStream content;
    public ASN1Set signerInfos;
    // Implicitly tagged [1] set of CRLs, or null when none were set or parsed, in which case the
    // CRL field is left out of the SignedData.
    private ASN1TaggedObject crls;

    // Starts an almost empty structure: one digest algorithm, no signers, and no certificates,
    // CRLs or content, so content must be set before openStream. Any failure is reported as an
    // IOException carrying a message key.
    public CmsSignedData(AlgoritmoHash algoritmoHash) throws IOException {
        try {
            buildDigestAlgorithms(Arrays.asList(algoritmoHash));
            signerInfos = new DERSet();
        } catch (Exception e) {
            throw new IOException("cms.erro.estrutura.geracao.signedData", e);
        }
    }

    // setCertificates and setCrls leave their field null when given a null collection, while
    // setSignerInfos needs a non-null one; content is stored as given, null included.
    public CmsSignedData(Collection<AlgoritmoHash> algoritmosHash, Collection<X509Certificado> certificates, Collection<X509LCR> crls, Collection<SignerInfo> signerInfos, FileHandlerOutputStream content) throws CertificateEncodingException, IOException, CRLException {
        this.setCertificates(SignerUtil.convertX509CertificadoToX509Certificate(certificates));
        this.buildDigestAlgorithms(algoritmosHash);
        this.setCrls(SignerUtil.convertX509LCRToX509CRL(crls));
        this.setSignerInfos(signerInfos);
        this.content = content;
    }

    // Each hash becomes an AlgorithmIdentifier with only its OID and no parameters; duplicates in
    // the input are not merged here.
    private void buildDigestAlgorithms(Collection<AlgoritmoHash> algoritmosHash) {

        ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
        for (AlgoritmoHash setAlgoritmosHash : algoritmosHash) {
            digestAlgorithms.add(new AlgorithmIdentifier(new DERObjectIdentifier(setAlgoritmosHash.getOid())));
        }

        this.digestAlgorithms = new DERSet(digestAlgorithms);
    }

    // Reads the whole message through parse, then closes the stream quietly; if parse throws, the
    // exception propagates before the close.
    public CmsSignedData(InputStream inputStream) throws IOException {
        this.parse(inputStream);
        IOUtils.closeQuietly(inputStream);
    }

    private CmsSignedData() { }

    // Registers the signer's digest OID, which does nothing if it is already listed, then appends
    // the SignerInfo by building a new set from the old entries plus the new one. Identical
    // entries are not filtered.
    public final void addSignerInfo(SignerInfo si) {
        this.digestAlgorithms = addDigestAlgorithm(si.getDigestAlgorithm().getAlgorithm().getId());

        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for (int i = 0; i < this.signerInfos.size(); i++)
            signerInfos.add(this.signerInfos.getObjectAt(i));
        signerInfos.add(si);
        this.signerInfos = new DERSet(signerInfos);
    }

    /**
     * Adiciona contra-assinaturas em cada assinatura. As contra-assinaturas são
     * armazenadas nos atributos não autenticados. Considera-se que os objetos
     * já estão bem formados, parseados e ordenados para a geração do
     * CMS. Não ocorre validação nesta fase.
     *
     * @param digestAlgorithm Algoritmo de hash a ser incluído nos algoritmos de digest.
     * @param counterSignerInfos SignerInfos correspondente a cada contra-assinatura.
     */
    public final void addCounterSignatures(AlgoritmoHash digestAlgorithm, List<SignerInfo> counterSignerInfos) {

        // The given algorithm is the only digest OID this call adds, whatever algorithms the
        // counter-signers actually use.
        this.digestAlgorithms = this.addDigestAlgorithm(digestAlgorithm.getOid());

        ASN1EncodableVector newSignerInfos = new ASN1EncodableVector();

        // Pairs signer i with counterSignerInfos.get(i), so the list needs at least as many
        // entries as there are signers; with two signers and one counter-signer the second get
        // throws IndexOutOfBoundsException. Extra list entries are ignored.
        for (int i = 0; i < signerInfos.size(); i++) {
            SignerInfo signerInformation = SignerInfo.getInstance(signerInfos.getObjectAt(i));
            ASN1Set unsignedAttributesSet = signerInformation.getUnauthenticatedAttributes();
            // A signer without unsigned attributes starts from an empty table so the
            // counter-signature attribute can still be added.
            if (unsignedAttributesSet == null)
                unsignedAttributesSet = new DERSet();
            AttributeTable unsignedAttributes = new AttributeTable(unsignedAttributesSet);

            // AttributeTable.add returns a new table and leaves the signer's own table unchanged;
            // the counter-signer's SignerInfo becomes the value of a pkcs-9 counterSignature
            // attribute.
            ASN1EncodableVector counterSignatures = unsignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, counterSignerInfos.get(i)).toASN1EncodableVector();

            // Rebuilds the signer with every signed field copied, so the existing signature over
            // the signed attributes stays valid; only the unsigned attributes change.
            newSignerInfos.add(new SignerInfo(
                    signerInformation.getSID(),
                    signerInformation.getDigestAlgorithm(),
                    signerInformation.getAuthenticatedAttributes(),
                    signerInformation.getDigestEncryptionAlgorithm(),
                    signerInformation.getEncryptedDigest(),
                    new DERSet(counterSignatures))
            );
        }

        signerInfos = new DERSet(newSignerInfos);
    }

    // Emits the DER encoding of a SET, so the elements come out in DER set order rather than
    // vector order.
    public static byte[] encodeSet(ASN1EncodableVector ev) {
        return new DERSet(ev).getDEREncoded();
    }

    // Single-signature form of createSignerInfos: the signer is identified by the issuer and
    // serial number of its certificate, and the signature algorithm is picked by getEncryptionOid.
    // A null unauthenticated vector leaves the unsigned attributes out instead of encoding an
    // empty set.
    private static SignerInfo createSignerInfo(X509Certificado signerCertificate, AlgoritmoHash algoritmoHash, ASN1EncodableVector authenticatedAttributes, ASN1EncodableVector unauthenticatedAttributes, byte[] encryptedDigest) throws ExcecaoCertificado, IOException {

        X509CertificateHolder cert = new X509CertificateHolder(signerCertificate.getEncoded());
        SignerIdentifier sid = new SignerIdentifier(cert.getIssuerAndSerialNumber());
        AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(algoritmoHash.getOid()));

        DERSet signedAttr = new DERSet(authenticatedAttributes);
        DERSet unsignedAttr = null;
        if (unauthenticatedAttributes != null)
            unsignedAttr = new DERSet(unauthenticatedAttributes);
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(getEncryptionOid(algoritmoHash));
        return new SignerInfo(sid, digAlgId, signedAttr, encAlgId, new DEROctetString(encryptedDigest), unsignedAttr);
    }

    /**
     * Cria a partir do certificado do assinante, algoritmo hash, informações do atributo autenticado, nao-autenticado e
     * digest de encriptação, uma lista de SignerInfo. As listas são percorridas pelo mesmo índice, uma entrada
     * por assinatura.
     *
     * @param signerCertificate Certificado X509 para obtenção da identificação.
     * @param algoritmoHash Algoritmo Hash para obtenção da cifragem equivalente.
     * @param authenticatedAttributesEV Lista de attributes autenticados.
     * @param unauthenticatedAttributesEV Lista de attributes não-autenticados.
     * @param encryptedDigestsBE Lista de digest de encriptação (assinatura).
     * @return List de SignerInfo na ordem das listas recebidas.
     * @throws IOException Em casos de erro de processamento de dados.
     * @throws ExcecaoCertificado Em casos de erro no certificado.
     */
    public static List<SignerInfo> createSignerInfos(X509CertificateHolder signerCertificate, AlgoritmoHash algoritmoHash, List<ASN1EncodableVector> authenticatedAttributesEV, List<ASN1EncodableVector> unauthenticatedAttributesEV, List<byte[]> encryptedDigestsBE) throws ExcecaoCertificado, IOException {

        // The identifier and digest algorithm are built once and shared by every SignerInfo
        // produced, since all use the same certificate and hash.
        SignerIdentifier sid = new SignerIdentifier(signerCertificate.getIssuerAndSerialNumber());
        List<SignerInfo> signerInfos = new ArrayList<>();
        AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(algoritmoHash.getOid()));

        // encryptedDigestsBE sets the count, and both attribute lists need at least as many
        // entries or get(i) throws. For three digests the result holds three SignerInfos, entry i
        // built from element i of each list.
        for (int i = 0; i < encryptedDigestsBE.size(); i++) {

            DERSet authenticatedAttributes = new DERSet(authenticatedAttributesEV.get(i));
            DERSet unauthenticatedAttributes = null;

            // A null entry gives that signer no unsigned attributes field at all.
            if (unauthenticatedAttributesEV.get(i) != null)
                unauthenticatedAttributes = new DERSet(unauthenticatedAttributesEV.get(i));

            AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(getEncryptionOid(algoritmoHash));
            signerInfos.add(new SignerInfo(sid, digAlgId, authenticatedAttributes, encAlgId, new DEROctetString(encryptedDigestsBE.get(i)), unauthenticatedAttributes));
        }

        return signerInfos;
    }

    // The encapsulated content info carries only the id-data OID and no content, so the SignedData
    // built here is detached; writeTo adds the content back while streaming. Null certificate or
    // CRL sets are passed as null and left out of the structure.
    private SignedData buildSignedData() {
        ContentInfo encInfo  = new ContentInfo(new DERSequence(CMSObjectIdentifiers.data));
        ASN1Set certificates = toSet(this.certificates);
        ASN1Set crls         = toSet(this.crls);

        return new SignedData(digestAlgorithms, encInfo, certificates, crls, signerInfos);
    }

    public final InputStream openStream() throws IOException {

        // Content held in memory is rendered fully into a byte array; otherwise the message goes
        // to a temporary file so that large content need not fit in memory.
        if (content.isInMemory()) {
            OutputStream outputStream = new ByteArrayOutputStream();
            // writeTo closes the stream itself; closing a ByteArrayOutputStream keeps its bytes,
            // so toByteArray still works.
            writeTo(outputStream);
            return new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray());
        }

        // The temporary file backs the returned stream, so it has to outlive this method.
        File arquivoTemporario = UteisIO.getArquivoTemporario("bry-cms-", ".tmp");
        OutputStream outputStream = new FileOutputStream(arquivoTemporario);
        try {
            writeTo(outputStream);
        } catch (IOException e) {
            // On failure the partly written file is closed and deleted before the exception is
            // rethrown, so no temporary file is left behind.
            IOUtils.closeQuietly(outputStream);
            arquivoTemporario.delete();
            throw e;
        }

        // Deleting the file in close ties its lifetime to the caller: the returned stream must be
        // closed, or the temporary file stays on disk.
        return new FileInputStream(arquivoTemporario) {
            @Override
            public void close() throws IOException {
                super.close();
                arquivoTemporario.delete();
            }
        };
    }

    /**
     * Persiste os dados PKCS7. Considera que os dados já estão carregados e válidos.
     *
     * @param outputStream Stream designada para persistência.
     */
    private void writeTo(OutputStream outputStream) throws IOException {

        // Signers, certificates and CRLs are taken from a CMSSignedData parsed from this object's
        // own DER encoding, which turns the raw ASN.1 sets into the store types the stream
        // generator accepts.
        try {
            CMSSignedDataStreamGenerator cmsStream = new CMSSignedDataStreamGenerator();

            ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, buildSignedData());
            CMSSignedData newData = new CMSSignedData(contentInfo.getDEREncoded());
            // The signers go in already computed, so the generator writes their existing
            // signatures instead of signing again.
            cmsStream.addSigners(newData.getSignerInfos());
            cmsStream.addCertificates(newData.getCertificates());

            // getMatches(null) returns every CRL in the store; each is wrapped as an X509CRLHolder
            // for the JCA CRL store that the generator takes.
            Store crlStore = newData.getCRLs();
            if (crlStore != null) {
                Collection<CertificateList> crlBCCollection = crlStore.getMatches(null);
                Collection<X509CRLHolder> crlBCHoldersCollection = new ArrayList<>();
                for (CertificateList crl : crlBCCollection)
                    crlBCHoldersCollection.add(new X509CRLHolder(crl));

                cmsStream.addCRLs(new JcaCRLStore(crlBCHoldersCollection));
            }

            // Grava a mensagem na stream utilizando Buffer
            OutputStream cmsOutStream = cmsStream.open(outputStream, true);
            InputStream inputStream = content.getInputStream();
            // The true flag passed to open asks for encapsulated content, so the bytes copied here
            // become the eContent of the output.
            IOUtils.copyLarge(inputStream, cmsOutStream);
            IOUtils.closeQuietly(inputStream);
            // Closing the generator stream writes the certificates, CRLs and signer infos that
            // follow the content; the output is incomplete until this runs.
            IOUtils.closeQuietly(cmsOutStream);

            outputStream.flush();
            // The caller's stream is closed here as well, so nothing can be appended to it after
            // writeTo returns.
            IOUtils.closeQuietly(outputStream);
        } catch (Exception e) {
            // Every failure, including a null content, is reported as one IOException carrying a
            // message key and the cause.
            throw new IOException("cms.erro.assinatura.attached.geracao", e);
        }
    }

    /**
     * Exporta para stream os dados PKCS7 em DER.
     *
     * @return Stream com os dados codificados.
     */
    public final InputStream toDerStream() throws IOException {
        // Encodes only the detached SignedData from buildSignedData; the content field is not part
        // of the output.
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, buildSignedData());
        byte[] encoded = contentInfo.getDEREncoded();
        return new ByteArrayInputStream(encoded);
    }

    public final ASN1Set getSignerInfos() {
        return this.signerInfos;
    }

    private ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    // The same rebuild as in addCounterSignatures, except that the given vector replaces the
    // unsigned attributes as a whole instead of being added to them.
    private static SignerInfo replaceUnauthenticatedAttributes(SignerInfo si, ASN1EncodableVector unauthenticatedAttributes) {
        return new SignerInfo(
                si.getSID(),
                si.getDigestAlgorithm(),
                si.getAuthenticatedAttributes(),
                si.getDigestEncryptionAlgorithm(),
                si.getEncryptedDigest(),
                new DERSet(unauthenticatedAttributes)
        );
    }

    // Wraps the certificate in a holder, merges it, and returns the certificate set without its
    // tag.
    private ASN1Set addCertificate(X509Certificado cert) throws ExcecaoCertificado, IOException {
        return toSet(mergeCertificate(new X509CertificateHolder(cert.getEncoded())));
    }

    // Plain SET view of the tagged field, or null when no certificates are held.
    public final ASN1Set getCertificates() {
        return this.toSet(certificates);
    }

    /**
     * Adiciona um certificado ao conjunto, a menos que já exista um com o mesmo emissor e número de série.
     *
     * @param cert Certificado.
     * @return Os certificados como objeto marcado para inclusão no SignedData.
     */
    private ASN1TaggedObject mergeCertificate(X509CertificateHolder cert) {
        // Requires certificates to be set already, since toSet gives null when none are held.
        ASN1Set certs = this.toSet(certificates);
        ASN1EncodableVector v = new ASN1EncodableVector();

        for (int i = 0; i < certs.size(); i++)
            {
                X509CertificateStructure type = X509CertificateStructure.getInstance(certs.getObjectAt(i));
                X509CertificateHolder den = new X509CertificateHolder(type);
                // Duplicates are matched by issuer and serial number only: a different certificate
                // with the same pair is not added, and the field is left as it was.
                if (den.getIssuer().equals(cert.getIssuer()) && den.getSerialNumber().equals(cert.getSerialNumber()))
                    return this.certificates;
                v.add(type);
            }

        // The new certificate is appended after the existing ones, and the whole set is tagged
        // again as implicit [0].
        v.add(cert.toASN1Structure());
        this.certificates = new DERTaggedObject(false, 0, new DERSet(v));
        return this.certificates;
    }

    // Compares by OID string alone and ignores parameters. If the OID is present the current set
    // is returned unchanged; otherwise a new set holds the old entries plus that OID with no
    // parameters.
    private ASN1Set addDigestAlgorithm(String digestOID) {

        ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
        for (int i = 0; i != this.digestAlgorithms.size(); i++) {
            AlgorithmIdentifier entry = AlgorithmIdentifier.getInstance(this.digestAlgorithms.getObjectAt(i));
            if (entry.getAlgorithm().getId().equals(digestOID))
                return this.digestAlgorithms;
            else
                digestAlgorithms.add(entry);
        }
        digestAlgorithms.add(new AlgorithmIdentifier(new DERObjectIdentifier(digestOID)));
        return new DERSet(digestAlgorithms);
    }

    // Picks the first AlgoritmoCifragem constant, in declaration order, whose lowercased name
    // contains the lowercased hash constant name, so the hash name is matched as a substring; when
    // none matches, rsaEncryption is returned.
    private static ASN1ObjectIdentifier getEncryptionOid(AlgoritmoHash algoritmoHash) {

        String encryptionAlgoritmoHash = algoritmoHash.name().toLowerCase();
        for (AlgoritmoCifragem algoritmoCifragem : AlgoritmoCifragem.values()) {
            if (algoritmoCifragem.name().toLowerCase().contains(encryptionAlgoritmoHash)) {
                return new ASN1ObjectIdentifier(algoritmoCifragem.getOid());
            }
        }

        return PKCSObjectIdentifiers.rsaEncryption;
    }

    // The false flag reads the tagged object as implicitly tagged and takes its content as a SET;
    // null in gives null out.
    public static ASN1Set toSet(ASN1TaggedObject taggedObject) {
        if (taggedObject == null) return null;
        return ASN1Set.getInstance(taggedObject, false);
    }

    /**
     * Lê um SignedData da stream e carrega seus campos.
     *
     * @param inputStream Stream com conteúdo do PKCS7.
     */
    @SuppressWarnings("deprecation")
    private void parse(InputStream inputStream) throws IOException {

        // Reads the ContentInfo from the stream in order, then takes its content as the SignedData
        // SEQUENCE and consumes its fields one by one: version, digest algorithms, encapsulated
        // content, optional certificates, optional CRLs and signer infos.
        ASN1StreamParser sp = new ASN1StreamParser(inputStream);
        ContentInfoParser cp = new ContentInfoParser((ASN1SequenceParser) sp.readObject());
        // 16 = tag SEQUENCE
        ASN1SequenceParser sd = (ASN1SequenceParser) cp.getContent(16);

        // Versão (ignorada)
        sd.readObject();

        // getDERObject loads the whole digest algorithm set into memory.
        digestAlgorithms = (ASN1Set) ((ASN1SetParser) sd.readObject()).getDERObject();
        // The [0] content of the encapsulated content info is null for a detached message, in
        // which case the content field keeps whatever it held before.
        DEREncodable octs = new ContentInfoParser((ASN1SequenceParser) sd.readObject()).getContent(0);
        // Attached content is copied out of the octet stream here, before the parser moves on,
        // because the input can only be read forward once.
        if (octs != null)
            this.content = UteisIO.getFileHandlerOutputStream("bry-cms-", ((ASN1OctetStringParser) octs).getOctetStream());

        // Certs
        DEREncodable nextObject = sd.readObject();
        // The certificate set is there only when the next element is tagged [0]; otherwise the
        // same element is tested as CRLs and then taken as the signer infos.
        if (nextObject instanceof ASN1TaggedObjectParser && ((ASN1TaggedObjectParser) nextObject).getTagNo() == 0) {
            HashSet<DEREncodable> x509CertSet = new HashSet<>();
            ASN1EncodableVector x509Certificates = new ASN1EncodableVector();
            // When load runs on an object that already holds certificates, those are kept and
            // merged with the ones read.
            if (this.certificates != null) {
                // Add any existing certificate into the vector.
                ASN1Set currentCertificates = (ASN1Set) ((ASN1TaggedObjectParser) this.certificates.getLoadedObject().toASN1Object()).getObjectParser(0, true);
                for (int i = 0; i < currentCertificates.size(); i++)
                    x509CertSet.add(currentCertificates.getObjectAt(i));
            }
            // The field is replaced by the tagged object read from the stream, whose inner content
            // is then taken as a sequence.
            this.certificates = (ASN1TaggedObject) ((BERTaggedObjectParser) nextObject).getDERObject();
            if (this.certificates != null) {
                DERSequence x509CertificatesASN1 = (DERSequence) ((ASN1TaggedObjectParser) this.certificates.getLoadedObject().toASN1Object()).getObjectParser(0, true);
                // Tenta ler um único certificado; senão, lê cada elemento da sequência.
                try {
                    // A sequence that parses as one certificate is stored as that certificate;
                    // otherwise each element is parsed on its own, and elements that fail are
                    // printed and skipped.
                    X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(x509CertificatesASN1);
                    x509CertSet.add(x509CertificateStructure);
                } catch (Exception e) {
                    Enumeration x509CertificatesEnumeration = x509CertificatesASN1.getObjects();
                    while (x509CertificatesEnumeration.hasMoreElements()) {
                        try {
                            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) x509CertificatesEnumeration.nextElement());
                            x509CertSet.add(x509CertificateStructure);
                        } catch (Exception cause) {
                            cause.printStackTrace();
                        }
                    }
                }
            }
            // The HashSet drops entries that compare equal, and their order does not matter
            // because the DER set sorts its elements.
            for (DEREncodable x509CertSetEncodable : x509CertSet)
                x509Certificates.add(x509CertSetEncodable);
            // Tagged again as implicit [0], the same form setCertificates and mergeCertificate
            // produce.
            this.certificates = new DERTaggedObject(false, 0, new DERSet(x509Certificates));
            nextObject = sd.readObject();
        }

        // CRLs
        if (nextObject instanceof ASN1TaggedObjectParser && ((ASN1TaggedObjectParser) nextObject).getTagNo() == 1) {
            // CRLs follow the certificates' pattern under tag [1]: existing ones are kept, each
            // element read is parsed as a CertificateList, and equal entries collapse. Unlike
            // certificates, an element that fails to parse ends the parse with an exception.
            ASN1EncodableVector x509CRLs = new ASN1EncodableVector();
            HashSet<DEREncodable> x509CrlSet = new HashSet<>();
            if (this.crls != null) {
                ASN1Set currentX509CRLs = (ASN1Set) ((ASN1TaggedObjectParser) this.crls.getLoadedObject().toASN1Object()).getObjectParser(1, true);
                for (int i = 0; i < currentX509CRLs.size(); i++)
                    x509CrlSet.add(currentX509CRLs.getObjectAt(i));
            }
            this.crls = (ASN1TaggedObject) ((BERTaggedObjectParser) nextObject).getDERObject();
            if (this.crls != null) {
                DERSequence x509CRLStructCollection = (DERSequence) ((ASN1TaggedObjectParser) this.crls.getLoadedObject().toASN1Object()).getObjectParser(1, true);
                Enumeration x509CRLStructEnumeration = x509CRLStructCollection.getObjects();
                while (x509CRLStructEnumeration.hasMoreElements())
                    x509CrlSet.add(new CertificateList((ASN1Sequence) x509CRLStructEnumeration.nextElement()));
            }
            for (DEREncodable crlSetEncodable : x509CrlSet)
                x509CRLs.add(crlSetEncodable);
            // Tagged again as implicit [1], matching setCrls.
            this.crls = new DERTaggedObject(false, 1, new DERSet(x509CRLs));
            nextObject = sd.readObject();
        }

        // SignerInfos
        ASN1Set nextObjectSet = (ASN1Set) ((ASN1SetParser) nextObject).getDERObject();
        // The element left after the optional fields is cast to a set parser and loaded fully as
        // the signer infos; any other kind of element fails the cast.
        this.signerInfos = nextObjectSet;

        // Fallback for messages with an empty digest algorithm set: element 2 of each SignerInfo
        // sequence, after version and signer identifier, is its digest algorithm, so one
        // identifier per signer is collected. Two signers using the same hash give two equal
        // entries.
        if (this.digestAlgorithms == null || this.digestAlgorithms.size() == 0) {
            ASN1EncodableVector vec = new ASN1EncodableVector();
            for (int i = 0; i < signerInfos.size(); i++)
                vec.add( ((ASN1Sequence)this.signerInfos.getObjectAt(i)).getObjectAt(2) );
            digestAlgorithms = new DERSet(vec);
        }
    }

    /**
     * Define uma COLEÇÃO DE CERTIFICADOS X509.
     *
     * @param certificateCollection Coleção contendo um ou N certificados.
     */
    public final void setCertificates(Collection<X509Certificate> certificateCollection) throws CertificateEncodingException, IOException {

        // A null collection leaves the field untouched and keeps any earlier certificates; a
        // non-null one, even empty, replaces them all.
        if (certificateCollection != null) {
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            for (X509Certificate x509Certificate : certificateCollection)
                asn1EncodableVector.add(new X509CertificateHolder(x509Certificate.getEncoded()).toASN1Structure());
            this.certificates = new DERTaggedObject(false, 0, new DERSet(asn1EncodableVector));
        }
    }

    /**
     * Define uma COLEÇÃO DE CRLs X509 que serao adicionadas.
     *
     * @param crlCollection Coleção contendo uma ou N CRLs.
     */
    public final void setCrls(Collection<X509CRL> crlCollection) throws CRLException, IOException {

        // The same rule for CRLs: null keeps the current set, anything else replaces it with an
        // implicit [1] set.
        if (crlCollection != null) {
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            for (X509CRL x509CRL : crlCollection)
                asn1EncodableVector.add(new X509CRLHolder(x509CRL.getEncoded()).toASN1Structure());
            this.crls = new DERTaggedObject(false, 1, new DERSet(asn1EncodableVector));
        }
    }

    /**
     * Carrega um PKCS7 assinado à memória.
     *
     * @param signedData Dados binários.
     */
    public final void load(InputStream signedData) throws IOException {
        // Parsing into an object that already holds data merges certificates and CRLs with the
        // ones read, replaces digest algorithms and signer infos, and replaces content only when
        // the message carries it.
        this.parse(signedData);
        IOUtils.closeQuietly(signedData);
    }

    /**
     * Cópia superficial das variáveis que carregam os dados.
     *
     * @return DTO de dados.
     */
    public final CmsSignedData copy() {
        // Shares the same ASN.1 objects with the source; content stays null in the copy, so
        // setContent must be called before openStream.
        CmsSignedData kopy = new CmsSignedData();
        kopy.digestAlgorithms = this.digestAlgorithms;
        kopy.certificates = this.certificates;
        kopy.crls = this.crls;
        kopy.signerInfos = this.signerInfos;
        return kopy;
    }

    /**
     * Define uma nova COLEÇÃO DE ASSINATURAS.
     *
     * @param signerInfoCollection Assinaturas compostas com dados de assinatura.
     */
    public final void setSignerInfos(Collection<SignerInfo> signerInfoCollection) {
        // The collection's order is not kept, since the DER set sorts its elements; a null
        // collection throws NullPointerException.
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        for (SignerInfo signerInfo : signerInfoCollection)
            asn1EncodableVector.add(signerInfo);
        signerInfos = new DERSet(asn1EncodableVector);
    }

    public final FileHandlerOutputStream getContent2() {
        return content;
    }

    public final void setContent(FileHandlerOutputStream content) {
        // Null is ignored, so this setter cannot clear the content.
        if (content != null)
            this.content = content;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Returns the shallow copy from copy, which has no content.
        return this.copy();
    }

}
