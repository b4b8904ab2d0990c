/*
 * Stand-in, not the Morena library: the device manager. It replaces the scanner driver: while the
 * folder feeder is connected (see SK.gnome.morena.Alimentador) it lists one Scanner.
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
