/*
 * Holds what a signing operation draws on: X509Certificado certificates, X509LCR objects, a set of
 * PDDE objects, a BaixadorDeLCR and a signing date. The collection getters create an empty set on
 * first use, so callers can fill the returned set in place. getCadeia builds a chain from
 * whichever certificates are held when it is called, so certificates should be added before
 * calling it.
 */
package br.com.seldetra.signersdk.util;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContextoAssinador {
    private Set<X509Certificado> certificados;
    private Set<X509Certificate> certificadosX509;
    private Set<X509LCR> lcrs;
    private Set<X509CRL> crls;
    private Set<PDDE> carimbadoras;
    private BaixadorDeLCR baixador;
    /**
     * Defaults to the moment the context is constructed, unless replaced through
     * setDataAssinatura.
     */
    private Date dataAssinatura = new Date();
    
    public ContextoAssinador() {
        super();
    }

   

    public BaixadorDeLCR getBaixador() {
        return baixador;
    }

    

    /**
     * Passes the context's current certificate set to BaseSDKUtils.getCadeiaCertificacao with
     * false as the third argument. It then unwraps each returned X509Certificado into its
     * X509Certificate, keeping the order the utility returned.
     */
    public Collection<X509Certificate> getCadeia(final X509Certificado certificado) throws ExcecaoCadeia {
        @SuppressWarnings("unchecked")
        final Collection<X509Certificado> cadeia = BaseSDKUtils.getCadeiaCertificacao(certificado, this.getCertificados(), false);
        final List<X509Certificate> saida = new ArrayList<X509Certificate>();
        for (X509Certificado c : cadeia) {
            saida.add(c.getX509Certificate());
        }
        return saida;
    }

    public Set<PDDE> getCarimbadoras() {
        // Lazy creation lets callers add to the returned set directly, and LinkedHashSet keeps
        // insertion order.
        if (this.carimbadoras == null)
            this.carimbadoras = new LinkedHashSet<PDDE>();
        return this.carimbadoras;
    }

    public Set<X509Certificado> getCertificados() {
        if (this.certificados == null)
            this.certificados = new HashSet<X509Certificado>(0);
        return this.certificados;
    }

    public Date getDataAssinatura() {
        return this.dataAssinatura;
    }

    public Set<X509LCR> getLcrs() {
        if (this.lcrs == null)
            this.lcrs = new HashSet<X509LCR>(0);
        return this.lcrs;
    }

    public void setBaixador(final BaixadorDeLCR baixador) {
        this.baixador = baixador;
    }


    public void setCarimbadoras(final Collection<PDDE> carimbadoras) {
        // Copies the argument, so later changes to the caller's collection are not seen here;
        // duplicates collapse and order is kept.
        this.carimbadoras = new LinkedHashSet<PDDE>(carimbadoras);
    }

    

    public void setCertificados(Collection<X509Certificado> certificados) {
        if (certificados == null) {
            this.certificados = null;
        } else if (certificados instanceof Set) {
            this.certificados = (Set<X509Certificado>) certificados;
        } else {
            this.certificados = new HashSet<X509Certificado>(certificados);
        }
    }

    public void setDataAssinatura(Date dataAssinatura) {
        this.dataAssinatura = dataAssinatura;
    }

   

    public void setLcrs(Collection<X509LCR> lcrs) {
        // Merges into the existing set rather than replacing it, so repeated calls accumulate:
        // setting {a} and then {b} leaves {a, b}.
        this.getLcrs().addAll(lcrs);
    }

    
}
