import br.com.seldetra.pddesdk.pdde.*;
import br.com.seldetra.signer.pdf.signer.*;
import br.com.seldetra.signer.pdf.util.*;
import br.com.seldetra.signersdk.signer.framework.*;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.repositorios.api.*;
import br.com.seldetra.x509.util.AlgoritmoHash;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;

import org.apache.commons.io.IOUtils;

/**
 * Exemplo da biblioteca: assina um PDF e um CMS attached com a chave de um repositório PKCS#12, com carimbo do tempo,
 * e verifica os dois; os assinados vão para target/exemplo. Uso na raiz, após o build (veja o README):
 * java -cp "target/classes:target/lib/*" exemplo/Exemplo.java [arquivo.p12 [senha [documento.pdf]]]
 * Propriedades: exemplo.raiz (raiz confiável), exemplo.lcrs (pasta de LCRs *.crl), exemplo.carimbadora,
 * exemplo.carimbadora.certificado (certificado confiável da carimbadora).
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		String p12 = args.length > 0 ? args[0] : "stubs/repositorio/MY/fulano.p12";
		String senha = args.length > 1 ? args[1] : "1234";
		byte[] pdf = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : pdfNovo();
		X509Certificado raiz = new X509Certificado(System.getProperty("exemplo.raiz", "stubs/repositorio/ROOT/ac-raiz-teste.cer"));
		List<X509LCR> lcrs = SignerPdfUtil.carregarLCRsDePasta(System.getProperty("exemplo.lcrs", "stubs/repositorio/LCR"));
		Path saida = Files.createDirectories(Paths.get("target", "exemplo"));

		// Chave privada e cadeia do primeiro alias com chave do repositório PKCS#12
		RepositorioArquivo repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, p12, senha);
		String alias = null;
		for (String nome : repositorio.getTodosAlias()) if (alias == null && repositorio.isKeyEntry(nome)) alias = nome;
		KeyStore.PrivateKeyEntry entrada = repositorio.getPrivateKeyEntry(alias, senha);
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		for (Certificate certificado : entrada.getCertificateChain()) cadeia.add(new X509Certificado(certificado));
		X509Certificado assinante = cadeia.get(0);
		System.out.println("Repositório " + p12 + ", alias " + alias + ": " + assinante.getAssunto() + " (cadeia de " + cadeia.size() + ")");
		PDDE carimbadora = FabricaPDDE.getPDDE(System.getProperty("exemplo.carimbadora", "127.0.0.1:3318")); // TCP ou HTTP

		// PDF: assinatura em duas fases; o hash é assinado aqui com a chave do repositório
		AssinadorPDF assinadorPDF = new AssinadorPDF();
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF();
		contexto.setCertificado(assinante);
		contexto.setCadeia(cadeia);
		contexto.setIncluirCadeia(true);
		contexto.setArquivoOriginalPDF(pdf);
		contexto.setNonce(BigInteger.valueOf(System.nanoTime()));
		contexto.setRazao("Exemplo da biblioteca");
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.setCarimbar(true);
		contexto.setPdde(carimbadora);
		assinadorPDF.inicializarAssinatura(contexto);
		contexto.setHashAssinado(assinar(entrada.getPrivateKey(), contexto.getHashAssinatura()));
		assinadorPDF.finalizarAssinatura(contexto);
		contexto.getArquivoAssinadoPDF().close(); // o PDF assinado fica num arquivo temporário do assinador
		byte[] pdfAssinado = Files.readAllBytes(Paths.get(contexto.getArquivoAssinadoOffloaded()));
		Files.delete(Paths.get(contexto.getArquivoAssinadoOffloaded()));
		System.out.println("PDF assinado e carimbado: " + Files.write(saida.resolve("documento-assinado.pdf"), pdfAssinado));

		// CMS attached do mesmo modo, com a cadeia e o carimbo do tempo da assinatura
		AssinadorFramework assinadorCMS = new AssinadorFramework();
		assinadorCMS.setCadeia(cadeia);
		assinadorCMS.setCarimbadoras(Collections.singletonList(carimbadora));
		ContextoAssinaturaCMSFramework contextoCMS = new ContextoAssinaturaCMSFramework(assinante,
				Collections.<InputStream> singletonList(new ByteArrayInputStream("Conteúdo assinado pelo exemplo.\n".getBytes("UTF-8"))));
		contextoCMS.setNomeDeArquivos(Collections.singletonList("documento.txt"));
		contextoCMS.setAttached(true);
		contextoCMS.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contextoCMS.setIncluirCadeia(true);
		contextoCMS.setIncluirCarimbo(true);
		byte[] atributos = assinadorCMS.inicializarAssinatura(contextoCMS).get(0);
		contextoCMS.setBlocosDeAssinatura(Collections.singletonList(assinar(entrada.getPrivateKey(), atributos)));
		byte[] cms = IOUtils.toByteArray(assinadorCMS.finalizarAssinatura(contextoCMS).get(0));
		System.out.println("CMS assinado e carimbado: " + Files.write(saida.resolve("documento.txt.p7s"), cms));

		// Confiáveis: só a raiz e o certificado da carimbadora, se informado (o substituto o grava em carimbo.certificado)
		List<X509Certificado> confiaveis = new ArrayList<X509Certificado>(Collections.singletonList(raiz));
		if (System.getProperty("exemplo.carimbadora.certificado") != null) {
			confiaveis.add(new X509Certificado(System.getProperty("exemplo.carimbadora.certificado")));
		}
		VerificadorPDF verificadorPDF = new VerificadorPDF();
		verificadorPDF.addCertificadoConfiavel(confiaveis);
		verificadorPDF.addCertificadoCaminho(cadeia.subList(1, cadeia.size()));
		verificadorPDF.addLCR(lcrs);
		int status = verificadorPDF.verifica(pdfAssinado);
		// o status do carimbo do PDF não inclui a cadeia da carimbadora: ela é conferida aqui (-40026 se não for válida)
		int carimboPDF = verificadorPDF.getStatusCarimbo(0);
		if (carimboPDF == 1 && !verificadorPDF.getDadosDasAssinaturas().get(0).getStatusCadeiaCarimboAssinatura().getStatusEntidadeFinal().isValido()) {
			carimboPDF = -40026;
		}
		mostrar("PDF", status, verificadorPDF.getStatusAssinatura(0), verificadorPDF.getStatusCertificado(0), verificadorPDF.getStatusCadeia(0),
				carimboPDF, verificadorPDF.getCarimbo(0).getDataCarimbo());

		VerificadorFramework verificadorCMS = new VerificadorFramework();
		verificadorCMS.setConfiaveis(confiaveis);
		verificadorCMS.setLCRs(lcrs);
		status = verificadorCMS.verificar(new ByteArrayInputStream(cms));
		mostrar("CMS", status, verificadorCMS.getStatusAssinatura(0), verificadorCMS.getStatusCertificado(0), verificadorCMS.getStatusCadeia(0),
				verificadorCMS.getStatusCarimbo(0), verificadorCMS.getCarimbo(0).get(0).getDataCarimbo());
	}

	/** Resultado de uma verificação: 1 é válido; os demais números são os códigos de erro da biblioteca. */
	private static void mostrar(String tipo, int geral, int assinatura, int certificado, int cadeia, int carimbo, Date data) {
		System.out.println("Verificação do " + tipo + ": " + geral + " (assinatura " + assinatura + ", certificado " + certificado
				+ ", cadeia " + cadeia + ", carimbo " + carimbo + " de " + data + ")");
	}

	/** SHA256withRSA, o algoritmo de hash dado aos contextos. */
	private static byte[] assinar(PrivateKey chave, byte[] dados) throws Exception {
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initSign(chave);
		assinatura.update(dados);
		return assinatura.sign();
	}

	/** PDF de uma página, feito com o iText, quando nenhum é informado. */
	private static byte[] pdfNovo() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Document documento = new Document();
		PdfWriter.getInstance(documento, saida);
		documento.open();
		documento.add(new Paragraph("Documento de exemplo da biblioteca de assinatura."));
		documento.close();
		return saida.toByteArray();
	}
}
