package br.com.seldetra.x509.certificado;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Nome distinto (DN) X.509. Aceita o texto no formato RFC 2253 (o do Java, do último RDN para o
 * primeiro) e no formato do BouncyCastle (na ordem codificada, com "E=" para o e-mail). Dois nomes
 * são iguais quando têm os mesmos pares atributo/valor, sem importar a ordem, as maiúsculas e os
 * espaços repetidos.
 */
public class X509DistinguishedName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String nome;

	/** OIDs e valores dos atributos, na ordem dos RDNs. */
	private final List<String> oids = new ArrayList<String>();

	private final List<String> valores = new ArrayList<String>();

	/** Pares canônicos ordenados, base de equals e hashCode. */
	private final List<String> canonico = new ArrayList<String>();

	/**
	 * @param dn Texto do nome distinto
	 */
	public X509DistinguishedName(String dn) {
		this(dn, ler(dn));
	}

	private X509DistinguishedName(String nome, RDN[] rdns) {
		this.nome = nome;
		if (rdns == null) {
			// Texto que não é um DN: só é igual a outro texto idêntico.
			canonico.add(String.valueOf(nome));
			return;
		}
		for (RDN rdn : rdns) {
			for (AttributeTypeAndValue par : rdn.getTypesAndValues()) {
				String valor = texto(par.getValue());
				oids.add(par.getType().getId());
				valores.add(valor);
				canonico.add(par.getType().getId() + "=" + IETFUtils.canonicalize(valor));
			}
		}
		Collections.sort(canonico);
	}

	/**
	 * Cria o nome a partir do principal de um certificado, mantendo a ordem codificada dos RDNs.
	 */
	static X509DistinguishedName de(X500Principal principal) {
		return new X509DistinguishedName(principal.getName(), X500Name.getInstance(principal.getEncoded()).getRDNs());
	}

	private static RDN[] ler(String dn) {
		try {
			return new X500Name(dn).getRDNs();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String texto(ASN1Encodable valor) {
		if (valor instanceof DERString) {
			return ((DERString) valor).getString();
		}
		return IETFUtils.valueToString(valor);
	}

	private String primeiro(ASN1ObjectIdentifier oid) {
		int i = oids.indexOf(oid.getId());
		return i < 0 ? null : valores.get(i);
	}

	/**
	 * @return Todos os valores do atributo, unidos por ", ", ou nulo se não houver nenhum
	 */
	private String todos(ASN1ObjectIdentifier oid) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < oids.size(); i++) {
			if (oids.get(i).equals(oid.getId())) {
				sb.append(sb.length() > 0 ? ", " : "").append(valores.get(i));
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** @return País (C) ou nulo */
	public String getC() {
		return primeiro(BCStyle.C);
	}

	/** @return Nome comum (CN) ou nulo */
	public String getCN() {
		return primeiro(BCStyle.CN);
	}

	/**
	 * Nome comum sem o sufixo numérico do padrão ICP-Brasil, e.g. "FULANO DE TAL:12345678901" dá
	 * "FULANO DE TAL".
	 * 
	 * @return Nome comum formatado ou nulo
	 */
	public String getCNFormatado() {
		String cn = getCN();
		return cn == null ? null : cn.replaceFirst("\\s*:\\s*\\d+\\s*$", "");
	}

	/** @return E-mail (emailAddress) ou nulo */
	public String getE() {
		return primeiro(BCStyle.EmailAddress);
	}

	/** @return Localidade (L) ou nulo */
	public String getL() {
		return primeiro(BCStyle.L);
	}

	/** @return Organização (O) ou nulo */
	public String getO() {
		return primeiro(BCStyle.O);
	}

	/** @return Todas as unidades organizacionais (OU), unidas por ", ", ou nulo */
	public String getOUFormatado() {
		return todos(BCStyle.OU);
	}

	/** @return Estado (ST) ou nulo */
	public String getST() {
		return primeiro(BCStyle.ST);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof X509DistinguishedName && canonico.equals(((X509DistinguishedName) obj).canonico);
	}

	@Override
	public int hashCode() {
		return canonico.hashCode();
	}

	@Override
	public String toString() {
		return nome;
	}
}
