/*
 * Holds the outcome of validating one signature: validity, integrity, a description, an optional
 * error, the certificate chain status, the policy, the document hash and its algorithm, and lists
 * for counter-signatures and timestamps. Validity and description are linked. setValida replaces
 * the description with a bundle message and sets integrity only when the signature is valid.
 * setStatusCadeia can turn validity off and append the end-entity certificate's description. The
 * four lists stay null until their first add or set, and their getters return them without
 * copying, so callers must handle null.
 */
package br.com.seldetra.signer.status;

import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.mime.EstruturaMIME;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entidade utilizada para armazenar a resposta de uma operação de validação de assinaturas.
 * 
 * 
 */
public class StatusAssinatura implements Serializable {

	private static final long serialVersionUID = 7697006395535006069L;

	private String descricao;

	private ExcecaoSigner erro;

	private boolean valida;

	private boolean integra;

	private PoliticaAssinatura politica;

	private StatusCadeia statusCadeia;

	private List<StatusAssinatura> statusContraAssinaturas;

	private List<StatusCarimbo> carimbosAssinatura;
	private List<StatusCarimbo> carimbosReferencia;
	private List<StatusCarimbo> carimbosArquivamento;

	private EstruturaMIME estruturaMIME;

	private Date dataAssinatura;

	private AlgoritmoHash algoritmoHash;

	private byte[] hashDocumento;

	/**
	 * Goes through setValida, so the description comes from the message bundle and integra becomes
	 * true when valida is true.
	 */
	public StatusAssinatura(boolean valida) {
		this.setValida(valida);
	}

	/**
	 * Assigns the fields directly, so the caller's description is kept. integra stays false even
	 * when valida is true.
	 */
	public StatusAssinatura(boolean valida, String descricao) {
		this.valida = valida;
		this.descricao = descricao;
	}

	public StatusAssinatura(ExcecaoSigner excecao) {
		// this(false) first stores the "not valid" bundle message. The exception's message then
		// replaces it, so excecao must not be null.
		this(false);
		this.erro = excecao;
		this.descricao = excecao.getMessage();
	}

	public void addStatusCarimboArquivamento(StatusCarimbo status) {
		// Lazy creation. getStatusCarimbosArquivamento returns null until the first add.
		if (this.carimbosArquivamento == null) {
			this.carimbosArquivamento = new ArrayList<>();
		}
		this.carimbosArquivamento.add(status);
	}

	public void addStatusCarimboAssinatura(StatusCarimbo status) {
		if (this.carimbosAssinatura == null) {
			this.carimbosAssinatura = new ArrayList<>();
		}
		this.carimbosAssinatura.add(status);
	}

	public void addStatusCarimboReferencia(StatusCarimbo status) {
		if (this.carimbosReferencia == null) {
			this.carimbosReferencia = new ArrayList<>();
		}
		this.carimbosReferencia.add(status);
	}

	public void addStatusContraAssinatura(StatusAssinatura statusContraAssinatura) {
		if (this.statusContraAssinaturas == null) {
			this.statusContraAssinaturas = new ArrayList<>();
		}
		this.statusContraAssinaturas.add(statusContraAssinatura);
	}

	public AlgoritmoHash getAlgoritmoHash() {
		return this.algoritmoHash;
	}

	public X509Certificado getCertificadoSignatario() {
		// Null until setStatusCadeia has been called. StatusVerificacao.getStatusAssinatura
		// dereferences this value without a null check.
		return (this.statusCadeia != null ? this.statusCadeia.getCertificadoEntidadeFinal() : null);
	}

