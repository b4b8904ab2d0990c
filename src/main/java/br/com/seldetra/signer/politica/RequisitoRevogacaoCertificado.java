package br.com.seldetra.signer.politica;

/**
 * Classe contendo os campos padrão campos da PA relacionados a validação
 * de estado de revogação dos certificados do signatário e da AC que emitiu
 * o mesmo durante a construção da cadeia de confiança.
 */
public class RequisitoRevogacaoCertificado {
	/**
	 * Either requirement may be null. equals treats null as a distinct value.
	 */
	private VerificacaoEstadoRevogacao entidadeFinal;
	private VerificacaoEstadoRevogacao ac;
	
	public VerificacaoEstadoRevogacao getEntidadeFinal() {
		return entidadeFinal;
	}
	public void setEntidadeFinal(VerificacaoEstadoRevogacao entidadeFinal) {
		this.entidadeFinal = entidadeFinal;
	}
	public VerificacaoEstadoRevogacao getAc() {
		return ac;
	}
	public void setAc(VerificacaoEstadoRevogacao ac) {
		this.ac = ac;
	}
	
	@Override
	public boolean equals(Object requisitoRevogacao) {
		// Two requirements are equal only when both ac and entidadeFinal match. Null matches only
		// null.
		if(!(requisitoRevogacao instanceof RequisitoRevogacaoCertificado))
			return false;
		
		RequisitoRevogacaoCertificado requisito = (RequisitoRevogacaoCertificado) requisitoRevogacao;
		boolean iguais = true;
		if(this.getAc() == null)
			iguais &= requisito.getAc() == null;
		else
			iguais &= this.getAc().equals(requisito.getAc());
			
		if(this.getEntidadeFinal() == null)
			iguais &= requisito.getEntidadeFinal() == null;
		else
			iguais &= this.getEntidadeFinal().equals(requisito.getEntidadeFinal());
			
		return iguais;
	}
	
	@Override
	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + (this.getAc() == null ? 0 : this.getAc().hashCode());
		hash = 31 * hash + (this.getEntidadeFinal() == null ? 0 : this.getEntidadeFinal().hashCode());
		return hash;
	}
}
