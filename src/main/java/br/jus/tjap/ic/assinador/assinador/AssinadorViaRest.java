/*
 * Drives one signing request through a sequence of Swing windows and records the outcome in a
 * shared response entry. inicializa validates the request, loads the Windows certificate store and
 * builds the PDF signer, then shows a certificate chooser. Its Confirmar button leads to assina,
 * which checks the certificate, signs or co-signs each file and stores the signed files. Each
 * window disposes of the previous one through escondeFrameAtual, so frame holds the one on screen.
 * Errors, cancellation and results are written into the Resposta stored under identificador in the
 * application's response queue.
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
import br.jus.tjap.ic.Application;
import br.jus.tjap.ic.server.rest.modelo.Arquivo;
import br.jus.tjap.ic.server.rest.modelo.RequisicaoAssinatura;
import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;
import br.jus.tjap.ic.util.Base64Utils;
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
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.bouncycastle.util.encoders.Base64;

public class AssinadorViaRest {
	
	private final String TITULO = "TJAP - Assinador Digital";
	   
	/**
	 * The window on screen; each new window disposes of the one held here and replaces it.
	 */
	private JFrame frame;
	
	/**
	 * Windows certificate store loaded in preparaOAssinador; the chooser lists its certificates
	 * and assina looks them up in it by alias.
	 */
	private IRepositorio repWin;
	
	/**
	 * Signer built over repWin in preparaOAssinador and reused for every file of the request.
	 */
	private AssinadorPDF assinador;
	
	private RequisicaoAssinatura requisicao;
	
	/**
	 * Key of this request's Resposta in the application's response queue; every status update goes
	 * through it.
	 */
	private String identificador;
	
	public AssinadorViaRest(RequisicaoAssinatura requisicao, String identificador){
		this.requisicao = requisicao;
		this.identificador = identificador;
	}
		
	/**
	 * Entry point, also rerun by the Tentar Novamente button. It stops once validation has
	 * recorded an error, otherwise loads the store and opens the chooser; key store exceptions are
	 * only printed, leaving the response status as it was.
	 */
	public void inicializa(){
		if(!validaParametros()){
			return;
		}
		
		try {
			preparaOAssinador();
		} catch (ExcecaoCarregandoKeyStore e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks run in order: the request object is valid, its version equals the one fixed string,
	 * and it carries at least one file. The first failure records an ERRO message and skips the
	 * later checks.
	 */
	private boolean validaParametros() {
		boolean retorno = true;
		
		if(!requisicao.isObjetoValido()){
			defineRespostaRequisicao(StatusHTTP.ERRO, "Erro: Parâmetros de assinatura não recebidos corretamente.");
			retorno = false;
		}else if(!"0.17".equals(requisicao.getVersao())){
			defineRespostaRequisicao(StatusHTTP.ERRO, "A versão do Tucujuris IC está desatualizada em seu sistema. " +
									"Baixe a nova versão " +
									"clicando <a href='http://instalador.example/tucujurisIC/TucujurisIC-Instalador.exe'>aqui</a>");
			retorno = false;
		} else if(Util.isListaVazia(requisicao.getArquivos())){
			defineRespostaRequisicao(StatusHTTP.ERRO, "Erro: O arquivo a ser assinado não foi recebido como parâmetro.");
			retorno = false;
		}
		
		return retorno;
	}
	
	/**
	 * An unsupported OS or any other load error is written into the response, and no window is
	 * shown.
	 */
	private void preparaOAssinador() throws ExcecaoCarregandoKeyStore, KeyStoreException{
	    try {
			repWin = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
			assinador = new AssinadorPDF(repWin);
		} catch (ExcecaoSistemaOperacionalNaoSuportado e) {
			defineRespostaRequisicao(StatusHTTP.ERRO, "Erro. Sistema Operacional não suportado.");
			return;
		}catch(Exception e){
			defineRespostaRequisicao(StatusHTTP.ERRO,"Erro ao processar sua requisição. Tente novamente. Causa: " + e.getMessage());
			return;
		}
		
		mostraJanelaParaSelecionarCertificado();
	}
	
	/**
	 * Fills a combo with the store's end-entity certificates, each labelled as subject CN with the
	 * alias in parentheses. Each label is mapped back to its certificate so that the Confirmar
	 * button can find it.
	 */
	private void mostraJanelaParaSelecionarCertificado(){
		escondeFrameAtual();
		
		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();
		JPanel panelCaixaSelecaoCertificado = new JPanel();
		JPanel panelBotoes = new JPanel();

		JLabel labelSelecionarCertificado = new JLabel("Selecione o certificado");
		panelLabel.add(labelSelecionarCertificado);

		final Choice caixaSelecaoCertificado = new Choice();
		caixaSelecaoCertificado.setPreferredSize(new Dimension(350, 20));
		
		List<X509Certificado> certs = null;
		Map<String, X509Certificado> mapCertificados = new HashMap<String, X509Certificado>();
		try {
			certs = repWin.getTodosCertificados();
		} catch (ExcecaoCarregandoKeyStore e) {
			e.printStackTrace();
			mostraJanelaComMensagem("Erro! Nenhum certificado encontrado neste computador.", true);
			return;
		} catch (ExcecaoX509Repositorio e) {
			e.printStackTrace();
			mostraJanelaComMensagem("Erro ao localizar os certificados instalados neste computador.", true);
			return;
		}
		// When the request names an exclusive signer, only the certificate whose hash string
		// equals the request's hash is listed; otherwise every end-entity certificate is. Two
		// certificates with the same label both appear in the combo, but the map keeps only the
		// later one.
		for(X509Certificado cert : certs) {
			if(cert.isEntidadeFinal() && (!requisicao.isAssinanteExclusivo() 
					|| requisicao.getHashCertificado().equals(cert.getHashCertificadoString()))){
				String titulo = cert.getAssuntoCN() + "("+cert.getAlias()+")";
				caixaSelecaoCertificado.addItem(titulo);
				mapCertificados.put(titulo, cert);
			}
		}
		
		if(mapCertificados != null ){
			// An empty list gets a different message depending on whether an exclusive signer was
			// required; both offer a retry instead of the chooser.
			if(requisicao.isAssinanteExclusivo() && mapCertificados.size() == 0){
				mostraJanelaComMensagem("O token autorizado a assinar este(s) documento(s) não está presente neste computador.", true);
				return;
			}else if(mapCertificados.size() == 0) {
				mostraJanelaComMensagem("Insira seu token ou cartão digital", true);
				return;
			}
		}

		panelCaixaSelecaoCertificado.add(caixaSelecaoCertificado);

		JButton botaoConfirmar = new JButton("Confirmar");
		botaoConfirmar.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {

				try {
					// The selected item is the label text, which is the map key built above.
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
		// Cancelling goes through finaliza, which marks the response as cancelled unless it is
		// already FINALIZADO.
		botaoCancelar.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
		    	finaliza();
		    }
		});

		panelBotoes.add(botaoConfirmar);
		panelBotoes.add(botaoCancelar);

		// Three rows: label, combo, buttons.
		frame.setLayout(new GridLayout(3, 1, 3, 3));

		frame.add(panelLabel);
		frame.add(panelCaixaSelecaoCertificado);
		frame.add(panelBotoes);
		
		configuraFramePrincipal();
		
	}

	private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente){
		mostraJanelaComMensagem(mensagem, mostraBotaoTentarNovamente, false, null);
	}
	
	/**
	 * Replaces the current window with a message and, optionally, a Tentar Novamente button that
	 * restarts the whole flow from inicializa. The message is converted with
	 * Util.converteStringParaUTF8 first; with html set it is wrapped in html and body tags, which
	 * JLabel renders as HTML.
	 */
	private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente, boolean html, String link){
		mensagem = Util.converteStringParaUTF8(mensagem);
		if(html){
			mensagem = "<html><body>" + mensagem + "</body></html>";
		}
		escondeFrameAtual();
		
		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();
 
		JLabel labelSelecionarCertificado = null;
		// A hyperlink label is built only in HTML mode with a non-empty link; a malformed URL is
		// only printed.
		if(html && !Util.isStringVazia(link)){
		    try {
				labelSelecionarCertificado = new HyperlinkLabel(mensagem,"Clique para abrir a página",new URL(link));
	 		} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		    
		}else{
			labelSelecionarCertificado = new JLabel(mensagem);
		}
		panelLabel.add(labelSelecionarCertificado);
		
		// One row for the message, two when the retry button is added.
		frame.setLayout(new GridLayout(mostraBotaoTentarNovamente ? 2: 1, 1, 3, 3));
		
		frame.add(panelLabel);
		
		if(mostraBotaoTentarNovamente){
			JPanel panelBotoes = new JPanel();
			
			JButton botaoVoltar = new JButton("Tentar Novamente");
			botaoVoltar.addActionListener(new ActionListener() {

			    @Override
			    public void actionPerformed(ActionEvent e) {
			    	inicializa();
			    }
			});
			
			panelBotoes.add(botaoVoltar);
			
			frame.add(panelBotoes);
		}
		
		configuraFramePrincipal();
	}
	
	/**
	 * Indeterminate progress window shown while signing; a null or empty label falls back to
	 * Aguarde...
	 */
	private void mostraJanelaProgresso(String label){
		escondeFrameAtual();
		
		frame = getNovoFrame(TITULO);

		JPanel panelLabel = new JPanel();
		JPanel panelBarraProgresso = new JPanel();

		JLabel labelSelecionarCertificado = new JLabel(label != null && !"".equals(label) ? label : "Aguarde...");
		panelLabel.add(labelSelecionarCertificado);

		JProgressBar barraDeProgresso = new JProgressBar();
		barraDeProgresso.setIndeterminate(true);
		panelBarraProgresso.add(barraDeProgresso);
		
		frame.setLayout(new GridLayout(2, 1, 3, 3));

		frame.add(panelLabel);
		frame.add(panelBarraProgresso);
		
		configuraFramePrincipal();
		
	}

	/**
	 * Every window closes through finaliza, so closing any of them from the title bar counts as a
	 * cancel unless the response is already FINALIZADO.
	 */
	private JFrame getNovoFrame(String titulo){
		JFrame novoFrame = new JFrame(titulo);
		
		novoFrame.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		        finaliza();
		    }
		});
		
		return novoFrame;
	}
	
	/**
	 * Must run after the components are added: pack sizes the window from them, and centering
	 * relative to null places it in the middle of the screen.
	 */
	private void configuraFramePrincipal(){
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.setResizable(false);
	}
	
	private void limpaOPainelPrincipal(){
		//sempre ao chamar um novo frame, o faz sob um novo objeto,
		//então nao há a necessidade de reservar o painel principal 
		//apenas para limpar seus componentes
		frame.removeAll();
		frame.repaint();
	}
	
	/**
	 * Disposes of the current window without touching the response, unlike finaliza.
	 */
	private void escondeFrameAtual(){
		if(frame != null){
			frame.setVisible(false);
			frame.dispose();
		}
	}

	/**
	 * Closes the window and turns any unfinished response into an ERRO cancellation. The success
	 * path sets FINALIZADO before calling this, so that status survives.
	 */
	private void finaliza() {
		if(frame != null){
			frame.setVisible(false);
			frame.dispose();
		}
		
		if(getRespostaRequisicao() != null && getRespostaRequisicao().getStatus() != StatusHTTP.FINALIZADO){
			defineRespostaRequisicao(StatusHTTP.ERRO, "Operação cancelada pelo usuário.");
		}
	}

	/**
	 * Runs on a Confirmar click. It looks the certificate up by alias and rejects it if its end
	 * date is before now. For an exclusive signer it also rejects a hash that differs from the
	 * requested one. Both rejections offer a retry, and any exception reaching this method is
	 * stored as ERRO with its message.
	 */
	private void assina( final String alias) throws ExcecaoAliasNaoEncontrado, ExcecaoCarregandoKeyStore, IOException, ClassNotFoundException {
		
		mostraJanelaProgresso("Aguarde...");
		
		try {
			
			X509Certificado certificado = repWin.getCertificado(alias);
			
			System.out.println("Data de validade do certificado: " + certificado.getDataTermino());
			if(certificado.getDataTermino().before(new Date())){
				mostraJanelaComMensagem("Seu certificado digital está vencido. Por favor, utilize um certificado válido.", true);
				return;
			}
			
			String hashCartaoSelecionado = certificado.getHashCertificadoString();
			
			if(requisicao.isAssinanteExclusivo() && certificado != null 
						&& !(hashCartaoSelecionado).equals(requisicao.getHashCertificado())){
				mostraJanelaComMensagem("Certificado não autorizado para assinar este(s) documento(s)!", true);
				return;
			}
			
			assina(certificado, hashCartaoSelecionado);
		}catch (Exception e) {
			defineRespostaRequisicao(StatusHTTP.ERRO, e.getMessage());			
			escondeFrameAtual();
		}
		}
	
	/**
	 * For each file: decode Base64, write a temp file, sign into the same path plus "_assinado"
	 * (e.g. "x" becomes "x_assinado"), read it back, delete both files, and re-encode. The
	 * signed content goes into new Arquivo objects, so the request keeps the originals for a retry.
	 */
	private void assina(X509Certificado certificado, String hashCartaoSelecionado)  throws ExcecaoAliasNaoEncontrado, 
																							ExcecaoCarregandoKeyStore{

		// The check below ends the whole batch at the first file whose signer call returns 0, so
		// no partial result is stored.
		int statusAssinatura = 0;
		if(certificado.isEntidadeFinal()){
			try{
				List<Arquivo> arquivosAssinados = new ArrayList<>();
				for(Arquivo arquivo : requisicao.getArquivos()){
					byte[] arquivoByte = Base64.decode(arquivo.getArquivo());
					
					String _pathArquivo = Util.transformaArrayDeBytesEmArquivo(arquivoByte);
					String _pathArquivoAssinado = _pathArquivo.concat("_assinado");
					// A PDF with at least one signature name goes to coAssineArquivo, any other to
					// assineArquivo. Reason, location and contact come from the request in both
					// cases.
					if(isArquivoJaFoiAssinado(arquivoByte)){
						statusAssinatura = assinador.coAssineArquivo(_pathArquivo, _pathArquivoAssinado, 
											Util.converteStringParaUTF8(requisicao.getParametroAssinaturaRazao()),
											Util.converteStringParaUTF8(requisicao.getParametroAssinaturaLocal()),
											Util.converteStringParaUTF8(requisicao.getParametroAssinaturaContato()),certificado,
											null, null);
					} else {
						statusAssinatura = assinador.assineArquivo(_pathArquivo, _pathArquivoAssinado, 
								Util.converteStringParaUTF8(requisicao.getParametroAssinaturaRazao()),
								Util.converteStringParaUTF8(requisicao.getParametroAssinaturaLocal()),
								Util.converteStringParaUTF8(requisicao.getParametroAssinaturaContato()),certificado,
								null, null);
					}
					
					// status 0 indica falha na assinatura
					if(statusAssinatura == 0){
						defineRespostaRequisicao(StatusHTTP.ERRO, "Erro ao assinar o(s) documento(s). Tente novamente.");
						escondeFrameAtual();
						return;
					}
				
					File _fileAssinado = new File(_pathArquivoAssinado);
					byte[] arquivoByteAssinado = Util.getBytesFromFile(_fileAssinado);

			        Util.removeArquivo(_pathArquivo);
			        Util.removeArquivo(_fileAssinado);
			
			        String arquivoBase64Assinado = Base64Utils.base64Encode(arquivoByteAssinado);
					Arquivo arquivoAssinado = new Arquivo();
					arquivoAssinado.setArquivo(arquivoBase64Assinado);
					arquivosAssinados.add(arquivoAssinado);
				}
				
				// Status, files and hash are set before finaliza, which would otherwise overwrite
				// the status with a cancellation.
				defineRespostaRequisicao(StatusHTTP.FINALIZADO, arquivosAssinados,hashCartaoSelecionado);
				finaliza();
			}catch(Exception e){
				mostraJanelaComMensagem("Erro ao assinar o arquivo. Tente novamente. Causa: " + e.getMessage(), true);
				e.printStackTrace();
			}
		}else{
			// A certificate that is not end-entity is refused with an ERRO status.
			defineRespostaRequisicao(StatusHTTP.ERRO, "Token/Certificado inválido");
		}
		
	        
	}
	
	/**
	 * Parses the bytes with iText and reports whether any signature names exist. Unparseable input
	 * counts as unsigned, so it takes the first-signature path.
	 */
	private boolean isArquivoJaFoiAssinado(byte[] arquivo) {
		PdfReader reader;
		try {
			reader = new PdfReader(arquivo);
			AcroFields af = reader.getAcroFields();
			ArrayList<String> names = af.getSignatureNames();
			if(names.size() > 0){
	         	return true;
	         }else{
	         	return false;
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * Looks the response up in the application's queue by identificador on every call.
	 */
	private Resposta getRespostaRequisicao(){
		return Application.getInstance().getFilaResposta().get(identificador);
	}
	
	private void defineRespostaRequisicao(StatusHTTP status, String mensagem){
		getRespostaRequisicao().setMensagem(mensagem);
		getRespostaRequisicao().setStatus(status);
	}

	/**
	 * Success variant: stores the signed files and the signing certificate's hash, and leaves the
	 * message as it is.
	 */
	private void defineRespostaRequisicao(StatusHTTP status, List<Arquivo> arquivosAssinados, String hashCartaoSelecionado){
		getRespostaRequisicao().setStatus(status);
		getRespostaRequisicao().setDados(arquivosAssinados);
		getRespostaRequisicao().setHashCertificado(hashCartaoSelecionado);
	}
	
  }
