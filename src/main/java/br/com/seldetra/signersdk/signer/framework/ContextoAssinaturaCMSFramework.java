/*
 * Signing context that adds the signature values produced outside the SDK (blocosDeAssinatura, one
 * per signed-attribute set) and the existing CMS streams being co-signed or counter-signed
 * (assinaturas); both start null.
 */
package br.com.seldetra.signersdk.signer.framework;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.cms.BRySignerCMS.ContextoAssinaturaCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContextoAssinaturaCMSFramework extends ContextoAssinaturaCMS {

	private static final long serialVersionUID = 2577651841574117029L;

	private List<byte[]> blocosDeAssinatura = null;

	private List<InputStream> assinaturas = null;

	public void setAssinaturas(List<InputStream> assinaturas) {
		this.assinaturas = assinaturas;
	}

	/**
	 * Creates the list on first use, so additions work when no list was set.
	 */
	public void addAssinatura(InputStream assinatura) {
		if (this.assinaturas == null) {
			this.assinaturas = new ArrayList<InputStream>();
		}
		this.assinaturas.add(assinatura);
	}

	public void setBlocosDeAssinatura(List<byte[]> blocosDeAssinatura) {
		this.blocosDeAssinatura = blocosDeAssinatura;
	}

	public ContextoAssinaturaCMSFramework(
			X509Certificado certificado,
			List<InputStream> conteudoDoLote) {
		super(certificado, conteudoDoLote);
	}

	public List<byte[]> getBlocosDeAssinatura() {
		return blocosDeAssinatura;
	}

	/**
	 * Throws if no blocks were set or the index is out of range.
	 */
	public byte[] getBlocoDeAssinatura(int indexBloco) {
		return blocosDeAssinatura.get(indexBloco);
	}

	public List<InputStream> getAssinaturas() {
		return assinaturas;
	}

	/**
	 * Replaces the inherited batch content list.
	 */
	public void setConteudoAsFileHandles(
			List<FileHandlerOutputStream> conteudos) {
		this.conteudoDoLote = conteudos;
	}
}
