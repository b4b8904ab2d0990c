/*
 * Acquires page images from scanners through two Morena APIs. scan(Integer) configures the default
 * TWAIN source, converts the acquired image to a one-bit-per-pixel BufferedImage, and closes
 * Morena in a finally block. scan(Device, Integer) sets a resolution and an A4 frame on a Scanner
 * obtained from the shared Manager, then acquires through SynchronousHelper. Both return null when
 * no source is found or acquisition fails.
 */
package br.jus.tjap.ic.scan;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import br.jus.tjap.ic.util.Util;

import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.List;

public class Scan {
        /**
         * A single Manager obtained at construction; getDevices lists devices through it.
         */
        private Manager manager = Manager.getInstance();
        
        /**
         * Dots per inch used by the Device-based scan when no resolution is given.
         */
        public static final int RESOLUCAO_PADRAO = 72;
    
        public List<Device> getDevices() {
            List<Device> devices = manager.listDevices();
            return devices;
        }
        
        public BufferedImage scan(Integer resolucao) {
        	BufferedImage bimg = null;
        	try {
        	  try {
				TwainSource source = TwainManager.getDefaultSource();
				
				if(source != null) {
		           	source.setVisible(false);
		            source.setTransferMech(0);
		            source.setFeederEnabled(true);
		            source.setUnits(1);
		            source.setPixelType(0);
		            // A null resolution falls back to 75 here, not to RESOLUCAO_PADRAO.
		            source.setResolution(resolucao != null ? resolucao : 75);
		            source.setImageFileFormat(0);
		            source.setUndefinedImageSize(true);
		            source.setAutomaticBorderDetection(true);
		            source.setAutomaticDeskew(true);
		            source.setTransferCount(-1);
		            source.setAutoScan(true);
		            source.setXScaling(0.0);
		            source.setYScaling(0.0);
			  
		            System.err.println("Image resolution is " + source.getResolution());
		            MorenaImage image = new MorenaImage(source);
		            int largura = (int) Util.converteCentimetrosEmPixels(21.0D, resolucao);
		            int altura = (int) Util.converteCentimetrosEmPixels(29.7D, resolucao);
		            System.err.println("Size of acquired image is " + image.getWidth() + " x " + image.getHeight() + " x " + image.getPixelSize());
		            
		            Image imagemAwt = Toolkit.getDefaultToolkit().createImage(image);
		            // TYPE_BYTE_BINARY reduces the drawn image to one bit per pixel, so colour and
		            // grey detail are lost.
		            bimg = new BufferedImage(imagemAwt.getWidth(null), imagemAwt.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);
		            bimg.createGraphics().drawImage(imagemAwt, 0, 0, null);
	            } else {
	            	System.out.println("nenhum scaner conectado");
	            }
			  } finally {
				// Morena.close runs even when acquisition throws, so the session is released
				// before any MorenaException is caught below.
				Morena.close();
			  }
			} catch (MorenaException e) {
				e.printStackTrace();
			}
            return bimg;
        }
        
        public BufferedImage scan(Device device) {
        	// Delegates with a null resolution, so RESOLUCAO_PADRAO applies.
        	return scan(device, null);
        }
        
        public BufferedImage scan(Device device, Integer resolucao) {
            BufferedImage bimage = null;
            if (device != null) {
            
	            // Only Scanner devices get mode, resolution and frame; any other device is scanned
	            // with its own settings.
	            if (device instanceof Scanner) {
	                Scanner scanner = (Scanner) device;
	                scanner.setMode(8);
	                int res = resolucao!=null?resolucao:RESOLUCAO_PADRAO;
	                scanner.setResolution(res);
	                
	                // crop size: parameters are: offset of X, offset of Y, width, height
	                scanner.setFrame(0, 0, (int) Util.converteCentimetrosEmPixels(21.0D, res), (int) Util.converteCentimetrosEmPixels(29.7D, res));
	            }
	            try {
	                // Errors are printed and the method returns null.
	                bimage = SynchronousHelper.scanImage(device);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
            }
            return bimage;
        }
}
