package br.com.seldetra.comuns.BRyNET;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Verificador de HOST que aceita qualquer endereco, usado quando a validacao
 * SSL foi desligada.
 */
public class VerificadorHostQualquer implements HostnameVerifier {

	public boolean verify(String host, SSLSession sessao) {
		return true;
	}
}
