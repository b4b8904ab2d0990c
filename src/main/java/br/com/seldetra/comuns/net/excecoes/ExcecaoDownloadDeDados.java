package br.com.seldetra.comuns.net.excecoes;

/**
 * Erro ao receber os dados da resposta do servidor.
 */
public class ExcecaoDownloadDeDados extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;
}
