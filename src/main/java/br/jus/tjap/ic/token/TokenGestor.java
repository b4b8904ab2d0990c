/*
 * Runs a Swing workflow that lets the user choose a certificate from the Windows certificate store
 * and reports the result into the shared response entry keyed by identificador. inicializa loads
 * the repository into repWin and opens the selection window. Confirming reads the chosen
 * certificate, rejects it if expired, copies its ICP-Brasil fields into DadosCertificado and marks
 * the response FINALIZADO. Each screen replaces the single frame field, and every frame's close
 * listener calls finaliza, which turns any unfinished response into a cancellation error. Error
 * screens offer a retry that restarts from inicializa.
 */
package br.jus.tjap.ic.token;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.jus.tjap.ic.Application;
import br.jus.tjap.ic.server.rest.modelo.DadosCertificado;
import br.jus.tjap.ic.server.rest.modelo.Resposta;
import br.jus.tjap.ic.server.rest.modelo.enums.StatusHTTP;
import br.jus.tjap.ic.util.HyperlinkLabel;
import br.jus.tjap.ic.util.Util;

import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Holds one window at a time in frame, the store loaded in repWin, and the key of the response it
 * updates.
 */
public class TokenGestor {
	private final String TITULO = "TJAP - GERENCIADOR DE CERTIFICADO DIGITAL";
	
  private JFrame frame;
  private IRepositorio repWin;
  /**
   * Key into the application's response map; every status write goes to the entry stored under it.
   */
  private String identificador;
  
  public TokenGestor(String identificador) {
		this.identificador = identificador;
  }
  
	/**
	 * Entry point, and also the target of every "Tentar Novamente" button. The declared keystore
	 * exceptions are only printed here, so the response is not updated for them.
	 */
	public void inicializa(){
		try {
      preparaOAssinador();
    }
    catch (ExcecaoCarregandoKeyStore e) {
      e.printStackTrace();
    }
    catch (KeyStoreException e) {
      e.printStackTrace();
    }
	}
  
  /**
   * Repository failures are written to the response and stop the flow before any window opens;
   * only a successful load reaches the selection screen.
   */
  private void preparaOAssinador()
      throws ExcecaoCarregandoKeyStore, KeyStoreException {

    try {
      repWin = RepositorioLocator
          .carregaRepositorio(TipoRepositorio.WINDOWS);
    }
    catch (ExcecaoSistemaOperacionalNaoSuportado e) {
      defineRespostaRequisicao(StatusHTTP.ERRO, "Erro. Sistema Operacional não suportado.");
      return;
    }
    catch (Exception e) {
    	defineRespostaRequisicao(StatusHTTP.ERRO, "Erro ao processar sua requisição. Tente novamente.");
    	return;
    }

    mostraJanelaParaSelecionarCertificado();
  }

