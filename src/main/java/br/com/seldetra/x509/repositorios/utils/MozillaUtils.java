package br.com.seldetra.x509.repositorios.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilitários para localizar os perfis do Firefox.
 */
public final class MozillaUtils {

	/**
	 * Propriedade de sistema com o diretório do Firefox que contém o profiles.ini; sem ela, o
	 * diretório padrão do sistema operacional.
	 */
	public static final String DIRETORIO = "repositorio.mozilla.dir";

	private MozillaUtils() {
	}

	/**
	 * Diretório do perfil padrão do Firefox, lido do profiles.ini: o perfil padrão da instalação
	 * (seção [Install...]), senão o perfil marcado Default=1, senão o primeiro perfil.
	 * 
	 * @return Caminho absoluto do perfil, ou nulo se não houver perfil
	 */
	public static String getPerfilDefault() {
		File diretorio = new File(System.getProperty(DIRETORIO, getDiretorioPadrao()));
		List<Map<String, String>> secoes;
		try {
			secoes = lerIni(new File(diretorio, "profiles.ini"));
		} catch (IOException e) {
			return null;
		}
		Map<String, String> escolhido = null;
		for (Map<String, String> secao : secoes) {
			if (secao.get("[").startsWith("Install") && secao.get("Default") != null) {
				return new File(diretorio, secao.get("Default")).getAbsolutePath();
			}
			if (secao.get("[").startsWith("Profile") && (escolhido == null || "1".equals(secao.get("Default")))) {
				escolhido = secao;
			}
		}
		if (escolhido == null || escolhido.get("Path") == null) {
			return null;
		}
		File perfil = "0".equals(escolhido.get("IsRelative")) ? new File(escolhido.get("Path")) : new File(diretorio, escolhido.get("Path"));
		return perfil.getAbsolutePath();
	}

	private static String getDiretorioPadrao() {
		String so = System.getProperty("os.name", "");
		String home = System.getProperty("user.home");
		if (so.startsWith("Windows")) {
			return System.getenv("APPDATA") + File.separator + "Mozilla" + File.separator + "Firefox";
		} else if (so.startsWith("Mac")) {
			return home + "/Library/Application Support/Firefox";
		}
		return home + "/.mozilla/firefox";
	}

	/** Seções do arquivo .ini, cada uma com o seu nome na chave "[". */
	private static List<Map<String, String>> lerIni(File arquivo) throws IOException {
		List<Map<String, String>> secoes = new ArrayList<Map<String, String>>();
		BufferedReader leitor = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), "UTF-8"));
		try {
			String linha;
			while ((linha = leitor.readLine()) != null) {
				linha = linha.trim();
				if (linha.startsWith("[") && linha.endsWith("]")) {
					Map<String, String> secao = new LinkedHashMap<String, String>();
					secao.put("[", linha.substring(1, linha.length() - 1));
					secoes.add(secao);
				} else if (linha.contains("=") && !secoes.isEmpty()) {
					int i = linha.indexOf('=');
					secoes.get(secoes.size() - 1).put(linha.substring(0, i).trim(), linha.substring(i + 1).trim());
				}
			}
		} finally {
			leitor.close();
		}
		return secoes;
	}
}
