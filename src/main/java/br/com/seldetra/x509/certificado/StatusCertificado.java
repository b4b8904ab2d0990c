package br.com.seldetra.x509.certificado;

import java.io.Serializable;

/**
 * Estado de um certificado após a verificação da cadeia de certificação.
 */
public class StatusCertificado implements Serializable {

	private static final long serialVersionUID = 1L;

	private final X509Certificado certificado;

	private final StatusCertificadoEnum statusCertificado;

	private final String descricao;

	/**
	 * @param certificado Certificado verificado
	 * @param statusCertificado Estado encontrado
	 * @param descricao Detalhe do estado; se nulo, a descrição do próprio estado
	 */
	public StatusCertificado(X509Certificado certificado, StatusCertificadoEnum statusCertificado, String descricao) {
		this.certificado = certificado;
		this.statusCertificado = statusCertificado;
		this.descricao = descricao != null ? descricao : statusCertificado.getDescricao();
	}

	/** @return Certificado verificado */
	public X509Certificado getCertificado() {
		return certificado;
	}

	/** @return Estado encontrado */
	public StatusCertificadoEnum getStatusCertificado() {
		return statusCertificado;
	}

	/** @return Detalhe do estado */
	public String getDescricao() {
		return descricao;
	}

	/** @return true se o estado for CERTIFICADO_VALIDO */
	public boolean isValido() {
		return statusCertificado == StatusCertificadoEnum.CERTIFICADO_VALIDO;
	}

	/** @return Nome do estado, e.g. "CERTIFICADO_REVOGADO" */
	@Override
	public String toString() {
		return statusCertificado.name();
	}
}
