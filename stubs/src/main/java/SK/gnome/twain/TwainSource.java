/*
 * Substituto, não a biblioteca Morena/TWAIN: uma fonte de dados TWAIN (o scanner) alimentada pelo
 * alimentador de pasta (ver SK.gnome.morena.Alimentador). A resolução (pontos por polegada) e o tipo de
 * pixel dão forma à página obtida; as demais configurações tratam do manuseio do papel e da interface
 * própria do driver de um dispositivo real e não têm efeito sobre páginas lidas de arquivos.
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
