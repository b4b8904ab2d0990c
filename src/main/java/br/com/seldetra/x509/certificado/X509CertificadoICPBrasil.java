package br.com.seldetra.x509.certificado;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Certificado com os campos ICP-Brasil do nome alternativo do titular (SubjectAltName, DOC-ICP-04):
 * os otherName 2.16.76.1.3.1 e 2.16.76.1.3.3 a 2.16.76.1.3.8 (dados da pessoa física ou do
 * responsável, CNPJ, título de eleitor, CEI, nome empresarial), o registro na OAB (2.16.76.1.4.2.1.1) e o e-mail (rfc822Name).
 * Um campo ausente do certificado, ou preenchido só com zeros ou espaços, dá nulo.
 */
public class X509CertificadoICPBrasil extends X509Certificado {

	private static final long serialVersionUID = 1L;

	private static final String PF = "2.16.76.1.3.1";
	private static final String CNPJ = "2.16.76.1.3.3";
	private static final String PJ_RESPONSAVEL = "2.16.76.1.3.4";
	private static final String TITULO_ELEITOR = "2.16.76.1.3.5";
	private static final String CEI_PF = "2.16.76.1.3.6";
	private static final String CEI_PJ = "2.16.76.1.3.7";
	private static final String NOME_EMPRESARIAL = "2.16.76.1.3.8";
	private static final String OAB = "2.16.76.1.4.2.1.1";

	/** Conteúdo de cada otherName ICP-Brasil, por OID. */
	private final Map<String, String> campos = new HashMap<String, String>();

	private String email;

	/**
	 * @param certificado Certificado
	 * @param alias Alias do certificado no repositório
	 */
	public X509CertificadoICPBrasil(X509Certificado certificado, String alias) {
		super(certificado.getX509Certificate(), alias);
		ASN1Object valor = extensao(X509Extension.subjectAlternativeName.getId());
		if (valor == null) {
			return;
		}
		for (GeneralName nome : GeneralNames.getInstance(valor).getNames()) {
			if (nome.getTagNo() == GeneralName.rfc822Name) {
				email = texto(nome.getName());
			} else if (nome.getTagNo() == GeneralName.otherName) {
				ASN1Sequence outro = ASN1Sequence.getInstance(nome.getName());
				String oid = DERObjectIdentifier.getInstance(outro.getObjectAt(0)).getId();
				campos.put(oid, texto(outro.getObjectAt(1)));
			}
		}
	}

	/**
	 * Texto de um valor de otherName: OCTET STRING (lida como ISO-8859-1) ou tipo de texto ASN.1,
	 * dentro de quantas etiquetas explícitas houver.
	 */
	private static String texto(DEREncodable valor) {
		while (valor instanceof ASN1TaggedObject) {
			valor = ((ASN1TaggedObject) valor).getObject();
		}
		if (valor instanceof ASN1OctetString) {
			try {
				return new String(((ASN1OctetString) valor).getOctets(), "ISO-8859-1");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return valor instanceof DERString ? ((DERString) valor).getString() : null;
	}

	/**
	 * Trecho [inicio, fim) do campo, sem espaços nas pontas; nulo se o campo faltar, for curto
	 * demais ou o trecho só tiver zeros ou espaços. fim negativo conta a partir do final.
	 */
	private String trecho(String oid, int inicio, int fim) {
		String campo = campos.get(oid);
		if (campo == null) {
			return null;
		}
		int ate = fim < 0 ? campo.length() + fim : Math.min(fim, campo.length());
		if (inicio >= ate) {
			return null;
		}
		String valor = campo.substring(inicio, ate).trim();
		return valor.replace("0", "").trim().isEmpty() ? null : valor;
	}

	/** As duas últimas posições do campo (a UF), desde que não antes de inicio. */
	private String uf(String oid, int inicio) {
		String campo = campos.get(oid);
		return campo == null ? null : trecho(oid, Math.max(inicio, campo.length() - 2), campo.length());
	}

	/** OID com os dados da pessoa física: o do titular (PF) ou, em certificado PJ, o do responsável. */
	private String pessoa() {
		return campos.containsKey(PF) ? PF : PJ_RESPONSAVEL;
	}

	/** @return Data de nascimento do titular (ou do responsável, em certificado PJ), ou nulo */
	public Date getDataNascimento() {
		String data = trecho(pessoa(), 0, 8);
		if (data == null) {
			return null;
		}
		SimpleDateFormat formato = new SimpleDateFormat("ddMMyyyy");
		formato.setLenient(false);
		try {
			return formato.parse(data);
		} catch (ParseException e) {
			return null;
		}
	}

	/** @return CPF do titular (ou do responsável, em certificado PJ), ou nulo */
	public String getCPF() {
		return trecho(pessoa(), 8, 19);
	}

	/** @return NIS (PIS, PASEP ou CI), ou nulo */
	public String getNIS() {
		return trecho(pessoa(), 19, 30);
	}

	/** @return Número do RG, ou nulo */
	public String getRG() {
		return trecho(pessoa(), 30, 45);
	}

	/** @return Órgão expedidor do RG, ou nulo */
	public String getOrgaoExpedidor() {
		return trecho(pessoa(), 45, -2);
	}

	/** @return UF do órgão expedidor do RG, ou nulo */
	public String getUfOrgaoExpedidor() {
		return uf(pessoa(), 45);
	}

	/** @return Número do título de eleitor, ou nulo */
	public String getTituloDeEleitor() {
		return trecho(TITULO_ELEITOR, 0, 12);
	}

	/** @return Zona eleitoral, ou nulo */
	public String getZonaEleitoral() {
		return trecho(TITULO_ELEITOR, 12, 15);
	}

	/** @return Seção eleitoral, ou nulo */
	public String getSecaoEleitoral() {
		return trecho(TITULO_ELEITOR, 15, 19);
	}

	/** @return Município do título de eleitor, ou nulo */
	public String getMunicipioEleitoral() {
		return trecho(TITULO_ELEITOR, 19, -2);
	}

	/** @return UF do título de eleitor, ou nulo */
	public String getUfEleitoral() {
		return uf(TITULO_ELEITOR, 19);
	}

	/** @return CEI da pessoa física, ou nulo */
	public String getCEIPF() {
		return trecho(CEI_PF, 0, 12);
	}

	/** @return CEI da pessoa jurídica, ou nulo */
	public String getCEIPJ() {
		return trecho(CEI_PJ, 0, 12);
	}

	/** @return CNPJ, ou nulo */
	public String getCNPJ() {
		return trecho(CNPJ, 0, 14);
	}

	/** @return Nome empresarial da pessoa jurídica, ou nulo */
	public String getNomeEmpresarialPJ() {
		return trecho(NOME_EMPRESARIAL, 0, Integer.MAX_VALUE);
	}

	/** @return Número de inscrição na OAB, ou nulo */
	public String getNumeroRegistroOAB() {
		return trecho(OAB, 0, Integer.MAX_VALUE);
	}

	/** @return E-mail do nome alternativo (rfc822Name), ou nulo */
	public String getEmail() {
		return email;
	}

	/** @return CN do titular sem o sufixo ":número" do padrão ICP-Brasil, ou nulo */
	public String getAssuntoCNFormatado() {
		return getX509AssuntoDN().getCNFormatado();
	}

	/** @return Todas as OUs do emissor, unidas por ", ", ou nulo */
	public String getEmissorOUFormatado() {
		return getX509EmissorDN().getOUFormatado();
	}

	/** @return Número de série em hexadecimal minúsculo */
	public String getNumeroSerialHexa() {
		return getNumeroSerial().toString(16);
	}
}
