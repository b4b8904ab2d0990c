package br.jus.tjap.ic.scan;

import br.jus.tjap.ic.util.ProcessadorDeImagens;
import br.jus.tjap.ic.util.Util;

import eu.gnome.morena.Device;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.imgscalr.Scalr;

   /**
    * <h1>Janela principal para usuário acessar a ferramenta de scaner de documento</h1>
    *     Janela única, contém botões e funcionalidade de scanear documento, girar
    * imagem, cortar, ampliar, reduzir; mostra uma listagem com as imagens referente
    * ao documento; mostra uma visualização de cada imagem conforme é selecionada na
    * listagem; e gera o PDF referente a todas as imagens scaneadas.
    *
    */
   public class JanelaPrincipal {

	private JFrame frame;
	/**
	 * Tamanho padrão para todos os ícones
	 */
	private final Dimension TAMANHO_ICONE = new Dimension(96, 80);
	/**
	 * Tamanho inicial da janela
	 */
	private final int TAMANHO_JANELA_LARGURA = 640;
	/**
	 * Tamanho inicial da janela
	 */
	private final int TAMANHO_JANELA_ALTURA = 480;
	/**
	 * Título padrão da janela
	 */
	private final String TITULO_PADRAO = "TucujurisIC - Scanear documentos";
	/**
	 * Mensagem de status inicial
	 */
	private final String MENSAGEM_PADRAO_BARRA_STATUS = "Pronto";
	/**
	 * Ícone padrão em formato png
	 */
	private final String ICONE_PADRAO = "/img/tjap_icon_tic_on.png";
	/**
	 * Lista de imagens scaneadas e/ou inclusas
	 */
	private List<ImagemScaneada> imagens = new ArrayList<ImagemScaneada>();
	/**
	 * Chamada para classe que realiza todo o trabalho de scanear
	 */
	private final Scan scan = new Scan();
	/**
	 * Largura padrão da miniatura
	 */
	private final int THUMBNAIL_LARGURA = 100;
	/**
	 * Altura padrão da miniatura
	 */
	private final int THUMBNAIL_ALTURA = 75;
	/**
	 * Visualização maior teórica, não levando em conta o tamanho da janela
	 */
	private int VISUALIZACAO_LARGURA_ORIGINAL =  622;
	/**
	 * Visualização maior teórica, não levando em conta o tamanho da janela
	 */
	private int VISUALIZACAO_ALTURA_ORIGINAL = 874;
	/**
	 * Largura atual da visualização, alterada pelo zoom
	 */
	private int VISUALIZACAO_LARGURA =  622;
	/**
	 * Altura atual da visualização, alterada pelo zoom
	 */
	private int VISUALIZACAO_ALTURA = 874;
	/**
	 * Tamanho da barra de progresso exibida ao scanear
	 */
	private final int BARRA_PROGRESSO_LARGURA = 300;
	/**
	 * Altura da barra de progresso
	 */
	private final int BARRA_PROGRESSO_ALTURA = 50;
	/**
	 * Fator para ampliar e reduzir imagens
	 */
	private final float ZOOM_FATOR = 1.5f;
	/**
	 * Tipos de operações de Zoom
	 */
	private enum Zoom { IN, OUT };
	
	// definindo elementos da janela
	private JToolBar toolBar;
	private JButton botaoScanear;
	private JButton botaoEnviar;
	private JButton botaoGirar;
	private JButton botaoCortar;
	private JButton botaoZoomIn;
	private JButton botaoZoomOut;
	private JSplitPane splitPane;
	
	private JLabel statusBar;
	private final JLabelCustom imageView;
	private DefaultListModel<ImageIcon> model;
	private final JList<ImageIcon> imageList;
	private JDialog dlg;
	
	/**
	 * This index is kept in step with the list selection. Rotate, crop, zoom and delete all act on
	 * it.
	 */
	private int posicaoImagemAtual = 0;
	private BufferedImage imgPreview;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JanelaPrincipal window = new JanelaPrincipal();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Construtor da janela, instancia elementos da janela e invoca inicialização.
	 */
	public JanelaPrincipal() {
		imageView = new JLabelCustom();
		model = new DefaultListModel<ImageIcon>();
		imageList = new JList<ImageIcon>(model);
		initialize();
	}

	/** Lida com o motor da janela, crie os componentes iniciais e seus ouvintes
	 */
	private void initialize() {
		frame = new JFrame(TITULO_PADRAO);
		frame.setBounds(100, 100, TAMANHO_JANELA_LARGURA, TAMANHO_JANELA_ALTURA);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		URL url = getClass().getResource(ICONE_PADRAO);
		Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
		frame.setIconImage(iconeTitulo);

		frame.pack();
		
		toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		
		JPanel imageViewContainer = new JPanel(new GridBagLayout());
		imageViewContainer.add(imageView);

		imageList.setFixedCellHeight(170);
		imageList.setFixedCellWidth(110);
		imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultListCellRenderer renderer = (DefaultListCellRenderer)imageList.getCellRenderer();
		renderer.setHorizontalAlignment(JLabel.CENTER);
		
		//setando um listener custom para sincronizar toda vez que uma seleçaõ de item da listagem for feita
		ListSelectionListener listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				Object o = imageList.getSelectedValue();
				// getSelectedValue returns null while nothing is selected, for example right after
				// the model is cleared in montaPaginador. The instanceof test ignores that case.
				if (o instanceof ImageIcon) {
					posicaoImagemAtual = imageList.getSelectedIndex();
					montaPreview(posicaoImagemAtual);
				}
			}
		};
		imageList.addListSelectionListener(listener);
		imageList.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				//remove imagem ao apertar a tecla DEL
				if (e.getKeyCode() == KeyEvent.VK_DELETE && imageList.getSelectedIndex() >= 0) {
					int posicao = imageList.getSelectedIndex();
					imagens.remove(posicao);
					// If an image now occupies the removed slot, the same index stays selected,
					// which shows the image that followed the deleted one.
					if (imagens.size() -1 >= posicao) {
						posicaoImagemAtual = posicao;
					} else {
						posicaoImagemAtual = imagens.size() - 1;
					}
					// With no images left, rotate and zoom are disabled because they index into
					// imagens.
					if (imagens.size() == 0) {
						habilitaDesabilitaBotoesControleImagem(false);
					}
					// The list is rebuilt before the preview. montaPreview with an empty list only
					// clears the icon.
					montaPaginador();
					montaPreview(posicaoImagemAtual);
				}				
			}
			public void keyReleased(KeyEvent e) {
			}
			public void keyTyped(KeyEvent e) {
			}
		});

		// The thumbnail list scrolls only vertically, so its fixed 110-pixel cells never need a
		// horizontal bar.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(imageList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), new JScrollPane(imageViewContainer) );
		frame.getContentPane().add(splitPane, BorderLayout.CENTER);
		
		botaoScanear = new JButton("Scanear");
		botaoScanear.setFocusPainted(false);
		botaoScanear.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoScanear.setVerticalTextPosition(SwingConstants.BOTTOM);		

		botaoScanear.setHorizontalAlignment(SwingConstants.CENTER);
		botaoScanear.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/scanner.png")));
		
		botaoScanear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The scan only starts when at least one device is reported. Otherwise an error
				// dialog is shown and nothing else changes.
				if (scan.getDevices() != null && scan.getDevices().size() != 0) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							defineMensagemStatus("Obtendo imagem do Scanner...");
							mostraJanelaDeProgresso();
							new Task().execute();
						}
					});
				} else {
					JOptionPane.showMessageDialog(frame, "Nenhum Scanner localizado. Conecte o Scanner no computador.", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		botaoScanear.setPreferredSize(TAMANHO_ICONE);
		toolBar.add(botaoScanear);
		
		toolBar.addSeparator();
		
		botaoGirar = new JButton("Girar");
		botaoGirar.setFocusPainted(false);
		botaoGirar.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoGirar.setVerticalTextPosition(SwingConstants.BOTTOM);
		botaoGirar.setHorizontalAlignment(SwingConstants.CENTER);
		botaoGirar.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/girar.png")));
		botaoGirar.setPreferredSize(TAMANHO_ICONE);
		botaoGirar.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				rotacionaImagem(posicaoImagemAtual);
			}
		});
		toolBar.add(botaoGirar);
		
		botaoCortar = new JButton("Cortar");
		botaoCortar.setFocusPainted(false);
		botaoCortar.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoCortar.setVerticalTextPosition(SwingConstants.BOTTOM);
		botaoCortar.setHorizontalAlignment(SwingConstants.CENTER);
		botaoCortar.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/cortar.png")));
		botaoCortar.setPreferredSize(TAMANHO_ICONE);
		botaoCortar.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				recortaImagem();
			}
		});
		toolBar.add(botaoCortar);

		botaoZoomIn = new JButton("Ampliar");
		botaoZoomIn.setFocusPainted(false);
		botaoZoomIn.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoZoomIn.setVerticalTextPosition(SwingConstants.BOTTOM);

		botaoZoomIn.setHorizontalAlignment(SwingConstants.CENTER);
		botaoZoomIn.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/zoom_in.png")));
		botaoZoomIn.setPreferredSize(TAMANHO_ICONE);

		botaoZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoom(Zoom.IN);
			}			
		});
		toolBar.add(botaoZoomIn);
		
		botaoZoomOut = new JButton("Reduzir");
		botaoZoomOut.setFocusPainted(false);
		botaoZoomOut.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoZoomOut.setVerticalTextPosition(SwingConstants.BOTTOM);
		botaoZoomOut.setHorizontalAlignment(SwingConstants.CENTER);
		botaoZoomOut.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/zoom_out.png")));
		botaoZoomOut.setPreferredSize(TAMANHO_ICONE);
		botaoZoomOut.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				zoom(Zoom.OUT);
			}
		});
		toolBar.add(botaoZoomOut);
		
		// Image controls start disabled because there is no image yet. Crop is enabled only once a
		// rectangle is drawn.
		habilitaDesabilitaBotoesControleImagem(false);
		habilitaDesabilitaBotaoDeCorteDeImagem(false);

		botaoEnviar = new JButton("Enviar");
		botaoEnviar.setFocusPainted(false);
		botaoEnviar.setHorizontalTextPosition(SwingConstants.CENTER);
		botaoEnviar.setVerticalTextPosition(SwingConstants.BOTTOM);
		botaoEnviar.setIcon(new ImageIcon(JanelaPrincipal.class.getResource("/images/concluir.png")));
		botaoEnviar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				geraPdf();
			}
		});
		botaoEnviar.setPreferredSize(TAMANHO_ICONE);
		Component horizontalGlue = Box.createHorizontalGlue();

		toolBar.add(horizontalGlue);
		toolBar.add(botaoEnviar);

		statusBar = new JLabel();
		statusBar.setText(MENSAGEM_PADRAO_BARRA_STATUS);
		frame.getContentPane().add(statusBar, BorderLayout.SOUTH);

		configuraJanelaDeProgresso();
	}

	/**
	 * Adiciona uma imagem à pilha de imagens do documento e efetua demais operações para sincronizar
	 * a listagem de imagens, visualização da imagem, reseta o nível de zoom.
	 * 
	 * @param imagem
	 */
	private void adicionaImagem(ImagemScaneada imagem) {
		imagens.add(imagem);
		// A newly added image always becomes the current one.
		posicaoImagemAtual = imagens.size() - 1;
		// The zoom is reset so the new image is shown at the default preview size. Zoom limits
		// depend on each image's own height.
		resetaZoom();
		montaPaginador();
		montaPreview(posicaoImagemAtual);
	}

	/**
	 * Monta a listagem de imagens contida no documento para o usuário
	 */
	private void montaPaginador() {
		model.removeAllElements();
		for (ImagemScaneada img : imagens) {
			BufferedImage thumb = getThumbnail(img.getImagem());
			model.addElement(new ImageIcon(thumb));
		}
		if(imagens.size() > 0) {
			// Selecting the index also fires the selection listener, which rebuilds the preview
			// for that position.
			imageList.setSelectedIndex(posicaoImagemAtual);
		}
	}

	/**
	 * Trata de montar a visualização da imagem conforme a posição do paginador e aplicar o nível
	 * de zoom atual
	 * 
	 * @param posicao
	 */
	private void montaPreview(int posicao) {
		imageView.removeAll();
		limpaMarcacaoDeCorte();
		if (imagens.size() > 0) {
			// posicao must be a valid index whenever the list is not empty.
			imgPreview = getVisualizacao(imagens.get(posicao).getImagem());
			imageView.setBounds(0, 0, imgPreview.getWidth(), imgPreview.getHeight());
			imageView.setIcon(new ImageIcon(imgPreview));
			habilitaDesabilitaBotoesControleImagem(true);
		} else {
			imageView.setIcon(null);
		}
		posicaoImagemAtual = posicao;
	}

	/**
	 * Obtém os dados do retângulo cortepara gerar imagem cortada com base no zoom atual,
	 * atualiza a listagem e a visualização
	 */
	private void recortaImagem() {
		/*Usando fórmulas implícitas abaixo caso note-se algum erro repensar em todas escrever com parenteses*/
		int larguraReal = imagens.get(posicaoImagemAtual).getImagem().getWidth();
		int alturaReal = imagens.get(posicaoImagemAtual).getImagem().getHeight();
		// Preview coordinates are mapped back to image pixels by multiplying first and dividing
		// last. Example: an image 1244 wide, a preview 622 wide and x3 = 100 give 1244 * 100 / 622
		// = 200. Dividing first (100 / 622) would truncate to 0.
		int x = larguraReal * x3 / VISUALIZACAO_LARGURA;
		int y = alturaReal * y3 / VISUALIZACAO_ALTURA;
		int w = larguraReal * w3 / VISUALIZACAO_LARGURA;
		int h = alturaReal * h3 / VISUALIZACAO_ALTURA;

		// getSubimage throws if the mapped rectangle falls outside the image or has zero width or
		// height. The sub-image shares its pixel data with the image it was cut from.
		Rectangle corte = new Rectangle(x, y, w, h).intersection(new Rectangle(0, 0, larguraReal, alturaReal));
		if (corte.isEmpty()) {
			return;
		}
		BufferedImage subim = imagens.get(posicaoImagemAtual).getImagem().getSubimage(corte.x, corte.y, corte.width, corte.height);
		imagens.get(posicaoImagemAtual).setImagem(subim);
		// The zoom is reset before the preview is rebuilt so the cropped image starts at the
		// default size. The stored rectangle is cleared last, after it has been used.
		resetaZoom();
		montaPreview(posicaoImagemAtual);
		montaPaginador();
		limpaMarcacaoDeCorte();
	}
	
	/**
	 * Remove retângulo de corte definido pelo usuário
	 */
	private void limpaMarcacaoDeCorte() {
		if (rectangles != null && rectangles.size() > 0) {
			rectangles.removeAllElements();
		}
		habilitaDesabilitaBotaoDeCorteDeImagem(false);
	}

	/**
	 * Rotaciona a imagem em 90º graus sentido horário e atualiza listagem e visualização
	 * 
	 * @param posicao
	 */
	private void rotacionaImagem(int posicao) {
		BufferedImage img = imagens.get(posicao).getImagem();
		// The image is rotated 90 degrees clockwise. The preview keeps the current zoom.
		img = Scalr.rotate(img, Scalr.Rotation.CW_90, null);
		imagens.get(posicao).setImagem(img);
		montaPaginador();
		montaPreview(posicao);
	}

	/**
	 * Ampliar ou reduzir imagem conforme o enum informado através da apresentação
	 * 
	 * @param zoom
	 */
	private void zoom(Zoom zoom) {
		if (zoom == Zoom.IN && !isLimiteZoomIn()) {
			// The int casts truncate, so zooming in and out are not exact inverses. Example: 874
			// out gives 582, and 582 in gives 873. Only resetaZoom restores the exact default.
			VISUALIZACAO_ALTURA = (int) (VISUALIZACAO_ALTURA * ZOOM_FATOR);
			VISUALIZACAO_LARGURA = (int) (VISUALIZACAO_LARGURA * ZOOM_FATOR);
			montaPreview(posicaoImagemAtual);
		} else if (zoom == Zoom.OUT && !isLimiteZoomOut()) {
			VISUALIZACAO_ALTURA = (int) (VISUALIZACAO_ALTURA / ZOOM_FATOR);
			VISUALIZACAO_LARGURA = (int) (VISUALIZACAO_LARGURA / ZOOM_FATOR);
			montaPreview(posicaoImagemAtual);
		}
		// Both buttons are re-evaluated after every change so each one reflects the new size.
		// These checks read imagens.get(posicaoImagemAtual) and need at least one image.
		habilitaDesabilitaBotaoZoomIn(!isLimiteZoomIn());
		habilitaDesabilitaBotaoZoomOut(!isLimiteZoomOut());
	}
	
	/**
	 * Verifica se aplicando o zoom atual (ampliar) a imagem não ficará maior que o permitido
	 * 
	 * @return entre true ou false para o limite da ampliação
	 */
	private boolean isLimiteZoomIn() {
		int limiteZoomInAltura = 0;
		if(imagens.get(posicaoImagemAtual).getImagem().getHeight() >= VISUALIZACAO_ALTURA_ORIGINAL) {
			// For images at least as tall as the default preview, zooming in stops at 874 * 1.5^3
			// = 2949. That takes three steps: 874, 1311, 1966, 2949. For smaller images the limit
			// is height * 2.25. Example: height 400 gives a limit of 900, reached after one step
			// to 1311.
			limiteZoomInAltura = (int) (VISUALIZACAO_ALTURA_ORIGINAL * ZOOM_FATOR * ZOOM_FATOR * ZOOM_FATOR );
		} else {
			limiteZoomInAltura = (int) (imagens.get(posicaoImagemAtual).getImagem().getHeight() * ZOOM_FATOR * ZOOM_FATOR);
		}
		return VISUALIZACAO_ALTURA >= limiteZoomInAltura;
	}
	
	/**
	 * Verifica se aplicando o zoom atual (reduzir) a imagem não ficará menor que o permitido
	 * 
	 * @return entre true ou false para o limite da redução
	 */
	private boolean isLimiteZoomOut() {
		int limiteZoomOutAltura = 0;
		if (imagens.get(posicaoImagemAtual).getImagem().getHeight() >= VISUALIZACAO_ALTURA_ORIGINAL) {
			// For tall images, zooming out stops at 874 / 3.375 = 258 after three steps: 874, 582,
			// 388, 258.
			limiteZoomOutAltura = (int) (VISUALIZACAO_ALTURA_ORIGINAL / ZOOM_FATOR / ZOOM_FATOR / ZOOM_FATOR);
		} else {
			limiteZoomOutAltura = (int) (imagens.get(posicaoImagemAtual).getImagem().getHeight() / ZOOM_FATOR / ZOOM_FATOR);
		}
		return VISUALIZACAO_ALTURA <= limiteZoomOutAltura;
	}
	
	/**
	 * Restaura as medidas de visualização ao padrão original
	 */
	private void resetaZoom() {
		// The VISUALIZACAO fields are changed by zoom despite their constant-style names. This
		// restores them to the default.
		VISUALIZACAO_ALTURA = VISUALIZACAO_ALTURA_ORIGINAL;
		VISUALIZACAO_LARGURA = VISUALIZACAO_LARGURA_ORIGINAL;
	}

	/**
	 * Gera uma imagem em tamanho pequeno a partir da imagem original
	 * 
	 * @param imagem
	 * @return imagem redimensionada com base nos tamanhos já definidos às variáveis
	 */
	private BufferedImage getThumbnail(BufferedImage imagem) {
		return ProcessadorDeImagens.geraThumbnail(imagem, THUMBNAIL_LARGURA, THUMBNAIL_ALTURA);
	}

	/**
	 * Gera uma imagem em tamanho grande a partir da imagem original
	 * 
	 * @param imagem
	 * @return imagem redimensionada com base nos tamanhos já definidos às variáveis
	 */
	private BufferedImage getVisualizacao(BufferedImage imagem) {
		return JanelaPrincipal.redimensionaImagem(imagem, VISUALIZACAO_LARGURA, VISUALIZACAO_ALTURA);
	}

	/** Redimensiona a imagem para o tamanho A4 (21cm x 29.7cm) em pixel com base no DPI passado como parâmetro
	 * 
	 * @param imagem
	 * @param dpi
	 * @return a imagem redimensionada
	 */
	public static BufferedImage redimensionaImagemScaneadaParaTamanhoA4(BufferedImage imagem, int dpi) {
		return	redimensionaImagemDeCentimetroParaPixel(imagem, 21, 29.7, dpi);
	}

	/**
	 * Converte as medidas de largura e altura de centímetro para pixel com base no dpi e
	 * redimensiona a imagem
	 * 
	 * @param imagem
	 * @param larguraEmCentimetros
	 * @param alturaEmCentimetros
	 * @param dpi
	 * @return a imagem redimensionada
	 */
	public static BufferedImage redimensionaImagemDeCentimetroParaPixel(BufferedImage imagem, double larguraEmCentimetros,
			double alturaEmCentimetros, int dpi) {
		// The (int) cast truncates fractional pixels.
		int larguraEmPixel = (int) Util.converteCentimetrosEmPixels(larguraEmCentimetros, dpi);
		int alturaEmPixel = (int) Util.converteCentimetrosEmPixels(alturaEmCentimetros, dpi);
		return redimensionaImagem(imagem, larguraEmPixel, alturaEmPixel);
	}

	/** Redimensiona uma imagem para a largura e altura especificadas.
	 * 
	 * @param image
	 * @param width
	 * @param height
	 * @return um objeto BufferedImage redimensionado
	 */
	public static BufferedImage redimensionaImagem(BufferedImage image, int width, int height) {
		return ProcessadorDeImagens.redimensionar(image, width, height);
	}

	/** Solicita à classe que gera PDF a partir das imagens para gerá-lo.
	 * 
	 * @return um array de bytes contendo um arquivo PDF se <code>imagens != null && imagens.size() > 0</code>, <code>null</code> caso contrário
	 */
	private byte[] geraPdf() {
		byte[] pdf = null;
		// An empty or null list yields null instead of a PDF.
		if (imagens != null && imagens.size() > 0) {
			PdfScan pdfScan = new PdfScan(imagens);
			pdf = pdfScan.geraPdf();
		}
		return pdf;
	}

	/** Exibe uma mensagem de status na parte inferior da janela.
	 * 
	 * @param mensagem
	 */
	private void defineMensagemStatus(String mensagem) {
		statusBar.setText(mensagem);
	}

	/** Configura os componentes iniciais da janela de progresso.
	 */
	private void configuraJanelaDeProgresso() {
		dlg = new JDialog(frame);
		// The dialog has no title bar. It is owned by frame so it can be centred over the window.
		dlg.setUndecorated(true);
		dlg.setSize(BARRA_PROGRESSO_LARGURA, BARRA_PROGRESSO_ALTURA);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		panel.setSize(BARRA_PROGRESSO_LARGURA, BARRA_PROGRESSO_ALTURA);

		JProgressBar dpb = new JProgressBar(JProgressBar.HORIZONTAL);
		// The indeterminate bar only shows activity, because the scan reports no progress.
		dpb.setIndeterminate(true);
		dpb.setSize(BARRA_PROGRESSO_LARGURA, BARRA_PROGRESSO_ALTURA);
		
		panel.add(dpb);

		dlg.setContentPane(panel);
		dlg.pack();

		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/** Habilita ou desabilita botões
	 *
	 * @param habilita
	 */
	private void habilitaDesabilitaBotoes(boolean habilita) {
		botaoEnviar.setEnabled(habilita);
		botaoScanear.setEnabled(habilita);
		habilitaDesabilitaBotoesControleImagem(habilita && !imagens.isEmpty());
	}

	/** Habilita ou desabilita botões de contrôle de imagens
	 * 
	 * @param habilita
	 */
	private void habilitaDesabilitaBotoesControleImagem(boolean habilita) {
		botaoGirar.setEnabled(habilita);
		botaoZoomIn.setEnabled(habilita);
		botaoZoomOut.setEnabled(habilita);
	}

	/** Habilita ou desabilita o botão de contrôle do zoom para ampliar imagens
	 * 
	 * @param habilita
	 */
	private void habilitaDesabilitaBotaoZoomIn(boolean habilita) {
		botaoZoomIn.setEnabled(habilita);
	}

	/** Habilita ou desabilita o botão de contrôle do zoom para reduzir imagens
	 * 
	 * @param habilita
	 */
	private void habilitaDesabilitaBotaoZoomOut(boolean habilita) {
		botaoZoomOut.setEnabled(habilita);
	}
	
	/** Habilita ou desabilita o botão de corte para cortar uma imagem, operação defeinida
	 * pelo retângulo definido pelo usuário, arrastando o mouse na área da visualização da imagem
	 * 
	 * @param habilita
	 */
	private void habilitaDesabilitaBotaoDeCorteDeImagem(boolean habilita) {
		botaoCortar.setEnabled(habilita);
	}

	/** Habilita botões
	 */
	private void habilitaBotoes() {
		habilitaDesabilitaBotoes(true);
	}

	/** Desabilita os botões.
	 */
	private void desabilitaBotoes() {
		habilitaDesabilitaBotoes(false);
	}

	/** Torna <code>dlg</code> visível
	 */
	private void mostraJanelaDeProgresso() {
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		dlg.setLocationRelativeTo(frame);
		dlg.setVisible(true);
		// All buttons are disabled while the dialog is visible, so no second scan or edit can
		// start during a scan.
		desabilitaBotoes();
	}

	/** Oculta <code>dlg</code>
	 */
	private void escondeJanelaDeProgresso() {
		dlg.setVisible(false);
		frame.setCursor(null);
		habilitaBotoes();
	}

	/** Classe interna responsável pelo processamento assíncrono de chamadas ao scanner. 
	 */
	class Task extends SwingWorker<Void, Void> {
		/**
		 * Método executado em segundo plano.
		 */
		public Void doInBackground() {
			Device device = null;
			scan.getDevices();
			// The image is requested at 200 dpi.
			BufferedImage imagem = scan.scan(200);
			if (imagem == null) {
				throw new IllegalStateException("Nenhuma imagem obtida do Scanner.");
			}
			final ImagemScaneada imagemScaneada = new ImagemScaneada();
			imagemScaneada.setImagem(imagem);
			// altura and largura record the size of the scan as received, before any crop or
			// rotation.
			imagemScaneada.setAltura(imagem.getHeight());
			imagemScaneada.setLargura(imagem.getWidth());
			imagem = JanelaPrincipal.redimensionaImagemScaneadaParaTamanhoA4(imagem, 200);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					adicionaImagem(imagemScaneada);
				}
			});
			return null;
		}

		/**
		 * Método executado no final de <code>doInBackground()</code>
		 */
		public void done() {
			// done runs after doInBackground finishes, whether it returned or threw, so the dialog
			// is always hidden and the buttons re-enabled, except Girar, Ampliar and Reduzir with no pages.
			defineMensagemStatus(MENSAGEM_PADRAO_BARRA_STATUS);
			escondeJanelaDeProgresso();
			try {
				get();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, "Não foi possível obter a imagem do Scanner.", "Erro", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * x1 and y1 hold the press point. x2 and y2 hold the current drag or release point. All four
	 * are zeroed after each release.
	 */
	private int x1;
	private int x2;
	private int y1;
	private int y2;
	private int x3;
	private int y3;
	private int w3;
	private int h3;
	/**
	 * Finished crop rectangles, in preview coordinates. paint keeps at most one.
	 */
	private final Vector<Rectangle> rectangles = new Vector<Rectangle>();
	
	/**
	 * The preview label. It lets the user drag a crop rectangle over the image and paints it as a
	 * dashed blue outline.
	 */
	class JLabelCustom extends JLabel implements MouseListener, MouseMotionListener {
		private static final long serialVersionUID = 3863194951696582671L;
		public JLabelCustom() {
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
		}
		private boolean isNewRect = true;
		
		@Override
		public void mouseClicked(MouseEvent event) {
			// A click without a drag still goes through mouseReleased and stores a 0x0 rectangle.
			// Disabling the button here keeps that empty rectangle from being used for a crop.
			repaint();
			habilitaDesabilitaBotaoDeCorteDeImagem(false);
		}

		@Override
		public void mousePressed(MouseEvent event) {
			x1 = event.getX();
			y1 = event.getY();
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			x2 = event.getX();
			y2 = event.getY();
			Rectangle rectangle = getRectangleFromPoints();
			rectangles.add(rectangle);
			habilitaDesabilitaBotaoDeCorteDeImagem(true);
			// The drag points are zeroed and isNewRect is set, so paint stops drawing the
			// in-progress outline. Only the stored rectangle remains visible.
			x1 = y1 = x2 = y2 = 0;
			isNewRect = true;
			repaint();
		}
		
		private Rectangle getRectangleFromPoints() {
			int width = x1 - x2;
			int height = y1 - y2;
			// This normalises a drag in any direction into a positive-size rectangle. Example: a
			// press at (50,40) and a release at (10,90) give x=10, y=40, w=40, h=50.
			Rectangle rectangle = new Rectangle(width < 0 ? x1 : x2, height < 0 ? y1 : y2, Math.abs(width), Math.abs(height));
			return rectangle;
		}

		@Override
		public void mouseEntered(MouseEvent event) {
			repaint();
		}

		@Override
		public void mouseExited(MouseEvent event) {
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent event) {
			x2 = event.getX();
			y2 = event.getY();
			// isNewRect is false only between the first drag event and the release, and only then
			// is the in-progress outline drawn.
			isNewRect = false;
			repaint();
		}
		
		private boolean isClipInsideImage(Rectangle r) {
			double larguraVisualizacao = VISUALIZACAO_LARGURA;
			double alturaVisualizacao = VISUALIZACAO_ALTURA;
			double larguraRetangulo = r.getWidth();
			double alturaRetangulo = r.getHeight();
			double xRetangulo = r.getX();
			double yRetangulo = r.getY();
			if (larguraRetangulo + xRetangulo <= larguraVisualizacao - xRetangulo &&
					alturaRetangulo + yRetangulo <= alturaVisualizacao - yRetangulo) {
				return true;
			}
			return false;
		}

		@Override
		public void mouseMoved(MouseEvent event) {
			repaint();
		}
		
		public void paint(Graphics g) {
	        super.paint(g);
	        Graphics2D g2 = (Graphics2D)g;
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			float[] padraoTracejado = {10.0f};
			BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, padraoTracejado, 0.0f);
			g2.setStroke(dashed);
			g2.setColor(Color.blue);
			Rectangle newRectangle = getRectangleFromPoints();
			if (!isNewRect) {
				g2.drawRect(newRectangle.x, newRectangle.y, newRectangle.width, newRectangle.height);
			}

			// At most one finished rectangle is kept. When a new drag adds a second one, the older
			// one is dropped on the next paint.
			if (rectangles.size() == 2) {
				rectangles.removeElementAt(0);
			}
			
			for (Rectangle rectangle : rectangles) {
				g2.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
				// x3, y3, w3 and h3 are only updated here, during painting, from the last stored
				// rectangle. recortaImagem reads them, so they hold the crop in preview
				// coordinates at the zoom that was current when the rectangle was drawn.
				x3 = rectangle.x;
				y3 = rectangle.y;
				w3 = rectangle.width;
				h3 = rectangle.height;
			}
	    }
	}
}
