package br.com.seldetra.signer.cms.BRySignerCMS;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signersdk.excecoes.ExcecaoAlgoritmosHashDiferentes;
import br.com.seldetra.signersdk.excecoes.ExcecaoCMS;
import br.com.seldetra.signersdk.excecoes.ExcecaoConteudoHashInvalido;
import br.com.seldetra.signersdk.util.SignerUtil;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe completa com todos os dados necessários para realizar uma assinatura
 * no CMS
 * 
 */
public class ContextoAssinaturaCMS extends ContextoAssinaturaAbstract {

	private static Logger logger = LoggerFactory
			.getLogger(ContextoAssinaturaCMS.class);

	/**
	 * Define se o {@code CMS} será destacado ou não da assinatura. Por padrão o
	 * CMS será gerado com o documento acoplado
	 */
	private boolean attached = true;

	/**
	 * Nome do arquivo dos conteúdos que serão assinados. Nao é obrigatório ser
	 * informado.
	 */
	private List<String> nomesDeArquivos;

	/**
	 * Comentário do documento a ser gerado
	 */
	private String comentario;

	/**
	 * Configura o tipo de assinatura levando em consideração o valor do atributo contido em
	 * {@link ContentMode}
	 */
	private ContentMode tipoAssinatura = ContentMode.CONTEUDO;

	/**
	 * Referente ao documento hash a ser assinado.
	 */
	private List<byte[]> hashes;

	/**
	 * Verifica se o formato CMS será AD-RTPES ou não
	 */
	private boolean incluirCarimbo = false;

	/**
	 * Indica no arquivo CMS se se o certificado será adicionado ou não
	 */
	private boolean incluirCadeia = false;

	/**
	 * Indica no arquivo CMS se as LCRs serão adicionadas ou não
	 */
	private boolean incluirLCRs = false;

	/**
	 * Documento de entrada da assinatura
	 */
	private InputStream documento;

	/**
	 * Indica no arquivo CMS se se o certificado será adicionado ou não
	 */
	public boolean isIncluirCadeia() {
		return incluirCadeia;
	}

	/**
	 * Indica no arquivo CMS se se o certificado será adicionado ou não
	 */
	public void setIncluirCadeia(boolean incluirCadeia) {
		this.incluirCadeia = incluirCadeia;
	}

	/**
	 * Indica no arquivo CMS se as LCRs serão adicionadas ou não
	 */
	public boolean isIncluirLCRs() {
		return incluirLCRs;
	}

	public void setConteudo(List<InputStream> conteudo) {
		super.setConteudoDoLote(conteudo);
	}

	/**
	 * Altera o conteúdo presente em 'indice' por um novo {@code InputStream}.<br/>
	 * Somente user consciente.
	 */
	public void setConteudo(InputStream conteudo, int indice) throws ExcecaoCMS, IOException 
	{
		// The index must lie in [0, size). The stream is wrapped by SignerUtil.getFileHandler
		// before it replaces the entry.
		if (indice >= 0 && indice < conteudoDoLote.size()) 
		{
			this.conteudoDoLote.set(indice, SignerUtil.getFileHandler(conteudo));
		}
		else 
		{
			throw new ExcecaoCMS("Index " + indice + " não é acessível");
		}
	}

	/**
	 * Indica no arquivo CMS que as LCRs serão adicionadas ou não
	 */
	public void setIncluirLCRs(boolean incluirLCRs) {
		this.incluirLCRs = incluirLCRs;
	}

	/**
	 * Construtor padrão
	 * 
	 * @param certificado
	 * @param conteudos
	 */
	public ContextoAssinaturaCMS(X509Certificado certificado,
			List<InputStream> conteudos) {
		super(certificado, conteudos);
	}

	public ContentMode getTipoAssinatura() {
		return tipoAssinatura;
	}

	public void setTipoAssinatura(ContentMode tipoAssinatura) {
		this.tipoAssinatura = tipoAssinatura;
	}

