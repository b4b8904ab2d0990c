package br.com.seldetra.signer.lpa;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.signer.excecoes.ExcecaoVerificacaoAssinaturaLPA;
import br.com.seldetra.signer.lpa.cache.CacheLPAEmArquivo;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.baixador.BaixadorBase;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;

import java.net.URL;

/**
 * Class to fetch the List LPA
 */
public class BaixadorDeLPA extends BaixadorBase<Padrao, LPA> {

	/**
	 * Standard of the LPA being fetched. toObjeto passes it to FabricaLPA to pick the parser
	 * class.
	 */
	private Padrao padraoBaixado;
	private VerificadorCadeia verificadorCadeia;
	private byte[] assinaturaLPA;
	/**
	 * Signature URL for the current download only. null means no signature check is done.
	 */
	private URL enderecoAssinaturaLPA;

	public BaixadorDeLPA(EstrategiaDeCacheAbstract<Padrao, LPA> estrategiaDeCache, VerificadorCadeia verificadorCadeia) {
		super(estrategiaDeCache);
		this.verificadorCadeia = verificadorCadeia;
	}

	/**
	 * Uses a file-backed cache, whose creation can throw ExcecaoCache.
	 */
	public BaixadorDeLPA(VerificadorCadeia verificadorCadeia) throws ExcecaoCache{
		super(new CacheLPAEmArquivo());
		this.verificadorCadeia = verificadorCadeia;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public LPA baixar(Padrao chave, URL endereco) throws Exception{
		this.setPadraoBaixado(chave);
		return (LPA) super.baixar(chave, endereco);
	}


	/**
	 * Baixa a LPA no padrão informado. Quando informada, a assinatura da LPA é baixada e verificada.
	 */
	public LPA baixar(Padrao chave, URL lpa, URL lpaSign) throws Exception{
		// toObjeto reads these fields, so they are set before the base download starts.
		this.setPadraoBaixado(chave);
		this.enderecoAssinaturaLPA = lpaSign;
		try {
			return (LPA)super.baixar(chave, lpa);
		} finally {
			// Cleared even when the download fails, so a later call cannot reuse an earlier
			// signature URL or its bytes.
			this.enderecoAssinaturaLPA = null;
			this.assinaturaLPA = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public LPA baixar(URL endereco) throws Exception{
		return (LPA)super.baixar(endereco);
	}
	
	/**
	 * Verifica o padrão da LPA a ser baixado e chama o método baixar(chave, endereco).
	 * O padrão pode ser verificado através da extensão da URL (.xml indica um padrão XAdES 
	 * e .p7b, um padrão CAdES). 
	 * 
	 * @param lpa {@link URL} a lpa a ser baixada
	 * @param lpaSign {@link URL} da assinatura da lpa
	 * @return Uma lista de assinatura processada pelo padrão
	 * @throws Exception
	 */
	public LPA baixar(URL lpa, URL lpaSign) throws Exception{
		// A path containing ".xml" anywhere, such as "/lpa.xml" or "/a.xml/b", selects XAdES.
		// Every other path is treated as CAdES.
		Padrao padrao = lpa.getPath().contains(".xml")? Padrao.XAdES : Padrao.CAdES;
		return baixar(padrao, lpa, lpaSign);
	}

	/**
	 * Baixa o arquivo do endereço informado por HTTP ou HTTPS.
	 */
	protected byte[] baixarArquivo(URL enderecoArquivo) throws ExcecaoComunicacao {
		System.out.println("Baixando arquivo do endereço: " + enderecoArquivo);
		String protocolo = enderecoArquivo.getProtocol();
		// matches requires the whole protocol to match, so only "http" and "https" pass. For
		// example, "ftp" throws.
		if (!protocolo.matches("https{0,1}"))
			throw new ExcecaoComunicacao(Mensagens.getInstance().getString("signer.excecao.comunicacao.protocoloInvalido", protocolo));

		ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
		comunicacao.setTimeOut(super.getTimeout());
		comunicacao.setProxy(super.getProxy());
		
		byte[] arquivo = comunicacao.baixarArquivo(enderecoArquivo);
		// A null body and an empty body are both reported as a failed download.
		if (arquivo == null || arquivo.length == 0) {
			ExcecaoComunicacao erro = new ExcecaoComunicacao(Mensagens.getInstance().getString("signer.excecao.comunicacao.downloadArquivo", enderecoArquivo));
			System.out.println("Baixando arquivo do endereço: " + enderecoArquivo);
			throw erro;
		}
		return arquivo;
	}

	/**
	 * Retorna o padrão da LPA, usado como chave do cache.
	 */
	protected Padrao getChave(LPA objeto) {
		// The cache is keyed by standard, so it holds one LPA per Padrao value.
		return objeto.getPadrao();
	}

	private Padrao getPadraoBaixado(){
		return this.padraoBaixado;
	}

	protected boolean isExpirado(LPA objeto) {
		return objeto.isExpirada();
	}

	private void setPadraoBaixado(Padrao padraoBaixado) {
		this.padraoBaixado = padraoBaixado;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LPA toObjeto(byte[] bytes) throws Exception {

		// The LPA is parsed before its signature is fetched, so a parse error throws ExcecaoLPA
		// without downloading the signature.
		LPA lpaGerada = FabricaLPA.getInstance().gerarLPA(bytes, verificadorCadeia, this.getPadraoBaixado());

		if (enderecoAssinaturaLPA != null) {
			assinaturaLPA = baixarArquivo(enderecoAssinaturaLPA);
			// Only a false result leads to the throw below. Exceptions raised during verification
			// propagate unchanged.
			if (!FabricaLPA.getInstance().verificaAssinaturaLPA(lpaGerada, assinaturaLPA)) {
				String chave = "signer.excecao";
				throw new ExcecaoVerificacaoAssinaturaLPA(chave, Mensagens.getInstance().getString(chave));
			}
		}

		return lpaGerada;
	}
}
