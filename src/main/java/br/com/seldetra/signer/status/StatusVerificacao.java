package br.com.seldetra.signer.status;

import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Entidade utilizada para armazenar a resposta de uma operação de verificação de assinaturas. Esta reposta é composta por sub-respostas com o
 * resultado da validação individual de cada assinatura e o resultado da validação geral da estrutura. Se uma das assinaturas não for válida, o
 * resultado geral também não será. Caso haja um erro com a cadeia do signatário, este resultado também não será válido.
 * 
 * 
 */
public class StatusVerificacao implements Serializable {

	private static final long serialVersionUID = -1091628465139064121L;

	private StatusAssinatura statusGeral;

	private final List<StatusAssinatura> statusAssinaturas;

	public StatusVerificacao() {
		super();
		this.statusAssinaturas = new ArrayList<>();
	}

	/**
	 * Determina o estado geral da validação baseado no estado das assinaturas e de suas contra-assinaturas. Devolve o primeiro status não
	 * válido, caso haja.
	 * 
	 * @return
	 */
	public StatusAssinatura getStatusGeral() {
		// Computed once and cached. addStatusAssinatura clears the cache. A value injected through
		// setStatusGeral is returned as it is.
		if (statusGeral == null) {
			// Starts as valid, so an empty verification yields a valid general status.
			StatusAssinatura statusGeral = new StatusAssinatura(true);
			boolean novoStatus = true;
			for (int i = 0; i < this.getStatusAssinaturas().size(); i++) {
				final StatusAssinatura status = this.getStatusAssinaturas().get(i);
				if (!status.isValida()) {
					// The failing status object itself becomes the general status. The hash and
					// algorithm below are therefore not copied into that signature's own
					// status.
					statusGeral = status;
					novoStatus = false;
					break;
				} else if (status.getStatusContraAssinaturas() != null) {
					for (StatusAssinatura statusContra : status.getStatusContraAssinaturas()) {
						if (!statusContra.isValida()) {
							statusGeral = statusContra;
							novoStatus = false;
							// Setting i to the size ends the outer loop once the inner break runs.
							i = this.getStatusAssinaturas().size();
							break;
						}
					}
				}
			}
			if (statusGeral.isValida()) {// Quando a assinatura for valida, deve-se validar a cadeia individualmente em cada assinatura, pois uma assinatura pode ser revogada e outra não.
				// Every signer must have a chain status here. The loop does not stop, so the last
				// signer with a non-valid certificate decides the result.
				for (X509Certificado certificado : this.getAssinantes()) {
					StatusCadeia stCadeia = getStatusCadeiaAssinatura(certificado);
					if (!StatusCertificadoEnum.CERTIFICADO_VALIDO.equals(stCadeia.getStatusEntidadeFinal().getStatusCertificado())) {
						statusGeral = new StatusAssinatura(false, stCadeia.getStatusEntidadeFinal() + ": " + stCadeia.getStatusEntidadeFinal().getDescricao() + "(" + certificado.getAssuntoCN() + ")");
					}
				}
			}
			// The hash and algorithm are taken from the first signature only.
			if (novoStatus && !getStatusAssinaturas().isEmpty()) {
				statusGeral.setHashDocumento(getStatusAssinaturas().get(0).getHashDocumento());
				statusGeral.setAlgoritmoHash(getStatusAssinaturas().get(0).getAlgoritmoHash());
			}
			setStatusGeral(statusGeral);
		}
		return statusGeral;
	}

	public void setStatusGeral(StatusAssinatura estadoGeral) {
		this.statusGeral = estadoGeral;
	}

	/**
	 * Inclui a resposta individual de uma assinatura.
	 *
	 * @param status o status de uma assinatura.
	 */
	public void addStatusAssinatura(StatusAssinatura status) {
		this.statusAssinaturas.add(status);
		this.setStatusGeral(null);
	}

	/**
	 * Holds null for any status without a chain status.
	 */
	public List<X509Certificado> getAssinantes() {
		final List<X509Certificado> signatarios = new ArrayList<>();
		for (StatusAssinatura status : this.getStatusAssinaturas()) {
			signatarios.add(status.getCertificadoSignatario());
		}
		return signatarios;
	}

	public StatusCadeia getStatusCadeiaAssinatura(X509Certificado certificado) {
		StatusAssinatura status = this.getStatusAssinatura(certificado);
		return (status != null ? status.getStatusCadeia() : null);
	}

	/**
	 * Matches by certificate hash and returns the first match. Every stored status must have a
	 * signer certificate.
	 */
	public StatusAssinatura getStatusAssinatura(X509Certificado certificado) {
		for (StatusAssinatura status : this.getStatusAssinaturas()) {
			if (certificado.getHashCertificadoString().equals(status.getCertificadoSignatario().getHashCertificadoString())) {
				return status;
			}
		}
		return null;
	}

	public List<? extends StatusAssinatura> getStatusAssinaturas() {
		return this.statusAssinaturas;
	}

	@Override
	public String toString() {
		// Triggers the lazy computation and caches the result.
		final StatusAssinatura status = getStatusGeral();
		return (status != null ? status.toString() : super.toString());
	}
}