	/**
	 * Retorna o identificador do algoritmo de hash como String
	 * 
	 * @return identificador do algoritmo de hash como String.
	 * @throws ExcecaoAlgoritmosHashDiferentes
	 */
	public String getAlgoritmoHashString()
			throws ExcecaoAlgoritmosHashDiferentes {
		// Only SHA1, SHA256 and SHA512 map to a digest OID string. Any other algorithm ends in the
		// exception below.
		switch (getAlgoritmoHash()) {
		case SHA1:
			return CMSSignedDataGenerator.DIGEST_SHA1;

		case SHA256:
			return CMSSignedDataGenerator.DIGEST_SHA256;

		case SHA512:
			return CMSSignedDataGenerator.DIGEST_SHA512;

		default:
			break;
		}

		throw new ExcecaoAlgoritmosHashDiferentes("Algoritmo "
				+ getAlgoritmoHash().name() + " não suportado");
	}

	public void setAlgoritmoHash(AlgoritmoHash algoritmoHash) {

		// An unsupported algorithm is not rejected; it is replaced by SHA1 with a warning. A null
		// argument throws NullPointerException at the switch.
		switch (algoritmoHash) {
		case SHA1:
			this.algoritmoHash = algoritmoHash;
			break;

		case SHA256:
			this.algoritmoHash = algoritmoHash;
			break;

		case SHA512:
			this.algoritmoHash = algoritmoHash;
			break;

		default:
			logger.warn("Somente os algoritmos SHA1, SHA256 e SHA512 são suportados pelo assinador. Por padrão, será configurado o algoritmo SHA1");
			this.algoritmoHash = AlgoritmoHash.SHA1;
			break;
		}

	}

	/**
	 * Verifica se os bytes contidos no documento HASH estão de acordo com o
	 * algoritmo
	 * 
	 * @throws IOException
	 * @throws ExcecaoConteudoHashInvalido
	 * @throws ExcecaoAlgoritmosHashDiferentes
	 */
	public void verificaConteudosHash() throws IOException,
			ExcecaoConteudoHashInvalido, ExcecaoAlgoritmosHashDiferentes {

		if (conteudoDoLote == null) {
			throw new IOException("Conteúdos não definido");
		}

		// Each item must be a raw digest whose length names its algorithm: 20 bytes SHA1, 32
		// SHA256, 64 SHA512. A known length that differs from the configured algorithm throws
		// ExcecaoAlgoritmosHashDiferentes. For example, 32 bytes with SHA1 configured. Any other
		// length throws ExcecaoConteudoHashInvalido.
		for (FileHandlerOutputStream fos : conteudoDoLote) {

			InputStream stream = fos.getInputStream();
			int size = SignerUtil.getInputStreamSize(stream);
			switch (size) {
			case 32:
				if (algoritmoHash != AlgoritmoHash.SHA256) {
					throw new ExcecaoAlgoritmosHashDiferentes(
							"erro.assinatura.cms.verificaConteudoHash.HashInvalido",
							"HASH não compatível com o algoritmoHash "
									+ algoritmoHash);
				}
				break;

			case 64:
				if (algoritmoHash != AlgoritmoHash.SHA512) {
					throw new ExcecaoAlgoritmosHashDiferentes(
							"erro.assinatura.cms.verificaConteudoHash.HashInvalido",
							"HASH não compatível com o algoritmoHash "
									+ algoritmoHash);

				}
				break;

			case 20:
				if (algoritmoHash != AlgoritmoHash.SHA1) {
					throw new ExcecaoAlgoritmosHashDiferentes(
							"erro.assinatura.cms.verificaConteudoHash.HashInvalido",
							"HASH não compatível com o algoritmoHash "
									+ algoritmoHash);
				}
				break;

			default:
				throw new ExcecaoConteudoHashInvalido(
						"erro.assinatura.cms.verificaConteudoHash.invalido",
						"Conteudos HASH possui tamanho incompatível com os algoritmos SHA1, SHA256 e SHA512");
			}
		}

	}

	/**
	 * Retorna uma lista de nomes para os arquivos que estão passando por
	 * assinatura
	 * 
	 * @return lista de nomes para os arquivos que estão passando por assinatura
	 */
	public List<String> getNomeDeArquivos() {
		return nomesDeArquivos;
	}

	/**
	 * Retorna o nome do arquivo que está passando por assinatura para o índice
	 * informado
	 * 
	 * @param indice
	 *            - Índice do arquivo na lista. <i>(0 ~ {@code List.size()})</i>
	 * @return Nome do arquivo que está passando por assinatura do lote
	 */
	public String getNomeDeArquivo(int indice) {
		String nome = null;
		if (nomesDeArquivos != null) {
			// No bounds check here: an index outside the list throws from List.get. A null name
			// list gives null for any index.
			nome = nomesDeArquivos.get(indice);
		}
		return nome;
	}

