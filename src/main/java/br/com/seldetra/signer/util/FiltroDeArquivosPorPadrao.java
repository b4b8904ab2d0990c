package br.com.seldetra.signer.util;

import br.com.seldetra.signer.lpa.Padrao;

import java.io.File;
import java.io.FileFilter;

/**
 * Classe de filtro de arquivos.
 */
public class FiltroDeArquivosPorPadrao implements FileFilter {
	private Padrao padrao = null;

	/**
	 * Construtor padrão da classe.
	 * @param padrao
	 * 		Padrao do arquivo a ser filtrado
	 */
	public FiltroDeArquivosPorPadrao(Padrao padrao){
		this.padrao = padrao;
	}
	
	@Override
	public boolean accept(File arquivo){
		// Directories and other non-files are rejected.
		return (arquivo != null) && (arquivo.isFile()) && (getCondicaoNomeArquivo(arquivo.getName()));
	}
	
	/**
	 * Método que filtra arquivos de acordo com o padrão de assinatura escolhido.
	 * @param nomeArquivo
	 * 		Nome do arquivo que será filtrado.
	 * @return
	 * 		true se o arquivo for do padrão que está sendo filtrado, false caso contrário
	 */
	private boolean getCondicaoNomeArquivo(String nomeArquivo){
		if(padrao == null){
			// With no padrão, both suffixes are accepted. Suffixes are case-sensitive and need no
			// dot, so "xder" matches.
			return nomeArquivo.endsWith("der") || nomeArquivo.endsWith("xml");
		}
		if(padrao == Padrao.CAdES){
			return nomeArquivo.endsWith("der");
		}
		
		// Any padrão other than CAdES is filtered as XML.
		return nomeArquivo.endsWith("xml");
	}
	
	
}
