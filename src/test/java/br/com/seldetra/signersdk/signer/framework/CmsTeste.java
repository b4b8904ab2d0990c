package br.com.seldetra.signersdk.signer.framework;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.signer.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

import testes.Pki;

/**
 * Dados comuns aos testes de CMS: uma AC com a sua LCR, dois assinantes e a assinatura em duas fases com a chave
 * fora do assinador.
 */
public final class CmsTeste {

	public static final KeyPair CHAVES_AC = Pki.chaves();
	public static final KeyPair CHAVES = Pki.chaves();
	public static final X509Certificate AC = Pki.raiz("CN=AC Teste CMS,O=Teste,C=BR", CHAVES_AC);
	public static final X509Certificate ASSINANTE = new Pki.Emissao("CN=Assinante CMS,O=Teste,C=BR", CHAVES.getPublic(), AC,
			CHAVES_AC.getPrivate()).gerar();
	public static final KeyPair CHAVES_OUTRO = Pki.chaves();
	public static final X509Certificate OUTRO = new Pki.Emissao("CN=Outro Assinante,O=Teste,C=BR", CHAVES_OUTRO.getPublic(), AC,
			CHAVES_AC.getPrivate()).gerar();
	public static final X509CRL LCR = Pki.lcr(AC, CHAVES_AC.getPrivate(), Pki.dias(-1), Pki.dias(7));

	/** Uma fase do assinador (inicializar* ou finalizar*). */
	public interface Fase {
		List<?> executar(ContextoAssinaturaAbstract contexto) throws Exception;
	}

	private CmsTeste() {
	}

	/** Contexto SHA-256 do assinante sobre os conteúdos dados, com nome de arquivo e descrição acentuados. */
	public static ContextoAssinaturaCMSFramework contexto(X509Certificate certificado, byte[]... conteudos) {
		List<InputStream> entradas = new ArrayList<InputStream>();
		for (byte[] conteudo : conteudos) entradas.add(new ByteArrayInputStream(conteudo));
		ContextoAssinaturaCMSFramework contexto = new ContextoAssinaturaCMSFramework(new X509Certificado(certificado), entradas);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.setNomeDeArquivos(Collections.nCopies(conteudos.length, "relatório.txt"));
		contexto.setComentario("Aprovação");
		return contexto;
	}

	/** Inicializa, assina cada bloco de atributos com SHA256withRSA e finaliza, devolvendo os CMS gerados. */
	public static List<byte[]> completar(ContextoAssinaturaCMSFramework contexto, Fase inicio, Fase fim, PrivateKey chave) throws Exception {
		List<byte[]> blocos = new ArrayList<byte[]>();
		for (Object atributos : inicio.executar(contexto)) {
			Signature assinatura = Signature.getInstance("SHA256withRSA");
			assinatura.initSign(chave);
			assinatura.update((byte[]) atributos);
			blocos.add(assinatura.sign());
		}
		contexto.setBlocosDeAssinatura(blocos);
		List<byte[]> saidas = new ArrayList<byte[]>();
		for (Object saida : fim.executar(contexto)) saidas.add(IOUtils.toByteArray((InputStream) saida));
		return saidas;
	}

	/** Assinatura simples do assinante, attached ou detached. */
	public static byte[] assinar(byte[] conteudo, boolean attached) throws Exception {
		return assinar(ASSINANTE, CHAVES.getPrivate(), conteudo, attached, null, null);
	}

	/**
	 * Assinatura attached ou detached; com <code>lcr</code>, inclui a AC e a LCR; com <code>carimbadora</code>,
	 * inclui o carimbo do tempo da assinatura.
	 */
	public static byte[] assinar(X509Certificate certificado, PrivateKey chave, byte[] conteudo, boolean attached, X509CRL lcr,
			PDDE carimbadora) throws Exception {
		AssinadorFramework assinador = new AssinadorFramework();
		ContextoAssinaturaCMSFramework contexto = contexto(certificado, conteudo);
		contexto.setAttached(attached);
		if (lcr != null) {
			assinador.setCadeia(new ArrayList<X509Certificado>(Collections.singletonList(new X509Certificado(AC))));
			assinador.setLCR(Collections.singletonList(lcr));
			contexto.setIncluirCadeia(true);
			contexto.setIncluirLCRs(true);
		}
		if (carimbadora != null) {
			assinador.setCarimbadoras(Collections.singletonList(carimbadora));
			contexto.setIncluirCarimbo(true);
		}
		return completar(contexto, assinador::inicializarAssinatura, assinador::finalizarAssinatura, chave).get(0);
	}
}
