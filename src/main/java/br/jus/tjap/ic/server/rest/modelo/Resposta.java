package br.jus.tjap.ic.server.rest.modelo;

import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;

import java.io.Serializable;

/**
 * Resposta (em JSON) das requisições REST. Fica guardada na fila de respostas da aplicação e é
 * alterada pela janela de assinatura enquanto o cliente consulta o status, por isso os campos são
 * voláteis.
 * 
 *
 */
public class Resposta implements Serializable {

	private static final long serialVersionUID = -2408713622375011234L;

	private volatile StatusHTTP status;
	private volatile String mensagem;
	private volatile String identificador;
	private volatile String hashCertificado;
	private volatile Object dados;

	public Resposta() {
	}

	public Resposta(StatusHTTP status) {
		this.status = status;
	}

	public Resposta(StatusHTTP status, String mensagem) {
		this.status = status;
		this.mensagem = mensagem;
	}

	public StatusHTTP getStatus() {
		return status;
	}

	public void setStatus(StatusHTTP status) {
		this.status = status;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public String getHashCertificado() {
		return hashCertificado;
	}

	public void setHashCertificado(String hashCertificado) {
		this.hashCertificado = hashCertificado;
	}

	public Object getDados() {
		return dados;
	}

	public void setDados(Object dados) {
		this.dados = dados;
	}
}
