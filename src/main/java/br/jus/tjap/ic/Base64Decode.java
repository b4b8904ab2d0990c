/*
 * Swing window that turns Base64 text pasted into a text area into a file. Pressing Converter
 * reads the text, decodes it through Base64Utils and writes the bytes to the fixed DESTINO path
 * through Util. A separate private helper does the reverse: it reads the ORIGEM file into bytes
 * and encodes them as Base64.
 */
package br.jus.tjap.ic;

import br.jus.tjap.ic.util.Base64Utils;
import br.jus.tjap.ic.util.Util;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class Base64Decode extends JFrame {

	private static final long serialVersionUID = -4644202933182840022L;
	private JPanel contentPane;
	private JTextArea textField;
	private static final String ORIGEM = "d:" + File.separator + "teste" + File.separator + "arquivo_origem.pdf";
	private static final String DESTINO = "d:" + File.separator + "teste" + File.separator + "arquivo_destino.png";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Base64Decode frame = new Base64Decode();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Base64Decode() {
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JButton btnNewButton = new JButton("Converter");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String b64 = null;
				// If the text area is blank or absent, b64 stays null, and that null is still
				// passed to the decoder.
				if (textField != null && !Util.isStringVazia(textField.getText())) {
					b64 = textField.getText().toString();
				}

				converteBase64ParaArquivo(b64);
			}
		});
		contentPane.add(btnNewButton, BorderLayout.SOUTH);

		textField = new JTextArea();
		textField.setColumns(50);
		contentPane.add(textField, BorderLayout.CENTER);
		textField.setColumns(10);
	}

	private void converteBase64ParaArquivo(String b64) {
		byte[] arquivo = Base64Utils.base64Decode(b64);
		try {
			// A failure while writing is only printed to the console, so the window shows the user
			// nothing.
			Util.transformaArrayDeBytesEmArquivo(arquivo, DESTINO);
        } catch (Exception e) {
			e.printStackTrace();
		}			
	}

	private String converteArquivoParaBase64() {
		File outputFile = new File(ORIGEM);
		byte[] arquivoEmByte = null;
		try {
			// If reading fails, arquivoEmByte stays null, and that null is what gets encoded.
			arquivoEmByte = Util.getBytesFromFile(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String base64 = Base64Utils.base64Encode(arquivoEmByte);
		return base64;
	}
}
