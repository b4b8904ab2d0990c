/*
 * Verifies the digital signatures embedded in a PDF. iText reads the signature fields; for each
 * CMS signer the code checks integrity, the optional signature timestamp, and the signer's
 * certificate chain against trust anchors and CRLs. Each signer's result is stored as a
 * DadosAssinatura entry, which the indexed getters and
 * converterDadosAssinaturasParaStatusVerificacao read back. Trust anchors, intermediates, CRLs,
 * flags and the memory format must be set before a verify call. The certificate and CRL lists are
 * instance state that verification itself extends, so they carry over between calls on the same
 * instance.
 */
package br.com.seldetra.signer.pdf.signer;

import br.com.seldetra.signer.excecoes.ExcecaoCadeiaIncompleta;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoNaoAssinado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoBlocoMemoriaInvalido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCarregandoDados;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoCertificadoNaoEncontrado;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoDecodificandoAssinatura;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoFormatoDadosMemoriaInvalido;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoLendoArquivoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoSignerPDFSDK;
import br.com.seldetra.signer.pdf.util.SignerPdfUtil;
import br.com.seldetra.signer.pdf.util.StatusAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.StatusVerificacaoPDF;
import br.com.seldetra.signer.status.StatusAssinatura;
import br.com.seldetra.signer.status.StatusCarimbo;
import br.com.seldetra.signer.util.ConfiguracaoBase;
import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboAssinaturaInvalida;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboInvalido;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboSemCertificado;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimboTSTInfoInvalido;
import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.estrategias.EstrategiaDeCache;
import br.com.seldetra.x509.lcr.estrategias.SemCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.pkcs11.RepositorioPKCS11;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Every call changes instance fields: the result list, the reader and the certificate lists.
 * Threads sharing one instance would therefore share and overwrite each other's state.
 */
public class VerificadorPDF {
    /**
     * HEXA, BASE64 and BINARIO are the values setFormatoDadosMemoria accepts, and they tell
     * verifiqueAssinaturaMem how to decode its input. The int field formato starts at 0, so HEXA
     * is the default.
     */
    public static final int HEXA = 0;
    public static final int BASE64 = 1;
    public static final int BINARIO = 2;
    /**
     * Set by each verifica call to the reader of the document being processed.
     */
    private PdfReader leitorPDf = null;
    private String caminhoCertificacao;
    private String caminhoCRL;
    /**
     * When true, validarCadeia downloads CRLs through BaixadorDeLCR and ignores listaCRLs. An
     * undefined-CRL failure then also maps to a different status code.
     */
    private Boolean baixarCRL;
    /**
     * When true, verifica loads an operating-system certificate repository, falling back to
     * PKCS#11, to supply root certificates and chains.
     */
    private Boolean carregarCaminho;
    /**
     * Given to the chain verifier only while baixarCRL is false.
     */
    private List<X509LCR> listaCRLs = new ArrayList<X509LCR>();
    /**
     * Intermediate certificates for chain building. Verification appends chains fetched from the
     * repository here, and validarCadeia removes the end-entity certificate from it.
     */
    private List<X509Certificado> listaCadeia = new ArrayList<X509Certificado>();
    /**
     * When non-empty, takes precedence over listaHashesConfiaveis and over the configured default
     * hashes.
     */
    private List<X509Certificado> listaConfiaveis = new ArrayList<X509Certificado>();
    private List<String> listaHashesConfiaveis = new ArrayList<String>();
    /**
     * One entry per SignerInformation, in field order, replaced by each verification. It is null
     * until the first call, and getCountAssinaturas reports 0 in that case.
     */
    private ArrayList<DadosAssinatura> dadosDasAssinaturas;
    /**
     * Cache strategy passed to BaixadorDeLCR. getEstrategiaDownload creates it on first use.
     */
    private EstrategiaDeCache<URL, X509LCR> estrategiaDownload;
    private int formato;

    /**
     * Both flags start false, so by default no repository lookup or CRL download happens and CRLs
     * come only from listaCRLs.
     */
    public VerificadorPDF() {
        this.caminhoCertificacao = "";
        this.caminhoCRL = "";
        this.baixarCRL = false;
        this.carregarCaminho = false;
    }

    /**
     * @param __arquivo - Caminho para o arquivo a ser verificado
     * @return Status de verificação da última assinatura verificada (1 em caso de sucesso ou o código de erro).
     */

    public int verifiqueAssinatura(String __arquivo) throws IOException, ExcecaoSignerPDFSDK, ExcecaoArquivoVazio, ExcecaoX509UtilLerArquivo, ExcecaoX509UtilCalcularHash, ExcecaoCertificadoInvalido {
        int status;
        // Null and empty paths are rejected before opening. The raw status of the last signer is
        // returned without the normalisation verifiqueAssinaturaMem applies.
        if (__arquivo == null) {
            throw (new ExcecaoArquivoVazio());
        }
        if ("".equals(__arquivo)) {
            throw (new ExcecaoArquivoVazio());
        }

        // An IOException from opening a missing or unreadable file propagates to the caller.
        status = verifica(new PdfReader(__arquivo), null);
        return status;

    }

    /**
     * @param __mem - Bloco de memoria a ser verificado
     * @return Retorna 1 se o status de verificação não for negativo, ou o código de erro caso contrário.
     */

