package br.jus.tjap.ic.server.rest.modelo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Arquivo de uma requisição de assinatura: o conteúdo do PDF em Base64. Na resposta, um novo
 * objeto volta com o PDF assinado.
 * 
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Arquivo implements Serializable {

	private static final long serialVersionUID = 4471023690931247815L;

	private String arquivo;

	public String getArquivo() {
		return arquivo;
	}

	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}
}
