/*
 * Runs a polling HTTP protocol for signing operations, storing each operation's status, result and
 * message as servlet-context attributes. Each key is a prefix, a hyphen and the
 * codigo-unico-operacao parameter, so every request thread sees the same entries. A POST with
 * comando=assinar marks the operation PROCESSANDO and passes the parameters and this servlet to
 * Assinador; the public resposta method stores status, result and message together. Clients then
 * GET with comando=status for the lower-cased status, or with comando=resposta for the result as a
 * serialized, Base64-encoded ArquivoAssinado.
 */
package br.jus.tjap.ic.assinador.assinador;

import br.jus.tjap.ic.ArquivoAssinado;
import br.jus.tjap.ic.assinador.enums.StatusResposta;
import br.jus.tjap.ic.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TJAPServlet extends HttpServlet{
	
	private static final long serialVersionUID = 1713827597430961796L;
	/**
	 * Attribute name prefixes. A request without the parameter gets the key suffix "null" and
	 * shares that slot with every other such request.
	 */
	private final String ATRIBUTO_RESPOSTA = "resposta";
	private final String ATRIBUTO_STATUS = "status";
	private final String ATRIBUTO_MENSAGEM = "mensagem";
	
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	System.out.println("Entrou no GET");
    	request.setCharacterEncoding( "utf8" );
    	// These CORS headers let pages from any origin poll this endpoint; doPost sets only the
    	// origin header.
    	response.setHeader("Access-Control-Allow-Origin", "*");
    	response.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization, token");
    	
    	String comando = request.getParameter("comando");
    	String codigoUnicoOperacao = request.getParameter("codigo-unico-operacao");
    	
		System.out.println(comando);
		
    	// Commands are matched case-insensitively, and a null comando falls through to the
    	// unsupported branch.
    	if("status".equalsIgnoreCase(comando)){
    		geraRespostaStatus(response, codigoUnicoOperacao);
    	} else if("resposta".equalsIgnoreCase(comando)){
    		geraResposta(response, codigoUnicoOperacao);
    		// This runs after the result is written, so the next status poll reads aguardando
    		// instead of the status stored by resposta.
    		setStatus(StatusResposta.AGUARDANDO, codigoUnicoOperacao);
    	} else {
    		// The unsupported status is stored first so the body written next reports it.
    		setStatus(StatusResposta.COMANDO_NAO_SUPORTADO, codigoUnicoOperacao);
    		geraRespostaStatus(response, codigoUnicoOperacao);
    	}
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	System.out.println("Entrou no POST");
    	
    	String versao = request.getParameter("versao");
    	String codigoUnicoOperacao = request.getParameter("codigo-unico-operacao");
    	
    	// Each POST first resets the operation to AGUARDANDO, even for unsupported commands, which
    	// then overwrite it.
    	setStatus(StatusResposta.AGUARDANDO, codigoUnicoOperacao);
    	request.setCharacterEncoding( "utf8" );
    	response.setHeader("Access-Control-Allow-Origin", "*");
    	String comando = request.getParameter("comando");
    	
    	System.out.println(" comando recebido: " + comando);
    	if("assinar".equalsIgnoreCase(comando)){
    		String objetoASerAssinado = request.getParameter("objeto");
    		String hashDoAssinador = request.getParameter("hash");
    		
    		System.out.println(" objetoASerAssinado: " + objetoASerAssinado);
    		System.out.println(" hashDoAssinador: " + hashDoAssinador);
    		System.out.println(" versao: "+ versao);
    		System.out.println(" codigoUnicoOperacao: "+ codigoUnicoOperacao);
    		
    		//Inicia o processamento
    		setStatus(StatusResposta.PROCESSANDO, codigoUnicoOperacao);
    		try {
				// The servlet itself is passed so the signer can reach resposta and the other
				// public accessors. This branch writes no response body.
				new Assinador(objetoASerAssinado, hashDoAssinador, versao, codigoUnicoOperacao, this.getServlet()).inicializa();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the status returns to AGUARDANDO, so polls stop reporting
				// PROCESSANDO.
				setStatus(StatusResposta.AGUARDANDO, codigoUnicoOperacao);
			}
    	}else {
    		setStatus(StatusResposta.COMANDO_NAO_SUPORTADO, codigoUnicoOperacao);
    		geraRespostaStatus(response, codigoUnicoOperacao);
    	} 
    }
    
    /**
     * Writes the status text and closes the writer, which ends the body.
     */
    private void geraRespostaStatus(HttpServletResponse response, String codigoUnicoOperacao) throws IOException {
    	response.setContentType("text/plain");
    	PrintWriter out = response.getWriter();
    	String resposta = getStatus(codigoUnicoOperacao);
    	out.print(resposta);
    	out.close();
    	System.out.println("Resposta: " + resposta);
    }
    
    private void geraResposta(HttpServletResponse response, String codigoUnicoOperacao) throws IOException {
    	// This is null when no result was stored or it was already fetched; the value is passed to
    	// ArquivoAssinado as is.
    	Object resposta = getResposta(codigoUnicoOperacao);
    	
    	//empacota a resposta em um arquivo assinado
    	ArquivoAssinado arquivoAssinado = new ArquivoAssinado(resposta);
    	
    	//serializa o obj e o converte para base 64
    	String respostaBase64 = Util.serializaObjetoERetornaEmBase64(arquivoAssinado);
    	
    	//retorna o obj (serializado e em base 64) para o app chamador
    	response.setContentType("text/plain");
    	PrintWriter out = response.getWriter();
    	out.print(respostaBase64);
    	out.close();
    	
    	//remove o obj(já enviado) da memória
    	getServletContext().removeAttribute(ATRIBUTO_RESPOSTA + "-" + codigoUnicoOperacao);
    	System.out.println("Resposta: " + respostaBase64);
    }
    
    /**
     * Public callback that records all three values for one operation, each overwriting the
     * previous one under its key.
     */
    public void resposta(StatusResposta status, Object resposta, String mensagem, String codigoUnicoOperacao){
    	setStatus(status, codigoUnicoOperacao);
    	setResposta(resposta, codigoUnicoOperacao);
    	setMensagem(mensagem, codigoUnicoOperacao);
    }
    
    private void setMensagem(String mensagem, String codigoUnicoOperacao){
    	getServletContext().setAttribute(ATRIBUTO_MENSAGEM + "-" + codigoUnicoOperacao, mensagem);
    }
    
    private void setStatus(StatusResposta status, String codigoUnicoOperacao){
    	getServletContext().setAttribute(ATRIBUTO_STATUS + "-" + codigoUnicoOperacao, status);
    }
    
    private void setResposta(Object resposta, String codigoUnicoOperacao){
    	getServletContext().setAttribute(ATRIBUTO_RESPOSTA + "-" + codigoUnicoOperacao, resposta);
    }
    
    /**
     * When no status was ever stored it falls back to the lower-cased AGUARDANDO, so unknown codes
     * look like waiting operations.
     */
    private String getStatus(String codigoUnicoOperacao) {
    	if(getServletContext().getAttribute(ATRIBUTO_STATUS + "-" + codigoUnicoOperacao) != null){
    		return ((StatusResposta) getServletContext().getAttribute(ATRIBUTO_STATUS + "-" + codigoUnicoOperacao)).toString().toLowerCase();
    	}
    	return StatusResposta.AGUARDANDO.toString().toLowerCase();
    }
    
    public String getMensagem(String codigoUnicoOperacao){
    	if(getServletContext().getAttribute(ATRIBUTO_MENSAGEM + "-" + codigoUnicoOperacao) != null){
    		return (String) getServletContext().getAttribute(ATRIBUTO_MENSAGEM + "-" + codigoUnicoOperacao);
    	}
    	return null;
    }
    
    /**
     * Returns null when absent, including after geraResposta has removed the entry.
     */
    public Object getResposta(String codigoUnicoOperacao) {
    	if(getServletContext().getAttribute(ATRIBUTO_RESPOSTA + "-" + codigoUnicoOperacao) != null){
    		return getServletContext().getAttribute(ATRIBUTO_RESPOSTA + "-" + codigoUnicoOperacao);
    	}
    	return null;
    }
    /**
     * doPost uses this to hand the servlet instance to Assinador.
     */
    public TJAPServlet getServlet(){
    	return this;
    }
}
