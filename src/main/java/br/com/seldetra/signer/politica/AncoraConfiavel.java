/*
 * Holds one trust anchor: a root certificate, an optional Integer limit on the certification
 * chain, and the accepted certificate policy identifiers, with value equality and a copy method.
 * equals and hashCode both ignore the order of the policy list, so anchors listing the same
 * policies in another order compare equal and hash alike. clone gives the copy its own policy
 * list, so later changes to either list do not reach the other.
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AncoraConfiavel implements Cloneable{
	private X509Certificado certificadoRaiz;
	private Integer restricaoTamanhoCadeiaCertificacao;
	/**
	 * Starts as an empty list, not null, so equals, hashCode and clone work on a fresh anchor
	 * until a setter replaces it.
	 */
	private List<String>  politicasCertificadoAceitas = new ArrayList<String>(0);
	
	/**
	 * @return the certificadoRaiz
	 */
	public X509Certificado getCertificadoRaiz() {
		return certificadoRaiz;
	}
	/**
	 * @param certificadoRaiz the certificadoRaiz to set
	 */
	public void setCertificadoRaiz(X509Certificado certificadoRaiz) {
		this.certificadoRaiz = certificadoRaiz;
	}
	
	/**
	 * @return the restricaoTamanhoCadeiaCertificacao
	 */
	public Integer getRestricaoTamanhoCadeiaCertificacao() {
		return restricaoTamanhoCadeiaCertificacao;
	}
	/**
	 * @param restricaoTamanhoCadeiaCertificacao the restricaoTamanhoCadeiaCertificacao to set
	 */
	public void setRestricaoTamanhoCadeiaCertificacao(Integer restricaoTamanhoCadeiaCertificacao) {
		this.restricaoTamanhoCadeiaCertificacao = restricaoTamanhoCadeiaCertificacao;
	}
	/**
	 * @return the politicasCertificadoAceitas
	 */
	public List<String> getPoliticasCertificadoAceitas() {
		return politicasCertificadoAceitas;
	}
	/**
	 * @param politicasCertificadoAceitas the politicasCertificadoAceitas to set
	 */
	public void setPoliticasCertificadoAceitas(List<String> politicasCertificadoAceitas) {
		this.politicasCertificadoAceitas = politicasCertificadoAceitas;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((certificadoRaiz == null) ? 0 : certificadoRaiz.hashCode());
		// The list goes into a HashSet before hashing, so order and repeated entries leave the
		// result unchanged, matching equals, which checks size plus containsAll instead of
		// comparing position by position.
		result = prime
				* result
				+ ((politicasCertificadoAceitas == null) ? 0
						: new HashSet<String>(politicasCertificadoAceitas).hashCode());
		result = prime
				* result
				+ ((restricaoTamanhoCadeiaCertificacao == null) ? 0
						: restricaoTamanhoCadeiaCertificacao.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object outraAncora) {
		if(!(outraAncora instanceof AncoraConfiavel))
			return false;
		AncoraConfiavel ancora = (AncoraConfiavel)outraAncora;
		boolean iguais = this.getCertificadoRaiz().equals(ancora.getCertificadoRaiz());
		// A null limit equals only another null limit: the else branch stays true only when both
		// sides are null.
		if(getRestricaoTamanhoCadeiaCertificacao() != null 
				&& ancora.getRestricaoTamanhoCadeiaCertificacao() != null) {
			iguais &= this.getRestricaoTamanhoCadeiaCertificacao().equals(
					ancora.getRestricaoTamanhoCadeiaCertificacao());
		}
		else {
			iguais &= this.getRestricaoTamanhoCadeiaCertificacao() == null;
			iguais &= ancora.getRestricaoTamanhoCadeiaCertificacao() == null;
		}
		// Equal sizes plus containsAll make the check order-insensitive, so [a, b] equals [b, a].
		iguais &= this.getPoliticasCertificadoAceitas().size() == ancora.getPoliticasCertificadoAceitas().size();
		iguais &= this.getPoliticasCertificadoAceitas().containsAll(ancora.getPoliticasCertificadoAceitas());
		return iguais;
	}
	@Override
	public AncoraConfiavel clone(){
		AncoraConfiavel ancora = new AncoraConfiavel();
		// The root goes through the X509Certificado constructor and the list into a new ArrayList;
		// the Integer limit is shared, which is harmless because Integer is immutable.
		ancora.setCertificadoRaiz(new X509Certificado(this.certificadoRaiz));
		List<String> politicasCertificadoAceitas = new ArrayList<String>(this.politicasCertificadoAceitas);
		ancora.setPoliticasCertificadoAceitas(politicasCertificadoAceitas);
		ancora.setRestricaoTamanhoCadeiaCertificacao(this.restricaoTamanhoCadeiaCertificacao);
		return ancora;
	}
	
	
}
