package br.com.seldetra.x509.lcr.cache;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UteisCache {

	/**
	 * Obtém o número da LCR que deve ser utilizado na representação da chave.
	 * 
	 * @param lcr LCR que será analisada
	 * @return Número da LCR que deve ser utilizado na chave
	 */
	public static BigInteger getNumeroLCR(X509LCR lcr) {
		// Without a number, one is built from the publication time in GMT by joining year, zero-based
		// month, day of month, hour and minute, each zero-padded. So 09:07 on the 5th of March
		// gives the year followed by 02050907.
		BigInteger numLCR = lcr.getNumeroLCR();
		if (numLCR == null) {
			Date dataPublicacao = lcr.getDataPublicacao(); 
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(dataPublicacao);
			String numLCRStr = String.format(Locale.ROOT, "%04d%02d%02d%02d%02d",
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			numLCR = new BigInteger(numLCRStr);
		}
		return numLCR;
	}

	/**
	 * Obtém a chave que identifica o certificado na cache de LCR. 
	 * 
	 * @param certificado Certificado para obter a chave
	 * @return Chave que identifica o certificado na cache de LCR
	 */
	public static String getChaveDN(X509Certificado certificado) {
		String chave = null;
		try {
			// The key is the SHA-1 hash string of the DER-encoded issuer name; it stays null when
			// the hash fails.
			chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, certificado.getX509Certificate().getIssuerX500Principal().getEncoded());
		} catch (ExcecaoX509UtilCalcularHash ex) {
			// Erro não previsto.
		}
		return chave;
	}
	
	/**
	 * Obtém a chave que identifica a LCR na cache de LCR, assumindo que está sendo 
	 * adicionada por DN comum.
	 * 
	 * @param lcr LCR para obter a chave através do seu DN.
	 * @return Chave que identifica a LCR
	 */
	public static String getChaveDN(X509LCR lcr) {
		String chave = null;
		try {
			chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, lcr.getX509crl().getIssuerX500Principal().getEncoded());
		} catch (ExcecaoX509UtilCalcularHash ex) {
			// Erro não previsto.
		}
		return chave;
	}
	
	/**
	 * Obtém a chave do par LCR que deve ser utilizado para controle do emissor.
	 * 
	 * @param lcr LCR para obter a chave
	 * @return Chave que irá identificar a LCR na cache
	 */
	public static String getChaveLCR(X509LCR lcr) {
		// The authority key takes precedence over the issuer name hash.
		String chave = lcr.getChaveDaAutoridade();
		if (chave == null) {
			chave = getChaveDN(lcr);
		}
		return chave;
	}
}
