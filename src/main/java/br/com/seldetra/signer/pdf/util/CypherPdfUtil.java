package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.signer.pdf.cypher.permissao.CifradorPermissao;
import br.com.seldetra.signer.pdf.cypher.permissao.PermissaoPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoArquivoVazio;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilLerArquivo;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CypherPdfUtil {

    private CypherPdfUtil() {

    }

    /*!
     *
     * @param caminhoArquivo - Caminho do arquivo
     * @return uma flag indicando se o arquivo esta ou não cifrado
     * @throws ExcecaoArquivoVazio
     * @throws IOException
     * @throws ExcecaoX509UtilLerArquivo
     */
    public static Boolean isCifrado(String caminhoArquivo) throws ExcecaoArquivoVazio, IOException, ExcecaoX509UtilLerArquivo {
        Boolean retorno = false;
        File arquivo = new File(caminhoArquivo);

        if (arquivo.exists()) {
        	byte[] arquivoPDF;
        	try (FileInputStream entrada = new FileInputStream(arquivo.getAbsolutePath())) {
        		arquivoPDF = IOUtils.toByteArray(entrada);
        	}
			retorno = isCifrado(arquivoPDF);

        }

        return retorno;
    }
    
    public static Boolean isCifrado(byte[] arquivo) throws IOException {
    	try {
    		return new PdfReader(arquivo).isEncrypted();
    	} catch (BadPasswordException e) {
    		// Só um documento cifrado pede a senha de abertura
    		return true;
    	}
    }

    /** Metodo utilitário para gerar uma permissão
     *
     * @param imprimir
     * @param copiar
     * @param modificarConteudo
     * @param anotacoes
     * @param preenchimento
     * @param leituraTela
     * @param mesclar
     * @param impBaixaResolucao
     * @return
     */
    public static CifradorPermissao gerarPermissao(Boolean imprimir, Boolean copiar,
            Boolean modificarConteudo, Boolean anotacoes, Boolean preenchimento, Boolean leituraTela, Boolean mesclar, Boolean impBaixaResolucao) {
        CifradorPermissao permissao = new CifradorPermissao();
        permissao.setImprimir(imprimir);
        permissao.setCopiar(copiar);
        permissao.setAnotacoes(anotacoes);
        permissao.setAssembly(mesclar);
        permissao.setImpBaixaResolucao(impBaixaResolucao);
        permissao.setLeituraTela(leituraTela);
        permissao.setModificarConteudo(modificarConteudo);
        permissao.setPreenchimento(preenchimento);
        return permissao;
    }
    
    /**
     * Método que retorna as permissões deste arquivo
     * 
     * @param arquivo - O caminho do arquivo.
     * @param senha - A senha do arquivo, ou nulo
     * @return As permissões lidas do arquivo
     * @throws IOException - Erro na leitura do arquivo
     */
    public static PermissaoPDF getPermissoesArquivo(String arquivo, String senha) throws IOException {
    	
    	byte[] senhaPDF = null;
    	if(senha != null){
    		senhaPDF = senha.getBytes();
    	}
    	
		File tmpArquivo = new File(arquivo);
    	PdfReader leitor = new PdfReader(tmpArquivo.getAbsolutePath(),senhaPDF);

    	return getPermissoesArquivo(leitor);
    }
    
    public static PermissaoPDF getPermissoesArquivo(byte[] arquivo, String senha) throws IOException {
    	
    	byte[] senhaPDF = null;
    	if(senha != null){
    		senhaPDF = senha.getBytes();
    	}
    	PdfReader leitor = new PdfReader(arquivo,senhaPDF);

    	return getPermissoesArquivo(leitor);
    }
    
    public static PermissaoPDF getPermissoesArquivo(InputStream arquivo, String senha) throws IOException {
    	
    	byte[] senhaPDF = null;
    	if(senha != null){
    		senhaPDF = senha.getBytes();
    	}
    	PdfReader leitor = new PdfReader(arquivo,senhaPDF);

    	return getPermissoesArquivo(leitor);
    }
    
    private static PermissaoPDF getPermissoesArquivo(PdfReader reader) throws IOException{
    	PermissaoPDF permissoes = null;
    	if(reader != null) {
			permissoes = new PermissaoPDF(reader.getPermissions());
			reader.close();
		}
		return permissoes;
    }
}
