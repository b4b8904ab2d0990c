/*
 * Runs a Swing workflow that signs PDF content with a certificate from the Windows certificate
 * store. In remote mode it reports the result back through the servlet under the operation code.
 * inicializa shows a progress window, validates the remote parameters, deserializes the Base64
 * payload and loads the store, then opens either the certificate chooser or the local-file
 * chooser. Confirming a certificate calls assina(alias), which checks expiry and the expected
 * hash, then dispatches on the payload type (byte array, File, Map or List) to the per-document
 * signing methods. All screens share the single frame field, and each screen disposes the previous
 * one before building its own.
 */
package br.jus.tjap.ic.assinador.assinador;

import br.com.seldetra.signer.pdf.signer.AssinadorPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.jus.tjap.ic.assinador.enums.ModoAssinador;
import br.jus.tjap.ic.assinador.enums.StatusResposta;
import br.jus.tjap.ic.util.HyperlinkLabel;
import br.jus.tjap.ic.util.Util;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class Assinador {
	
	

	
	/**
	 * Hash of the only certificate allowed to sign. When it is non-empty it filters the
	 * certificate list and, in remote mode, is checked again before signing.
	 */
	private String hashDoAssinador;
    /**
     * Default signature reason, location and contact, passed to every signing call; only the
     * eight-argument constructor replaces them.
     */
    private String paramRazao = "Arquivo assinado digitalmente";

    private String paramContato = "suporte@assinador.example";
    private String paramLocal = "Órgão Exemplo";
    private String paramVersao;
    private String paramCodigoUnicoOperacao;
    
    
    /**
     * Payload to sign: a deserialized byte array, Map or List in remote mode, or the File picked
     * in local mode. assina(String) dispatches on its runtime type.
     */
    private Object objetoASerAssinado;
    private String objetoASerAssinadoEmBase64;
    
    /**
     * Receives every status report. It stays null when built with the ModoAssinador constructor,
     * so the null checks below decide whether a report is sent.
     */
    private TJAPServlet servlet;
    /**
     * The one window currently on screen; each screen method replaces it and finaliza disposes it.
     */
    private JFrame frame;
    private final String TITULO = "Exemplo - Assinador Digital";
    /**
     * Remote unless set by the ModoAssinador constructor. Remote mode turns on parameter
     * validation, deserialization, the hash check and cancel reports.
     */
    private ModoAssinador modoAssinador = ModoAssinador.REMOTO;

	/**
	 * Remote-mode constructor; signature reason, location and contact keep their defaults.
	 */
	public Assinador(String objetoASerAssinadoEmBase64, String hashDoAssinador, String paramVersao,
			String paramCodigoUnicoOperacao, TJAPServlet servlet) {
		this.objetoASerAssinadoEmBase64 = objetoASerAssinadoEmBase64;
		this.hashDoAssinador = hashDoAssinador;
		this.servlet = servlet;
		this.paramVersao = paramVersao;
		this.paramCodigoUnicoOperacao = paramCodigoUnicoOperacao;
	}

	public Assinador(String objetoASerAssinadoEmBase64, String hashDoAssinador, String paramRazao, String paramLocal,
			String paramContato, String paramVersao, String paramCodigoUnicoOperacao, TJAPServlet servlet) {
		// Delegates the shared fields, then overrides the signature metadata.
		this(objetoASerAssinadoEmBase64, hashDoAssinador, paramVersao, paramCodigoUnicoOperacao, servlet);
		this.paramContato = paramContato;
		this.paramLocal = paramLocal;
		this.paramRazao = paramRazao;
		this.paramVersao = paramVersao;
		this.paramCodigoUnicoOperacao = paramCodigoUnicoOperacao;
	}
	
	/**
	 * Local-mode setup: servlet, payload and hash stay null, so every end-entity certificate is
	 * offered and no report is sent.
	 */
	public Assinador(ModoAssinador modoAssinador) {
		this.modoAssinador = modoAssinador;
	}
    
	
	/**
	 * Windows certificate repository loaded by preparaOAssinador. The chooser lists it and
	 * assina(String) resolves the alias through it, so both need preparaOAssinador to have
	 * succeeded.
	 */
	IRepositorio repWin;
    public void inicializa() {
    	
    	// Shown first so the user sees feedback at once; a failed validation replaces it with the
    	// error window.
    	mostraJanelaProgresso("Localizando dispositivo de assinatura digital...");
		// Local mode skips validation because it has no Base64 payload or version to check.
		if (modoAssinador == ModoAssinador.REMOTO && !validaParametros())
			return;
    	
    	
		try {
			// Errors handled inside preparaOAssinador already show a window; these two checked
			// exceptions are only logged.
			preparaOAssinador();
		} catch (ExcecaoCarregandoKeyStore e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
    }

	private boolean validaParametros() {
		// Each failed check shows its own message window, and each call replaces the previous
		// frame. When several checks fail, only the last message stays on screen.
		boolean retorno = true;

		if (Util.isStringVazia(paramVersao)) {
			mostraJanelaComMensagem("Erro: O número da versão não foi recebido como parâmetro.", true);
			retorno = false;
		}
		
		// This chain also runs when the version was missing. An empty version then fails the
		// equality test too, so the outdated-version window replaces the first error.
		if (Util.isStringVazia(paramCodigoUnicoOperacao)) {
			mostraJanelaComMensagem("Erro: O código único da operação não foi recebido como parâmetro.", true);
			retorno = false;
		}else if (!"0.17".equals(paramVersao)) {
			mostraJanelaComMensagem("A versão do Tucujuris IC está desatualizada em seu sistema. <br>Baixe a nova versão em: http://instalador.example/ic/Instalador.exe", false, true, "http://instalador.example/ic/Instalador.exe");
			retorno = false;
		} else if (Util.isStringVazia(objetoASerAssinadoEmBase64)) {
			mostraJanelaComMensagem("Erro: O arquivo a ser assinado não foi recebido como parâmetro.", true);
			retorno = false;
		} else if (Util.isStringVazia(hashDoAssinador)) {
			mostraJanelaComMensagem("Erro: A hash do assinador não foi recebida como parâmetro.", true);
			retorno = false;
		}
		
		return retorno;
	}

	
    private void preparaOAssinador() throws ExcecaoCarregandoKeyStore, KeyStoreException {
    	try {
    		if(modoAssinador == ModoAssinador.REMOTO) {
    			// A null result is treated as a corrupted payload.
    			objetoASerAssinado = Util.deSerializaObjeto(objetoASerAssinadoEmBase64);
    			if(objetoASerAssinado == null) {
    				mostraJanelaComMensagem("Erro. O arquivo a ser assinado pode estar corrompido. Tente novamente.", true);
    				return;
    			}
    		}
			// Unsupported platforms surface as ExcecaoSistemaOperacionalNaoSuportado and end the
			// flow with a retry window.
			repWin = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
			// The PDF signer is built on the loaded repository and is reused for every document
			// signed in this session.
			assinador = new AssinadorPDF(repWin);
		} catch (ExcecaoSistemaOperacionalNaoSuportado e) {
			mostraJanelaComMensagem("Erro. Sistema Operacional não suportado. " + e.getMessage(), true);
			return;
		}catch (Exception e) {
			mostraJanelaComMensagem("Erro ao processar o arquivo a ser assinado. Tente novamente.", true);
			return;
		}

		// Reached only after the payload and the repository are ready.
		if(modoAssinador == ModoAssinador.REMOTO) {
			mostraJanelaParaSelecionarCertificado();
		}else {
			mostraJanelaParaAssinarArquivoLocal();
		}
    	
    	
    }
	
    /*
     * OPERAÇÕES VISUAIS DE CADA PASSO
     */
    
	private void mostraJanelaProgresso() {
		mostraJanelaProgresso(null);
	}
	
	private void mostraJanelaProgresso(String label) {
		escondeFrameAtual();

		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();
		JPanel panelBarraProgresso = new JPanel();

		// A null or empty label falls back to a generic wait text.
		JLabel labelSelecionarCertificado = new JLabel(label != null && !"".equals(label) ? label : "Aguarde...");
		panelLabel.add(labelSelecionarCertificado);

		JProgressBar barraDeProgresso = new JProgressBar();
		// Indeterminate because signing reports no progress count.
		barraDeProgresso.setIndeterminate(true);
		panelBarraProgresso.add(barraDeProgresso);

		frame.setLayout(new GridLayout(2, 1, 3, 3));

		frame.add(panelLabel);
		frame.add(panelBarraProgresso);

		configuraFramePrincipal();
	}

	
	private void mostraJanelaParaSelecionarCertificado() {
		escondeFrameAtual();

		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();
		JPanel panelCaixaSelecaoCertificado = new JPanel();
		JPanel panelBotoes = new JPanel();

		JLabel labelSelecionarCertificado = new JLabel("Selecione o certificado");
		panelLabel.add(labelSelecionarCertificado);

		Choice caixaSelecaoCertificado = new Choice();
		caixaSelecaoCertificado.setPreferredSize(new Dimension(350, 20));

		List<X509Certificado> certs = null;
		Map<String, X509Certificado> mapCertificados = new HashMap<String, X509Certificado>();
		try {
			// Each failure shows its own message window and returns; that window disposes the
			// frame built above before it is ever shown.
			certs = repWin.getTodosCertificados();
		} catch (ExcecaoCarregandoKeyStore e2) {
			e2.printStackTrace();
			mostraJanelaComMensagem("Erro! Nenhum certificado encontrado neste computador.", true);
			return;
		} catch (ExcecaoX509Repositorio e) {
			e.printStackTrace();
			mostraJanelaComMensagem("Erro ao localizar os certificados instalados neste computador.", true);
			return;
		}
		
		// Only end-entity certificates are offered. With an empty expected hash all of them are
		// listed, otherwise only those whose hash matches.
		for (X509Certificado cert : certs) {
			if (cert.isEntidadeFinal()) {
				if(Util.isStringVazia(hashDoAssinador) || hashDoAssinador.equals(cert.getHashCertificadoString())) {
					// Entries read as subject CN followed by the alias in parentheses. Two
					// certificates with the same CN and alias would share one map key, and the
					// later one wins.
					String titulo = cert.getAssuntoCN() + "(" + cert.getAlias() + ")";
					caixaSelecaoCertificado.addItem(titulo);
					mapCertificados.put(titulo, cert);
				}
			}
		}
		
		// An empty list usually means no token or card is connected, so the retry window lets the
		// user insert one and restart.
		if(mapCertificados != null && mapCertificados.size() == 0) {
			mostraJanelaComMensagem("Insira seu token ou cartão digital", true);
			return;
		}
			
		panelCaixaSelecaoCertificado.add(caixaSelecaoCertificado);

		JButton botaoConfirmar = new JButton("Confirmar");
		botaoConfirmar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The selected display text is mapped back to its certificate and only its
					// alias is passed on; assina(String) fetches the certificate again from the
					// repository.
					String itemSelecionado = caixaSelecaoCertificado.getSelectedItem();
					assina(mapCertificados.get(itemSelecionado).getAlias());
				} catch (ExcecaoAliasNaoEncontrado e1) {
					e1.printStackTrace();
					mostraJanelaComMensagem("Certificado inválido", true);
				} catch (ExcecaoCarregandoKeyStore e1) {
					e1.printStackTrace();
					mostraJanelaComMensagem("Erro ao ler o certificado", true);
				} catch (IOException e1) {
					e1.printStackTrace();
					mostraJanelaComMensagem("Erro ao ler o certificado", true);
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
					mostraJanelaComMensagem("Erro ao ler o certificado", true);
				}
				
			}
		});

		JButton botaoCancelar = new JButton("Cancelar");
		botaoCancelar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel is reported as AGUARDANDO with a message, and only in remote mode.
				if(modoAssinador == ModoAssinador.REMOTO)
					servlet.resposta(StatusResposta.AGUARDANDO, null,
						"Operação cancelada pelo usuário", paramCodigoUnicoOperacao);
				// Disposing the frame does not fire windowClosing, so the close listener from
				// getNovoFrame sends no second report.
				finaliza();
			}
		});

		panelBotoes.add(botaoConfirmar);
		panelBotoes.add(botaoCancelar);

		frame.setLayout(new GridLayout(3, 1, 3, 3));

		frame.add(panelLabel);
		frame.add(panelCaixaSelecaoCertificado);
		frame.add(panelBotoes);

		configuraFramePrincipal();
	}

	private void mostraJanelaParaAssinarArquivoLocal() {
		escondeFrameAtual();

		// Local mode: the user first picks a PDF, then goes on to the certificate chooser.
		frame = getNovoFrame("Assinar arquivo Local");

		JPanel panelLabel = new JPanel();
		JPanel panelCaixaSelecaoCertificado = new JPanel();
		JPanel panelBotoes = new JPanel();

		JLabel labelSelecionarCertificado = new JLabel("Selecione o arquivo a ser assinado");
		panelLabel.add(labelSelecionarCertificado);
		
		JLabel labelArquivo = new JLabel("Arquivo: ");
		
		JTextField inputCaminhoArquivo = new JTextField();
		inputCaminhoArquivo.setPreferredSize(new Dimension(400, 24));
		
		JButton botalSelecionarArquivo = new JButton("Selecionar");
		botalSelecionarArquivo.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser choose = new JFileChooser();
				choose.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// The second call wins, so the all-files option is not offered and only the PDF
				// filter below applies.
				choose.setAcceptAllFileFilterUsed(true);
				choose.setAcceptAllFileFilterUsed(false);
				choose.addChoosableFileFilter(new FileFilter() {
					
					@Override
					public String getDescription() {
						return "Documentos PDF (*.pdf)";
					}
					
					@Override
					public boolean accept(File f) {
		                // Allow only directories, or files with ".pdf" extension
		                if (f.isDirectory()) {
		                    return true;
		                }
		                // The match is case-insensitive, so REPORT.PDF is accepted; directories
		                // pass so the user can browse into them.
		                return f.getName().toLowerCase().endsWith(".pdf");
					}
				});
				int retorno = choose.showOpenDialog(frame);
				if(retorno == JFileChooser.APPROVE_OPTION) {
					File arquivo = choose.getSelectedFile();
					if(arquivo.exists()) {
						inputCaminhoArquivo.setText(arquivo.getAbsolutePath());
						// Stored as a File so assina(String) takes the file-to-file branch.
						objetoASerAssinado = arquivo;
						// Moves straight to certificate selection, which disposes this window.
						mostraJanelaParaSelecionarCertificado();
					}else {
						JOptionPane.showMessageDialog(frame,
							    "Arquivo inválido ou não existe!",
							    "Erro ao selecionar o arquivo",
							    JOptionPane.ERROR_MESSAGE);
					}
				}					
			}
		});
		panelCaixaSelecaoCertificado.add(labelArquivo);
		panelCaixaSelecaoCertificado.add(inputCaminhoArquivo);
		panelCaixaSelecaoCertificado.add(botalSelecionarArquivo);

		JButton botaoConfirmar = new JButton("Assinar");
		botaoConfirmar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		JButton botaoCancelar = new JButton("Cancelar");
		botaoCancelar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if(modoAssinador == ModoAssinador.REMOTO)
					servlet.resposta(StatusResposta.AGUARDANDO, null,
						"Operação cancelada pelo usuário", paramCodigoUnicoOperacao);
				finaliza();
			}
		});

		panelBotoes.add(botaoConfirmar);
		panelBotoes.add(botaoCancelar);

		frame.setLayout(new GridLayout(3, 1, 3, 3));

		frame.add(panelLabel);
		frame.add(panelCaixaSelecaoCertificado);
		frame.add(panelBotoes);

		configuraFramePrincipal();
	}
	
	
    /**
     * Plain-text form without a link.
     */
    private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente) {
    	mostraJanelaComMensagem(mensagem, mostraBotaoTentarNovamente, false, null);
	}
	
	private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente, boolean html, String link) {
		// The text passes through Util's UTF-8 conversion before display.
		mensagem = Util.converteStringParaUTF8(mensagem);
		if(html) {
			// The html wrapper lets Swing render markup such as br tags inside the label.
			mensagem = "<html><body>" + mensagem + "</body></html>";
		}
		escondeFrameAtual();

		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();

		JLabel labelSelecionarCertificado = null;
		// A link is used only for HTML messages; it becomes a HyperlinkLabel with its own hover
		// text.
		if(html && !Util.isStringVazia(link)) {
			try {
				labelSelecionarCertificado = new HyperlinkLabel(mensagem, "Clique para abrir a página", new URL(link));
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}else {
			labelSelecionarCertificado = new JLabel(mensagem);
		}
		panelLabel.add(labelSelecionarCertificado);

		// Two rows when a retry button is added, otherwise one.
		frame.setLayout(new GridLayout(mostraBotaoTentarNovamente ? 2 : 1, 1, 3, 3));

		frame.add(panelLabel);
		
		if (mostraBotaoTentarNovamente) {
			JPanel panelBotoes = new JPanel();
			
			JButton botaoVoltar = new JButton("Tentar Novamente");
			botaoVoltar.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Retry restarts the whole flow: validation, deserialization, store loading
					// and the chooser.
					inicializa();
				}
			});
			
			panelBotoes.add(botaoVoltar);
			frame.add(panelBotoes);
		}

		

		configuraFramePrincipal();
	}

    /*
     * UTILITÁRIOS
     */
    
    private void configuraFramePrincipal() {
		// pack must run before setLocationRelativeTo(null) so the computed size is used to center
		// the window on screen.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.setResizable(false);
	}
    
	@SuppressWarnings("unused")
	private void limpaOPainelPrincipal() {
		frame.removeAll();
		frame.repaint();
	}
	
	private void escondeFrameAtual() {
		// The frame is null on the very first screen, so nothing is disposed then. Disposing
		// rather than only hiding releases the old window's native resources.
		if(frame != null) {
			frame.setVisible(false);
			frame.dispose();
		}
	}

	private void finaliza() {
		// Unlike escondeFrameAtual, this has no null check. The frame is set by the first progress
		// window, which is shown before any path that reaches here.
		frame.setVisible(false);
		frame.dispose();
	}
    
	
	
	
	
	
	
    /*
     * 
     * ASSINANDO O DOCUMENTO
     */
    
	private AssinadorPDF assinador;

    private void assina(String alias) throws ExcecaoAliasNaoEncontrado, ExcecaoCarregandoKeyStore, IOException, ClassNotFoundException {
    	// Replaces the certificate chooser while signing runs; each later outcome replaces this
    	// window in turn.
    	mostraJanelaProgresso("Aguarde...");
    	Object arquivoAssinado = null;
    	try {
    		X509Certificado certificado = repWin.getCertificado(alias);
    		System.out.println("Data de validade do certificado: " + certificado.getDataTermino());
    		
    		// Example: a certificate that ended yesterday is before the current date and is
    		// rejected with a retry window.
    		if(certificado.getDataTermino().before(new Date())) {
    			mostraJanelaComMensagem("Seu certificado digital está vencido. Por favor, utilize um certificado válido.", true);
    			return;
    		}

    		String hashCartaoSelecionado = certificado.getHashCertificadoString();
    		// Remote mode requires the chosen certificate to be the one whose hash came with the
    		// request, even though the chooser already filtered by it.
    		if(modoAssinador == ModoAssinador.REMOTO && certificado != null && !hashCartaoSelecionado.equals(hashDoAssinador)) {
    			mostraJanelaComMensagem("Certificado não autorizado para assinar este documento!", true);
    			return;
    		}
    			
    			// Single document: the signed bytes become the reply.
    			if(objetoASerAssinado instanceof byte[]) {
    				byte[] arquivoBytes = (byte[]) objetoASerAssinado;
    				arquivoAssinado = assina(certificado, arquivoBytes);
    				
    			}else if(objetoASerAssinado instanceof  File) {
    				
    				// The file result is written next to the source and confirmed by its own
    				// dialog. arquivoAssinado stays null, so no servlet reply is sent below.
    				assina(certificado, (File) objetoASerAssinado);
    				
    				
				}else if(objetoASerAssinado instanceof  Map) {
    				Map mapa = (Map) objetoASerAssinado;
    				
    				@SuppressWarnings("rawtypes")
					Iterator it = mapa.entrySet().iterator();
    				while (it.hasNext()) {
    					@SuppressWarnings("rawtypes")
						Map.Entry pairs = (Map.Entry)it.next();
    					
	    				byte[] arquivoBytes = (byte[]) pairs.getValue();
	    				byte[] arquivoAssinadoParcial = assina(certificado, arquivoBytes);
	    				// A failure leaves earlier entries signed and later ones unsigned, and no
	    				// reply is sent. The error window was already shown by the byte-array
	    				// method.
	    				if (arquivoAssinadoParcial == null)
	    					return;
	    				
	    				pairs.setValue(arquivoAssinadoParcial);
    				}
    				
    				arquivoAssinado = mapa;
    			}else if(objetoASerAssinado instanceof  List) {
					List lista = (List) objetoASerAssinado;
					
					// Same in-place rule as the map. With three documents and a failure on the
					// second, the first is signed, the third is untouched and the method returns.
					for (int i = 0; i < lista.size(); i++) {
	    				byte[] arquivoBytes = (byte[]) lista.get(i);
	    				byte[] arquivoAssinadoParcial = assina(certificado, arquivoBytes);
	    				if (arquivoAssinadoParcial == null)
	    					return;
	    				lista.set(i, arquivoAssinadoParcial);
					}
					arquivoAssinado = lista;
				}else {
						mostraJanelaComMensagem("O tipo do objeto a ser assinado não é suportado.", true);
				}
    			
    			// Null when a File was signed or the type was unsupported.
    			if(arquivoAssinado != null) {
    				// The window is disposed before the reply, so the servlet receives FINALIZADO
    				// only after the UI has closed.
    				finaliza();
    				servlet.resposta(StatusResposta.FINALIZADO, arquivoAssinado, null, paramCodigoUnicoOperacao);
    			}
    			
    	}catch (Exception e) {
			// Remote callers get a FALHA report with the exception text and a modal dialog;
			// without a servlet, the retry window is shown.
			if (servlet != null) {
				servlet.resposta(StatusResposta.FALHA, null,
					e.getMessage(), paramCodigoUnicoOperacao);
				finaliza();
				JOptionPane.showMessageDialog(null,
					    "Erro ao assinar o arquivo.",
					    TITULO,
					    JOptionPane.ERROR_MESSAGE);
			} else
				mostraJanelaComMensagem("Erro ao assinar o arquivo. Tente novamente", true);
		}

    }

	
	private byte[] assina(X509Certificado certificado, byte[] arquivo) throws ExcecaoAliasNaoEncontrado, ExcecaoCarregandoKeyStore {
		// Certificates that are not end-entity return null without any message.
		if (certificado.isEntidadeFinal()) {
			int statusAssinatura = 0;
			try {

				try {
					// A PDF that already holds signatures gets a co-signature so the existing ones
					// are kept; otherwise a first signature is applied.
					if(isArquivoJaFoiAssinado(arquivo)) {
						statusAssinatura = assinador.coAssineMem(arquivo, paramRazao, paramLocal, paramContato, certificado, null, null);
					}else {
						statusAssinatura = assinador.assineMem(arquivo, paramRazao, paramLocal, paramContato, certificado, null, null);
					}
					// The signed bytes are read back from the signer after the sign call, so this
					// line must follow assineMem or coAssineMem.
					arquivo = assinador.getAssinaturaMem();
					
					
					Util.transformaArrayDeBytesEmArquivo(arquivo);

				} catch (Exception e) {
					mostraJanelaComMensagem("Erro ao assinar o arquivo. Tente novamente", true);
					e.printStackTrace();
					return null;
				}
				
				
				// The status code is only logged.
				System.out.println("Status da assinatura = " + statusAssinatura + "\t assinado por "
						+ certificado.getAssuntoCN());
				return arquivo;

			} catch (Exception e) {
				e.printStackTrace();
				mostraJanelaComMensagem("Erro ao assinar o arquivo. Tente novamente", true);
				return null;
			}
		}
		
		return null;
		
	}


	private boolean isArquivoJaFoiAssinado(byte[] arquivo) {
		
		try {
			// iText parses the bytes, and getSignatureNames lists the signature fields that hold a
			// signature.
			PdfReader reader = new PdfReader(arquivo);
			AcroFields af = reader.getAcroFields();
			ArrayList<String> names = af.getSignatureNames();
		
			if (names.size() <= 0) 
				return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
    private void assina(X509Certificado certificado, File arquivo) throws ExcecaoAliasNaoEncontrado, ExcecaoCarregandoKeyStore {
    	if (certificado.isEntidadeFinal()) {
    		try {
    			
    			

    			
    			// The output path is built from the input: C:\docs\contrato.pdf becomes
    			// C:\docs\contrato-assinado.pdf in the same folder. A name without an extension,
    			// such as notas, yields notas-assinado. with a trailing dot.
    			String extensao = FilenameUtils.getExtension(arquivo.getAbsolutePath());
    			String nome = FilenameUtils.getBaseName(arquivo.getAbsolutePath());
    			String caminho = FilenameUtils.getFullPathNoEndSeparator(arquivo.getAbsolutePath());
    			
    			// The metadata passes through Util's UTF-8 conversion on this path only; the
    			// in-memory path sends it unchanged.
    			int statusAssinatura = assinador.assineArquivo(arquivo.getAbsolutePath(), caminho + File.separator + nome + "-assinado." + extensao, 
    					Util.converteStringParaUTF8(paramRazao)
    					, Util.converteStringParaUTF8(paramLocal)
    					, Util.converteStringParaUTF8(paramContato)
    					, certificado,  null, null);
    			System.out.println("Status da assinatura = " + statusAssinatura + "\t assinado por " + certificado.getAssuntoCN());

    		} catch (Exception e) {
    			e.printStackTrace();
    			mostraJanelaComMensagem("Erro ao assinar o arquivo. Tente novamente", true);
    			return;
    		}
    		
    		// The success dialog is modal, so finaliza runs only after the user closes it.
    		JOptionPane.showMessageDialog(frame,
				    "Arquivo assinado com sucesso",
				    "Arquivo assinado",
				    JOptionPane.INFORMATION_MESSAGE);
    		finaliza();

    	}

	}

    
    private JFrame getNovoFrame(String titulo) {
    	JFrame novoFrame = new JFrame(titulo);
    	// Fires only when the user closes the window from its title bar. The report is AGUARDANDO
    	// with no message and is sent only when a servlet exists; DISPOSE_ON_CLOSE then disposes
    	// the frame.
    	novoFrame.addWindowListener(new WindowAdapter() {
    	    @Override
    	    public void windowClosing(WindowEvent e) {
    	    	if(servlet != null)
    	    		servlet.resposta(StatusResposta.AGUARDANDO, null,
    	    	    			null, paramCodigoUnicoOperacao);
    	    }
    	});
    	return novoFrame;
    }
    
}
