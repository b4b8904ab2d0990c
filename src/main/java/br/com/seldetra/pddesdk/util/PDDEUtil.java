package br.com.seldetra.pddesdk.util;

import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.asn1.TSTInfo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Static helpers for reading and writing files, printing time-stamp receipt data to the console,
 * and converting an int to bytes.
 */
public class PDDEUtil {
	
	/**
	 * Método para leitura de arquivo em array de bytes
	 */
	public static byte[] lerArquivo(String pathArquivo) throws IOException{
		byte[] arquivo = null;
		
		// A null or empty path returns null without touching the file system.
		if(pathArquivo != null && !"".equals(pathArquivo)){
			FileInputStream inputStream = new FileInputStream(pathArquivo);
			arquivo = new byte[inputStream.available()];
			try {
				inputStream.read(arquivo);//le o arquivo e joga na lista de bytes
			} finally {
				inputStream.close();//fecha arquivo pois ja foi lido e nao precisa mais dele
			}
		}
		
		return arquivo;
	}
	
	/**
	 * Método para escrita de arquivos a partir do array de bytes
	 * 
	 */
	public static void escreverArquivo(String pathArquivo, byte[] conteudo) throws IOException{
		// Commons IO creates any missing parent directories and overwrites an existing file.
		FileUtils.writeByteArrayToFile(new File(pathArquivo), conteudo);
	}

	
	/**
	 * Este metodo imprime no console os dados do carimbo de tempo		
	 */
	public static void imprimirDadosRecibo(String pathRecibo){
		// Read errors are printed, not rethrown, so the caller gets no signal of failure.
		try {
			imprimirDadosRecibo(lerArquivo(pathRecibo));
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Este metodo imprime no console os dados do carimbo de tempo		
	 */
	public static void imprimirDadosReciboBC(TimeStampResponse bcResposta) {
		TimeStampTokenInfo bcInfo = bcResposta.getTimeStampToken().getTimeStampInfo();
		System.out.println("\n---------------- Dados do Carimbo BouncyCastle ----------------");
		// intValue keeps only the low 32 bits, so a wider nonce shows truncated.
		System.out.println("  Nounce          : " + (bcInfo.getNonce() != null ? String.valueOf(bcInfo.getNonce().intValue()) : "ausente"));
		System.out.println("  Versao          : sem acesso");
		System.out.println("  Serie           : " + bcInfo.getSerialNumber());
		System.out.println("  GenTime         : " + bcInfo.getGenTime());		
		System.out.println("  Accuracy");
		if(bcInfo.getAccuracy() == null){
			System.out.println("    ausente");
			return;
		}
		System.out.println("    Segundos      : " + bcInfo.getAccuracy().getSeconds());
		System.out.println("    Milisegundos  : " + bcInfo.getAccuracy().getMillis());
		System.out.println("    Microsegundos : " + bcInfo.getAccuracy().getMicros());
	}
	

	/**
	 * Este metodo imprime no console os dados do carimbo de tempo		
	 */
	public static void imprimirDadosReciboBC(String pathRecibo){
		byte[] carimbo;
		TimeStampResponse bcResposta = null;
		
		// Read and parse errors are printed here, not rethrown.
		try {
			carimbo = lerArquivo(pathRecibo);
			bcResposta = new TimeStampResponse(carimbo);
		} catch (TSPException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		imprimirDadosReciboBC(bcResposta);
	}
	
	/**
	 * Este metodo imprime no console os dados do carimbo de tempo		
	 */
	public static void imprimirDadosRecibo(Carimbo carimbo){
		TSTInfo tstInfo = carimbo.getTSTInfo();
		X509Certificado cert;
		
		System.out.println("\n---------------- Dados do Carimbo ----------------");
		// The certificate is optional, so the signer fields print only when it is present.
		if((cert = carimbo.getCertificado()) != null){
			System.out.println("  Protocoladora CN   : " + cert.getAssuntoCN());
			System.out.println("  Protocoladora OU   : " + cert.getAssuntoOUFormatado());
			System.out.println("  Protocoladora Alg   : " + cert.getX509Certificate().getPublicKey().getAlgorithm());
		}else{
			System.out.println("  Sem certificado!");
		}
		System.out.println("  Versao            : " + tstInfo.getVersao());
		System.out.println("  Politica          : " + tstInfo.getPolicyID());
		System.out.println("  Serie             : " + tstInfo.getNumeroSerial());
		System.out.println("  HASH Documento    : " + tstInfo.getHashAsHexString());
		// Prints the algorithm name followed by its OID in parentheses.
		System.out.println("  Algoritmo HASH    : " + tstInfo.getAlgoritmoHash() + " ("+ tstInfo.getAlgoritmoHash().getOid() + ")");
		System.out.println("  Suite Assinatura  : " + carimbo.getAlgHash() + " - " + carimbo.getAlgCifragem());
		System.out.println("  GenTime           : " + tstInfo.getGenTime());		
		// intValue keeps only the low 32 bits, so a wider nonce shows truncated.
		System.out.println("  Nounce            : " + (tstInfo.getNonce() != null ? String.valueOf(tstInfo.getNonce().intValue()) : "ausente"));
		System.out.println("  Ordering          : " + tstInfo.getOrdering());
		System.out.println("  Accuracy");
		System.out.println("    Segundos        : " + tstInfo.getPrecisaoSegundos());
		System.out.println("    Milisegundos    : " + tstInfo.getPrecisaoMilis());
		System.out.println("    Microsegundos   : " + tstInfo.getPrecisaoMicros());
		
		// Alvara
		System.out.println("  Alvara");
		System.out.println("    OID             : " + tstInfo.getOidExtensao());
		GeneralName tsaGN;
		if((tsaGN=tstInfo.getTSAGN()) != null){
			// Somente mostra os dados da TSA, caso o conteudo seja um DistinguishedName
			if(GeneralName.directoryName == tsaGN.getTagNo()){
				X509DistinguishedName  tsaDN = tstInfo.getTSADN();
				System.out.println("  TSA");
				System.out.println("    CN             : " + tsaDN.getCNFormatado());
				System.out.println("    O              : " + tsaDN.getO());
				System.out.println("    OU             : " + tsaDN.getOUFormatado());
				System.out.println("    L              : " + tsaDN.getL());
				System.out.println("    ST             : " + tsaDN.getST());
				System.out.println("    C              : " + tsaDN.getC());
				System.out.println("    E              : " + tsaDN.getE());
			}
			else {
				// Somente mostra o nome completo do TSAGN
				System.out.println("  TSA               : " + tsaGN);
			}					
		}else{
			System.out.println("  Sem TSA!");
		}
	}

	
	/**
	 * Este metodo imprime no console os dados do carimbo de tempo		
	 */
	public static void imprimirDadosRecibo(byte[] carimbo){	
		// Parse errors are printed, not rethrown.
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(carimbo);
			Carimbo recibo = new Carimbo(bis);
			imprimirDadosRecibo(recibo);
		} catch (ExcecaoCarimbo e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Converte int em byte array
	 */
	public static byte[] intToByteArray(int inteiro){
		byte[] array = new byte[4];

		// Big-endian order, most significant byte first: 0x01020304 gives {1, 2, 3, 4}. Each cast
		// keeps only the low 8 bits, so -1 gives {-1, -1, -1, -1}.
		array[0] = (byte) (inteiro >> 24);
		array[1] = (byte) (inteiro >> 16);
		array[2] = (byte) (inteiro >> 8);
		array[3] = (byte) (inteiro);

		return array;
	}
}
