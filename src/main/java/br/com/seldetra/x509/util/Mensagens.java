package br.com.seldetra.x509.util;

import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Textos do módulo X.509, lidos de br/com/seldetra/x509/bundle/padrao/Mensagens.properties.
 */
public class Mensagens {
	private static Logger logger = Logger.getLogger(Mensagens.class.getSimpleName());

	private static final String ARQUIVO = "br/com/seldetra/x509/bundle/padrao/Mensagens.properties";

	private static Mensagens mensagens;

	private ResourceBundle bundle;

	private Mensagens() {
		InputStream stream = Mensagens.class.getClassLoader().getResourceAsStream(ARQUIVO);
		try {
			bundle = new PropertyResourceBundle(stream);
		} catch (Exception e) {
			logger.severe("Não foi possível ler " + ARQUIVO + ": " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Obter instância do objeto Mensagens.
	 * 
	 * @return Instância do objeto Mensagens.
	 */
	public static synchronized Mensagens getInstance() {
		if (mensagens == null) {
			mensagens = new Mensagens();
		}
		return mensagens;
	}

	/**
	 * Recuperar a String que corresponde à chave.
	 * 
	 * @param chave Chave que deve ser procurada.
	 * @return Texto correspondente, ou a própria chave se ela não existir.
	 */
	public String getString(String chave) {
		try {
			return bundle.getString(chave);
		} catch (Exception e) {
			logger.config(e.getMessage());
			return chave;
		}
	}
}
