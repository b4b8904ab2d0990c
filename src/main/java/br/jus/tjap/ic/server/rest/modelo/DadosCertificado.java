/*
 * Holds identity and certificate details about a person as a plain bean of nullable fields, filled
 * through setters and read through getters. Every field starts null until set; identifiers are
 * kept as text and the three dates as java.util.Date. toString renders a labelled multi-line
 * summary for display or logging.
 */
package br.jus.tjap.ic.server.rest.modelo;

import java.util.Date;

/**
 * Classe para obtenção dos dados do portador do certificado digital
 * 
 *
 */
public class DadosCertificado {

	/**
	 * Personal identity fields are strings, so leading zeros and punctuation survive exactly as
	 * the setter received them.
	 */
	private String nome;
	private String cpf;
	private String rg;
	private String rgOrgaoExpedidor;
	private String rgOrgaoExpedidorUF;
	private String email;	
	/**
	 * empresa and cnpj are independent of the personal fields; nothing here requires either to be
	 * set.
	 */
	private String empresa;
	private String cnpj;
	/**
	 * The three Date fields are stored and returned as the same object passed in, with no copy, so
	 * a caller that mutates a returned Date changes this bean too.
	 */
	private Date dataNascimento;
	private Date certificadoDataExpedicao;
	private Date certificadoDataVencimento;
	private String certificadoOrgaoEmissor;
	/**
	 * certificadoHash and certificadoSerial are free text; this class checks neither format nor
	 * length.
	 */
	private String certificadoHash;	
	private String certificadoSerial;
	/**
	 * The four tituloEleitor detail fields are set separately from tituloEleitor itself, and none
	 * depends on another being present.
	 */
	private String tituloEleitor;
	private String tituloEleitorSecao;
	private String tituloEleitorUF;
	private String tituloEleitorZona;
	private String tituloEleitorMunicipio;
	private String oab;
	/**
	 * nis and both cei fields are stored and exposed by accessors but left out of toString.
	 */
	private String nis;
	private String ceiPessoaFisica;
	private String ceiPessoaJuridica;
	
	@Override
	public String toString() {
		// Builds one line per field in a fixed order that differs from the declaration order; a
		// null field prints as the literal text null, and Dates print through Date.toString in the
		// JVM's default time zone.
		String saida = 
		"Nome: " + nome + "\n" +
		"CPF: " + cpf + "\n" +
		"Data Nascimento: " + dataNascimento + "\n" +
		"Empresa: " + empresa + "\n" +
		"CNPJ: " + cnpj + "\n" +
		"RG: " + rg + "\n" +
		"RG Órgão Expedidor: " + rgOrgaoExpedidor + "\n" +
		"RG Órgão Expedidor UF: " + rgOrgaoExpedidorUF + "\n" +
		"E-mail: " + email + "\n" +
		"Certificado Hash: " + certificadoHash + "\n" +
		"Certificado Serial: " + certificadoSerial + "\n" +
		"Certificado Órgão Emissor O: " + certificadoOrgaoEmissor + "\n" +
		"Certificado Data Expedição: " + certificadoDataExpedicao + "\n" +
		"Certificado Data Vencimento: " + certificadoDataVencimento + "\n" +
		"Título Eleitor: " + tituloEleitor + "\n" +
		"Título Eleitor UF: " + tituloEleitorUF + "\n" +
		"Título Eleitor Município: " + tituloEleitorMunicipio + "\n" +
		"Título Eleitor Zona: " + tituloEleitorZona + "\n" +
		"Título Eleitor Seção: " + tituloEleitorSecao + "\n" +
		"OAB: " + oab;
		
		// The last line, OAB, has no trailing newline, so callers appending more text must add
		// their own separator.
		return saida;
	}
	
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getRg() {
		return rg;
	}
	public void setRg(String rg) {
		this.rg = rg;
	}
	public String getRgOrgaoExpedidor() {
		return rgOrgaoExpedidor;
	}
	public void setRgOrgaoExpedidor(String rgOrgaoExpedidor) {
		this.rgOrgaoExpedidor = rgOrgaoExpedidor;
	}
	public String getRgOrgaoExpedidorUF() {
		return rgOrgaoExpedidorUF;
	}
	public void setRgOrgaoExpedidorUF(String rgOrgaoExpedidorUF) {
		this.rgOrgaoExpedidorUF = rgOrgaoExpedidorUF;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmpresa() {
		return empresa;
	}
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}
	public String getCnpj() {
		return cnpj;
	}
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public Date getDataNascimento() {
		return dataNascimento;
	}
	/**
	 * Accepts null, which clears the value; toString then shows null for it.
	 */
	public void setDataNascimento(Date dataNascimento) {
		this.dataNascimento = dataNascimento;
	}
	public Date getCertificadoDataExpedicao() {
		return certificadoDataExpedicao;
	}
	public void setCertificadoDataExpedicao(Date certificadoDataExpedicao) {
		this.certificadoDataExpedicao = certificadoDataExpedicao;
	}
	public Date getCertificadoDataVencimento() {
		return certificadoDataVencimento;
	}
	public void setCertificadoDataVencimento(Date certificadoDataVencimento) {
		this.certificadoDataVencimento = certificadoDataVencimento;
	}
	public String getCertificadoOrgaoEmissor() {
		return certificadoOrgaoEmissor;
	}
	public void setCertificadoOrgaoEmissor(String certificadoOrgaoEmissor) {
		this.certificadoOrgaoEmissor = certificadoOrgaoEmissor;
	}
	public String getCertificadoHash() {
		return certificadoHash;
	}
	public void setCertificadoHash(String certificadoHash) {
		this.certificadoHash = certificadoHash;
	}
	public String getCertificadoSerial() {
		return certificadoSerial;
	}
	public void setCertificadoSerial(String certificadoSerial) {
		this.certificadoSerial = certificadoSerial;
	}
	public String getTituloEleitor() {
		return tituloEleitor;
	}
	public void setTituloEleitor(String tituloEleitor) {
		this.tituloEleitor = tituloEleitor;
	}
	public String getTituloEleitorSecao() {
		return tituloEleitorSecao;
	}
	public void setTituloEleitorSecao(String tituloEleitorSecao) {
		this.tituloEleitorSecao = tituloEleitorSecao;
	}
	public String getTituloEleitorUF() {
		return tituloEleitorUF;
	}
	public void setTituloEleitorUF(String tituloEleitorUF) {
		this.tituloEleitorUF = tituloEleitorUF;
	}
	public String getTituloEleitorZona() {
		return tituloEleitorZona;
	}
	public void setTituloEleitorZona(String tituloEleitorZona) {
		this.tituloEleitorZona = tituloEleitorZona;
	}
	public String getTituloEleitorMunicipio() {
		return tituloEleitorMunicipio;
	}
	public void setTituloEleitorMunicipio(String tituloEleitorMunicipio) {
		this.tituloEleitorMunicipio = tituloEleitorMunicipio;
	}
	public String getOab() {
		return oab;
	}
	public void setOab(String oab) {
		this.oab = oab;
	}

	public String getNis() {
		return nis;
	}

	public void setNis(String nis) {
		this.nis = nis;
	}

	public String getCeiPessoaFisica() {
		return ceiPessoaFisica;
	}

	public void setCeiPessoaFisica(String ceiPessoaFisica) {
		this.ceiPessoaFisica = ceiPessoaFisica;
	}

	public String getCeiPessoaJuridica() {
		return ceiPessoaJuridica;
	}

	public void setCeiPessoaJuridica(String ceiPessoaJuridica) {
		this.ceiPessoaJuridica = ceiPessoaJuridica;
	}
	
}
