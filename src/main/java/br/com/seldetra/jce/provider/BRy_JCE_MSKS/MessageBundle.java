/*
 * Supplies localized message text from a properties bundle through one lazily created shared
 * instance that uses the pt-BR locale. The bundle is read first as a Mensagens.properties resource
 * and otherwise through ResourceBundle lookup. getMessage falls back to the key itself, and
 * formatMessage fills in MessageFormat parameters only for keys that were found.
 */
package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageBundle {
	
	private static Logger logger = Logger.getLogger(MessageBundle.class.getSimpleName());
	
	private static Locale DEFAULT_LOCALE = new Locale("pt", "BR");
	
	private ResourceBundle bundle;
	private final MessageFormat formatter;
	private static MessageBundle instance;
	
	private MessageBundle(String bundleName, Locale locale){
		
		try {
			
			// Dots become slashes, so a.b.padrao resolves to a/b/padrao/Mensagens.properties on
			// the class path.
			String bundleFileName = bundleName.replaceAll( "\\.", "/" )+"/Mensagens.properties"; 
			try (InputStream in = this.getClass().getClassLoader().getResourceAsStream( bundleFileName)) {
				if (in == null) {
					throw new IOException(bundleFileName);
				}
				bundle = new PropertyResourceBundle( in );
			}
			
		} catch (IOException e) {
			
			// Fallback lookup with the slash-separated name as base name; a
			// MissingResourceException thrown here escapes the constructor.
			bundle = PropertyResourceBundle.getBundle(bundleName.replaceAll( "\\.", "/" ), locale);
			
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, e.getMessage(), e);
			} else {
				logger.severe(e.getMessage());
			}
			
		}
		
		formatter = new MessageFormat("", locale);
	}
	
	/**
	 * Obtem uma instancia preparada utilizando locale padrão.
	 */
	public static MessageBundle getInstance(){
		
		if (instance==null) {
			instance = new MessageBundle("br.com.seldetra.jce.provider.ms.bundle.padrao", DEFAULT_LOCALE) ;
		}
		return instance;
	}
	
	/**
	 * Obtem mensagem pelo seu nome; retorna o proprio nome se nao encontrada.
	 */
	public final String getMessage(String name){
		
		try {
			
			// A missing key throws MissingResourceException, which is logged at CONFIG before the
			// name itself is returned.
			return this.getBundle().getString(name);
		}
		catch(Exception e) {
			logger.config(e.getMessage());
		}
		return name;
	}
	
	/**
	 * Formata mensagem com parametros.
	 * @param name nome da mensagem
	 * @param parametros parametros da mensagem
	 * @return a mensagem formatada
	 */
	public final String formatMessage(String name, Object... parametros){
				
		String mensagemNaoFormatada = getMessage(name);
		if (mensagemNaoFormatada.equals(name)){
			return mensagemNaoFormatada;
		} else {
			// The formatter is shared by all callers of the instance, so applying the pattern and
			// formatting must happen under one lock.
			synchronized (formatter) {
				formatter.applyPattern(mensagemNaoFormatada);
				return formatter.format(parametros);
			}
		}
	
	}
	
	/**
	 * @return o bundle de mensagens
	 */
	private ResourceBundle getBundle() {
		return bundle;
	}
	
}
