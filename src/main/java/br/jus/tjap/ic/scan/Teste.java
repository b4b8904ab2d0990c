/*
 * Command-line check of the scanning path. It lists Morena devices, sets up the default TWAIN
 * source at 200 dpi, acquires one image, converts it to an RGB BufferedImage and passes it to
 * geraPdf. geraPdf writes that image to a single-page A4 PDF and to a JPEG on drive C, both named
 * with a millisecond timestamp. It then returns the PDF file's bytes, or null if reading fails.
 */
package br.jus.tjap.ic.scan;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import br.jus.tjap.ic.util.Util;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import eu.gnome.morena.Manager;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

public class Teste {

        public static void main(String[] args) throws MorenaException, IOException {
            Manager manager = Manager.getInstance();
            // The returned list is discarded; devices are listed before the TWAIN source is looked
            // up.
            manager.listDevices();
            TwainSource source = TwainManager.getDefaultSource();
            System.err.println("Selected source is " + source);
if(source != null) {
            source.setVisible(false);
            source.setTransferMech(0);
            source.setFeederEnabled(true);
            source.setUnits(1);
            source.setPixelType(0);
            source.setResolution(200);
            source.setImageFileFormat(0);
            source.setUndefinedImageSize(true);
            source.setAutomaticBorderDetection(true);
            source.setAutomaticDeskew(true);
            source.setTransferCount(-1);
            source.setAutoScan(true);
  
            System.err.println("Image resolution is " + source.getResolution());
            MorenaImage image = new MorenaImage(source);
            System.err.println("Size of acquired image is " + image.getWidth() + " x " + image.getHeight() + " x " + image.getPixelSize());
            Image imagemAwt = Toolkit.getDefaultToolkit().createImage(image);
            // TYPE_INT_RGB keeps colour, unlike the one-bit conversion in Scan.
            BufferedImage bimg = new BufferedImage(imagemAwt.getWidth(null), imagemAwt.getHeight(null), BufferedImage.TYPE_INT_RGB);
            bimg.createGraphics().drawImage(imagemAwt, 0, 0, null);
            
            geraPdf(bimg);
} else {
	System.out.println("nenhum scaner conectado");
}
            // Closes Morena after either branch.
            Morena.close();
        }
        
        public static byte[] geraPdf(BufferedImage imagem) {
            byte[] pdf = null;
            String nomeArquivo = "c:" + File.separator + "tjap-scan-" + new Date().getTime() + ".pdf";
            // Each name comes from its own getTime call, so the two can differ by a millisecond.
            String nomeArquivoJPG = "c:" + File.separator + "tjap-scan-" + new Date().getTime() + ".jpg";
            Document document = new Document(PageSize.A4, 0f, 0f, 0f, 0f);
            try {
                
                document.addCreationDate();
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(nomeArquivo));
                document.open();

                // 0.6 is the JPEG quality iText uses to encode the AWT image.
                com.itextpdf.text.Image imagemItext = com.itextpdf.text.Image.getInstance(writer, imagem, (float) 0.6);
	            document.add(imagemItext);
                // The JPEG is written only after the image is added to the PDF, and any failure
                // here falls to the generic handler.
                ImageIO.write(imagem, "jpg", new File(nomeArquivoJPG));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unlike PdfScan, the normal path has no explicit close, so this finally block is
                // what closes the document and flushes the PDF before it is read.
                if (document.isOpen()) {
                    try {
                        document.close();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // This also runs after a caught exception, since the catches do not return; an
                // IOException leaves the result null.
                pdf = Util.getBytesFromFile(new File(nomeArquivo));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return pdf;
        }


}