	public Date getDataAssinatura() {
		return this.dataAssinatura;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public ExcecaoSigner getErro() {
		return this.erro;
	}

	public EstruturaMIME getEstruturaMIME() {
		return estruturaMIME;
	}

	public byte[] getHashDocumento() {
		return hashDocumento;
	}

	public PoliticaAssinatura getPolitica() {
		return this.politica;
	}

	public StatusCadeia getStatusCadeia() {
		return this.statusCadeia;
	}

	public List<StatusCarimbo> getStatusCarimbosArquivamento() {
		return carimbosArquivamento;
	}

	public List<StatusCarimbo> getStatusCarimbosAssinatura() {
		return carimbosAssinatura;
	}

	public List<StatusCarimbo> getStatusCarimbosReferencia() {
		return carimbosReferencia;
	}

	/**
	 * Retorna o resultado da validação referente às contra-assinaturas da assinatura.
	 * 
	 * @return
	 */
	public List<StatusAssinatura> getStatusContraAssinaturas() {
		return this.statusContraAssinaturas;
	}

	/**
	 * Indica se a assinatura está íntegra. Nem sempre este atributo é correspondente ao atributo <code>valida</code>. É possível que a
	 * assinatura esteja íntegra, porém, tenha algum erro na verificação da cadeia, sendo neste caso o atributo <code>valida</code> com valor
	 * de <code>false</code> e este com o valor de <code>true</code>.
	 * 
	 * @return
	 */
	public boolean isIntegra() {
		return integra;
	}

	public boolean isValida() {
		return valida;
	}

	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	public void setDataAssinatura(Date dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setErro(ExcecaoSigner erro) {
		this.erro = erro;
	}

	public void setEstruturaMIME(EstruturaMIME estruturaMIME) {
		this.estruturaMIME = estruturaMIME;
	}

	public void setHashDocumento(byte[] hashDocumento) {
		this.hashDocumento = hashDocumento;
	}

	public void setIntegra(boolean integra) {
		this.integra = integra;
	}

	public void setPolitica(PoliticaAssinatura politica) {
		this.politica = politica;
	}

	public void setStatusCadeia(StatusCadeia statusCadeia) {
		// This check can only downgrade. A valid end-entity certificate never sets valida back to
		// true. statusCadeia must not be null. For example, a status built with new
		// StatusAssinatura(true) and then given a chain whose end-entity certificate is not
		// CERTIFICADO_VALIDO becomes not valid. Its description becomes the "valid" bundle text, a
		// line break, then the certificate status description.
		if (statusCadeia.getStatusEntidadeFinal() != null && statusCadeia.getStatusEntidadeFinal().getStatusCertificado() != StatusCertificadoEnum.CERTIFICADO_VALIDO) {
			this.valida = false;
			this.descricao += "\n" + statusCadeia.getStatusEntidadeFinal().getDescricao();
		}
		// The chain is stored whether or not validity changed, so getCertificadoSignatario can
		// still return the signer.
		this.statusCadeia = statusCadeia;
	}

	public void setStatusCarimbosArquivamento(List<StatusCarimbo> statusCarimbos) {
		// Replaces any list built by addStatusCarimboArquivamento and keeps the caller's list
		// itself, so later adds go into it.
		this.carimbosArquivamento = statusCarimbos;
	}

	public void setStatusCarimbosAssinatura(List<StatusCarimbo> statusCarimbos) {
		this.carimbosAssinatura = statusCarimbos;
	}

	public void setStatusCarimbosReferencia(List<StatusCarimbo> statusCarimbos) {
		this.carimbosReferencia = statusCarimbos;
	}

	/**
	 * Inclui o resultado da validação referente às contra-assinaturas da assinatura.
	 * 
	 * @param statusContraAssinaturas ContraAssinaturas da assinatura.
	 * 
	 */
	public void setStatusContraAssinaturas(List<StatusAssinatura> statusContraAssinaturas) {
		this.statusContraAssinaturas = statusContraAssinaturas;
	}

	public void setValida(boolean isValida) {
		if (isValida) {
			// Any earlier description is discarded. Calling setValida after setStatusCadeia
			// therefore loses the appended chain text.
			this.descricao = Mensagens.getInstance().getString("signer.assinatura.valida");
			this.setIntegra(true);
		} else {
			// integra is left as it was. This allows the integra-but-not-valida combination
			// described on isIntegra.
			this.descricao = Mensagens.getInstance().getString("signer.assinatura.naoValida");
		}
		this.valida = isValida;
	}

	@Override
	public String toString() {
		// Returns null when the description was never set, for example new StatusAssinatura(false,
		// null).
		return descricao;
	}
}
