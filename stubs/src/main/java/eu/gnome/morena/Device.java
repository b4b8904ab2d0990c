/*
 * Substituto, não a biblioteca Morena: um dispositivo de imagem. Uma transferência roda na sua própria
 * thread e termina com uma chamada ao listener.
 */
package eu.gnome.morena;

public interface Device {

	void startTransfer(TransferListener listener);
}
