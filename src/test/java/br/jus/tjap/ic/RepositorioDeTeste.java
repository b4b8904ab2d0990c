package br.jus.tjap.ic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

import testes.Pki;

/**
 * Repositório do Windows dos testes: a pasta lida pelo substituto do provider "bry-jce-msks"
 * (stubs), com uma AC raiz e certificados de usuário com chave, feitos com {@link Pki}.
 */
public final class RepositorioDeTeste {

	private static final String SENHA = "senha";
	private static final String DIRETORIO = "repositorio.windows.dir";
	private static final String PROPRIEDADE_SENHA = "repositorio.windows.senha";
	private static final String DIRETORIO_ORIGINAL = System.getProperty(DIRETORIO);
	private static final String SENHA_ORIGINAL = System.getProperty(PROPRIEDADE_SENHA);

	private final Path pasta;
	private final KeyPair chavesRaiz = Pki.chaves();
	private final X509Certificate raiz = Pki.raiz("CN=AC Raiz de Teste,OU=Testes,O=ICP-Brasil,C=BR", chavesRaiz);

	/**
	 * Cria o repositório na pasta e passa a usá-lo; no fim do teste, chame {@link #restaura()}.
	 */
	public RepositorioDeTeste(Path pasta) throws IOException, GeneralSecurityException {
		this.pasta = pasta;
		Files.createDirectories(pasta.resolve("MY"));
		Files.createDirectories(pasta.resolve("ROOT"));
		Files.write(pasta.resolve("ROOT").resolve("raiz.cer"), raiz.getEncoded());
		usa();
	}

	public void usa() {
		System.setProperty(DIRETORIO, pasta.toString());
		System.setProperty(PROPRIEDADE_SENHA, SENHA);
	}

	/** Volta ao repositório configurado antes dos testes. */
	public static void restaura() {
		restaura(DIRETORIO, DIRETORIO_ORIGINAL);
		restaura(PROPRIEDADE_SENHA, SENHA_ORIGINAL);
	}

	private static void restaura(String propriedade, String valor) {
		if (valor == null) {
			System.clearProperty(propriedade);
		} else {
			System.setProperty(propriedade, valor);
		}
	}

	/**
	 * Certificado de usuário, com chave, no repositório MY (alias = nome do arquivo). camposIcp são
	 * pares OID, valor dos otherName ICP-Brasil do nome alternativo.
	 */
	public X509Certificate usuario(String alias, String cn, Date validoAte, String email, String... camposIcp) throws Exception {
		KeyPair chaves = Pki.chaves();
		Pki.Emissao emissao = new Pki.Emissao("CN=" + cn + ",OU=Pessoa Fisica,O=ICP-Brasil,C=BR", chaves.getPublic(), raiz, chavesRaiz.getPrivate())
				.validade(Pki.dias(-1), validoAte);
		List<GeneralName> nomes = new ArrayList<GeneralName>();
		if (email != null) {
			nomes.add(new GeneralName(GeneralName.rfc822Name, email));
		}
		for (int i = 0; i < camposIcp.length; i += 2) {
			nomes.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
					new DERObjectIdentifier(camposIcp[i]), new DERTaggedObject(true, 0, new DEROctetString(camposIcp[i + 1].getBytes("ISO-8859-1"))) })));
		}
		if (!nomes.isEmpty()) {
			emissao.extensao(X509Extensions.SubjectAlternativeName.getId(), false, new GeneralNames(new DERSequence(nomes.toArray(new ASN1Encodable[0]))));
		}
		X509Certificate certificado = emissao.gerar();
		try (OutputStream saida = new FileOutputStream(pasta.resolve("MY").resolve(alias + ".p12").toFile())) {
			Pki.pkcs12(alias, chaves.getPrivate(), SENHA.toCharArray(), certificado, raiz).store(saida, SENHA.toCharArray());
		}
		return certificado;
	}

	/** O hash do certificado na forma que o serviço usa (SHA-1 em hexadecimal maiúsculo). */
	public static String hash(X509Certificate certificado) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certificado.getEncoded())) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
