/*
 * Registers a security provider under the name "SUN" that forwards nearly every call to the
 * provider registered as "BC". registerProvider adds the proxy only when no "SUN" provider exists
 * and BC is available. In every other case it just writes a debug message. The lookup, map,
 * property and persistence methods all delegate to the BC instance, so the proxy's own inherited
 * entries are never consulted. Debug output goes to standard out only when the
 * br.com.seldetra.debug system property asks for it.
 */
package br.com.seldetra.signer.cms.BRySignerCMS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Set;

public final class SunProviderProxy extends Provider {

	private static final long serialVersionUID = -2002882788941055916L;

	private static final String sunName = "SUN";

	private static final String descricao = "Proxy para o provedor IBMCertPath";

	private static final double versao = 1.0;

	private static final String bcName = "BC";

	/**
	 * This is read once, when the class is initialised. BC must therefore already be registered
	 * before this class is first touched. If BC is added later, the proxy does not see it and
	 * stays unregistered.
	 */
	private static final Provider bcProvider = Security.getProvider("BC");

	private static String debugProperty = System
			.getProperty("br.com.seldetra.debug");

	private static boolean debugEnabled = false;

	static {

		// Debug output is on when the property contains "pdde" or "all" anywhere in its value. For
		// example, "x,all" turns it on, while an unset property leaves it off.
		if (debugProperty != null) {
			debugEnabled = debugProperty.indexOf("pdde") != -1;

			if (!debugEnabled) {
				debugEnabled = debugProperty.indexOf("all") != -1;
			}
		}

	}

	public static void registerProvider() {

		// The proxy is itself named "SUN". So once a call has registered it, any later call only
		// logs "already added".
		if (Security.getProvider(sunName) == null) {

			if (bcProvider != null) {

				SunProviderProxy sp = new SunProviderProxy();

				try {
					// Security.addProvider places the proxy after the providers already installed.
					// Any Throwable it raises is swallowed and reported only through the debug
					// log.
					Security.addProvider(sp);
				} catch (Throwable t) {
					logDebug("Erro ao adicionar o provedor: " + t.getMessage());
				}

				return;
			}

			logDebug("Erro: Provedor BC não foi encontrado.");

			return;
		}

		logDebug("Provedor SUN já adicionado.");

	}

	private static void logDebug(String string) {

		if (!debugEnabled) {
			return;
		}

		System.out.println("[DEBUG] " + string);

	}

	private SunProviderProxy() {
		// The name and version given here go to the superclass. However, getVersion and the map
		// methods answer from BC, so only getName and getInfo present the "SUN" identity.
		super(sunName, versao, descricao);
	}

	public final synchronized void clear() {
		// This and the other mutating methods (put, putAll, remove, setProperty, load) change BC's
		// own entries. The changes are therefore also visible through Security.getProvider("BC").
		bcProvider.clear();
	}

	public final synchronized Set<Map.Entry<Object, Object>> entrySet() {
		return bcProvider.entrySet();
	}

	public final String getInfo() {
		// replaceAll rewrites every occurrence of "BC" in BC's info text, not only the first one.
		return bcProvider.getInfo().replaceAll(bcName, sunName);
	}

	public final String getName() {
		return sunName;
	}

	public final synchronized Service getService(String type, String algorithm) {
		return bcProvider.getService(type, algorithm);
	}

	public final synchronized Set<Service> getServices() {
		return bcProvider.getServices();
	}

	public final double getVersion() {
		return bcProvider.getVersion();
	}

	public final Set<Object> keySet() {
		return bcProvider.keySet();
	}

	public final synchronized void load(InputStream inputStream)
			throws IOException {
		bcProvider.load(inputStream);
	}

	public final synchronized Object put(Object key, Object value) {
		return bcProvider.put(key, value);
	}

	public final synchronized void putAll(Map<?, ?> t) {
		bcProvider.putAll(t);
	}

	public final synchronized Object remove(Object key) {
		return bcProvider.remove(key);
	}

	public final String toString() {
		return bcProvider.toString();
	}

	public final Collection<Object> values() {
		return bcProvider.values();
	}

	public final Object get(Object key) {
		return bcProvider.get(key);
	}

	public final Enumeration<Object> keys() {
		return bcProvider.keys();
	}

	public final Enumeration<Object> elements() {
		return bcProvider.elements();
	}

	public final String getProperty(String key) {
		return bcProvider.getProperty(key);
	}

	public final synchronized Object setProperty(String key, String value) {
		return bcProvider.setProperty(key, value);
	}

	public final synchronized void load(Reader reader) throws IOException {
		bcProvider.load(reader);
	}

	public final synchronized void save(OutputStream stream, String nota) {
		bcProvider.save(stream, nota);
	}

	public final void store(Writer writer, String nota) throws IOException {
		bcProvider.store(writer, nota);
	}

	public final void store(OutputStream stream, String nota)
			throws IOException {
		bcProvider.store(stream, nota);
	}

	public final synchronized void loadFromXML(InputStream in)
			throws IOException, InvalidPropertiesFormatException {
		bcProvider.loadFromXML(in);
	}

	public final synchronized void storeToXML(OutputStream os, String comment)
			throws IOException {
		bcProvider.storeToXML(os, comment);
	}

	public final synchronized void storeToXML(OutputStream os, String comment,
			String encoding) throws IOException {
		bcProvider.storeToXML(os, comment, encoding);
	}

	public final String getProperty(String key, String defaultValue) {
		return bcProvider.getProperty(key, defaultValue);
	}

	public final Enumeration<?> propertyNames() {
		return bcProvider.propertyNames();
	}

	public final Set<String> stringPropertyNames() {
		return bcProvider.stringPropertyNames();
	}

	public final void list(PrintStream out) {
		bcProvider.list(out);
	}

	public final void list(PrintWriter out) {
		bcProvider.list(out);
	}

	public final synchronized int size() {
		return bcProvider.size();
	}

	public final synchronized boolean isEmpty() {
		return bcProvider.isEmpty();
	}

	public final synchronized boolean contains(Object value) {
		return bcProvider.contains(value);
	}

	public final boolean containsValue(Object value) {
		return bcProvider.containsValue(value);
	}

	public final synchronized boolean containsKey(Object key) {
		return bcProvider.containsKey(key);
	}

	public final synchronized Object clone() {
		// Returns BC's clone, so the copy is not a SunProviderProxy and reports BC's name.
		return bcProvider.clone();
	}

	public final synchronized boolean equals(Object o) {
		// equals and hashCode answer as the BC provider would, so the proxy compares as BC, not as
		// itself.
		return bcProvider.equals(o);
	}

	public final synchronized int hashCode() {
		return bcProvider.hashCode();
	}

}
