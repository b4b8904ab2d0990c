/*
 * Stand-in, not the Morena library: an image device. A transfer runs on its own thread and ends in
 * one call to the listener.
 */
package eu.gnome.morena;

public interface Device {

	void startTransfer(TransferListener listener);
}
