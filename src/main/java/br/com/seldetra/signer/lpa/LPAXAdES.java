/*
 * Reads the XML list of signature policies and checks its enveloped XML signature. parse walks
 * every Policy element, fills one InformacoesPolitica from its child elements, passes it to
 * LPACAdES.carregarPolitica, adds it to this list, and finally reads NextUpdate.
 * verificaAssinaturaLPA first requires the given bytes to equal this LPA's bytes. It then
 * validates the XML signature with the first embedded certificate and runs the chain check. Both
 * methods use the static XML helpers of PoliticaAssinaturaXAdES, which match elements by local
 * name in any namespace and return null or an empty list when nothing matches.
 */
package br.com.seldetra.signer.lpa;

import static br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES.elemento;
import static br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES.elementos;
import static br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES.lerData;
import static br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES.lerDocumento;
import static br.com.seldetra.signer.politica.PoliticaAssinaturaXAdES.texto;

import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.excecoes.ExcecaoVerificacaoAssinaturaLPA;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;

/**
 * LPA no padrão XAdES: a lista de políticas de assinatura da ICP-Brasil em XML (LPAv2.xml), com a assinatura
 * XML envelopada no próprio documento. Cada elemento Policy traz SigningPeriod, RevocationDate (opcional),
 * PolicyID/Identifier, PolicyURI e PolicyDigest; NextUpdate traz a próxima atualização.
 */
public class LPAXAdES extends LPA {

	public LPAXAdES(byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);
	}

	@Override
	public Padrao getPadrao() {
		return Padrao.XAdES;
	}

	@Override
	protected void parse() throws ExcecaoLPA {
		try {
			Element lpa = lerDocumento(getEncoded()).getDocumentElement();
			// elementos returns matching descendants at any depth, in document order; with no
			// Policy element the loop does nothing and only NextUpdate is set.
			for (Element politica : elementos(lpa, "Policy")) {
				InformacoesPolitica informacao = new InformacoesPolitica();
				Element periodo = elemento(politica, "SigningPeriod");
				// lerData returns null for a null text, so a missing NotBefore or NotAfter leaves
				// a null date instead of failing.
				informacao.setInicioPeriodoAssinatura(lerData(texto(periodo, "NotBefore")));
				informacao.setFimPeriodoAssinatura(lerData(texto(periodo, "NotAfter")));
				informacao.setDataRevogacao(lerData(texto(politica, "RevocationDate")));
				// The urn:oid: prefix is stripped, so "urn:oid:1.2.3" is stored as "1.2.3"; a
				// missing PolicyID or Identifier gives null here, and the resulting exception is
				// wrapped below as a parser error.
				informacao.setOID(texto(elemento(politica, "PolicyID"), "Identifier").replace("urn:oid:", ""));
				informacao.setUrlPoliticaMaquina(texto(politica, "PolicyURI"));
				Element resumo = elemento(politica, "PolicyDigest");
				// The Algorithm URI of DigestMethod is mapped to an AlgoritmoHash constant, and
				// the constant's name is what gets stored.
				informacao.setAlgoritmoHashPoliticaMaquina(AlgoritmoHash.getAlgoritmoDoURI(elemento(resumo, "DigestMethod").getAttribute("Algorithm")).name());
				// The MIME decoder accepts line breaks inside the base64 text of DigestValue.
				informacao.setHashPoliticaMaquina(Base64.getMimeDecoder().decode(texto(resumo, "DigestValue")));
				LPACAdES.carregarPolitica(this, informacao);
				addInformacaoPolitica(informacao);
			}
			setProximaAtualizacao(lerData(texto(lpa, "NextUpdate")));
		} catch (ExcecaoLPA e) {
			// ExcecaoLPA is rethrown unchanged so that it keeps its own key; every other exception
			// is wrapped under "signer.erro.lpa.parser" with its message as the argument.
			throw e;
		} catch (Exception e) {
			String chave = "signer.erro.lpa.parser";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}

	/**
	 * Verifica a assinatura XML envelopada da LPA com a chave do certificado contido nela (KeyInfo/X509Data).
	 * O documento informado deve ser esta LPA; havendo verificador, a cadeia do certificado deve ser válida.
	 */
	@Override
	public boolean verificaAssinaturaLPA(byte[] assinaturaLPA) throws ExcecaoVerificacaoAssinaturaLPA {
		try {
			// The argument must be byte-for-byte this LPA; any other document returns false
			// without being parsed.
			if (!Arrays.equals(assinaturaLPA, getEncoded())) return false;
			Element documento = lerDocumento(assinaturaLPA).getDocumentElement();
			// Searches at any depth and takes the first Signature element in document order.
			Element elementoAssinatura = elemento(documento, "Signature");
			if (elementoAssinatura == null) return false;
			List<X509Certificate> certificados = new ArrayList<X509Certificate>();
			// Each X509Certificate text under the signature is trimmed, base64-decoded and parsed,
			// keeping document order.
			for (Element certificado : elementos(elementoAssinatura, "X509Certificate"))
				certificados.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado.getTextContent().trim()))));
			if (certificados.isEmpty()) return false;
			// The singleton selector hands the first certificate's public key to the validator,
			// whatever the KeyInfo references.
			DOMValidateContext contexto = new DOMValidateContext(KeySelector.singletonKeySelector(certificados.get(0).getPublicKey()), elementoAssinatura);
			XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
			// The && skips the chain check when the XML signature fails; the chain check gets the
			// first certificate as the signer plus the whole embedded list.
			return assinatura.validate(contexto) && LPACAdES.isCadeiaValida(this, certificados.get(0), certificados);
		} catch (Exception e) {
			// Parsing, decoding or validation errors become an exception. A false result therefore
			// means that a check ran and failed.
			throw new ExcecaoVerificacaoAssinaturaLPA(e);
		}
	}
}
