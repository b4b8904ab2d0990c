/*
 * Decodes a DER SignaturePolicy into the PoliticaAssinatura setters. parse reads the hash
 * algorithm, the optional policy hash and the SignPolicyInfo fields. It then collects the tagged
 * rules of commonRules and of each commitmentRule into a map keyed by tag, where the first
 * occurrence of a tag wins. Tags 0, 1, 2 and 4 are interpreted through the private helpers.
 * Defaults are set before the optional rules are read, so an absent rule leaves signerOnly, none,
 * empty trust-anchor lists and an empty algorithm list. Any exception is wrapped into
 * ExcecaoPoliticaAssinatura under "signer.erro.pa.parser".
 */
package br.com.seldetra.signer.politica;

import br.com.seldetra.signer.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Política de assinatura no padrão CAdES: a estrutura SignaturePolicy (RFC 3125, adotada pela ICP-Brasil)
 * codificada em DER.
 * <p>
 * As regras são lidas de commonRules e, quando ausentes ali, da primeira commitmentRule que as tenha:
 * signerAndVerifierRules [0], signingCertTrustCondition [1], timeStampTrustCondition [2] e
 * algorithmConstraintSet [4] (etiquetas explícitas).
 */
public class PoliticaAssinaturaCAdES extends PoliticaAssinatura {

	public PoliticaAssinaturaCAdES(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		super(bytesPolitica);
	}