    public int verifiqueAssinaturaMem(byte[] __mem) throws ExcecaoSignerPDFSDK, ExcecaoX509UtilCalcularHash, ExcecaoCertificadoInvalido {
        int status;
        try {
            // The results are reset first, so a decoding failure below leaves an empty list rather
            // than the results of an earlier call.
            this.dadosDasAssinaturas = new ArrayList<DadosAssinatura>();
            // In hex mode the bytes are turned into a String with the platform charset before
            // decoding. Malformed input that raises one of the runtime exceptions caught below
            // becomes ExcecaoBlocoMemoriaInvalido.
            switch (formato) {
                case HEXA:
                    __mem = Hex.decode(new String(__mem));
                    break;
                case BASE64:
                    __mem = Base64.decode(__mem);
                    break;
                case BINARIO:
                    break;
            }
            status = verifica(new PdfReader(__mem), null);

            // Any non-negative status becomes 1. A negative code such as -40029 is returned
            // unchanged.
            if (status >= 0) {
                return 1;
            } else {
                return status;
            }

        } catch (java.io.IOException e1) {
            // Parse failures of PdfReader and the listed runtime exceptions all collapse into one
            // exception. Other exceptions thrown by verifica propagate.
            throw (new ExcecaoBlocoMemoriaInvalido());
        } catch (IllegalArgumentException e1) {
            throw (new ExcecaoBlocoMemoriaInvalido());
        } catch (java.lang.ArrayIndexOutOfBoundsException e2) {
            throw (new ExcecaoBlocoMemoriaInvalido());
        } catch (java.lang.NullPointerException e3) {
            throw (new ExcecaoBlocoMemoriaInvalido());
        }
    }

    public int setFormatoDadosMemoria(int _formato) throws ExcecaoFormatoDadosMemoriaInvalido {
        // An unknown value such as 3 throws and leaves formato unchanged. An accepted value
        // returns 1.
        if ((_formato != HEXA) && (_formato != BASE64) && (_formato != BINARIO)) {
            throw (new ExcecaoFormatoDadosMemoriaInvalido());
        } else {
            formato = _formato;
            return 1;
        }

    }

