/*
 * Keeps a registry that maps an uppercased protocol name to a PDDE implementation and hands out
 * configured instances. The registry is filled when the class loads, from the types the bspi
 * ServiceLoader finds for PDDE, and each type is instantiated only to read its getProtocolo.
 * getPDDE(servidor) derives the protocol from the address prefix and passes it to
 * getPDDE(protocolo, servidor). That method creates a new instance through the no-argument
 * constructor and gives it the address through setServidor.
 */
package br.com.seldetra.pddesdk.pdde;

import com.googlecode.bspi.ServiceLoader;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PDDEFactory {

	private static Logger LOGGER = Logger.getLogger(PDDEFactory.class.getName());
	private static Level nivelLog = Level.FINE;
	private static Level nivelErro = Level.WARNING;
	/**
	 * Sampled once at class load. When FINE is loggable, failures are logged at FINE with their
	 * stack trace; otherwise only the message is logged at WARNING. Later changes to the logger
	 * level do not alter this choice.
	 */
	private static boolean logHabilitado = LOGGER.isLoggable(nivelLog);

	/**
	 * Mapeia o protocolo até a classe do PDDE responsável por este. As chaves são
	 * escritas em maiúsculo e sem espaços vazios. Os espaços em branco precedentes
	 * e posteriores a chave são removidos.
	 */
	private static Hashtable<String, Class<? extends PDDE>> autorizadores;

	static {
		autorizadores = new Hashtable<>();
		recarregar();
	}

	/**
	 * Retorna uma instancia do provedor correspondente ai protocolo definido no
	 * servidor
	 * 
	 * @exception NullPointerException           ao ser fornecido um servidor nulo
	 * @exception IllegalArgumentException        ao ser fornecido um servidor
	 *                                           invalido ou não possuir um provedor
	 *                                           de PDDE
	 * @exception RuntimeException               ao ocorrer erro ao determinar os
	 *                                           provedores presentes
	 */
	public static PDDE getPDDE(String servidor) {
		String protocolo = servidor.startsWith("http://") || servidor.startsWith("https://") ? "HTTP" : "SOCKET";
		return getPDDE(protocolo, servidor);
	}

	/**
	 * Retorna uma instancia do provedor correspondente ao protocolo
	 */
	@SuppressWarnings("unchecked")
	public static <T extends PDDE> T getPDDE(String protocolo, String servidor) {
		if (servidor == null)
			throw new NullPointerException("URL do serviço não pode ser nula!");

		// A null or blank protocol defaults to SOCKET. Otherwise the text is trimmed and
		// uppercased, so " https " becomes "HTTPS", the same form recarregar uses for its keys.
		if (protocolo != null) {
			protocolo = protocolo.trim().toUpperCase();
			if ("".equals(protocolo.trim()))
				protocolo = "SOCKET";
		} else {
			protocolo = "SOCKET";
		}

		Class<? extends PDDE> c = autorizadores.get(protocolo);
		if (c == null) {
			// SOCKET falls back to the base PDDE class when no provider declared it, so it works
			// even with an empty registry. Every other unknown protocol is rejected.
			if (protocolo.equals("SOCKET")) {
				c = PDDE.class;
			} else {
				throw new IllegalArgumentException(
						"Não existe nenhum PDDE associado ao protocolo: \"" + protocolo + "\"!");
			}
		}

		try {
			T pdde = (T) c.newInstance();
			pdde.setServidor(servidor);
			return pdde;
		} catch (IllegalArgumentException e) {
			if (logHabilitado)
				LOGGER.log(nivelLog, e.getMessage(), e);
			else
				LOGGER.log(nivelErro, e.getMessage());
			throw e;
		} catch (Throwable e) {
			if (logHabilitado)
				LOGGER.log(nivelLog, e.getMessage(), e);
			else
				LOGGER.log(nivelErro, e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a read-only view of the registered keys. SOCKET appears only if a provider declared
	 * it, although getPDDE accepts SOCKET either way.
	 */
	public static Set<String> getProtocolos() {
		return Collections.unmodifiableSet(autorizadores.keySet());
	}

	private static <T extends PDDE> void registrar(Class<T> autorizador) {
		if (autorizador == null)
			throw new NullPointerException("Classe do manipulador não pode ser nula!");

		if (Modifier.isAbstract(autorizador.getModifiers()))
			throw new RuntimeException("Não podem ser utilizadas classes abstratas!");

		String nome = autorizador.getSimpleName();

		String protocolo = null;
		try {
			protocolo = autorizador.newInstance().getProtocolo();
		} catch (Throwable e) {
			if (logHabilitado)
				LOGGER.log(nivelLog, e.getMessage(), e);
			else
				LOGGER.log(nivelErro, e.getMessage());
			throw new RuntimeException(e);
		}
		protocolo = protocolo.trim().toUpperCase();

		autorizadores.put(protocolo, autorizador);
		LOGGER.warning("Registrando autorizador: " + autorizador);
	}

	private static void recarregar() {
		autorizadores = new Hashtable<>();
		// Each type found is checked and instantiated inside its own try, so a failure is logged,
		// that type is skipped and the remaining ones still load. A later type with the same
		// protocol replaces an earlier one in the table.
		Iterator<Class<PDDE>> iAutorizadores = ServiceLoader.load(PDDE.class).typesIterator();
		while (iAutorizadores.hasNext()) {
			@SuppressWarnings("unchecked")
			Class<? extends PDDE> autorizador = iAutorizadores.next();
			try {
				if (autorizador == null)
					throw new NullPointerException("Classe do manipulador não pode ser nula!");

				if (Modifier.isAbstract(autorizador.getModifiers()))
					throw new RuntimeException("Não podem ser utilizadas classes abstratas!");

				String nome = autorizador.getSimpleName();

				String protocolo = null;
				try {
					protocolo = autorizador.newInstance().getProtocolo();
				} catch (Throwable e) {
					if (logHabilitado)
						LOGGER.log(nivelLog, e.getMessage(), e);
					else
						LOGGER.log(nivelErro, e.getMessage());
					throw new RuntimeException(e);
				}
				protocolo = protocolo.trim().toUpperCase();

				autorizadores.put(protocolo, autorizador);
				LOGGER.warning("Registrando autorizador: " + autorizador);
				LOGGER.log(nivelLog, "Carregando autorizador: " + autorizador);
			} catch (Throwable e) {
				if (logHabilitado)
					LOGGER.log(nivelLog, "Erro ao recarregar autorizador: " + autorizador + " - " + e.getMessage(), e);
				else
					LOGGER.log(nivelErro, "Erro ao recarregar autorizador: " + autorizador + " - " + e.getMessage());
			}
		}
	}

	private static void limpar() {
		autorizadores = new Hashtable<>();
	}

}
