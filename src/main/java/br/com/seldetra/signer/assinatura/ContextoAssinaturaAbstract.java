package br.com.seldetra.signer.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.util.BaseSDKUtils;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contexto de informações de uma assinatura da SignerSDK.
 */
public class ContextoAssinaturaAbstract implements Serializable {

    private static final long serialVersionUID = 1207835593602769394L;

    protected AlgoritmoHash algoritmoHash;

    protected X509Certificado certificado;

    protected List<FileHandlerOutputStream> conteudoDoLote;

    protected Date dataAssinatura;

    protected ContextoAssinaturaAbstract() {
	this.algoritmoHash = AlgoritmoHash.SHA1;
    }

    protected ContextoAssinaturaAbstract(X509Certificado certificado, List<InputStream> conteudos) {
	this();
	setCertificado(certificado);
	setConteudoDoLote(conteudos);
    }

    /**
     * Recupera algoritmoHash.
     * 
     * @return AlgoritmoHash.
     */
    public AlgoritmoHash getAlgoritmoHash() {
	return algoritmoHash;
    }

    /**
     * Recupera certificado.
     * 
     * @return X509Certificado.
     */
    public X509Certificado getCertificado() {
	return certificado;
    }

    /**
     * Recupera o primeiro conteudo do lote.
     * @return Primeiro documento para assinatura ou null.
     */
    public InputStream getConteudo() {
	if (conteudoDoLote != null && !conteudoDoLote.isEmpty()) {
	    return conteudoDoLote.iterator().next().getInputStream();
	}
	return null;
    }

    /**
     * Recupera documentos para assinatura.
     * 
     * @return Lista de documentos para assinatura.
     */
    public List<InputStream> getConteudoDoLote() {
	List<FileHandlerOutputStream> conteudoDoLote = getConteudosAsFileHandler();
	List<InputStream> conteudos = new ArrayList<InputStream>(conteudoDoLote.size());
	for (FileHandlerOutputStream fhos : conteudoDoLote) {
	    conteudos.add(fhos.getInputStream());
	}
	return conteudos;
    }

    /**
     * Recupera a lista de FileHandler dos conteudos, este método é responsável apenas para uso interno do framework.
     * Evitar o uso direto.
     * Caso não exista, retorna uma lista vazia porém não null.
     * @return Nunca deverá retornar null.
     */
    protected List<FileHandlerOutputStream> getConteudosAsFileHandler() {
	if (conteudoDoLote == null) {
	    conteudoDoLote = new ArrayList<FileHandlerOutputStream>(0);
	}
	return conteudoDoLote;
    }

    /**
     * Recupera dataAssinatura.
     * 
     * @return Date.
     */
    public Date getDataAssinatura() {
	return dataAssinatura;
    }

    /**
     * Atualiza algoritmoHash.
     * 
     * @param algoritmoHash
     *                algoritmoHash a ser atualizado.
     */
    public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {
	this.algoritmoHash = algoritmoHash;
    }

    /**
     * Atualiza certificado.
     * 
     * @param certificado
     *                certificado a ser atualizado.
     */
    public void setCertificado(X509Certificado certificado) {
	this.certificado = certificado;
    }
    
    public void setConteudo(InputStream entrada) {
    	setConteudoDoLote(Collections.singletonList(entrada));
    }


    /**
     * Atualiza o conteudoDoLote.
     * 
     * @param entradas
     *                Lista de documentos para assinatura.
     */
    public void setConteudoDoLote(List<InputStream> entradas) {
    	if (entradas != null) {
    		this.conteudoDoLote = new ArrayList<>(entradas.size());
    		for (InputStream entrada : entradas) {
    			FileHandlerOutputStream fhos = null;
    			try {
					fhos = BaseSDKUtils.getFileHandler(entrada);
				} catch (ExcecaoSigner e) {
					throw new IllegalArgumentException("Não foi possível ler um dos documentos do lote.", e);
				}
    			if(fhos!= null) {
    				this.conteudoDoLote.add(fhos);
    				entrada = fhos.getInputStream();
    			}
    		}
    	} else {
    		if (this.conteudoDoLote != null) {
    			this.conteudoDoLote.clear();
    		}
    	}
    }


    /**
     * Atualiza dataAssinatura.
     * 
     * @param dataAssinatura
     *                dataAssinatura a ser atualizado.
     */
    public void setDataAssinatura(Date dataAssinatura) {
	this.dataAssinatura = dataAssinatura;
    }
}
