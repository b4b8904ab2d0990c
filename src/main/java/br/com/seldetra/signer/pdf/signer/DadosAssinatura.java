/*
 * Holds the results of checking one signature in a PDF. The constructor fixes the signer
 * certificate, the CMS signer data, the document digest, the date and the razao, local, contato,
 * nomeCampo and revisao values. The five integer statuses, the two StatusCadeia results and the
 * timestamp are filled in afterwards through setters as each check runs. A reader therefore sees
 * partial results until every setter has been called.
 */
package br.com.seldetra.signer.pdf.signer;

import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.Date;

import org.bouncycastle.cms.SignerInformation;

public class DadosAssinatura {
    
    private X509Certificado cert;
    /**
     * Each of these five codes starts at -40032 in the constructor and keeps that value until its
     * own setter runs; nothing else in this class changes them.
     */
    private int statusAssinatura;
    private int statusVerificacao;
    private int statusCertificado;
    private int statusCadeia;
    private int statusCarimbo;
    /**
     * Unlike the integer statuses, these two start as null and stay null unless their setters are
     * called.
     */
    private StatusCadeia statusCadeiaValidada;
    private StatusCadeia statusCadeiaCarimboAssinatura;
    private SignerInformation info;
    /**
     * Stored by reference: getHashDocumento returns this same array, so changes made through the
     * returned array are seen by every holder of this object.
     */
    private byte[] hashDocumento;
    private Date dataAssinatura;
    /**
     * Null until setCarimbo runs, because the constructor takes no timestamp.
     */
    private Carimbo carimbo;
    private String razao;
    private String local;
    private String contato;
    private String nomeCampo;
    private int revisao;
   
    /**
     * No argument is checked for null, so a null passed here is kept and later returned unchanged
     * by the matching getter.
     */
    public DadosAssinatura(X509Certificado _cert, String razao, String local, String contato, String nomeCampo, int revisao,SignerInformation sinfo, byte [] _hash, Date dataAssinatura) {
        cert = _cert;
        info = sinfo;
        hashDocumento = _hash;
        // All five integer statuses get the same starting value here. statusCadeiaValidada,
        // statusCadeiaCarimboAssinatura and carimbo stay at Java's default of null.
        statusCadeia = -40032;
        statusCarimbo = -40032;
        statusCertificado = -40032;
        statusVerificacao = -40032;
        statusAssinatura = -40032;
        this.razao = razao;
        this.local = local;
        this.contato = contato;
        this.nomeCampo = nomeCampo;
        this.revisao = revisao;
        this.dataAssinatura = dataAssinatura;
    }
            
    public X509Certificado getCertificado() {
        return cert;    
    }
          
    public int getStatusVerificacao() {
        return statusVerificacao;
    }
          
    public int getStatusCertificado() {
        return statusCertificado;
    }
    
    public int getStatusCadeia() {
        return statusCadeia;
    }
       
    public int getStatusAssinatura() {
        return statusAssinatura;
    }
    
    public void setStatusAssinatura(int statusAssinatura) {
        this.statusAssinatura = statusAssinatura;
    }
          
    public int getStatusCarimbo() {
        return statusCarimbo;
    }

    public void setStatusCarimbo(int statusCarimbo) {
        this.statusCarimbo = statusCarimbo;
    }

    public void setStatusVerificacao(int statusVerificacao) {
        this.statusVerificacao = statusVerificacao;
    }
          
    public void setStatusCertificado(int statusCertificado) {
        this.statusCertificado = statusCertificado;
    }
    
    public void setStatusCadeia(int statusCadeia) {
        this.statusCadeia = statusCadeia;
    }
       
    public SignerInformation getSignerInformation() {
        return info;   
    }
    
    public byte [] getHashDocumento() {
        return hashDocumento;
    }
    
    public Date getDataAssinatura() {
        return dataAssinatura;
    }
    
    public Carimbo getCarimbo() {
        return carimbo;
    }
    
    public void setCarimbo(Carimbo carimbo) {
        this.carimbo = carimbo;
    }
    
    public String getRazao() {
        return this.razao;
    }
    
    public String getLocal() {
        return this.local;
    }
    
    public String getNomeCampo() {
        return this.nomeCampo;
    }
    
    public int getRevisao() {
        return this.revisao;
    }
    
    /**
     * Of the constructor's text values, only contato can be replaced afterwards; razao, local,
     * nomeCampo and revisao have getters only.
     */
    public void setContato(String contato) {
        this.contato = contato;
    }

    public String getContato() {
        return contato;
    }
    
    public void setStatusCadeiaValidada(StatusCadeia statusCadeiaValidada) {
        this.statusCadeiaValidada = statusCadeiaValidada;
    }

    public StatusCadeia getStatusCadeiaValidada() {
        return statusCadeiaValidada;
    }

    public void setStatusCadeiaCarimboAssinatura(StatusCadeia statusCadeiaCarimboAssinatura) {
        this.statusCadeiaCarimboAssinatura = statusCadeiaCarimboAssinatura;
    }

    public StatusCadeia getStatusCadeiaCarimboAssinatura() {
        return statusCadeiaCarimboAssinatura;
    }
}
