/*
 * Collects PDF signature statuses in its own list while passing each to the parent class, and
 * narrows the overall status to the PDF type.
 */
package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.signer.status.StatusVerificacao;

import java.util.ArrayList;
import java.util.List;

public class StatusVerificacaoPDF extends StatusVerificacao {
	private static final long serialVersionUID = -2161051861079109056L;
	private final List<StatusAssinaturaPDF> statusAssinaturas = new ArrayList<StatusAssinaturaPDF>();

	public void addStatusAssinatura(StatusAssinaturaPDF status) {
		// Keeps insertion order and accepts null and duplicates.
		statusAssinaturas.add(status);
		// The parent also receives every status added here.
		super.addStatusAssinatura(status);
	}

	public void setStatusGeral(StatusAssinaturaPDF estadoGeral) {
		super.setStatusGeral(estadoGeral);
	}

	@Override
	public StatusAssinaturaPDF getStatusGeral() {
		// Throws ClassCastException if the parent holds an overall status of another type; null
		// passes through.
		return (StatusAssinaturaPDF) super.getStatusGeral();
	}
}
