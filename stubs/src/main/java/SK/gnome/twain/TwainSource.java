/*
 * Stand-in, not the Morena/TWAIN library: a TWAIN data source (the scanner) fed from the folder
 * feeder (see SK.gnome.morena.Alimentador). Resolution (dots per inch) and pixel type shape the
 * acquired page; the other settings concern the paper handling and the driver's own user interface
 * of a real device and have no effect on pages read from files.
 */
package SK.gnome.twain;

import SK.gnome.morena.Alimentador;

public class TwainSource {

	private double resolucao = 100;
	private int tipoPixel = 2;

	public double getResolution() {
		return resolucao;
	}

	public void setResolution(double resolucao) {
		this.resolucao = resolucao;
	}

	public int getPixelType() {
		return tipoPixel;
	}

	public void setPixelType(int tipoPixel) {
		this.tipoPixel = tipoPixel;
	}

	public void setVisible(boolean visivel) {
	}

	public void setTransferMech(int mecanismo) {
	}

	public void setFeederEnabled(boolean habilitado) {
	}

	public void setUnits(int unidade) {
	}

	public void setImageFileFormat(int formato) {
	}

	public void setUndefinedImageSize(boolean indefinido) {
	}

	public void setAutomaticBorderDetection(boolean deteccao) {
	}

	public void setAutomaticDeskew(boolean alinhamento) {
	}

	public void setTransferCount(int quantidade) {
	}

	public void setAutoScan(boolean automatico) {
	}

	public void setXScaling(double escala) {
	}

	public void setYScaling(double escala) {
	}

	@Override
	public String toString() {
		return "TwainSource[" + System.getProperty(Alimentador.PASTA) + ", " + resolucao + " dpi]";
	}
}
