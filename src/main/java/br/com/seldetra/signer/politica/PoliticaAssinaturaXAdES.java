/*
 * Parses the XML SignaturePolicy into the same PoliticaAssinatura setters as the DER form, and
 * provides static helpers that LPAXAdES also uses. The helpers lerDocumento, elementos, elemento,
 * texto and lerData find descendants by local name in any namespace. They turn a missing element
 * into null or an empty list, and since they accept a null parent, optional parts pass through
 * nested lookups without explicit checks. Each exception raised in parse is wrapped under
 * "signer.erro.pa.parser".
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.signer.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Política de assinatura no padrão XAdES: o documento XML SignaturePolicy (ETSI TS 102 038, adotado pela
 * ICP-Brasil). Os elementos são procurados pelo nome local, em qualquer espaço de nomes.
 */
public class PoliticaAssinaturaXAdES extends PoliticaAssinatura {

	/** Valores de EnuRevReq, na ordem de {@link VerificacaoEstadoRevogacao}. */
	private static final List<String> REQUISITOS_REVOGACAO = Arrays.asList("clrCheck", "ocspCheck", "bothCheck", "eitherCheck", "noCheck", "other");

	public PoliticaAssinaturaXAdES(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		super(bytesPolitica);
	}

	@Override
	protected void parse() throws ExcecaoPoliticaAssinatura {
		try {
			Element politica = lerDocumento(getEncoded()).getDocumentElement();
			// A missing SignPolicyDigestAlg makes getAttribute run on null, and parse fails with
			// the wrapped exception.
			setAlgoritmoHashPolitica(AlgoritmoHash.getAlgoritmoDoURI(elemento(politica, "SignPolicyDigestAlg").getAttribute("Algorithm")));
			String hash = texto(politica, "SignPolicyDigest");
			// The digest is optional; without it the policy hash is not set.
			if (hash != null) setHashPolitica(Base64.getMimeDecoder().decode(hash));
			setOid(texto(elemento(politica, "SignPolicyIdentifier"), "Identifier").replace("urn:oid:", ""));
			setDataEmissao(lerData(texto(politica, "DateOfIssue")));
			Element periodo = elemento(politica, "SigningPeriod");
			// A missing SigningPeriod or date child yields null dates through the null-tolerant
			// helpers.
			setInicioPeriodoAssinatura(lerData(texto(periodo, "NotBefore")));
			setFimPeriodoAssinatura(lerData(texto(periodo, "NotAfter")));

			Element signatario = elemento(politica, "SignerRules");
			// Defaults are set before SignerRules is read, so they stand when SignerRules or its
			// certificate fields are absent.
			setReferenciaCertificado(ReferenciaCertificado.signerOnly);
			setInformacaoCertificado(InformacaoCertificado.none);
			if (signatario != null) {
				String externo = texto(signatario, "ExternalSignedData");
				// ExternalSignedData true means detached content, hence the negation; parseBoolean
				// reads any text other than "true" (in any letter case) as false, that is,
				// attached.
				if (externo != null) setIsAttached(!Boolean.parseBoolean(externo));
				// A missing container gives an empty list; each direct child element contributes
				// its trimmed text.
				setAtributosAssinadosObrigatorios(textosDosFilhos(elemento(signatario, "MandatedSignedQProperties")));
				setAtributosNaoAssinadosObrigatorios(textosDosFilhos(elemento(signatario, "MandatedUnsignedQProperties")));
				// valueOf needs the exact constant name, such as "signerOnly", or it throws and
				// parse fails.
				if (texto(signatario, "MandatedCertificateRef") != null)
					setReferenciaCertificado(ReferenciaCertificado.valueOf(texto(signatario, "MandatedCertificateRef")));
				if (texto(signatario, "MandatedCertificateInfo") != null)
					setInformacaoCertificado(InformacaoCertificado.valueOf(texto(signatario, "MandatedCertificateInfo")));
			}
			// If VerifierRules is missing, the inner lookup gets a null parent and the result is
			// an empty list.
			setAtributosNaoAssinadosObrigatoriosVerificador(textosDosFilhos(elemento(elemento(politica, "VerifierRules"), "MandatedUnsignedQProperties")));

			// Missing trust trees give an empty list, while a missing revocation requirement gives
			// null.
			setRaizesConfiaveis(lerAncoras(elemento(politica, "SignerTrustTrees")));
			setRequisitoRevogacaoCertificado(lerRequisito(elemento(politica, "SignerRevReq")));
			setRaizesConfiaveisCarimbo(lerAncoras(elemento(politica, "TtsCertificateTrustTrees")));
			setRequisitoRevocacaoCertificadoCarimbo(lerRequisito(elemento(politica, "TtsRevReq")));

			List<SuiteAssinatura> suites = new ArrayList<SuiteAssinatura>();
			// A missing SignerAlgorithmConstraints means no iterations and an empty list of
			// restricted algorithms.
			for (Element algoritmo : elementos(elemento(politica, "SignerAlgorithmConstraints"), "AlgAndLength")) {
				AlgoritmoCifragem cifragem = AlgoritmoCifragem.getAlgoritmoDoURI(texto(algoritmo, "AlgID"));
				String tamanho = texto(algoritmo, "MinKeyLength");
				// An AlgID URI that does not map is skipped, a missing MinKeyLength means zero,
				// and non-numeric text throws and is wrapped by parse.
				if (cifragem != null) suites.add(new SuiteAssinatura(cifragem, tamanho == null ? BigInteger.ZERO : new BigInteger(tamanho)));
			}
			setAlgoritmosRestritos(suites);
		} catch (Exception e) {
			String chave = "signer.erro.pa.parser";
			throw new ExcecaoPoliticaAssinatura(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}

	/*
	 * CertificateTrustPoint: TrustPoint (certificado em base64), PathLengthConstraint e AcceptablePolicySet.
	 */
	private static List<AncoraConfiavel> lerAncoras(Element arvores) throws Exception {
		List<AncoraConfiavel> ancoras = new ArrayList<AncoraConfiavel>();
		for (Element ponto : elementos(arvores, "CertificateTrustPoint")) {
			AncoraConfiavel ancora = new AncoraConfiavel();
			// TrustPoint carries the base64 certificate; the MIME decoder tolerates line breaks in
			// it.
			ancora.setCertificadoRaiz(new X509Certificado(Base64.getMimeDecoder().decode(texto(ponto, "TrustPoint"))));
			String restricao = texto(ponto, "PathLengthConstraint");
			if (restricao != null) ancora.setRestricaoTamanhoCadeiaCertificacao(Integer.valueOf(restricao));
			List<String> politicas = new ArrayList<String>();
			// A missing AcceptablePolicySet gives an empty list; each Identifier has its urn:oid:
			// prefix removed.
			for (Element identificador : elementos(elemento(ponto, "AcceptablePolicySet"), "Identifier"))
				politicas.add(identificador.getTextContent().trim().replace("urn:oid:", ""));
			ancora.setPoliticasCertificadoAceitas(politicas);
			ancoras.add(ancora);
		}
		return ancoras;
	}

	private static RequisitoRevogacaoCertificado lerRequisito(Element requisito) {
		// Returns null for an absent element, so the setter in parse receives null.
		if (requisito == null) return null;
		RequisitoRevogacaoCertificado requisitoRevogacao = new RequisitoRevogacaoCertificado();
		String entidadeFinal = texto(elemento(requisito, "EndCertRevReq"), "EnuRevReq");
		String ac = texto(elemento(requisito, "CACerts"), "EnuRevReq");
		// A name's position in REQUISITOS_REVOGACAO is used as the enum ordinal, so "ocspCheck"
		// selects values()[1]; an unknown name gives index -1 and throws, and a missing one leaves
		// the field unset.
		if (entidadeFinal != null) requisitoRevogacao.setEntidadeFinal(VerificacaoEstadoRevogacao.values()[REQUISITOS_REVOGACAO.indexOf(entidadeFinal)]);
		if (ac != null) requisitoRevogacao.setAc(VerificacaoEstadoRevogacao.values()[REQUISITOS_REVOGACAO.indexOf(ac)]);
		return requisitoRevogacao;
	}

	private static List<String> textosDosFilhos(Element pai) {
		List<String> textos = new ArrayList<String>();
		if (pai != null)
			for (org.w3c.dom.Node filho = pai.getFirstChild(); filho != null; filho = filho.getNextSibling())
				if (filho instanceof Element) textos.add(filho.getTextContent().trim());
		return textos;
	}

	/**
	 * Lê um documento XML com espaços de nomes, sem aceitar DTD.
	 */
	public static Document lerDocumento(byte[] xml) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS with "*" to match local names.
		fabrica.setNamespaceAware(true);
		// With this feature any document containing a DOCTYPE declaration fails to parse.
		fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Elementos descendentes de <code>pai</code> com o nome local informado (lista vazia se <code>pai</code> for null).
	 */
	public static List<Element> elementos(Element pai, String nome) {
		List<Element> elementos = new ArrayList<Element>();
		if (pai != null) {
			// The "*" wildcard matches every namespace. The list holds descendants in document
			// order and excludes pai itself.
			NodeList lista = pai.getElementsByTagNameNS("*", nome);
			for (int i = 0; i < lista.getLength(); i++) elementos.add((Element) lista.item(i));
		}
		return elementos;
	}

	/**
	 * Primeiro elemento descendente com o nome local informado, ou null.
	 */
	public static Element elemento(Element pai, String nome) {
		List<Element> elementos = elementos(pai, nome);
		// The first match is in document order, so a nested element that appears earlier wins over
		// a later, shallower one.
		return elementos.isEmpty() ? null : elementos.get(0);
	}

	/**
	 * Texto do primeiro elemento descendente com o nome local informado, ou null.
	 */
	public static String texto(Element pai, String nome) {
		Element elemento = elemento(pai, nome);
		// getTextContent joins the text of all descendants, and trim removes surrounding
		// whitespace and line breaks.
		return elemento == null ? null : elemento.getTextContent().trim();
	}

	/**
	 * Converte um xsd:dateTime em data (null para null).
	 */
	public static Date lerData(String data) throws Exception {
		// The text must be a valid xsd:dateTime or an exception is thrown; without a zone offset,
		// toGregorianCalendar uses the JVM default time zone.
		return data == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(data).toGregorianCalendar().getTime();
	}
}
