/*
 * Builds an A4 PDF from scanned page images by writing it to a timestamped file on drive C, then
 * reads that file back and returns its bytes. Each image gets its own page, scaled so that its
 * stored width and height map onto the page size, and aligned to the middle. Any exception while
 * building returns null. A failure while reading the file back is printed and also leaves the
 * result null.
 */
package br.jus.tjap.ic.scan;

import br.jus.tjap.ic.util.Util;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.media.jai.JAI;

public class PdfScan {
	private List<ImagemScaneada> imagens;
	private String nomeArquivo;
	private final String AUTOR = "TRIBUNAL DE JUSTICA DO AMAPA";
	
	public PdfScan(List<ImagemScaneada> imagens){
		this.imagens = imagens;
	}
	
	public byte[] geraPdf() {
	    byte[] pdf = null;
	    // The millisecond timestamp gives each call its own file unless two calls share a
	    // millisecond.
	    nomeArquivo = "c:" + File.separator + "tjap-scan-" + new Date().getTime() + ".pdf";
	    //Cria um objeto documento que representará o documento pdf
	    Document document = new Document(PageSize.A4, 0f, 0f, 0f, 0f);
	    try {
	        //Define os metadados do documento que será criado
	        document.addTitle("TRIBUNAL DE JUSTICA DO AMAPA");
	        document.addAuthor(AUTOR);
	        document.addCreator(AUTOR);
	        document.addCreationDate();
	        //Cria o escritor para o documento, nele define o local onde o pdf deverá ser salvo
	        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(nomeArquivo));
	        writer.setFullCompression(); // compressão máxima
	        //Abre o documento para poder escrever nele, a partir de agora não poderá mais definir os metadados.
	        document.open();
	        
	        for (ImagemScaneada imagem : imagens) {

		        // The 0.1 argument is the JPEG quality iText uses to encode the AWT image, so
		        // pages are stored with heavy lossy compression.
		        Image imagemItext = Image.getInstance(writer, imagem.getImagem(), 0.1f);
		        imagemItext.setCompressionLevel(9);
		        
		        // This must run before document.add, because add places the image at its current
		        // scaled size.
		        redimensionaImagemEmProporcaoAoTamanhoDaPaginaDoPdf(imagemItext, document.getPageSize().getWidth(), document.getPageSize().getHeight(), imagem.getLargura(), imagem.getAltura());
		        
		        document.newPage();
		        imagemItext.setAlignment(Image.MIDDLE);
		        document.add(imagemItext);
		        
		        BufferedImage img = JanelaPrincipal.redimensionaImagemScaneadaParaTamanhoA4(imagem.getImagem(), 75);
		        FileOutputStream os = new FileOutputStream("c:/teste.tif");
		        try {
		        	JAI.create("encode", img, os, "TIFF");
		        } finally {
		        	os.close();
		        }
	        }
	        // Closing flushes the PDF to disk, which must happen before the file is read back
	        // below.
	        document.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return null;
	    } catch (DocumentException e) {
	        e.printStackTrace();
	        return null;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        // Closes the document when an exception left it open, so the writer releases the file.
	        if (document.isOpen()) {
	            try {
	                document.close();
	            } catch (RuntimeException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    try {
	        // Reached only on success, because every catch above returns null first.
	        pdf = Util.getBytesFromFile(new File(nomeArquivo));
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	 
	    return pdf;
	}
	
	/**
	 * Scaling is relative to the original size. For example, an image 1240 px wide with
	 * larguraOriginal 1240 becomes 595 points, the A4 page width. Height follows the same rule
	 * independently, so the result takes the page's aspect ratio, not the image's.
	 */
	private void redimensionaImagemEmProporcaoAoTamanhoDaPaginaDoPdf(Image imagem, float pdfLargura, float pdfAltura, float larguraOriginal, float alturaOriginal){
        float largura = (imagem.getWidth() * pdfLargura) / larguraOriginal;
        float altura = (imagem.getHeight() * pdfAltura) / alturaOriginal;
        imagem.scaleAbsolute(largura, altura);
	}
	
}
