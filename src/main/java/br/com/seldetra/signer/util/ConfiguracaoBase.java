/*
 * Reads a classpath properties resource once, during class initialization, into three static
 * values: two upper-cased lists of root certificate hashes and a filter flag. The getters return
 * copies of the lists or test membership, so the loaded values are never changed afterwards. A
 * read failure is rethrown unchecked, which makes class initialization fail.
 */
package br.com.seldetra.signer.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConfiguracaoBase {
	private final static boolean filtrarCertificados;

	private final static List<String> hashesRaizesICPBrasil;
	private final static List<String> hashesConfiaveis;

	static {
		Properties p = new Properties();
		try (InputStream entrada = ConfiguracaoBase.class.getClassLoader().getResourceAsStream("BRyBaseSigner.properties")) {
			p.load(entrada);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		hashesRaizesICPBrasil = carregarListaString(p, "certificados.raizes.icpbrasil");
		hashesConfiaveis = carregarListaString(p, "certificados.filtro.raizes");
		filtrarCertificados = carregarBoolean(p, "certificados.filtro.ativo");

	}

	private static boolean carregarBoolean(Properties p, String chave) {

		try{
			// A missing key makes getProperty return null and trim throw; the catch turns that
			// into false.
			return Boolean.parseBoolean(p.getProperty(chave).trim());
		} catch(Throwable t){
			t.printStackTrace();
			return false;
		}

	}

	private static List<String> carregarListaString(Properties p, String chave) {
		List<String> retorno = new ArrayList<String>();

		try{
			String aux = p.getProperty(chave);
			// A missing key throws here and leaves the list empty; otherwise entries split on ';',
			// blanks are skipped, e.g. " ab; ;cd " gives [AB, CD].
			StringTokenizer st = new StringTokenizer(aux, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				token = token.trim();
				if (token.length() > 0) {
					retorno.add(token.toUpperCase());
				}
			}
		} catch(Throwable t){
			// propriedade ausente ou inválida: retorna a lista parcial
		}
		return retorno;
	}

	private static String[] getAsArray(List<String> lista) {
		String[] hashes = new String[lista.size()];
		for (int i = 0; i < lista.size(); i++) {
			hashes[i] = lista.get(i);
		}
		return hashes;
	}

	public static List<String> getHashesCertificadosConfiaveis() {
		// The cast holds because carregarListaString always builds an ArrayList; the shallow clone
		// keeps caller edits off the shared static list.
		return (List<String>) ((ArrayList<String>) hashesConfiaveis).clone();

	}

	public static String[] getHashesCertificadosConfiaveisAsArray() {
		return getAsArray(getHashesCertificadosConfiaveis());
	}

	public static List<String> getHashesCertificadosICPBrasil() {
		return (List<String>) ((ArrayList<String>) hashesRaizesICPBrasil).clone();
	}

	public static String[] getHashesCertificadosICPBrasilAsArray() {
		return getAsArray(getHashesCertificadosICPBrasil());
	}

	/**
	 * Verifica se o certificado que possui o hash passado por parametro eh confiavel
	 * @param hash
	 *            Hash do certificado.
	 * @return true se o hash estiver na lista de confiaveis
	 */
	public final static boolean isConfiavel(String hash){
		// The match is case-sensitive and entries were upper-cased at load, so a lower-case hash
		// returns false.
		return hashesConfiaveis.contains(hash);
	}
	
	/**
	 * Verifica se a flag de filtrar certificados esta ativa
	 * @return true se a flag estiver ativa
	 */
	public static boolean isFiltrarCertificados(){
		return filtrarCertificados;
	}
	
	public final static boolean isICPBrasil(String hash){
		return hashesRaizesICPBrasil.contains(hash);
	}
}