	/**
	 * Define a lista de nomes para os arquivos que estão passando por assinatura
	 * 
	 * @param nomesDeArquivos
	 */
	public void setNomeDeArquivos(List<String> nomesDeArquivos) {
		this.nomesDeArquivos = nomesDeArquivos;
	}

	/**
	 * Retorna o comentário do documento assinado
	 * 
	 * @return comentário do documento assinado
	 */
	public String getComentario() {
		return comentario;
	}

	/**
	 * Atribui um comentário ao documento assinado
	 * 
	 * @param comentario
	 */
	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	/**
	 * Retorna se o {@code CMS} será destacado ou não da assinatura.
	 * 
	 * @return Quando {@code true} o arquivo {@code CMS} será gerado acoplado a
	 *         assinatura. Por padrão o CMS será gerado acoplado.
	 */
	public boolean isAttached() {
		return attached;
	}

	/**
	 * Atribui o valor que será usado para definir se o {@code CMS} será
	 * destacado ou não da assinatura.
	 */
	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	/**
	 * Description and comment share one field, so setting either changes both.
	 */
	public String getDescricao() {
		return comentario;
	}

	public void setDescricao(String descricao) {
		this.comentario = descricao;
	}

	/**
	 * Retorna o valor que será usado para definir se o {@code CMS} será
	 * destacado ou não da assinatura.
	 */
	public boolean isIncluirDocumento() {
		// Same field as isAttached. Both pairs of accessors control whether the content is
		// embedded.
		return attached;
	}

	/**
	 * Atribui o valor que será usado para definir se o {@code CMS} será
	 * destacado ou não da assinatura.
	 */
	public void setIncluirDocumento(boolean incluirDocumento) {
		this.attached = incluirDocumento;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		
		// The copy receives the certificate, contents, hash algorithm, date, comment, attached
		// flag, file names and content mode. The file-name list is the same instance, not a copy.
		// setAlgoritmoHash applies its SHA1 fallback again.
		ContextoAssinaturaCMS config = new ContextoAssinaturaCMS(certificado, getConteudoDoLote());
		config.setAlgoritmoHash(algoritmoHash);
		config.setDataAssinatura(dataAssinatura);
		config.setComentario(comentario);
		config.setAttached(attached);
		config.setNomeDeArquivos(nomesDeArquivos);
		config.setTipoAssinatura(tipoAssinatura);
		
		return config;
	}

	/**
	 * Referente aos Hashes que serão assinados
	 */
	public List<byte[]> getHashes() {
		return hashes;
	}

	/**
	 * Referente aos Hashes que serão assinados
	 */
	public void setHashes(List<byte[]> hashes) {
		this.hashes = hashes;
	}

	/**
	 * Verifica se o formato CMS será AD-RTPES ou não
	 */
	public boolean isIncluirCarimbo() {
		return incluirCarimbo;
	}

	/**
	 * Verifica se o formato CMS será AD-RTPES ou não
	 */
	public void setIncluirCarimbo(boolean incluirCarimbo) {
		this.incluirCarimbo = incluirCarimbo;
	}

	public List<FileHandlerOutputStream> getConteudosAsFileHandler() {
		return super.getConteudosAsFileHandler();
	}

	/**
	 * Retorna o respectivo conteúdo que está presente no indice
	 * 
	 * @param indice
	 *            - Índice do conteúdo presente na lista. <i>(0 ~
	 *            {@code List.size()})</i>
	 * @return retorna o respectivo conteúdo que está presente no indice
	 * @throws ExcecaoCMS 
	 */
	public InputStream getConteudo(int indice) throws ExcecaoCMS {
		
		// Walks the iterator indice + 1 times. Index 0 stops after one next(), index 2 after
		// three. This works on any collection without indexed access.
		if (indice >= 0 && indice < conteudoDoLote.size()) {
			Iterator<FileHandlerOutputStream> it = conteudoDoLote.iterator();
			FileHandlerOutputStream el = null;
			do {
				el = it.next();
			} while (--indice != -1);
			return el.getInputStream();
		} else {
			throw new ExcecaoCMS("Index " + indice + " não é acessível");
		}
		
	}

	public void setCadeia(Collection<X509Certificado> cadeia) {
	}

	public InputStream getDocumento() 
	{
		return documento;
	}

	public void setDocumento(InputStream documento) 
	{
		this.documento = documento;
	}


}
