/*
 * Abstract holder of the rules read from a signature policy: validity period, policy hash,
 * required signed and unsigned attributes, trust anchors, revocation requirements, permitted
 * algorithm suites and certificate reference rules. Subclasses fill these fields through the
 * setters inside parse, which the constructor runs on the raw bytes. Identity rests on the OID
 * alone: equals and hashCode compare only it, and the profile and version used for ordering are
 * decoded from it, not stored.
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.signer.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Esta classe representa e contempla todos os atributos contidos em uma Política de Assinatura.
 */
public abstract class PoliticaAssinatura implements Comparable<PoliticaAssinatura> {
	/**
	 * getPerfil, getVersao, equals, compareTo and toString all decode or compare this value, so
	 * parse has to set it.
	 */
	private String oid;
	
	
	private AlgoritmoHash algoritmoHashPolitica;
	private byte[] hashPolitica;
	private Date dataEmissao;
	
	private Date inicioPeriodoAssinatura;
	private Date fimPeriodoAssinatura;
	private Boolean isAttached;
	
	private List<String> atributosAssinadosObrigatorios;
	
	private List<String> atributosNaoAssinadosObrigatorios;
	
	private List<String> atributosNaoAssinadosObrigatoriosVerificador;
	
	private List<AncoraConfiavel> raizesConfiaveis;
	
	private RequisitoRevogacaoCertificado requisitoRevogacaoCertificado;
	
	private List<AncoraConfiavel> raizesConfiaveisCarimbo;
	private RequisitoRevogacaoCertificado requisitoRevocacaoCertificadoCarimbo;
	
	private List<SuiteAssinatura> algoritmosRestritos;
	
	private ReferenciaCertificado referenciaCertificado;
	private InformacaoCertificado informacaoCertificado;
	
	
	
	
	//-----------------------------------------//
	//----Bytes da Política de Assinatura------//
	//-----------------------------------------//
	private byte[] bytesPolitica;

	public PoliticaAssinatura(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		this.bytesPolitica = bytesPolitica;
		// parse runs here, before any subclass constructor body or field initializer, so a
		// subclass's parse must not rely on its own initialized fields, and an explicit
		// initializer there would overwrite what parse assigned.
		parse();
	}
	
	/**
	 * Obtém o Perfil de uma politica atraves da sua oid.
	 * 
	 * @param oid oid da Política de Assinatura
	 * @return o enumerador relativo ao perfil da Política de Assinatura.
	 */
	public static Perfil getPerfil(String oid) {
		// The base prefix is stripped before urn:oid:, so urn:oid:2.16.76.1.7.1.1.2 also reduces
		// to 1.2.
		oid = oid.replace("2.16.76.1.7.1.", "");
		oid = oid.replace("urn:oid:", "");

		int index = oid.indexOf('.');
		if(index > 0)
			oid = oid.substring(0, index);

		// Trace: 2.16.76.1.7.1.7.2 becomes 7.2, then 7; 7 - 1 = 6 and 6 % 5 = 1, which is ADRT, so
		// the modulo folds numbers 6 to 10 onto the same five profiles as 1 to 5.
		int politica = Integer.valueOf(oid) - 1;
		Perfil[] perfis = Perfil.values();
		for(Perfil perfil : perfis) {
			if(perfil.ordinal() == politica % perfis.length)
				return perfil;
		}
		return null;
	}

	@Override
	public int compareTo(PoliticaAssinatura outra) {
		// Orders by Perfil declaration order first, ADRB lowest, and only for equal profiles by
		// numeric version.
		if(!this.getPerfil().equals(outra.getPerfil())) {
			List<Perfil> perfis = Arrays.asList(Perfil.values());
			Integer index = perfis.indexOf(this.getPerfil());
			Integer outraIndex = perfis.indexOf(outra.getPerfil());
			
			return index.compareTo(outraIndex);
		}
		return Float.valueOf(this.getVersao()).compareTo(
				Float.valueOf(outra.getVersao()));
	}
	
	@Override
	public boolean equals(Object politica) {
		return politica instanceof PoliticaAssinatura && ((PoliticaAssinatura)politica).getOid().equals(getOid());
	}

	@Override
	public int hashCode() {
		return getOid() == null ? 0 : getOid().hashCode();
	}

	public AlgoritmoHash getAlgoritmoHashPolitica() {
		return algoritmoHashPolitica;
	}

	public List<SuiteAssinatura> getAlgoritmosRestritos() {
		return algoritmosRestritos;
	}

	public AlgoritmoHash getAlgoritmoHashAssinatura() {
		// Uses the hash of the cipher algorithm of the first restricted suite, so the list must be
		// set and non-empty.
		return algoritmosRestritos.get(0).getAlgoritmoCifragem().getAlgoritmoHash();
	}

	public List<String> getAtributosAssinadosObrigatorios() {
		return atributosAssinadosObrigatorios;
	}

	public List<String> getAtributosNaoAssinadosObrigatorios() {
		return atributosNaoAssinadosObrigatorios;
	}
	
	public List<String> getAtributosNaoAssinadosObrigatoriosVerificador() {
		return atributosNaoAssinadosObrigatoriosVerificador;
	}
	