	@Override
	protected void parse() throws ExcecaoPoliticaAssinatura {
		try {
			// Index 0 is the hash AlgorithmIdentifier, index 1 is SignPolicyInfo, and index 2 is
			// the optional policy hash.
			ASN1Sequence politica = (ASN1Sequence) ASN1Object.fromByteArray(getEncoded());
			// The algorithm OID in dotted form is mapped to an AlgoritmoHash constant.
			setAlgoritmoHashPolitica(AlgoritmoHash.getAlgoritmo(AlgorithmIdentifier.getInstance(politica.getObjectAt(0)).getObjectId().getId()));
			// With only two elements the policy hash is never set.
			if (politica.size() > 2) setHashPolitica(ASN1OctetString.getInstance(politica.getObjectAt(2)).getOctets());

			// SignPolicyInfo: identificador, data de emissão, emissor, aplicação e regras de validação
			ASN1Sequence info = (ASN1Sequence) politica.getObjectAt(1);
			// Only indexes 0 (identifier), 1 (date of issue) and 4 (validation rules) of
			// SignPolicyInfo are read; 2 and 3 are skipped.
			setOid(DERObjectIdentifier.getInstance(info.getObjectAt(0)).getId());
			setDataEmissao(DERGeneralizedTime.getInstance(info.getObjectAt(1)).getDate());
			// The validation rules hold the signing period at 0, commonRules at 1 and the sequence
			// of commitmentRules at 2.
			ASN1Sequence validacao = (ASN1Sequence) info.getObjectAt(4);
			ASN1Sequence periodo = (ASN1Sequence) validacao.getObjectAt(0);
			setInicioPeriodoAssinatura(DERGeneralizedTime.getInstance(periodo.getObjectAt(0)).getDate());
			// notAfter is optional: a one-element period leaves the end unset.
			if (periodo.size() > 1) setFimPeriodoAssinatura(DERGeneralizedTime.getInstance(periodo.getObjectAt(1)).getDate());

			Map<Integer, DERObject> regras = new HashMap<Integer, DERObject>();
			// commonRules are read first, so they take precedence. Each commitmentRule, in order,
			// only fills the tags still missing. Example: common has [1] and [4], the first
			// commitment [0] and [1], the second [0] and [2]; the map ends with 1 and 4 from
			// common, 0 from the first commitment and 2 from the second.
			lerRegras(regras, (ASN1Sequence) validacao.getObjectAt(1));
			for (Enumeration<?> e = ((ASN1Sequence) validacao.getObjectAt(2)).getObjects(); e.hasMoreElements();)
				lerRegras(regras, (ASN1Sequence) e.nextElement());

			// The defaults come first because tag 0 may be absent or may omit the [0]/[1] fields
			// that override them.
			setReferenciaCertificado(ReferenciaCertificado.signerOnly);
			setInformacaoCertificado(InformacaoCertificado.none);
			if (regras.containsKey(0)) lerRegrasSignatarioVerificador((ASN1Sequence) regras.get(0));

			setRaizesConfiaveis(new ArrayList<AncoraConfiavel>());
			if (regras.containsKey(1)) {
				ASN1Sequence confianca = (ASN1Sequence) regras.get(1);
				// signingCertTrustCondition holds the trust trees at index 0 and the revocation
				// requirement at index 1.
				setRaizesConfiaveis(lerAncoras(confianca.getObjectAt(0)));
				setRequisitoRevogacaoCertificado(lerRequisito(confianca.getObjectAt(1)));
			}

			setRaizesConfiaveisCarimbo(new ArrayList<AncoraConfiavel>());
			if (regras.containsKey(2)) {
				// Every element of timeStampTrustCondition is cast to a tagged object; [0] gives
				// the trust trees, [1] the revocation requirement, and other tags are ignored.
				for (Enumeration<?> e = ((ASN1Sequence) regras.get(2)).getObjects(); e.hasMoreElements();) {
					ASN1TaggedObject campo = (ASN1TaggedObject) e.nextElement();
					if (campo.getTagNo() == 0) setRaizesConfiaveisCarimbo(lerAncoras(campo.getObject()));
					else if (campo.getTagNo() == 1) setRequisitoRevocacaoCertificadoCarimbo(lerRequisito(campo.getObject()));
				}
			}

			List<SuiteAssinatura> suites = new ArrayList<SuiteAssinatura>();
			if (regras.containsKey(4)) {
				for (Enumeration<?> e = ((ASN1Sequence) regras.get(4)).getObjects(); e.hasMoreElements();) {
					ASN1TaggedObject restricoes = (ASN1TaggedObject) e.nextElement();
					// [0] signerAlgorithmConstraints: SEQUENCE OF AlgAndLength { algID, minKeyLength OPTIONAL, ... }
					if (restricoes.getTagNo() != 0) continue;
					// Each AlgAndLength becomes one SuiteAssinatura when its OID maps to a known
					// AlgoritmoCifragem.
					for (Enumeration<?> a = ((ASN1Sequence) restricoes.getObject()).getObjects(); a.hasMoreElements();) {
						ASN1Sequence algoritmo = (ASN1Sequence) a.nextElement();
						AlgoritmoCifragem cifragem = AlgoritmoCifragem.getAlgoritmo(DERObjectIdentifier.getInstance(algoritmo.getObjectAt(0)).getId());
						// The minimum key length is used only when a second element exists and is
						// a DERInteger, otherwise zero; {OID, 2048} yields 2048 and {OID} alone
						// yields 0.
						BigInteger tamanho = algoritmo.size() > 1 && algoritmo.getObjectAt(1) instanceof DERInteger
								? ((DERInteger) algoritmo.getObjectAt(1)).getValue() : BigInteger.ZERO;
						// An OID that AlgoritmoCifragem does not map (null) is dropped without
						// error.
						if (cifragem != null) suites.add(new SuiteAssinatura(cifragem, tamanho));
					}
				}
			}
			setAlgoritmosRestritos(suites);
		} catch (Exception e) {
			String chave = "signer.erro.pa.parser";
			throw new ExcecaoPoliticaAssinatura(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}

	/*
	 * Guarda as regras etiquetadas da sequência, sem sobrescrever as já lidas.
	 */
	private static void lerRegras(Map<Integer, DERObject> regras, ASN1Sequence sequencia) {
		// Only tagged elements are kept, untagged ones are skipped, and containsKey keeps an
		// already stored tag from being overwritten.
		for (Enumeration<?> e = sequencia.getObjects(); e.hasMoreElements();) {
			Object campo = e.nextElement();
			if (campo instanceof ASN1TaggedObject && !regras.containsKey(((ASN1TaggedObject) campo).getTagNo()))
				regras.put(((ASN1TaggedObject) campo).getTagNo(), ((ASN1TaggedObject) campo).getObject());
		}
	}

	/*
	 * SignerAndVerifierRules ::= SEQUENCE { signerRules SignerRules, verifierRules VerifierRules }
	 */
	private void lerRegrasSignatarioVerificador(ASN1Sequence regras) {
		ASN1Sequence signatario = (ASN1Sequence) regras.getObjectAt(0);
		// i tracks the position because the leading BOOLEAN is optional. With it, the signed and
		// unsigned attributes sit at 1 and 2 and tagged fields start at 3; without it they sit at
		// 0 and 1, with tagged fields from 2.
		int i = 0;
		// externalSignedData: true quando o conteúdo assinado é externo (destacado)
		if (signatario.getObjectAt(0) instanceof DERBoolean) setIsAttached(!((DERBoolean) signatario.getObjectAt(i++)).isTrue());
		setAtributosAssinadosObrigatorios(lerOids(signatario.getObjectAt(i++)));
		setAtributosNaoAssinadosObrigatorios(lerOids(signatario.getObjectAt(i++)));
		// The ENUMERATED value of [0] and [1] indexes the enum constants by declaration order;
		// value 1 selects values()[1], and a value out of range throws, which parse wraps.
		for (; i < signatario.size(); i++) {
			ASN1TaggedObject campo = (ASN1TaggedObject) signatario.getObjectAt(i);
			if (campo.getTagNo() == 0)
				setReferenciaCertificado(ReferenciaCertificado.values()[DEREnumerated.getInstance(campo.getObject()).getValue().intValue()]);
			else if (campo.getTagNo() == 1)
				setInformacaoCertificado(InformacaoCertificado.values()[DEREnumerated.getInstance(campo.getObject()).getValue().intValue()]);
		}
		// verifierRules is index 1, and its first element is the list of mandated unsigned
		// attribute OIDs.
		setAtributosNaoAssinadosObrigatoriosVerificador(lerOids(((ASN1Sequence) regras.getObjectAt(1)).getObjectAt(0)));
	}

	/*
	 * CertificateTrustTrees ::= SEQUENCE OF SEQUENCE { trustpoint Certificate, pathLengthConstraint [0] OPTIONAL,
	 * acceptablePolicySet [1] OPTIONAL, ... }
	 */
	private static List<AncoraConfiavel> lerAncoras(DEREncodable arvores) throws Exception {
		List<AncoraConfiavel> ancoras = new ArrayList<AncoraConfiavel>();
		for (Enumeration<?> e = ASN1Sequence.getInstance(arvores).getObjects(); e.hasMoreElements();) {
			ASN1Sequence ponto = (ASN1Sequence) e.nextElement();
			AncoraConfiavel ancora = new AncoraConfiavel();
			// The trust point certificate is re-encoded to DER and parsed as an X509Certificado.
			ancora.setCertificadoRaiz(new X509Certificado(ponto.getObjectAt(0).getDERObject().getEncoded()));
			// Fields after the certificate must be tagged: [0] is the path length limit, [1] the
			// acceptable policy OIDs, and other tags are ignored.
			for (int i = 1; i < ponto.size(); i++) {
				ASN1TaggedObject campo = (ASN1TaggedObject) ponto.getObjectAt(i);
				if (campo.getTagNo() == 0) ancora.setRestricaoTamanhoCadeiaCertificacao(DERInteger.getInstance(campo.getObject()).getValue().intValue());
				else if (campo.getTagNo() == 1) ancora.setPoliticasCertificadoAceitas(lerOids(campo.getObject()));
			}
			ancoras.add(ancora);
		}
		return ancoras;
	}

	/*
	 * CertRevReq ::= SEQUENCE { endCertRevReq RevReq, caCerts [0] RevReq }; RevReq ::= SEQUENCE { enuRevReq ENUMERATED, ... }
	 */
	private static RequisitoRevogacaoCertificado lerRequisito(DEREncodable requisito) {
		ASN1Sequence sequencia = ASN1Sequence.getInstance(requisito);
		RequisitoRevogacaoCertificado requisitoRevogacao = new RequisitoRevogacaoCertificado();
		requisitoRevogacao.setEntidadeFinal(lerVerificacao(sequencia.getObjectAt(0)));
		// caCerts is treated as optional: without it only the end-entity requirement is set.
		if (sequencia.size() > 1) requisitoRevogacao.setAc(lerVerificacao(((ASN1TaggedObject) sequencia.getObjectAt(1)).getObject()));
		return requisitoRevogacao;
	}

	private static VerificacaoEstadoRevogacao lerVerificacao(DEREncodable revReq) {
		// The first element, enuRevReq, is mapped by ordinal, so 2 selects
		// VerificacaoEstadoRevogacao.values()[2].
		DEREnumerated valor = DEREnumerated.getInstance(ASN1Sequence.getInstance(revReq).getObjectAt(0));
		return VerificacaoEstadoRevogacao.values()[valor.getValue().intValue()];
	}

	/**
	 * An empty SEQUENCE yields an empty list; OIDs are returned in dotted form.
	 */
	private static List<String> lerOids(DEREncodable sequencia) {
		List<String> oids = new ArrayList<String>();
		for (Enumeration<?> e = ASN1Sequence.getInstance(sequencia).getObjects(); e.hasMoreElements();)
			oids.add(DERObjectIdentifier.getInstance(e.nextElement()).getId());
		return oids;
	}
}
