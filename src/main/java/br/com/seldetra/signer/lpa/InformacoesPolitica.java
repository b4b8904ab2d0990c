/*
 * Holds the data a LPA gives for one signature policy: the signing period, an optional revocation
 * date, where the machine-readable policy lives with its hash and hash algorithm, the OID, and the
 * parsed PoliticaAssinatura. LPA keeps these objects in a map keyed by OID and uses isRevogada to
 * filter approved policies.
 */
package br.com.seldetra.signer.lpa;

import br.com.seldetra.signer.politica.PoliticaAssinatura;

import java.util.Date;

public class InformacoesPolitica {

	private Date inicioPeriodoAssinatura;
	private Date fimPeriodoAssinatura;
	private Date dataRevogacao;

	private String urlPoliticaMaquina;
	private String algoritmoHashPoliticaMaquina;
	private String OID;
	private byte[] hashPoliticaMaquina;
	private PoliticaAssinatura politicaAssinatura;

	public String getAlgoritmoHashPoliticaMaquina() {
		return algoritmoHashPoliticaMaquina;
	}

	public Date getDataRevogacao() {
		return dataRevogacao;
	}

	public Date getFimPeriodoAssinatura() {
		return fimPeriodoAssinatura;
	}

	public byte[] getHashPoliticaMaquina() {
		return hashPoliticaMaquina;
	}

	public Date getInicioPeriodoAssinatura() {
		return inicioPeriodoAssinatura;
	}

	public String getOID() {
		return OID;
	}

	public PoliticaAssinatura getPoliticaAssinatura() {
		return politicaAssinatura;
	}

	public String getUrlPoliticaMaquina() {
		return urlPoliticaMaquina;
	}

	/**
	 * Compares the end of the signing period with the current time, so fimPeriodoAssinatura must
	 * be set before this is called; a null end date throws NullPointerException.
	 */
	public boolean isExpirada() {
		return getFimPeriodoAssinatura().before(new Date());
	}

	/**
	 * Any revocation date counts as revoked, even one still in the future.
	 */
	public boolean isRevogada() {
		return getDataRevogacao() != null;
	}

	public void setAlgoritmoHashPoliticaMaquina(String algoritmoHashPoliticaMaquina) {
		this.algoritmoHashPoliticaMaquina = algoritmoHashPoliticaMaquina;
	}

	public void setDataRevogacao(Date dataRevogacao) {
		this.dataRevogacao = dataRevogacao;
	}

	public void setFimPeriodoAssinatura(Date fimPeriodoAssinatura) {
		this.fimPeriodoAssinatura = fimPeriodoAssinatura;
	}

	public void setHashPoliticaMaquina(byte[] hashPoliticaMaquina) {
		this.hashPoliticaMaquina = hashPoliticaMaquina;
	}

	public void setInicioPeriodoAssinatura(Date inicioPeriodoAssinatura) {
		this.inicioPeriodoAssinatura = inicioPeriodoAssinatura;
	}

	/**
	 * LPA uses this OID as its map key, so a later entry with the same OID replaces an earlier
	 * one.
	 */
	public void setOID(String oID) {
		OID = oID;
	}

	public void setPoliticaAssinatura(PoliticaAssinatura politicaAssinatura) {
		this.politicaAssinatura = politicaAssinatura;
	}

	public void setUrlPoliticaMaquina(String urlPoliticaMaquina) {
		this.urlPoliticaMaquina = urlPoliticaMaquina;
	}

}