	public Date getDataEmissao() {
		return dataEmissao;
	}

	public byte[] getEncoded() {
		// Returns the stored array itself, as the list getters below return their stored lists.
		return bytesPolitica;
	}

	public Date getFimPeriodoAssinatura() {
		return fimPeriodoAssinatura;
	}

	public byte[] getHashPolitica() {
		return hashPolitica;
	}

	public InformacaoCertificado getInformacaoCertificado() {
		return informacaoCertificado;
	}

	public Date getInicioPeriodoAssinatura() {
		return inicioPeriodoAssinatura;
	}
	
	public Boolean getIsAttached(){
		return isAttached;
	}

	public String getOid() {
		return oid;
	}
	public Perfil getPerfil() {
		return PoliticaAssinatura.getPerfil(getOid());
	}
	
	public List<AncoraConfiavel> getRaizesConfiaveis() {
		return raizesConfiaveis;
	}

	public List<AncoraConfiavel> getRaizesConfiaveisCarimbo() {
		return raizesConfiaveisCarimbo;
	}

	public ReferenciaCertificado getReferenciaCertificado() {
		return referenciaCertificado;
	}

	public RequisitoRevogacaoCertificado getRequisitoRevocacaoCertificadoCarimbo() {
		return requisitoRevocacaoCertificadoCarimbo;
	}
	
	public RequisitoRevogacaoCertificado getRequisitoRevogacaoCertificado() {
		return requisitoRevogacaoCertificado;
	}
	
	public float getVersao() {
		// Trace: 1.2.1 keeps what follows the first dot, 2.1, giving 2.1f; with no dot the rest is
		// parsed whole, so 1 gives 1.0.
		String versao = getOid().replace("2.16.76.1.7.1.", "");
		int index = versao.indexOf('.');
		if(index > 0)
			versao = versao.substring(index + 1);
		return Float.parseFloat(versao);
	}
	
	/**
	 * Implementations decode bytesPolitica, reachable through getEncoded, and fill the fields via
	 * the setters; a failure surfaces as ExcecaoPoliticaAssinatura from the constructor.
	 */
	protected abstract void parse() throws ExcecaoPoliticaAssinatura;
	
	
	public void setAlgoritmoHashPolitica(AlgoritmoHash algoritmoHashPolitica) {
		this.algoritmoHashPolitica = algoritmoHashPolitica;
	}
	
	public void setAlgoritmosRestritos(List<SuiteAssinatura> algoritmosRestritos) {
		this.algoritmosRestritos = algoritmosRestritos;
	}

	public void setAtributosAssinadosObrigatorios(List<String> atributosAssinadosObrigatorios) {
		this.atributosAssinadosObrigatorios = atributosAssinadosObrigatorios;
	}

	public void setAtributosNaoAssinadosObrigatorios(List<String> atributosNaoAssinadosObrigatorios) {
		this.atributosNaoAssinadosObrigatorios = atributosNaoAssinadosObrigatorios;
	}
	
	public void setAtributosNaoAssinadosObrigatoriosVerificador(List<String> atributosVerificador) {
		this.atributosNaoAssinadosObrigatoriosVerificador = atributosVerificador;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public void setFimPeriodoAssinatura(Date fimPeriodoAssinatura) {
		this.fimPeriodoAssinatura = fimPeriodoAssinatura;
	}

	public void setHashPolitica(byte[] hashPolitica) {
		this.hashPolitica = hashPolitica;
	}

	public void setInformacaoCertificado(InformacaoCertificado informacaoCertificado) {
		this.informacaoCertificado = informacaoCertificado;
	}

	public void setInicioPeriodoAssinatura(Date inicioPeriodoAssinatura) {
		this.inicioPeriodoAssinatura = inicioPeriodoAssinatura;
	}
	
	public void setIsAttached(Boolean isAttached){
		this.isAttached = isAttached;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	

	public void setRaizesConfiaveis(List<AncoraConfiavel> raizesConfiaveis) {
		this.raizesConfiaveis = raizesConfiaveis;
	}

	public void setRaizesConfiaveisCarimbo(List<AncoraConfiavel> raizesConfiaveisCarimbo) {
		this.raizesConfiaveisCarimbo = raizesConfiaveisCarimbo;
	}

	public void setReferenciaCertificado(ReferenciaCertificado referenciaCertificado) {
		this.referenciaCertificado = referenciaCertificado;
	}

	public void setRequisitoRevocacaoCertificadoCarimbo(RequisitoRevogacaoCertificado requisitoRevocacaoCertificadoCarimbo) {
		this.requisitoRevocacaoCertificadoCarimbo = requisitoRevocacaoCertificadoCarimbo;
	}

	public void setRequisitoRevogacaoCertificado(RequisitoRevogacaoCertificado requisitoRevogacaoCertificado) {
		this.requisitoRevogacaoCertificado = requisitoRevogacaoCertificado;
	}

	@Override
	public String toString() {
		// The profile is decoded from the OID on each call.
		return PoliticaAssinatura.class.getSimpleName() + ": " + getPerfil() + " (" + getOid() + ")";
	}
}
