/*
 * Carries a signing request body: a version, the files to sign, optional signature reason, contact
 * and location texts with preset defaults, and an optional certificate hash. Unknown JSON
 * properties are ignored, and helper methods report whether the request is usable and how many
 * files it holds.
 */
package br.jus.tjap.ic.server.rest.modelo;

import br.jus.tjap.ic.util.Util;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequisicaoAssinatura implements Serializable {
	
	private static final long serialVersionUID = 6335240481019653649L;
		
	private String versao;
	/**
	 * These defaults remain whenever the incoming JSON omits the field, since the deserializer
	 * only calls setters for properties present.
	 */
	private String parametroAssinaturaRazao = "Arquivo assinado digitalmente";
	private String parametroAssinaturaContato = "contato@entidade.example";
	private String parametroAssinaturaLocal = "Entidade Exemplo";	
	private List<Arquivo> arquivos;
	private String hashCertificado;
	
	/**
	 * Valid only when versao is not empty and arquivos is not empty, as judged by Util;
	 * hashCertificado is not required.
	 */
	public boolean isObjetoValido() {
		return !Util.isStringVazia(versao) && !Util.isListaVazia(arquivos);
	}
	
	/**
	 * True only when hashCertificado is a non-empty string per Util.isStringVazia.
	 */
	public boolean isAssinanteExclusivo() {
		return !Util.isStringVazia(hashCertificado);
	}
	
	/**
	 * Yields 0 whenever Util reports the list empty, otherwise its size; for example, three files
	 * give 3.
	 */
	public int getQuantidadeArquivosParaAssinar() {
		return !Util.isListaVazia(arquivos) ? arquivos.size() : 0; 
	}
	
	public String getVersao() {
		return versao;
	}
	
	public void setVersao(String versao) {
		this.versao = versao;
	}
			
	public String getParametroAssinaturaRazao() {
		return parametroAssinaturaRazao;
	}

	public void setParametroAssinaturaRazao(String parametroAssinaturaRazao) {
		this.parametroAssinaturaRazao = parametroAssinaturaRazao;
	}

	public String getParametroAssinaturaContato() {
		return parametroAssinaturaContato;
	}

	public void setParametroAssinaturaContato(String parametroAssinaturaContato) {
		this.parametroAssinaturaContato = parametroAssinaturaContato;
	}

	public String getParametroAssinaturaLocal() {
		return parametroAssinaturaLocal;
	}

	public void setParametroAssinaturaLocal(String parametroAssinaturaLocal) {
		this.parametroAssinaturaLocal = parametroAssinaturaLocal;
	}

	public List<Arquivo> getArquivos() {
		return arquivos;
	}
	
	public void setArquivos(List<Arquivo> arquivos) {
		this.arquivos = arquivos;
	}

	public String getHashCertificado() {
		return hashCertificado;
	}

	public void setHashCertificado(String hashCertificado) {
		this.hashCertificado = hashCertificado;
	}
}
