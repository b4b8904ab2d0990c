package br.com.seldetra.signer.status;

import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.Serializable;

/**
 * Entidade utilizada para armazenar a resposta de uma operação de validação de um carimbo.
 * 
 * 
 */
public class StatusCarimbo implements Serializable {

	private static final long serialVersionUID = 6022106095494287L;

	private String descricao;

	private Exception erro;

	private boolean valido;

	private boolean integro;

	private StatusCadeia statusCadeia;

	private final Carimbo carimbo;

	/**
	 * The description key is "signer.status.carimbo.valido" or "signer.status.carimbo.naoValido".
	 * integro starts equal to valido.
	 */
	public StatusCarimbo(boolean valido, Carimbo carimbo) {
		this.carimbo = carimbo;
		final String chave = "signer.status.carimbo." + (valido ? "valido" : "naoValido");
		setDescricao(Mensagens.getInstance().getString(chave));
		setValido(valido);
		setIntegro(valido);
	}

	/**
	 * integro is set equal to valido here as well. The given description is kept.
	 */
	public StatusCarimbo(boolean valido, String descricao, Carimbo carimbo) {
		this.carimbo = carimbo;
		setValido(valido);
		setIntegro(valido);
		setDescricao(descricao);
	}

	/**
	 * The localized "not valid" text set by this(false, carimbo) is replaced by the exception
	 * message. excecao must not be null.
	 */
	public StatusCarimbo(Exception excecao, Carimbo carimbo) {
		this(false, carimbo);
		this.setErro(excecao);
		this.setDescricao(excecao.getMessage());
	}

	/**
	 * Retorna o carimbo que foi utilizado na validação.
	 * 
	 * @return
	 */
	public Carimbo getCarimbo() {
		return carimbo;
	}

	/**
	 * Null while no chain status has been set.
	 */
	public X509Certificado getCertificadoSCT() {
		return (this.statusCadeia != null ? this.statusCadeia.getCertificadoEntidadeFinal() : null);
	}

	public String getDescricao() {
		return this.descricao;
	}

	public Exception getErro() {
		return this.erro;
	}

	public StatusCadeia getStatusCadeia() {
		return this.statusCadeia;
	}

	/**
	 * Indica se o carimbo está íntegro. Nem sempre este atributo é correspondente ao atributo <code>valido</code>. É possível que o
	 * carimbo esteja íntegro, porém, tenha algum erro na verificação da cadeia, sendo neste caso o atributo <code>valido</code> com valor
	 * de <code>false</code> e este com o valor de <code>true</code>.
	 * 
	 * @return
	 */
	public boolean isIntegro() {
		return integro;
	}

	/**
	 * Needs both flags. setIntegro(false) makes this false even when valido is set.
	 */
	public boolean isValido() {
		return this.isIntegro() && valido;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setErro(Exception erro) {
		this.erro = erro;
	}

	public void setIntegro(boolean integro) {
		this.integro = integro;
	}

	public void setStatusCadeia(StatusCadeia statusCadeia) {
		this.statusCadeia = statusCadeia;
	}

	public void setValido(boolean valido) {
		this.valido = valido;
	}

	@Override
	public String toString() {
		return descricao;
	}
}
