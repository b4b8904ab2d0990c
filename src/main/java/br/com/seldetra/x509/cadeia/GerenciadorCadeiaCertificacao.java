package br.com.seldetra.x509.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Monta a cadeia de certificação de um certificado a partir de um conjunto de certificados e,
 * opcionalmente, dos certificados publicados no acesso à informação da autoridade (AIA, caIssuers).
 */
public class GerenciadorCadeiaCertificacao {

	private final EstrategiaDeCacheAbstract<String, X509Certificado> cache;

	private boolean obterCertificadosPorAIA;

	/**
	 * @param cache Cache de onde os certificados das autoridades são obtidos
	 */
	public GerenciadorCadeiaCertificacao(EstrategiaDeCacheAbstract<String, X509Certificado> cache) {
		this.cache = cache;
	}

	/**
	 * @param certificados Certificados das autoridades (guardados num cache em memória)
	 */
	public GerenciadorCadeiaCertificacao(Collection<X509Certificado> certificados) {
		this(new CacheEmMemoria<String, X509Certificado>());
		adicionar(certificados);
	}

	/**
	 * Acrescenta certificados aos gerenciados.
	 * 
	 * @param certificados Certificados a acrescentar
	 * @throws ExcecaoCadeia Coleção nula ou certificado que não pôde ser guardado
	 */
	public void carregarCertificados(Collection<X509Certificado> certificados) throws ExcecaoCadeia {
		if (certificados == null) {
			throw new ExcecaoCadeia("Nenhum certificado informado");
		}
		try {
			adicionar(certificados);
		} catch (RuntimeException e) {
			throw new ExcecaoCadeia("Não foi possível guardar os certificados", e);
		}
	}

	private void adicionar(Collection<X509Certificado> certificados) {
		for (X509Certificado certificado : certificados) {
			String chave = certificado.getChaveDeEntidade();
			cache.put(chave != null ? chave : certificado.getHashCertificadoString(), certificado);
		}
	}

	/**
	 * @return Certificados gerenciados
	 */
	public Collection<X509Certificado> getCertificadosGerenciados() {
		return new ArrayList<X509Certificado>(cache.values());
	}

	/**
	 * @param obterCertificadosPorAIA true para baixar, pelo AIA, os emissores que faltarem
	 */
	public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
		this.obterCertificadosPorAIA = obterCertificadosPorAIA;
	}

	/**
	 * Monta a cadeia do certificado até uma raiz auto-assinada.
	 * 
	 * @param certificado Certificado inicial
	 * @return O certificado seguido dos seus emissores, até a raiz
	 * @throws ExcecaoCadeia A cadeia não pôde ser completada com os certificados disponíveis
	 */
	public List<X509Certificado> getCadeiaCertificado(X509Certificado certificado) throws ExcecaoCadeia {
		List<X509Certificado> cadeia = montarCadeia(certificado);
		X509Certificado ultimo = cadeia.get(cadeia.size() - 1);
		if (!ultimo.isAutoAssinado()) {
			throw new ExcecaoCadeia("Cadeia incompleta: emissor não encontrado para "
					+ ultimo.getX509Certificate().getSubjectX500Principal().getName());
		}
		return cadeia;
	}

	/**
	 * Monta a cadeia até onde for possível: o último certificado é a raiz ou aquele cujo emissor não
	 * foi encontrado.
	 */
	List<X509Certificado> montarCadeia(X509Certificado certificado) {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		cadeia.add(certificado);
		X509Certificado atual = certificado;
		while (!atual.isAutoAssinado()) {
			X509Certificado emissor = procurarEmissor(atual, cache.values());
			if (emissor == null && obterCertificadosPorAIA) {
				List<X509Certificado> baixados = baixarPorAIA(atual);
				adicionar(baixados);
				emissor = procurarEmissor(atual, baixados);
			}
			if (emissor == null || cadeia.contains(emissor)) {
				break;
			}
			cadeia.add(emissor);
			atual = emissor;
		}
		return cadeia;
	}

	/**
	 * O emissor tem como titular o emissor do certificado. Entre vários, prefere-se o que confere a
	 * assinatura, depois o de identificador de chave igual; um emissor só pelo nome também é aceito,
	 * para que a verificação da cadeia aponte a assinatura inválida.
	 */
	private static X509Certificado procurarEmissor(X509Certificado certificado, Collection<X509Certificado> candidatos) {
		X509Certificate filho = certificado.getX509Certificate();
		String chaveDaAutoridade = certificado.getChaveDaAutoridade();
		X509Certificado porChave = null;
		X509Certificado porNome = null;
		for (X509Certificado candidato : candidatos) {
			X509Certificate pai = candidato.getX509Certificate();
			if (candidato.equals(certificado) || !pai.getSubjectX500Principal().equals(filho.getIssuerX500Principal())) {
				continue;
			}
			try {
				filho.verify(pai.getPublicKey());
				return candidato;
			} catch (Exception e) {
				// não foi este que assinou
			}
			if (porChave == null && chaveDaAutoridade != null && chaveDaAutoridade.equals(candidato.getChaveDeEntidade())) {
				porChave = candidato;
			}
			if (porNome == null) {
				porNome = candidato;
			}
		}
		return porChave != null ? porChave : porNome;
	}

	/**
	 * Baixa os certificados (DER, PEM ou PKCS#7) dos endereços caIssuers do AIA do certificado. Os
	 * endereços que falharem são ignorados.
	 */
	private static List<X509Certificado> baixarPorAIA(X509Certificado certificado) {
		List<X509Certificado> baixados = new ArrayList<X509Certificado>();
		byte[] extensao = certificado.getX509Certificate().getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (extensao == null) {
			return baixados;
		}
		try {
			AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(extensao));
			for (AccessDescription descricao : aia.getAccessDescriptions()) {
				GeneralName local = descricao.getAccessLocation();
				if (!AccessDescription.id_ad_caIssuers.equals(descricao.getAccessMethod())
						|| local.getTagNo() != GeneralName.uniformResourceIdentifier) {
					continue;
				}
				try {
					byte[] dados = new ComunicacaoHTTP().baixarArquivo(new URL(local.getName().toString()));
					for (Certificate lido : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(dados))) {
						baixados.add(new X509Certificado((X509Certificate) lido));
					}
				} catch (Exception e) {
					// endereço indisponível ou conteúdo ilegível: tenta o próximo
				}
			}
		} catch (Exception e) {
			// extensão AIA mal formada
		}
		return baixados;
	}
}
