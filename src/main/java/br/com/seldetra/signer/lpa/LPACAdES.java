package br.com.seldetra.signer.lpa;

import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.excecoes.ExcecaoVerificacaoAssinaturaLPA;
import br.com.seldetra.signer.politica.BaixadorDePA;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.cadeia.StatusCadeia;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.net.URL;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * LPA no padrão CAdES: a lista de políticas de assinatura da ICP-Brasil codificada em DER (LPAv2.der), assinada
 * por um CMS destacado (LPAv2.p7s).
 * 
 * <pre>
 * LPA ::= SEQUENCE { version INTEGER DEFAULT v2, policyInfos SEQUENCE OF PolicyInfo, nextUpdate GeneralizedTime }
 * PolicyInfo ::= SEQUENCE { policyName, fieldOfApplication DirectoryString, signingPeriod SigningPeriod,
 *     revocationDate GeneralizedTime OPTIONAL, policiesOID OBJECT IDENTIFIER, policiesURI IA5String,
 *     policiesDigest OtherHashAlgAndValue }
 * </pre>
 */
public class LPACAdES extends LPA {

	private static final Provider PROVEDOR = new BouncyCastleProvider();

	public LPACAdES(byte[] bytesLPA) throws ExcecaoLPA {
		super(bytesLPA);
	}

	@Override
	public Padrao getPadrao() {
		return Padrao.CAdES;
	}

	@Override
	protected void parse() throws ExcecaoLPA {
		try {
			ASN1Sequence lpa = (ASN1Sequence) ASN1Object.fromByteArray(getEncoded());
			int indice = lpa.getObjectAt(0) instanceof DERInteger ? 1 : 0;
			for (Enumeration<?> e = ((ASN1Sequence) lpa.getObjectAt(indice)).getObjects(); e.hasMoreElements();) {
				InformacoesPolitica informacao = new InformacoesPolitica();
				for (Enumeration<?> campos = ((ASN1Sequence) e.nextElement()).getObjects(); campos.hasMoreElements();) {
					Object campo = campos.nextElement();
					if (campo instanceof DERObjectIdentifier) {
						informacao.setOID(((DERObjectIdentifier) campo).getId());
					} else if (campo instanceof DERIA5String) {
						informacao.setUrlPoliticaMaquina(((DERIA5String) campo).getString());
					} else if (campo instanceof DERGeneralizedTime) {
						informacao.setDataRevogacao(((DERGeneralizedTime) campo).getDate());
					} else if (campo instanceof ASN1Sequence && informacao.getOID() == null) {
						// SigningPeriod ::= SEQUENCE { notBefore GeneralizedTime, notAfter GeneralizedTime OPTIONAL }
						ASN1Sequence periodo = (ASN1Sequence) campo;
						informacao.setInicioPeriodoAssinatura(DERGeneralizedTime.getInstance(periodo.getObjectAt(0)).getDate());
						if (periodo.size() > 1) informacao.setFimPeriodoAssinatura(DERGeneralizedTime.getInstance(periodo.getObjectAt(1)).getDate());
					} else if (campo instanceof ASN1Sequence) {
						// OtherHashAlgAndValue ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashValue OCTET STRING }
						ASN1Sequence resumo = (ASN1Sequence) campo;
						String oid = AlgorithmIdentifier.getInstance(resumo.getObjectAt(0)).getObjectId().getId();
						informacao.setAlgoritmoHashPoliticaMaquina(AlgoritmoHash.getAlgoritmo(oid).name());
						informacao.setHashPoliticaMaquina(ASN1OctetString.getInstance(resumo.getObjectAt(1)).getOctets());
					}
				}
				carregarPolitica(this, informacao);
				addInformacaoPolitica(informacao);
			}
			setProximaAtualizacao(DERGeneralizedTime.getInstance(lpa.getObjectAt(indice + 1)).getDate());
		} catch (ExcecaoLPA e) {
			throw e;
		} catch (Exception e) {
			String chave = "signer.erro.lpa.parser";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}

	/**
	 * Verifica a assinatura CMS destacada da LPA: cada signatário deve ter o certificado na assinatura, a
	 * assinatura deve conferir e, havendo verificador, a cadeia do certificado deve ser válida.
	 */
	@Override
	public boolean verificaAssinaturaLPA(byte[] assinaturaLPA) throws ExcecaoVerificacaoAssinaturaLPA {
		try {
			CMSSignedData assinatura = new CMSSignedData(new CMSProcessableByteArray(getEncoded()), assinaturaLPA);
			CertStore certificados = assinatura.getCertificatesAndCRLs("Collection", PROVEDOR);
			Collection<?> signatarios = assinatura.getSignerInfos().getSigners();
			for (Object objeto : signatarios) {
				SignerInformation signatario = (SignerInformation) objeto;
				Collection<? extends Certificate> certificado = certificados.getCertificates(signatario.getSID());
				if (certificado.isEmpty()) return false;
				X509Certificate assinante = (X509Certificate) certificado.iterator().next();
				if (!signatario.verify(assinante, PROVEDOR) || !isCadeiaValida(this, assinante, certificados.getCertificates(null)))
					return false;
			}
			return !signatarios.isEmpty();
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		} catch (Exception e) {
			throw new ExcecaoVerificacaoAssinaturaLPA(e);
		}
	}

	/**
	 * Sem verificador definido na LPA a cadeia não é verificada; com ele, o certificado do assinante deve ser
	 * válido na data atual.
	 */
	static boolean isCadeiaValida(LPA lpa, X509Certificate assinante, Collection<? extends Certificate> certificados) throws Exception {
		VerificadorCadeia verificador = lpa.getVerificador();
		if (verificador == null) return true;
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		for (Certificate certificado : certificados) cadeia.add(new X509Certificado((X509Certificate) certificado));
		verificador.addCertificados(cadeia);
		StatusCadeia status = verificador.verificarCadeia(new X509Certificado(assinante), new Date());
		return status.getStatusEntidadeFinal().getStatusCertificado() == StatusCertificadoEnum.CERTIFICADO_VALIDO;
	}

	/**
	 * Baixa a PA de uma política não revogada (pelo baixador da LPA; sem ele, por um baixador com cache em
	 * arquivo) e confere o seu resumo com o informado na LPA.
	 */
	static void carregarPolitica(LPA lpa, InformacoesPolitica informacao) throws Exception {
		if (informacao.isRevogada()) return;
		if (lpa.getBaixador() == null) lpa.setBaixador(new BaixadorDePA(lpa.getPadrao()));
		PoliticaAssinatura politica = lpa.getBaixador().baixar(new URL(informacao.getUrlPoliticaMaquina()));
		AlgoritmoHash algoritmo = AlgoritmoHash.valueOf(informacao.getAlgoritmoHashPoliticaMaquina());
		if (!Arrays.equals(X509Util.calcularHash(algoritmo, politica.getEncoded()), informacao.getHashPoliticaMaquina())) {
			String chave = "signer.excecao.politicaAssinatura";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave) + ": " + informacao.getOID());
		}
		informacao.setPoliticaAssinatura(politica);
	}
}