  private void mostraJanelaParaSelecionarCertificado() {
  	// Every screen builds a new frame; the previous one is hidden and disposed, so its close listener
  	// does not fire.
  	escondeFrameAtual();
  	frame = getNovoFrame(TITULO);
  	
    JPanel panelLabel = new JPanel();
    JPanel panelCaixaSelecaoCertificado = new JPanel();
    JPanel panelBotoes = new JPanel();
    
    JLabel labelSelecionarCertificado = new JLabel("Selecione o certificado");
    panelLabel.add(labelSelecionarCertificado);

    final Choice caixaSelecaoCertificado = new Choice();
    caixaSelecaoCertificado.setPreferredSize(new Dimension(350, 20));

    // Certificates are keyed by their display title so the Choice's selected string can be mapped
    // back to a certificate on confirm.
    List<X509Certificado> certs = null;
    final Map<String, X509Certificado> mapCertificados = new HashMap<String, X509Certificado>();
	try {
		certs = repWin.getTodosCertificados();
	}
	catch (ExcecaoCarregandoKeyStore e) {
		e.printStackTrace();
		mostraJanelaComMensagem("Erro! Nenhum certificado encontrado neste computador.", true);
		return;
	}
	catch (ExcecaoX509Repositorio e) {
		e.printStackTrace();
		mostraJanelaComMensagem("Erro ao localizar os certificados instalados neste computador.", true);
		return;
	}
	
	
	// Only end-entity certificates are listed. Each title is CN followed by the alias in
	// parentheses, e.g. CN "A" with alias "x" gives "A(x)". Two certificates with the same title
	// both appear in the Choice, but the map keeps only the later one.
	for(X509Certificado cert : certs) {
		if(cert.isEntidadeFinal()){
			String titulo = cert.getAssuntoCN()+"("+cert.getAlias()+")";
  			caixaSelecaoCertificado.addItem(titulo);
  			mapCertificados.put(titulo, cert);
  		}
	}

	// The map is created above and is never null, so this branch is taken when no end-entity
	// certificate was found, for example when only CA certificates are installed.
	if(mapCertificados != null && mapCertificados.size() == 0) {
		mostraJanelaComMensagem("Insira seu token ou cartão digital", true);
		return;
	}
		
	panelCaixaSelecaoCertificado.add(caixaSelecaoCertificado);

    JButton botaoConfirmar = new JButton("Confirmar");

    botaoConfirmar.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {

          String itemSelecionado = caixaSelecaoCertificado.getSelectedItem();
          // The alias, not the listed object, is passed on, so the certificate is fetched again
          // from repWin.
          coletaInformacoesDoCertificado(mapCertificados.get(itemSelecionado).getAlias());
        }
        catch (Exception e1) {
          e1.printStackTrace();
          mostraJanelaComMensagem("Erro ao ler o certificado", true);
        }
      }

    });
    
    JButton botaoCancelar = new JButton("Cancelar");
    botaoCancelar.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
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
   * Runs on the button's event thread. It shows the progress screen first, then either finishes
   * the request or shows a message screen.
   */
  private void coletaInformacoesDoCertificado(String alias) {
    mostraJanelaProgresso("Aguarde...");

    try {
      
    	X509Certificado certificado = repWin.getCertificado(alias);

        // The ICP-Brasil wrapper supplies the formatted personal and company fields. The expiry
        // test itself uses the raw certificate's end date against the current time.
        X509CertificadoICPBrasil certificadoICPBrasil = new X509CertificadoICPBrasil(certificado, alias);
        if(certificado.getDataTermino().before(new Date())) { // certificado vencido
            mostraJanelaComMensagem("Seu certificado digital está vencido. Por favor, utilize um certificado válido.", true);
            return;
        }
        
        DadosCertificado dados = new DadosCertificado();
        dados.setCertificadoDataExpedicao(certificadoICPBrasil.getDataInicio());
        dados.setCertificadoDataVencimento(certificadoICPBrasil.getDataTermino());
        dados.setCertificadoHash(certificadoICPBrasil.getHashCertificadoString());
        dados.setCertificadoOrgaoEmissor(certificadoICPBrasil.getEmissorOUFormatado());
        dados.setCertificadoSerial(certificadoICPBrasil.getNumeroSerialHexa());
        dados.setCnpj(certificadoICPBrasil.getCNPJ());
        dados.setCpf(certificadoICPBrasil.getCPF());
        dados.setDataNascimento(certificadoICPBrasil.getDataNascimento());
        dados.setEmail(certificadoICPBrasil.getEmail());
        dados.setEmpresa(certificadoICPBrasil.getNomeEmpresarialPJ());
        dados.setNome(certificadoICPBrasil.getAssuntoCNFormatado());
        dados.setOab(certificadoICPBrasil.getNumeroRegistroOAB());
        dados.setRg(certificadoICPBrasil.getRG());
        dados.setRgOrgaoExpedidor(certificadoICPBrasil.getOrgaoExpedidor());
        dados.setRgOrgaoExpedidorUF(certificadoICPBrasil.getUfOrgaoExpedidor());
        dados.setTituloEleitor(certificadoICPBrasil.getTituloDeEleitor());
        dados.setTituloEleitorMunicipio(certificadoICPBrasil.getMunicipioEleitoral());
        dados.setTituloEleitorSecao(certificadoICPBrasil.getSecaoEleitoral());
        dados.setTituloEleitorUF(certificadoICPBrasil.getUfEleitoral());
        dados.setTituloEleitorZona(certificadoICPBrasil.getZonaEleitoral());
        dados.setNis(certificadoICPBrasil.getNIS());
        dados.setCeiPessoaFisica(certificadoICPBrasil.getCEIPF());
        dados.setCeiPessoaJuridica(certificadoICPBrasil.getCEIPJ());
        
        // Status is set to FINALIZADO before finaliza runs, so finaliza does not overwrite it with
        // the cancellation message.
        defineRespostaRequisicao(StatusHTTP.FINALIZADO, dados, dados.getCertificadoHash());
        System.out.println(dados);
        finaliza();
    }
    catch (Exception e) {
      //com erro
    	defineRespostaRequisicao(StatusHTTP.ERRO, e.getMessage());
    	// Only the frame is hidden here, not finaliza, so the exception message stays as the
    	// response text.
    	escondeFrameAtual();
    }
  }
  
  /**
   * Hides and disposes the current frame without touching the response. The field keeps the
   * disposed reference until the next screen replaces it.
   */
  private void escondeFrameAtual(){
  	if(frame != null){
  		frame.setVisible(false);
  		frame.dispose();
  	}
  }
  
  /**
   * Every frame built here routes the user's window close to finaliza.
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
   * Closes the window and, unless the response already reached FINALIZADO, records it as
   * cancelled. A missing response entry is skipped.
   */
  private void finaliza(){
  	if(frame != null){
  	    frame.setVisible(false);
  	    frame.dispose();
  	}
  	
  	if(getRespostaRequisicao() != null && getRespostaRequisicao().getStatus() != StatusHTTP.FINALIZADO){
  		defineRespostaRequisicao(StatusHTTP.ERRO, "Operação cancelada pelo usuário.");
  	}
  }
  
  private void mostraJanelaProgresso(String label)
  {
    escondeFrameAtual();
    frame = getNovoFrame(TITULO);

    JPanel panelLabel = new JPanel();
    JPanel panelBarraProgresso = new JPanel();

    // A null or empty label falls back to the default wait text.
    JLabel labelSelecionarCertificado = new JLabel(label != null && !"".equals(label) ? label : "Aguarde...");
    panelLabel.add(labelSelecionarCertificado);

    JProgressBar barraDeProgresso = new JProgressBar();
    // Indeterminate, because certificate reading reports no progress amount.
    barraDeProgresso.setIndeterminate(true);
    
    panelBarraProgresso.add(barraDeProgresso);

    frame.setLayout(new GridLayout(2, 1, 3, 3));

    frame.add(panelLabel);
    frame.add(panelBarraProgresso);

    configuraFramePrincipal();
  }

  private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente){
  	mostraJanelaComMensagem(mensagem, mostraBotaoTentarNovamente, false, null);
  }
  
  private void mostraJanelaComMensagem(String mensagem, boolean mostraBotaoTentarNovamente, boolean html, String link){
  	// The text is converted first, then wrapped in HTML only when requested.
  	mensagem = Util.converteStringParaUTF8(mensagem);
  	if(html){
  		mensagem = "<html><body>"+mensagem+"</body></html>";
  	}
  	
  	escondeFrameAtual();
  	frame = getNovoFrame(TITULO);
  	
    JPanel panelLabel = new JPanel();

    JLabel labelSelecionarCertificado = null;
    
    // A clickable label is used only for HTML messages that also have a non-empty link.
    if(html && !Util.isStringVazia(link)){
    	try {
			labelSelecionarCertificado = new HyperlinkLabel(mensagem, "Clique para abrir a página", new URL(link));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
    }else{
    	labelSelecionarCertificado = new JLabel(mensagem);
    }
    

    panelLabel.add(labelSelecionarCertificado);

    // The grid has two rows when a retry button is added, otherwise one.
    frame.setLayout(new GridLayout(mostraBotaoTentarNovamente ? 2 : 1, 1, 3, 3));

    frame.add(panelLabel);

    if(mostraBotaoTentarNovamente){
    	JPanel panelBotoes = new JPanel();
    	
        JButton botaoVoltar = new JButton("Tentar Novamente");
        botaoVoltar.addActionListener(new ActionListener() {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			// Retry reloads the repository and rebuilds the selection screen from scratch.
    			inicializa();
    		}
    	});
        panelBotoes.add(botaoVoltar);
        
        frame.add(panelBotoes);
    }
    
    configuraFramePrincipal();
  }

  /**
   * Shared finishing step for every screen. Size and position are set here, after the panels have
   * been added.
   */
  private void configuraFramePrincipal() {
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    // pack must run before centring so the window's final size is known.
    frame.pack();

    // A null reference component centres the window on the screen.
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    frame.setResizable(false);
  }
  
  /**
   * Text-only result, used for errors and cancellation. The certificate data and hash are left as
   * they were.
   */
  private void defineRespostaRequisicao(StatusHTTP status, String mensagem){
		getRespostaRequisicao().setMensagem(mensagem);
		getRespostaRequisicao().setStatus(status);
	}
  
  /**
   * Success result. It sets the status, the data and the hash, and leaves the message as it was.
   */
  private void defineRespostaRequisicao(StatusHTTP status, DadosCertificado dados, String hashCartaoSelecionado){
		getRespostaRequisicao().setStatus(status);
		getRespostaRequisicao().setDados(dados);
		getRespostaRequisicao().setHashCertificado(hashCartaoSelecionado);
	}
  
  private Resposta getRespostaRequisicao(){
		// Looked up again on every call, so each write goes to whatever entry the application's
		// response map currently holds for identificador.
		return Application.getInstance().getFilaResposta().get(identificador);
  }
  

}
