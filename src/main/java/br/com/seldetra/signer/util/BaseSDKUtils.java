package br.com.seldetra.signer.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.excecoes.ExcecaoCadeiaIncompleta;
import br.com.seldetra.signer.excecoes.ExcecaoListaRevogacaoIncompleta;
import br.com.seldetra.signer.excecoes.ExcecaoParametrosInvalidos;
import br.com.seldetra.signer.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.lpa.GerenciadorLPA;
import br.com.seldetra.signer.lpa.LPA;
import br.com.seldetra.signer.lpa.Padrao;
import br.com.seldetra.signer.lpa.cache.CacheLPAEmMemoria;
import br.com.seldetra.signer.politica.AncoraConfiavel;
import br.com.seldetra.signer.politica.Perfil;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.SignerId;

/**
 * <p>
 * Classe com métodos utilitários para assinaturas, cadeias de certificação e
 * políticas de assinatura.
 * </p>
 */
public class BaseSDKUtils {

	/**
	 * Prefixo do nome dos arquivos que serão gerados pelos FileHandlers.
	 */
	public static String PREFIXO_FILE_HANDLER = "bry-signerBase-";

	/**
	 * Checa se o certificado utiliza o mesmo algoritmo de assinatura e sua raiz
	 * pertence às âncoras confiáveis de uma política de assinatura.
	 * 
	 * 
	 * @param certificado
	 *            O certificado do signatário.
	 * @param raiz
	 *            O certificado raiz ao qual o certificado do signatário pertence.
	 * @param isModoICPBrasil
	 *            Se true, restringe a validação somente aos certificados padrão
	 *            ICP-Brasil.
	 * @param politica
	 *            A política contendo os parâmetros que serão usados na referida
	 *            validação.
	 * @param algoritmoHash
	 *            Algum algoritmo de hash atrelado ao algoritmo de assinatura do
	 *            certificado.
	 * @return True, caso o certificado esteja de acordo com a política.
	 * @throws ExcecaoSigner
	 *             Lançada caso o certificado ou a política sejam nulos.
	 */
	public static boolean certificadoCompativelComPolitica(X509Certificado certificado, X509Certificado raiz,
			boolean isModoICPBrasil, PoliticaAssinatura politica, AlgoritmoHash algoritmoHash) throws ExcecaoSigner {

		// Both operands are evaluated; either one null rejects the call.
		if ((certificado == null) | (politica == null)) {
			String chave = "signer.excecao.parametros.certificadoEPoliticaNulos";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave));
		}

		for (AncoraConfiavel ancoraConfiavel : politica.getRaizesConfiaveis()) {
			// In ICP-Brasil mode only the anchor whose root equals raiz is tried. Otherwise every
			// anchor is tried, and the checks below do not depend on the anchor. A policy with no
			// anchors is therefore never compatible.
			if (isModoICPBrasil && !ancoraConfiavel.getCertificadoRaiz().equals(raiz)) {
				continue;
			}
			for (SuiteAssinatura suite : politica.getAlgoritmosRestritos()) {
				String algoritmoCert = certificado.getAlgoritmoDeAssinaturaOID();
				String algoritmoSuite = suite.getAlgoritmoCifragem().getOid();
				// Built from the hash constant's name plus "_WITH_RSA_ENCRYPTION". For example, a
				// constant X maps to AlgoritmoCifragem.X_WITH_RSA_ENCRYPTION, so only hashes that
				// have such an RSA constant can be passed; any other name is rejected by valueOf.
				// A null hash leaves suiteUsuario null.
				String suiteUsuario = algoritmoHash == null ? null
						: AlgoritmoCifragem.valueOf(algoritmoHash.name() + "_WITH_RSA_ENCRYPTION").getOid();

				// The certificate's signature algorithm must equal the suite's. When a hash was
				// given, the suite must also be that hash with RSA; a null hash accepts any suite
				// algorithm.
				if (algoritmoCert.equals(algoritmoSuite) && (suiteUsuario == null || suiteUsuario.equals(algoritmoSuite))) {
					BigInteger tamanhoChaveSignatario = BigInteger.valueOf(certificado.getTamanhoChave());
					// The key size must reach the suite's minimum, and an equal size passes. For
					// example, 2048 against a 2048 minimum is compatible, while 1024 is not.
					if (tamanhoChaveSignatario.compareTo(suite.getTamanhoChave()) >= 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Obter certificados da cadeia de certificação utilizada na assinatura, a
	 * partir do identificador do signatário (fornecido pela assinatura) e da
	 * coleção de certificados contida na assinatura. Esta forma de obtenção do
	 * identificador é obsoleta, dando preferência ao método
	 * {@link BaseSDKUtils#getCadeiaCertificacao(X509Certificado, Collection, boolean)}
	 * 
	 * 
	 * @param sid
	 *            O identificador do signatário (o mesmo contido na assinatura).
	 * @param certificados
	 *            Coleção de certificados (a mesma contida na assinatura).
	 * @return Uma lista contendo o certificado do signatário e todos os certificados
	 *         da cadeia. O certificado do signatário estará localizado na posição
	 *         (0) da lista, os certificados autoridades certificadoras
	 *         intermediárias estarão localizados entre as posições (1) e (n) da
	 *         lista (caso existam) e a âncora confiável estará localizada na última
	 *         posição da lista.
	 * @throws ExcecaoCadeiaIncompleta
	 *             Lançada caso a cadeia não possa ser formada por completo a partir
	 *             dos dados e certificados fornecidos.
	 */
	@Deprecated
	public static List<X509Certificado> getCadeiaCertificacao(SignerId sid, Collection<X509Certificado> certificados)
			throws ExcecaoCadeiaIncompleta {

		if (sid == null || certificados == null) {
			String chave = "signer.excecao.parametros.nulos";
			throw new ExcecaoCadeiaIncompleta(chave, Mensagens.getInstance().getString(chave),
					new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave)));
		}

		X509Certificado signatario = null;
		X509DistinguishedName emissor = new X509DistinguishedName(sid.getIssuerAsString());
		Map<String, X509Certificado> mapaCertificados = new HashMap<String, X509Certificado>(certificados.size());

		for (X509Certificado certificado : certificados) {
			X509DistinguishedName emissorDN = certificado.getX509EmissorDN();
			// The signer is matched by issuer DN and serial number from the SignerId; if several
			// match, the last one wins. The signer is never put in the map.
			if (emissor.equals(emissorDN) && certificado.getNumeroSerial().equals(sid.getSerialNumber())) {
				signatario = certificado;
			} else if (certificado.getChaveDeEntidade() != null) {
				// Candidate issuers are indexed by their entity key. Certificates without one
				// cannot be found as authorities, and for duplicate keys the last certificate
				// wins.
				mapaCertificados.put(certificado.getChaveDeEntidade(), certificado);
			}
		}

		if (signatario == null) {
			String chave = "signer.excecao.signatario.naoEncontrado";
			throw new ExcecaoCadeiaIncompleta(chave, Mensagens.getInstance().getString(chave));
		}

		// 3 is only the initial capacity; longer chains still grow.
		Deque<X509Certificado> cadeiaCertificacao = new ArrayDeque<X509Certificado>(3);
		cadeiaCertificacao.addLast(signatario);

		boolean raizEncontrada = false;
		// The chain follows each certificate's authority key until a self-signed certificate is
		// reached. A missing link throws without a message key.
		while (!raizEncontrada) {
			X509Certificado autoridade = mapaCertificados.get(cadeiaCertificacao.getLast().getChaveDaAutoridade());

			if (autoridade != null) {
				cadeiaCertificacao.addLast(autoridade);
				raizEncontrada = autoridade.isAutoAssinado();
			} else {
				throw new ExcecaoCadeiaIncompleta();
			}
		}

		// Order is signer first, then intermediates, then the self-signed root last.
		return new ArrayList<X509Certificado>(cadeiaCertificacao);
	}

	/**
	 * Obter certificados da cadeia de certificação à partir do certificado do
	 * signatário e da coleção de certificados contida na assinatura.
	 * 
	 * 
	 * @param certificado
	 *            certificado do signatário;
	 * @param certificados
	 *            Coleção de certificados (a mesma contida na assinatura).
	 * @param aia
	 *            Se true, permite obter certificados por AIA.
	 * @return Uma coleção contendo o certificado do signatário e os certificados
	 *         da sua cadeia de certificação.
	 * @throws ExcecaoCadeia
	 *             Lançada caso a cadeia não possa ser formada a partir dos dados e
	 *             certificados fornecidos.
	 */
	public static Collection<X509Certificado> getCadeiaCertificacao(X509Certificado certificado,
			Collection<X509Certificado> certificados, boolean aia) throws ExcecaoCadeia {
		// The collection is copied, so certificados must not be null; the manager receives its own
		// list.
		GerenciadorCadeiaCertificacao gerenciador = new GerenciadorCadeiaCertificacao(
				new ArrayList<X509Certificado>(certificados));
		gerenciador.setObterCertificadosPorAIA(aia);
		return gerenciador.getCadeiaCertificado(certificado);
	}

	/**
	 * Cria um {@link FileHandlerOutputStream}.
	 * 
	 * 
	 * @return O {@link FileHandlerOutputStream} criado.
	 * @throws ExcecaoSigner
	 *             Lançada caso ocorra alguma falha ao criar o arquivo.
	 */
	public static FileHandlerOutputStream getFileHandler() throws ExcecaoSigner {
		try {
			// Files are created with PREFIXO_FILE_HANDLER as name prefix and ".tmp" as suffix.
			return new FileHandlerOutputStream(102400, PREFIXO_FILE_HANDLER, ".tmp");
		} catch (IOException e) {
			String chave = "signer.erro.criacao.fileHandler";
			throw new ExcecaoSigner(chave, Mensagens.getInstance().getString(chave), e);
		}
	}

	/**
	 * Cria um {@link FileHandlerOutputStream} escrevendo os bytes de
	 * <code>is</code> em disco.
	 * 
	 * 
	 * @param is
	 *            InputStream que será escrito em disco.
	 * @return O {@link FileHandlerOutputStream} criado.
	 * @throws ExcecaoSigner
	 *             Lançada caso ocorra alguma falha ao criar o arquivo.
	 */

	public static FileHandlerOutputStream getFileHandler(InputStream is) throws ExcecaoSigner {
		try {
			return UteisIO.getFileHandlerOutputStream(PREFIXO_FILE_HANDLER, is);
		} catch (IOException e) {
			String chave = "signer.erro.criacao.fileHandler";
			throw new ExcecaoSigner(chave, Mensagens.getInstance().getString(chave), e);
		}
	}

	/**
	 * Obter listas de certificados revogados correspondentes aos certificados
	 * fornecidos. Esta forma de obtenção de LCRs é obsoleta.
	 * 
	 * 
	 * @param siCerts
	 *            Coleção dos certificados do signatário.
	 * @param siLcrs
	 *            Coleção de Lista de Certificados Revogados.
	 * @return Uma lista contendo todas as listas de certificados revogados
	 *         correspondentes aos certificados fornecidos.
	 * @throws ExcecaoListaRevogacaoIncompleta
	 *             Lançada caso não seja possível formar uma correspondência LCR -
	 *             Certificado (menos a âncora confiável) por completo.
	 */
	@Deprecated
	public static List<X509LCR> getLCRs(Collection<X509Certificado> siCerts, Collection<X509LCR> siLcrs)
			throws ExcecaoListaRevogacaoIncompleta {
		if ((siCerts == null) || (siLcrs == null)) {
			String chave = "signer.excecao.parametros.nulos";
			throw new ExcecaoListaRevogacaoIncompleta(chave, Mensagens.getInstance().getString(chave));
		}

		List<X509LCR> lcrs = new ArrayList<X509LCR>();
		for (X509Certificado certificado : siCerts) {
			// Self-signed certificates are anchors and get no CRL.
			if (!certificado.isAutoAssinado()) {
				X509DistinguishedName emissorCER = certificado.getX509EmissorDN();
				for (X509LCR lcr : siLcrs) {
					X509DistinguishedName emissorLCR = lcr.getX509EmissorDN();
					// The first CRL from the same issuer that is not yet taken is used, and the
					// search stops only after adding it. Two certificates from one issuer
					// therefore need two distinct CRLs (compared with equals).
					if (emissorCER.equals(emissorLCR)) {
						if (!lcrs.contains(lcr)) {
							lcrs.add(lcr);
							break;
						}
					}
				}
			}
		}

		// Exactly one certificate, the self-signed anchor, goes without a CRL. For example,
		// signer, intermediate and root need exactly 2 CRLs. An empty siCerts (0 ≠ 0 + 1) also
		// throws.
		if (siCerts.size() != lcrs.size() + 1) {
			throw new ExcecaoListaRevogacaoIncompleta();
		}

		return lcrs;
	}

	/**
	 * Retorna a {@link PoliticaAssinatura} correspondente aos parâmetros
	 * fornecidos.
	 * 
	 * 
	 * @param padrao
	 *            O padrão de assinatura da política;
	 * @param perfil
	 *            O perfil a ser procurado;
	 * @param versao
	 *            A versão da política a ser procurada.
	 * @return A {@link PoliticaAssinatura} correspondente, ou null caso não seja
	 *         encontrada ou não esteja aprovada.
	 * @throws ExcecaoSigner
	 *             Lançada caso ocorra alguma falha ao obter a política.
	 */
	public static PoliticaAssinatura getPoliticaAssinatura(Padrao padrao, Perfil perfil, Float versao)
			throws ExcecaoSigner {
		PoliticaAssinatura p = null;
		// With any null argument no lookup is made and null is returned.
		if ((perfil != null) && (versao != null) && (padrao != null)) {
			// Profile id is ordinal + 1, and XAdES ids are shifted by 5. For example, ordinal 1
			// gives 2 for CAdES and 7 for XAdES, so the OID looks up 2.16.76.1.7.1.7.<version>.
			int idPerfil = perfil.ordinal() + 1;
			if (padrao == Padrao.XAdES) {
				idPerfil += 5;
			}

			try {
				LPA lpa = GerenciadorLPA.getInstance(new CacheLPAEmMemoria()).getLPA(padrao);
				p = lpa.getPoliticaAssinatura(
						"2.16.76.1.7.1." + idPerfil + "." + versao.toString().replace(".0", ""));
				// A policy found but not approved for the profile is reported as not found (null).
				if ((p != null) && (!lpa.getPoliticasAprovadas(perfil).contains(p))) {
					p = null;
				}
			}
			catch(Exception e) {
				String chave = "signer.erro.politica.naoEncontrada";
				throw new ExcecaoSigner(chave, Mensagens.getInstance().getString(chave), e);
			}
		}
		return p;

	}

	/**
	 * Recupera uma lista das políticas compatíveis com o certificado informado,
	 * de acordo com as regras do LPA.
	 * 
	 * 
	 * @param certificado
	 *            O certificado do signatário.
	 * @param raiz
	 *            O certificado raiz ao qual o certificado do signatário pertence.
	 * @param perfil
	 *            {@link Perfil} que será utilizado para filtrar as políticas na
	 *            lista gerada
	 * 
	 * @param isModoICPBrasil
	 *            Se true, a validação será restrita somente aos certificados padrão
	 *            ICP-Brasil.
	 * @param padrao
	 *            {@link Padrao} que será utilizado na assinatura.
	 * 
	 * @return A lista das políticas compatíveis, em ordem decrescente.
	 * @throws Exception
	 *             Lançada caso ocorra alguma falha ao obter ou verificar as
	 *             políticas.
	 */
	public static List<PoliticaAssinatura> getPoliticasParaCertificado(X509Certificado certificado,
			X509Certificado raiz, Perfil perfil, boolean isModoICPBrasil, Padrao padrao) throws Exception {
		LPA lpa = GerenciadorLPA.getInstance(padrao).getLPA(padrao);
		List<PoliticaAssinatura> politicas = lpa.getPoliticasAprovadas(perfil);
		List<PoliticaAssinatura> politicasAdequadas = new ArrayList<PoliticaAssinatura>();
		for (PoliticaAssinatura politica : politicas) {
			// A null hash makes the check accept any restricted suite whose algorithm matches the
			// certificate. A null certificado makes it throw.
			if (certificadoCompativelComPolitica(certificado, raiz, isModoICPBrasil, politica, null))
				politicasAdequadas.add(politica);
		}
		// Sorting by natural order and then reversing gives descending order. This relies on
		// PoliticaAssinatura being Comparable.
		Collections.sort(politicasAdequadas);
		Collections.reverse(politicasAdequadas);
		return politicasAdequadas;
	}

	/**
	 * Retorna a primeira suíte de assinatura cujo algoritmo coincide com o do
	 * certificado e cujo tamanho de chave é atendido por ele.
	 */
	public static SuiteAssinatura getSuiteParaCertificado(X509Certificado certificado,
			Collection<SuiteAssinatura> algoritmosRestritos) throws ExcecaoSigner {

		if ((certificado == null) || (algoritmosRestritos == null)) {
			String chave = "signer.excecao.parametros.nulos";
			throw new ExcecaoParametrosInvalidos(chave, Mensagens.getInstance().getString(chave));
		}

		// When several suites qualify, the collection's iteration order decides which one is
		// returned.
		for (SuiteAssinatura suite : algoritmosRestritos) {
			String algoritmoCert = certificado.getAlgoritmoDeAssinaturaOID();
			String algoritmoSuite = suite.getAlgoritmoCifragem().getOid();
			if (algoritmoCert.equals(algoritmoSuite)) {
				BigInteger tamanhoChaveSignatario = BigInteger.valueOf(certificado.getTamanhoChave());
				if (tamanhoChaveSignatario.compareTo(suite.getTamanhoChave()) >= 0) {
					return suite;
				}
			}
		}

		// Throws instead of returning null; the message is formatted with the certificate subject.
		throw new ExcecaoSigner("signer.excecao.suiteAssinatura.naoEncontrada", Mensagens.getInstance().getString(
				"signer.excecao.suiteAssinatura.naoEncontrada", certificado.getAssunto()));
	}
}
