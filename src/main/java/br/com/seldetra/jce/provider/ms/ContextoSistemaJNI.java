package br.com.seldetra.jce.provider.ms;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.Security;

/**
 * Gera um relatório do ambiente de execução: versões do provider JCE e da DLL,
 * propriedades do Java e do sistema operacional e os providers de segurança
 * registrados.
 */
public final class ContextoSistemaJNI {

	/**
	 * Native call. It only works once the native library has been loaded.
	 */
	public final native String getVersaoDll();

	@Override
	public final String toString() {

		String result = "***** Start of environment dump *****\n";

		// Verifica se o provider e a DLL estão disponíveis
		try {

			// Creating the provider runs its static initializer. So a missing library or a bad
			// version is caught here, before getVersaoDll is called.
			final BRyJCEMSKSProvider provider = new BRyJCEMSKSProvider();

			// Informação de versão
			result += "\nAssembla JCE Provider version: " + provider.getVersion();
			result += "\nAssembla JCE Provider DLL version: " + getVersaoDll();

		} catch (final Throwable e) {

			// Falha ao carregar o provider ou a DLL
			result += "\nOops, could not initiate the Assembla JCE Provider. Fatal error:\n";
			// The stack trace goes into the report text instead of the console.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(out, true));
			result += out.toString();

		}

		result += "\n\nJava version: " + System.getProperty("java.version");
		result += "\nJava vendor: " + System.getProperty("java.vendor");
		result += "\nJava class path: " + System.getProperty("java.class.path");
		result += "\nJava library path: " + System.getProperty("java.library.path");
		result += "\nJVM version: " + System.getProperty("java.vm.version");
		result += "\nJVM vendor: " + System.getProperty("java.vm.vendor");
		result += "\nOS name: " + System.getProperty("os.name");
		result += "\nOS architecture: " + System.getProperty("os.arch");
		result += "\nOS version: " + System.getProperty("os.version");

		result += "\n\nRegistered security providers:";

		// Providers are listed in preference order, numbered from 1.
		final Provider[] providers = Security.getProviders();

		for (int i = 0; i < providers.length; i++)
			result += "\n" + (i + 1) + ". " + providers[i].getName() + ", version " + providers[i].getVersion();

		result += "\n\n***** End of environment dump *****\n";

		return result;
	}

}
