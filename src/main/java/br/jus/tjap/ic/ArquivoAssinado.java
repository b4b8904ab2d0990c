/*
 * Wraps one signed-file value of any type in a serializable holder that can be read and replaced
 * through its getter and setter.
 */
package br.jus.tjap.ic;

import java.io.Serializable;

public class ArquivoAssinado implements Serializable {
	private static final long serialVersionUID = -8585371718735103596L;
	
	private Object arquivoAssinado;

	public ArquivoAssinado(Object arquivoAssinado) {
		this.arquivoAssinado = arquivoAssinado;
	}

	public Object getArquivoAssinado() {
		return arquivoAssinado;
	}

	public void setArquivoAssinado(Object arquivoAssinado) {
		this.arquivoAssinado = arquivoAssinado;
	}	
	
	
	

}
