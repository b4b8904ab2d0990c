package br.com.seldetra.signer.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe responsável por realizar toda a comunicação textual.
 */
public class Mensagens {
	private static Logger logger = Logger.getLogger(Mensagens.class.getSimpleName());

	/**
	 * Locale padrão.
	 */
	public static final Locale LOCALE_PADRAO = new Locale("pt", "BR");

	private static Mensagens mensagens;

	/**
	 * Bundle utilizado como base de mensagens.
	 */
	private ResourceBundle bundle;

	/**
	 * Formatador utilizado na formatação das mensagens.
	 */
	private final MessageFormat formatador;

	/**
	 * Construtor que pode ser utilizado para testes.
	 * 
	 * 
	 * @param path
	 *            Localização do arquivo ".properties".
	 * @param locale
	 *            Suposto locale do arquivo.
	 */
	protected Mensagens(String path, Locale locale) {
		try {
			// Dots become slashes. For example, "br.com.seldetra.signer.bundle.padrao" becomes
			// "br/com/seldetra/signer/bundle/padrao/Mensagens.properties".
			String url = path.replaceAll("\\.", "/") + "/Mensagens.properties";
			try (InputStream entrada = getClass().getClassLoader().getResourceAsStream(url)) {
				if (entrada == null) {
					throw new IOException("Arquivo não encontrado: " + url);
				}
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (IOException e) {
			// carrega o bundle padrão correspondente ao locale informado
			bundle = PropertyResourceBundle.getBundle(path.replaceAll("\\.", "/"), locale);
			// The stack trace is logged only when CONFIG is enabled; otherwise only the message is
			// logged as SEVERE.
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, e.getMessage(), e);
			} else {
				logger.severe(e.getMessage());
			}
		}
		// The locale governs how numbers and dates in arguments are formatted.
		formatador = new MessageFormat("", locale);
	}

	/**
	 * Obter instância do objeto Mensagens.
	 * 
	 * @return Instância do objeto Mensagens.
	 */
	public static Mensagens getInstance() {
		// Created lazily on first call with the default bundle and LOCALE_PADRAO.
		if (mensagens == null) {
			mensagens = new Mensagens("br.com.seldetra.signer.bundle.padrao", LOCALE_PADRAO);
		}
		return mensagens;
	}

	/**
	 * Método para recuperar o Bundle de mensagens.
	 * 
	 * @return Bundle de mensagens.
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * Recuperar somente a String que corresponde à chave passada por parâmetro.
	 * 
	 * 
	 * @param chave
	 *            Chave que deve ser procurada no objeto Bundle.
	 * @return String correspondente.
	 */
	public String getString(String chave) {
		String resultado;
		try {
			resultado = bundle.getString(chave);
		} catch (Exception e) {
			logger.config(e.getMessage());
			try {
				// Falls back to the default singleton's bundle, so an instance built for tests
				// still resolves keys defined only there.
				resultado = getInstance().bundle.getString(chave);
			} catch (Exception e2) {
				logger.config(e2.getMessage());
				// A key missing from both bundles is returned as the text itself.
				resultado = chave;
			}
		}
		return resultado;
	}

	/**
	 * Recuperar e formatar a String que corresponde à chave passada por parâmetro.
	 * 
	 * 
	 * @param chave
	 *            Chave que deve ser procurada no objeto Bundle.
	 * @param args
	 *            Itens que serão utilizados na formatação da mensagem encontrada.
	 * @return String correspondente.
	 */
	public String getString(String chave, Object... args) {
		String resultado = getString(chave);
		// A missing key is returned unformatted. Found texts are MessageFormat patterns, so single
		// quotes in them act as escapes.
		if ((!resultado.equals(chave)) && (args != null)) {
			synchronized (formatador) {
				formatador.applyPattern(resultado);
				resultado = formatador.format(args);
			}
		}
		return resultado;
	}
}
