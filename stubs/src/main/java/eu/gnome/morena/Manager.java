/*
 * Substituto, não a biblioteca Morena: o gerenciador de dispositivos. Substitui o driver do scanner:
 * enquanto o alimentador de pasta estiver conectado (ver SK.gnome.morena.Alimentador), lista um Scanner.
 */
package eu.gnome.morena;

import SK.gnome.morena.Alimentador;

import java.util.ArrayList;
import java.util.List;

public final class Manager {

	private static final Manager INSTANCIA = new Manager();

	private Manager() {
	}

	public static Manager getInstance() {
		return INSTANCIA;
	}

	public List<Device> listDevices() {
		List<Device> dispositivos = new ArrayList<Device>();
		if (Alimentador.conectado()) {
			dispositivos.add(new Scanner());
		}
		return dispositivos;
	}
}
