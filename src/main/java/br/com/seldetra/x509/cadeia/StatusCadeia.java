package br.com.seldetra.x509.cadeia;

import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.Serializable;
import java.util.List;

/**
 * Resultado da verificação de uma cadeia de certificação: o estado de cada certificado, na ordem da
 * cadeia (entidade final primeiro, raiz por último).
 */
public class StatusCadeia implements Serializable {

	private static final long serialVersionUID = 1L;

	private final X509Certificado certificadoEntidadeFinal;

	private final List<StatusCertificado> status;

	/**
	 * @param certificadoEntidadeFinal Certificado verificado
	 * @param status Estados dos certificados da cadeia, a começar pelo da entidade final
	 */
	StatusCadeia(X509Certificado certificadoEntidadeFinal, List<StatusCertificado> status) {
		this.certificadoEntidadeFinal = certificadoEntidadeFinal;
		this.status = status;
	}

	/**
	 * @return Certificado verificado (entidade final)
	 */
	public X509Certificado getCertificadoEntidadeFinal() {
		return certificadoEntidadeFinal;
	}

	/**
	 * @return Estados dos certificados da cadeia, da entidade final até o último certificado
	 *         encontrado
	 */
	public List<StatusCertificado> getStatus() {
		return status;
	}

	/**
	 * O estado da entidade final resume a cadeia: o problema do próprio certificado ou, se ele estiver
	 * bem, o da cadeia (incompleta, raiz não confiável ou outro certificado inválido).
	 * 
	 * @return Estado da entidade final
	 */
	public StatusCertificado getStatusEntidadeFinal() {
		return status.get(0);
	}
}