    /**
     * Returns null for an out-of-range index, and also when the signer had no timestamp or the
     * token could not be built into a Carimbo.
     */
    public Carimbo getCarimbo(int index) {
        try {
            DadosAssinatura da = (DadosAssinatura) dadosDasAssinaturas.get(index);
            return da.getCarimbo();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The stored certificate comes from pkcs7.getSigningCertificate when that is non-null.
     * Otherwise it is the last certificate the loop in verifica visited. An out-of-range index
     * gives null.
     */
    public X509Certificado getCertificado(int index) {
        try {
            DadosAssinatura da = (DadosAssinatura) dadosDasAssinaturas.get(index);
            return da.getCertificado();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The count is per signer, so it can exceed the number of signature fields when one CMS
     * structure holds several signers.
     */
    public int getCountAssinaturas() {
        if (dadosDasAssinaturas != null) {
            return dadosDasAssinaturas.size();
        } else {
            return 0;
        }

    }

    /**
     * This is the timestamp date when the token's signature verified, otherwise the PDF signing
     * date, and it may be null. These indexed getters, unlike getCarimbo and getCertificado, let
     * IndexOutOfBoundsException escape.
     */
    public Date getDataAssinatura(int indice) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(indice);
        return da.getDataAssinatura();
    }

    public String getRazao(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getRazao();
    }

    public String getContato(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getContato();
    }

    public String getLocal(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getLocal();

    }

    /**
     * Revision of the document covered by the field, as reported by AcroFields.getRevision.
     */
    public int getRevisao(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getRevisao();
    }

    /**
     * Every signer found inside the same field reports the same name.
     */
    public String getNomeCampoAssinatura(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getNomeCampo();
    }

    /**
     * Hex of the bytes recorded as hashDocumento: either the caller's hash or the encapsulated
     * content returned by extrairHash. Any exception, such as a bad index, yields an empty string.
     */
    public String getHashDocumentoOriginal(int indice) {
        try {
            DadosAssinatura da = (DadosAssinatura) dadosDasAssinaturas.get(indice);
            return X509Util.toHexString(da.getHashDocumento());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 1, -40029 when pkcs7.verify failed, or -40031 when the signature carried no certificates.
     */
    public int getStatusAssinatura(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getStatusAssinatura();
    }

    public int getStatusCadeia(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getStatusCadeia();
    }

    /**
     * -40024 means no timestamp attribute was present. The other negative values come from token
     * parsing, imprint comparison or validation of the timestamp authority's chain.
     */
    public int getStatusCarimbo(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getStatusCarimbo();
    }

    public int getStatusCertificado(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getStatusCertificado();
    }

    /**
     * This holds the first failure in the order timestamp, certificate, signature integrity, or 1
     * when all passed.
     */
    public int getStatusVerificacao(int index) throws IndexOutOfBoundsException {
        DadosAssinatura da = (DadosAssinatura) this.dadosDasAssinaturas.get(index);
        return da.getStatusVerificacao();
    }

    public boolean isBaixarCRL() {
        return this.baixarCRL;
    }

    public boolean isCarregarCaminho() {
        return this.carregarCaminho;
    }

    /**
     * Read by validarCadeia on each later verification; results already computed are unchanged.
     */
    public void setBaixarCRL(boolean baixarCRL) {
        this.baixarCRL = baixarCRL;
    }

    public void setCarregarCaminho(boolean carregarCaminho) {
        this.carregarCaminho = carregarCaminho;
    }

    /**
     * The list persists across verifications, so CRLs added once apply to every later call.
     */
    public void addLCR(X509LCR lcr) {
        if (this.listaCRLs == null) {
            this.listaCRLs = new ArrayList<X509LCR>();
        }
        this.listaCRLs.add(lcr);
    }

    public void addLCR(List<X509LCR> lista) {
        if (this.listaCRLs == null) {
            this.listaCRLs = new ArrayList<X509LCR>();
        }
        this.listaCRLs.addAll(lista);
    }

    /**
     * verifica also calls the list overload to add the timestamp authority's chain, so these
     * certificates serve every later chain validation.
     */
    public void addCertificadoCaminho(X509Certificado cert) {
        if (this.listaCadeia == null) {
            this.listaCadeia = new ArrayList<X509Certificado>();
        }
        this.listaCadeia.add(cert);
    }

    public void addCertificadoCaminho(List<X509Certificado> lista) {
        if (this.listaCadeia == null) {
            this.listaCadeia = new ArrayList<X509Certificado>();
        }
        this.listaCadeia.addAll(lista);
    }

    public void setCRLeCaminho(ArrayList<X509LCR> arquivosCRL, ArrayList<X509Certificado> cadeiaCertificacao) {
        // The casts pick the List overload, avoiding recursion into this method.
        setCRLeCaminho((List<X509LCR>) arquivosCRL, (List<X509Certificado>) cadeiaCertificacao);
    }

    public void setCRLeCaminho(List<X509LCR> arquivosCRL, List<X509Certificado> cadeiaCertificacao) {
        // arquivosCRL is iterated and must not be null. CRLs are appended to the existing list.
        for (X509LCR lcr : arquivosCRL) {
            this.listaCRLs.add(lcr);
        }
        // The caller's list object becomes listaCadeia itself, so later verification appends to it
        // and removes end-entity certificates from it.
        this.listaCadeia = cadeiaCertificacao;
    }

    @Deprecated
    public void setCRLeCaminho(String caminhoArquivosCRL, String caminhoCadeiaCertificacao) {
        // Only stores the two paths.
        this.caminhoCRL = caminhoArquivosCRL;
        this.caminhoCertificacao = caminhoCadeiaCertificacao;
    }

    @Deprecated
    public int verifica(byte[] __arquivo, byte[] hashDocumentoBIN) throws ExcecaoLendoArquivoPDF, ExcecaoSignerPDFSDK, ExcecaoX509UtilCalcularHash, ExcecaoCertificadoInvalido, ExcecaoArquivoNaoAssinado {
        PdfReader leitor = null;

        try {
            leitor = new PdfReader(__arquivo);
        } catch (IOException e) {
            throw (new ExcecaoCarregandoDados());
        }

        return this.verifica(leitor, hashDocumentoBIN);
    }

    public int verifica(byte[] __arquivo) throws ExcecaoLendoArquivoPDF, ExcecaoSignerPDFSDK, ExcecaoX509UtilCalcularHash, ExcecaoCertificadoInvalido, ExcecaoArquivoNaoAssinado {
        PdfReader leitor = null;

        try {
            leitor = new PdfReader(__arquivo);
        } catch (IOException e) {
            throw (new ExcecaoCarregandoDados());
        }

        // The null hash makes each signer record the content extracted from its own CMS structure.
        return this.verifica(leitor, null);
    }

    /**
     * The return value is the statusVerificacao of the last signer processed. Example: with two
     * fields, the first failing with -40029 and the second passing, the result is 1; the earlier
     * failure is visible only in dadosDasAssinaturas.
     */
    private int verifica(PdfReader reader, byte[] hashDocumentoBIN) throws ExcecaoLendoArquivoPDF, ExcecaoSignerPDFSDK, ExcecaoX509UtilCalcularHash, ExcecaoCertificadoInvalido, ExcecaoArquivoNaoAssinado {
        int retorno = 1;
        this.leitorPDf = reader;
        // The reset happens before any check, so an exception thrown below leaves the result list
        // empty or holding only the fields completed so far.
        this.dadosDasAssinaturas = new ArrayList<DadosAssinatura>();

        if (this.leitorPDf == null) {
            throw new ExcecaoLendoArquivoPDF();
        }

        AcroFields fields = this.leitorPDf.getAcroFields();
        List<String> listaNomes = fields.getSignatureNames();
        // A PDF without signature fields throws ExcecaoArquivoNaoAssinado.
        if (listaNomes.size() <= 0) {
            throw new ExcecaoArquivoNaoAssinado();
        }

        IRepositorio repositorio = null;
        // The Windows store is tried first. When it is unsupported or fails, the finally block
        // falls back to the RepositorioPKCS11 singleton.
        if (this.carregarCaminho) {
            try {
                repositorio = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
            } catch (ExcecaoSistemaOperacionalNaoSuportado e1) {
            } catch (ExcecaoX509Repositorio e) {
            } finally {
                // Sem repositorio do sistema operacional, usa o PKCS#11
                if (repositorio == null) {
                    repositorio = RepositorioPKCS11.getInstance();
                }
            }

            try {
                // Roots are appended to listaConfiaveis on every call, so repeated calls
                // accumulate them. Once the list is non-empty, it overrides any trusted hash list
                // in validarCadeia. A failure to read the roots is ignored.
                List<X509Certificado> raizesWindows = repositorio.getTodosCertificados(TipoRepositorioEnum.RAIZ);
                if (raizesWindows != null) {
                    addCertificadoConfiavel(raizesWindows);
                }
            } catch (ExcecaoX509Repositorio e) {}
        }

        // One pass per signature field. Each field is checked through PdfPKCS7 and then re-parsed
        // with Bouncy Castle.
        Iterator<String> iterator = listaNomes.iterator();

        while (iterator.hasNext()) {
            String razao = "";
            String local = "";
            String contato = "";
            int revisao = 0;
            String nomeCampo = "";
            // dataAssinatura is reset per field, not per signer. A timestamp date found for one
            // signer is therefore kept for later signers of the same field.
            Date dataAssinatura = null;

            // Obtem o Nome do campo da assinatura
            nomeCampo = iterator.next();
            // Obtem a revisão do campo da assinatura
            revisao = fields.getRevision(nomeCampo);
            // Obtem o dicionario de assinatura
            PdfDictionary dic = fields.getSignatureDictionary(nomeCampo);
            // Extrai o campo Contents, podendo ser a assinatura no formato PKCS#7 ou CMS
            PdfString conteudo = (PdfString) PdfReader.getPdfObject(dic.get(PdfName.CONTENTS));

            // ******************************************************************************************

            PdfPKCS7 pkcs7 = fields.verifySignature(nomeCampo);
            // Razao pela qual se assinou o documento
            razao = pkcs7.getReason();
            // Local onde se assinou o documento
            local = pkcs7.getLocation();
            // Dono da chave usada pra assinar o documento : CN do certificado
            contato = pkcs7.getSignName();
            // When the certificate gives no signer name, the dictionary's /ContactInfo is used. If
            // neither exists, contato stays null.
            if (contato == null) {
                PdfString t = (PdfString) PdfReader.getPdfObject(dic.get(PdfName.CONTACTINFO));
                if (t != null) {
                    contato = t.toString();
                }
            }
            // Computed once per field. A SignatureException counts as not intact, and the outcome
            // applies to every signer in the field.
            boolean integra = false;
            try {
                integra = pkcs7.verify();
            } catch (SignatureException e) {
                integra = false;
            }

            // array de certificados
            Certificate[] certColl = pkcs7.getCertificates();
            // The raw /Contents is parsed again with Bouncy Castle to reach each SignerInformation
            // and its unsigned attributes. A CMSException aborts the whole verification, but
            // entries recorded for earlier fields stay in the list.
            try {
                CMSSignedData data = new CMSSignedData(conteudo.getBytes());
                SignerInformationStore sis = data.getSignerInfos();
                Collection<SignerInformation> signerColl = sis.getSigners();

                // caso o hashDocumentoBIN seja nulo verifica como arquivo a partir do seu
                // conteudo assinado
                byte[] hashDocumento = hashDocumentoBIN;
                // With a detached signature, extrairHash finds no encapsulated content and returns
                // null, and that null is what gets recorded.
                if (hashDocumento == null) {
                    hashDocumento = extrairHash(data);
                }

                Iterator<SignerInformation> signerIt = signerColl.iterator();
                while (signerIt.hasNext()) {
                    // 1 means success and negative values are error codes. Each signer starts
                    // clean.
                    int statusVerificacao = 1;
                    int statusCarimbo = 1;
                    int statusCert = 1;
                    int statusCadeia = 1;
                    int statusAssinatura = 1;

                    StatusCadeia statusCadeiaCarimboAssinatura = null;
                    StatusCadeia statusCadeiaValidada = null;
                    X509Certificado certificado = null;
                    Carimbo carimbo = null;
                    Date dataTimeStamp = null;

                    SignerInformation sinfo = (SignerInformation) signerIt.next();

                    // The field-level integrity result from pkcs7.verify is stamped on each of its
                    // signers.
                    if (!integra) {
                        statusAssinatura = -40029;
                    }

                    // Carimbo
                    AttributeTable atTable = sinfo.getUnsignedAttributes();
                    // Only the unsigned signature-timestamp attribute is looked at. A missing
                    // table or a missing attribute both give -40024 and leave statusVerificacao at
                    // 1.
                    if (atTable != null) {
                        Attribute atTimeStamp = atTable.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

                        if (atTimeStamp != null) {
                            try {
                                /* Obtendo o carimbo do tempo em formato PDF */
                                DERSet derset = (DERSet) atTimeStamp.getAttrValues();
                                // The first value of the attribute set is taken as the token's
                                // ContentInfo, re-encoded and parsed as CMS, then wrapped in a
                                // Carimbo. Any further values are ignored.
                                DERSequence seq = (DERSequence) derset.getObjectAt(0);
                                ASN1InputStream asn1 = new ASN1InputStream(seq.getEncoded());
                                CMSSignedData sd = new CMSSignedData(asn1);

                                /* Convertendo para o Carimbo X509 */
                                carimbo = new Carimbo(sd.getEncoded());
                                statusCarimbo = (carimbo.verificaAssinatura()) ? 1 : -40017;
                                X509Certificado certificadoCarimbadora = carimbo.getCertificado();
                                // Only a token whose own signature verifies gets its date used and
                                // its imprint and chain checked. Otherwise statusCarimbo stays
                                // -40017 and no timestamp chain status is recorded.
                                if (statusCarimbo == 1) {
                                    dataTimeStamp = carimbo.getDataCarimbo();
                                    dataAssinatura = dataTimeStamp;

                                    // The token's message imprint must equal the hash of this
                                    // signer's signature value. The algorithm is chosen from the
                                    // imprint by SignerPdfUtil.getAlgoritmoFromHash. A mismatch
                                    // sets -40022, yet the timestamp date is still used.
                                    byte[] hashCarimbo = carimbo.getTSTInfo().getHash();
                                    byte[] hashAssinatura = X509Util.calcularHash(SignerPdfUtil.getAlgoritmoFromHash(hashCarimbo), sinfo.getSignature());

                                    if (!Arrays.areEqual(hashCarimbo, hashAssinatura)) {
                                        statusCarimbo = -40022;
                                    }

                                    if (repositorio != null) {
                                        try {
                                            // The timestamp authority's chain is appended to
                                            // listaCadeia. It then also serves the signer
                                            // validation below and later verifications. A failure
                                            // sets -40026 only if nothing failed before.
                                            List<X509Certificado> cadeiaCertificacao = repositorio.getCadeiaCertificacao(certificadoCarimbadora);
                                            addCertificadoCaminho(cadeiaCertificacao);
                                        } catch (ExcecaoX509Repositorio e) {
                                            if (statusCarimbo == 1) {
                                                statusCarimbo = -40026;
                                            }
                                        }
                                    }

                                    try {
                                        // The timestamp authority's chain is validated at the
                                        // timestamp's own date. The exceptions overwrite any
                                        // earlier code such as -40022. A returned StatusCadeia is
                                        // only recorded and does not change statusCarimbo.
                                        statusCadeiaCarimboAssinatura = validarCadeia(this.listaConfiaveis, this.listaCadeia, certificadoCarimbadora, this.listaCRLs, dataTimeStamp,
                                                this.listaHashesConfiaveis);
                                    } catch (ExcecaoLCRNaoDefinida e) {
                                        statusCarimbo = -40043;
                                    } catch (ExcecaoCertificado e) {
                                        statusCarimbo = -40026;
                                    } catch (ExcecaoCadeia e) {
                                        statusCarimbo = -40026;
                                    }
                                }
                            } catch (ExcecaoCarimboSemCertificado e) {
                                // A token without a certificate and an unreadable encoding give
                                // -40023. The other token defects give -40017.
                                statusCarimbo = -40023;
                            } catch (ExcecaoCarimboInvalido e) {
                                statusCarimbo = -40017;
                            } catch (ExcecaoCarimboTSTInfoInvalido e) {
                                statusCarimbo = -40017;
                            } catch (ExcecaoCarimboAssinaturaInvalida e) {
                                statusCarimbo = -40017;
                            } catch (IOException e) {
                                statusCarimbo = -40023;
                            }

                            // When a token is present, its outcome becomes the provisional overall
                            // status. Because later steps only replace a status of 1, a timestamp
                            // failure takes precedence.
                            statusVerificacao = statusCarimbo;
                        } else {
                            statusCarimbo = -40024;
                        }
                    } else {
                        statusCarimbo = -40024;
                    }

                    // Obtendo a data da assinatura. Caso nao houver carimbo
                    if (dataAssinatura == null) {
                        // Falls back to the PDF signing time only when no verified timestamp date
                        // exists for this field.
                        Calendar cal = pkcs7.getSignDate();
                        if (cal != null) {
                            dataAssinatura = pkcs7.getSignDate().getTime();
                        }
                    }

                    // The signer's chain is checked at the timestamp date when a token verified,
                    // even one with an imprint mismatch. Otherwise it is checked at the current
                    // time.
                    Date dataVerificacao = new Date();
                    if (dataTimeStamp != null) {
                        dataVerificacao = dataTimeStamp;
                    }

                    /* Efetuando a verificacao da cadeia */
                    if (certColl.length > 0) {
                        // Every certificate carried in the signature is visited. Each end-entity
                        // one is validated, so with several of them the last one's statuses win.
                        for (int i = 0; i < certColl.length; i++) {
                            Certificate cert = certColl[i];
                            certificado = new X509Certificado(cert);

                            // Certificates for which isEntidadeFinal is false are skipped here.
                            // They reach chain building only if they are already in listaCadeia.
                            if (certificado.isEntidadeFinal()) {
                                if ((this.carregarCaminho) && (repositorio != null)) {
                                    try {
                                        // Fetched chains go straight into listaCadeia. A lookup
                                        // failure sets -40026 only when no intermediates were
                                        // already available.
                                        List<X509Certificado> cadeiaCert = repositorio.getCadeiaCertificacao(certificado);
                                        this.listaCadeia.addAll(cadeiaCert);
                                    } catch (Exception e) {
                                        if (this.listaCadeia == null || (this.listaCadeia != null && this.listaCadeia.isEmpty())) {
                                            statusCadeia = -40026;
                                        }
                                    }
                                }
                                try {
                                    // Exceptions from chain validation are mapped to codes below,
                                    // and processing continues with the next steps.
                                    statusCadeiaValidada = validarCadeia(this.listaConfiaveis, this.listaCadeia, certificado, this.listaCRLs, dataVerificacao, this.listaHashesConfiaveis);
                                } catch (ExcecaoLCRNaoDefinida e) {
                                    // Codigo diferente quando a LCR deveria ter sido baixada
                                    if (this.baixarCRL) {
                                        statusCert = -400025;
                                    } else {
                                        statusCert = -40027;
                                    }
                                } catch (ExcecaoCertificado e) {
                                    // A certificate or chain exception marks both the certificate
                                    // and the chain status -40026.
                                    statusCert = -40026;
                                    statusCadeia = -40026;
                                } catch (ExcecaoCadeia e) {
                                    statusCert = -40026;
                                    statusCadeia = -40026;
                                }

                                // A returned StatusCadeia replaces both codes with the mapped
                                // values, including a -40026 set earlier by a repository failure.
                                if (statusCadeiaValidada != null) {
                                    StatusCertificado statusEntidadeFinal = statusCadeiaValidada.getStatusEntidadeFinal();
                                    int[] statusCertificadoECadeia = getStatusCertificadoECadeia(statusEntidadeFinal.getStatusCertificado());
                                    statusCert = statusCertificadoECadeia[0];
                                    statusCadeia = statusCertificadoECadeia[1];
                                }

                                // Precedence is timestamp, then certificate, then integrity.
                                // Example: timestamp 1, expired certificate -40021, integrity
                                // -40029 gives -40021.
                                if (statusVerificacao == 1) {
                                    statusVerificacao = statusCert;
                                }

                                if (statusVerificacao == 1) {
                                    statusVerificacao = statusAssinatura;
                                }
                            }
                        }
                    } else {
                        // With no certificates, all statuses except the timestamp's become -40031.
                        // The converter turns this into ExcecaoCertificadoNaoEncontrado.
                        statusAssinatura = -40031;
                        statusVerificacao = -40031;
                        statusCert = -40031;
                        statusCadeia = -40031;
                    }

                    // The signing certificate takes precedence over the last one the loop visited.
                    // The loop's certificate is kept only when this is null.
                    X509Certificate cert = pkcs7.getSigningCertificate();
                    if (cert != null) {
                        certificado = new X509Certificado(cert);
                    }

                    // Registra a assinatura para o retorno dos status da verificação
                    DadosAssinatura dadosDaAssinatura = new DadosAssinatura(certificado, razao, local, contato, nomeCampo, revisao, sinfo, hashDocumento, dataAssinatura);

                    // All computed statuses are stored together with the timestamp and the chain
                    // results.
                    dadosDaAssinatura.setStatusCadeia(statusCadeia);
                    dadosDaAssinatura.setStatusCadeiaValidada(statusCadeiaValidada);
                    dadosDaAssinatura.setStatusCertificado(statusCert);
                    dadosDaAssinatura.setStatusVerificacao(statusVerificacao);
                    dadosDaAssinatura.setStatusCarimbo(statusCarimbo);
                    dadosDaAssinatura.setStatusCadeiaCarimboAssinatura(statusCadeiaCarimboAssinatura);
                    dadosDaAssinatura.setStatusAssinatura(statusAssinatura);
                    dadosDaAssinatura.setCarimbo(carimbo);
                    this.dadosDasAssinaturas.add(dadosDaAssinatura);

                    // Overwritten for each signer, which is why only the last signer's status is
                    // returned.
                    retorno = statusVerificacao;
                    // fim do while do signer
                }

            } catch (CMSException e) {
                // Any Bouncy Castle parse failure surfaces as this SDK exception.
                throw new ExcecaoDecodificandoAssinatura();
            }

            // fim do while dos nomes
        }

        return retorno;
    }

    /**
     * Reads dadosDasAssinaturas, so it reflects the most recent verification and needs one to have
     * run.
     */
    public StatusVerificacaoPDF converterDadosAssinaturasParaStatusVerificacao() {
        StatusVerificacaoPDF sv = new StatusVerificacaoPDF();
        List<StatusAssinaturaPDF> statusIndividuais = new ArrayList<StatusAssinaturaPDF>();
        List<DadosAssinatura> dadosAssinaturas = getDadosDasAssinaturas();

        for (DadosAssinatura ass : dadosAssinaturas) {
            StatusAssinaturaPDF statusAssinatura = null;

            StatusCadeia statusCadeia = ass.getStatusCadeiaValidada();
            // A signer is valid only when statusAssinatura is 1 and the chain's end-entity status
            // is valid. Timestamp and certificate codes do not enter that decision.
            if (statusCadeia != null) {
                statusAssinatura = new StatusAssinaturaPDF((ass.getStatusAssinatura() == 1) && (statusCadeia.getStatusEntidadeFinal().isValido()));
                // Only -40029 counts as non-intact, so a signer with no certificates (-40031)
                // still reports as intact.
                statusAssinatura.setIntegra((ass.getStatusAssinatura() != -40029));
                statusAssinatura.setStatusCadeia(statusCadeia);
            } else {
                // Without a chain result, the entry carries ExcecaoCadeiaIncompleta, and integrity
                // and chain details are not set.
                statusAssinatura = new StatusAssinaturaPDF(new ExcecaoCadeiaIncompleta());
            }

            // Replaces the error with a certificate-not-found error carrying code -40003.
            if (ass.getStatusCertificado() == -40031) {
                statusAssinatura.setErro(new ExcecaoCertificadoNaoEncontrado("Não foi possível obter o certificado do assinante.", -40003L));
            }

            // Timestamp details are added only when the timestamp authority's chain was validated.
            // Their validity is statusCarimbo == 1, and the Carimbo rebuilt from its bytes may be
            // null.
            if (ass.getStatusCadeiaCarimboAssinatura() != null) {
                StatusCadeia statusCadeiaCarimboAssinatura = ass.getStatusCadeiaCarimboAssinatura();
                br.com.seldetra.x509.carimbo.Carimbo carimbo = getX509CarimboDePDFCarimbo(ass.getCarimbo());
                br.com.seldetra.signer.status.StatusCarimbo statusCarimbo = new br.com.seldetra.signer.status.StatusCarimbo(ass.getStatusCarimbo() == 1, carimbo);
                statusCarimbo.setStatusCadeia(statusCadeiaCarimboAssinatura);
                statusAssinatura.addStatusCarimboAssinatura(statusCarimbo);
            }

            statusAssinatura.setRevisao(ass.getRevisao());
            statusAssinatura.setHashDocumentoAssinado(ass.getHashDocumento());
            statusIndividuais.add(statusAssinatura);
        }

        // Non-short-circuit AND over all signers. An empty list would leave the overall status
        // valid.
        boolean isAssinaturaGeralValida = true;
        for (StatusAssinaturaPDF statusIndividual : statusIndividuais) {
            isAssinaturaGeralValida = isAssinaturaGeralValida & statusIndividual.isValida();
        }
        StatusAssinaturaPDF statusGeral = new StatusAssinaturaPDF(isAssinaturaGeralValida);

        for (StatusAssinatura status : statusIndividuais) {
            sv.addStatusAssinatura(status);
        }
        sv.setStatusGeral(statusGeral);

        return sv;
    }

    /**
     * Builds a Carimbo again from the stored bytes through Carimbo.getInstance. Any failure,
     * including a null argument, yields null.
     */
    private Carimbo getX509CarimboDePDFCarimbo(Carimbo pdfCarimbo) {
        Carimbo retorno = null;
        try {
            retorno = Carimbo.getInstance(pdfCarimbo.getBytes());
        } catch (ExcecaoCarimboInvalido e) {
        } catch (Exception e) {
        }
        return retorno;
    }

    /**
     * Extrai o hash com o qual a integridade do documento sera verificada
     */
    public static byte[] extrairHash(CMSSignedData cms) {
        // Returns the encapsulated signed content itself, not a digest of it. Detached content or
        // a non-byte-array content makes the cast or write fail, giving null.
        try {
            CMSProcessable proc = cms.getSignedContent();
            CMSProcessableByteArray bytes = (CMSProcessableByteArray) proc;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bytes.write(outStream);
            return outStream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Obtem o status do certificado e da cadeia com base no StatusCertificadoEnum.
     *
     * @param statusCertificado
     * @return Vetor de inteiros contendo na posicao 0 o status do certificado e na 1 o status da cadeia de certificacao.
     */
    private int[] getStatusCertificadoECadeia(StatusCertificadoEnum statusCertificado) {
        // Both codes start at 1, so the default branch leaves them there. Several cases set only
        // the certificate code and leave the chain at 1.
        int statusCert = 1;
        int statusCadeia = 1;
        int[] retorno = new int[2];

        switch (statusCertificado) {
            case CADEIA_CERTIFICACAO_INCOMPLETA:
                statusCert = -40042;
                statusCadeia = -40042;
                break;
            // The revocation-undetermined text is matched exactly. A match gives -40043, the same
            // as ESTADO_REVOGACAO_INDEFINIDO; any other invalid chain gives -40051. The chain code
            // is -40051 either way.
            case CADEIA_CERTIFICACAO_INVALIDA:
                // Distingue a falha na verificacao de revogacao pela descricao
                if (statusCertificado.getDescricao().equals("Não foi possível determinar o estado de revogação do certificado!")) {
                    statusCert = -40043;
                } else {
                    statusCert = -40051;
                }
                statusCadeia = -40051;
                break;
            case CERTIFICADO_AINDA_NAO_VALIDO:
                statusCert = -40020;
                break;
            case CERTIFICADO_ASSINATURA_INVALIDA:
                statusCert = -40045;
                statusCadeia = -40045;
                break;
            case CERTIFICADO_DESANINHADO:
                statusCert = -40046;
                statusCadeia = -40046;
                break;
            case CERTIFICADO_EXPIRADO:
                statusCert = -40021;
                break;
            case CERTIFICADO_INVALIDO:
                statusCert = -40016;
                break;
            case CERTIFICADO_NAO_CONFIAVEL:
                statusCert = -40047;
                break;
            case CERTIFICADO_PROPOSITO_INVALIDO:
                statusCert = -40048;
                break;
            case CERTIFICADO_REVOGADO:
                statusCert = -40049;
                break;
            case ESTADO_REVOGACAO_INDEFINIDO:
                statusCert = -40043;
                break;
            default:
                break;
        }

        retorno[0] = statusCert;
        retorno[1] = statusCadeia;
        return retorno;
    }

    /**
     * A new VerificadorCadeia is built per call, so no verifier state carries over between
     * signers.
     */
    private StatusCadeia validarCadeia(List<X509Certificado> confiaveis, List<X509Certificado> certs, X509Certificado certFinal, List<X509LCR> lcrs, Date dataVerificacao, List<String> hashesConfiaveis)
            throws ExcecaoLCRNaoDefinida, ExcecaoCertificado, ExcecaoCadeia {
        StatusCadeia retorno = null;
        VerificadorCadeia vc = new VerificadorCadeia();
        // A null date, such as a missing timestamp date, means validation against the current
        // time.
        if (dataVerificacao == null) {
            dataVerificacao = new Date();
        }

        // Downloading and supplied CRLs are exclusive: with baixarCRL set, lcrs is never passed to
        // the verifier.
        if (this.baixarCRL) {
            try {
                vc.setBaixador(new BaixadorDeLCR(getEstrategiaDownload()));
            } catch (ExcecaoCertificado e) {
                // será lançada na verificação de cadeia mais à frente
            }
        } else {
            if (lcrs != null) {
                vc.setLcrs(lcrs);
            }
        }

        if (certFinal != null) {
            // List.remove drops the first element equal to the end-entity certificate from the
            // passed list. In verifica that list is listaCadeia, so the shared state changes.
            if (certs != null) {
                certs.remove(certFinal);
            }
            vc.setEntidadeFinal(certFinal);
        }

        if (certs != null) {
            vc.addCertificados(certs);
        }

        // The certificate list wins whenever it is non-empty. The hash list is used only when the
        // certificate list is null or empty, and the configured defaults only when both are.
        if (confiaveis != null && !confiaveis.isEmpty()) {
            vc.setConfiaveis(confiaveis);
        } else if (hashesConfiaveis != null && !hashesConfiaveis.isEmpty()) {
            // toArray fills the one-element seed only when the list has one entry. Otherwise it
            // returns a new array sized to the list, so 3 hashes give an array of length 3.
            String[] hashes = new String[1];
            hashes = hashesConfiaveis.toArray(hashes);
            vc.setConfiaveis(hashes);
        } else {
            // With neither certificates nor hashes supplied, the configured defaults from
            // ConfiguracaoBase are used.
            vc.setConfiaveis(ConfiguracaoBase.getHashesCertificadosConfiaveisAsArray());
        }
        // Exceptions from the verifier propagate, and verifica maps them to status codes.
        retorno = vc.verificarCadeia(dataVerificacao);

        return retorno;
    }

    /**
     * @param certs
     * @param cer
     * @return
     */
    @SuppressWarnings("unused")
    private X509CRL obterCRL(CertStore certs, X509Certificate cer) {
        try {
            // Selects CRLs by the certificate's issuer. A CRL is returned only when exactly one
            // matches; zero, several or any error give null.
            X509CRLSelector seletor = new X509CRLSelector();
            seletor.addIssuerName(cer.getIssuerX500Principal().getEncoded());
            Collection crls = certs.getCRLs(seletor);
            if (crls.size() == 1) {
                return (X509CRL) crls.iterator().next();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calcula o hash do arquivo original
     *
     * @throws CMSException
     */
    @SuppressWarnings("unused")
    private byte[] calculaHash(CMSSignedData sd) throws IOException, CMSException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Following extracts original content from CMS message
        CMSProcessable proc = sd.getSignedContent();
        // SHA-1 over the encapsulated content produces a 20-byte digest. A detached signature has
        // no content and gives null.
        if (proc != null) {
            CMSProcessableByteArray bytes = (CMSProcessableByteArray) proc;
            bytes.write(stream);

            // Supondo SHA1
            SHA1Digest sha1 = new SHA1Digest();
            byte[] content = stream.toByteArray();
            stream.close();
            byte[] hash = new byte[20];
            sha1.update(content, 0, content.length);
            sha1.doFinal(hash, 0);
            return hash;
        } else {
            return null;
        }
    }

    /*
     * adiciona provider
     */
    static {
        // Runs once when the class loads, before any verification. It registers Bouncy Castle if
        // missing, then adds an alias so the OID-based name resolves to SHA256WithRSA.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Security.getProvider("BC").put("Alg.Alias.Signature.2.16.840.1.101.3.4.2.1withRSA", "SHA256WithRSA");
    }

    /**
     * @param lista
     */
    public void addCertificadoConfiavel(List<X509Certificado> lista) {
        // verifica also fills this list with repository roots. Once non-empty, it overrides any
        // trusted hash list.
        if (this.listaConfiaveis == null) {
            this.listaConfiaveis = new ArrayList<X509Certificado>();
        }
        this.listaConfiaveis.addAll(lista);
    }

    /**
     * @param cert
     */
    public void addCertificadoConfiavel(X509Certificado cert) {
        if (this.listaConfiaveis == null) {
            this.listaConfiaveis = new ArrayList<X509Certificado>();
        }
        this.listaConfiaveis.add(cert);
    }

    /**
     * Setting null is allowed: getEstrategiaDownload then creates a SemCache on its next call.
     */
    public void setEstrategiaDownload(EstrategiaDeCache<URL, X509LCR> estrategiaDownload) {
        this.estrategiaDownload = estrategiaDownload;
    }

    public EstrategiaDeCache<URL, X509LCR> getEstrategiaDownload() {
        if (this.estrategiaDownload == null) {
            // Raw cast from SemCache to the generic strategy type.
            this.estrategiaDownload = (EstrategiaDeCache) new SemCache();
        }
        return this.estrategiaDownload;
    }

    public List<DadosAssinatura> getDadosDasAssinaturas() {
        // Returns the field's own list, so changes made by the caller show in the indexed getters.
        return this.dadosDasAssinaturas;
    }

    public void setListaHashesConfiaveis(List<String> listaHashesConfiaveis) {
        // Consulted only when listaConfiaveis is null or empty. A null or empty list here falls
        // through to the configured defaults.
        this.listaHashesConfiaveis = listaHashesConfiaveis;
    }

}
