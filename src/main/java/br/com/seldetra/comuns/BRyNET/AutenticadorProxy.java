package br.com.seldetra.comuns.BRyNET;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Autenticador que responde ao pedido de credenciais do proxy com o usuario
 * (que pode vir como DOMINIO\\usuario) e a senha configurados.
 */
public class AutenticadorProxy extends Authenticator {

	private final String usuario;
	private final String senha;

	/**
	 * @param usuario usuario do proxy
	 * @param senha senha do proxy
	 */
	public AutenticadorProxy(String usuario, String senha) {
		this.usuario = usuario;
		this.senha = senha;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// as credenciais sao do proxy: nao sao entregues a outros servidores
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(usuario, senha.toCharArray());
	}
}
