package br.com.seldetra.x509.certificado;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Identificação de um certificado pelo DN do emissor e pelo número de série, usada como chave de
 * mapas. Iguais quando emissor e número de série são iguais.
 */
public class EmissorSerial implements Serializable {

	private static final long serialVersionUID = 1L;

	private final X509DistinguishedName emissor;

	private final BigInteger serial;

	/**
	 * @param emissor DN do emissor
	 * @param serial Número de série
	 */
	public EmissorSerial(X509DistinguishedName emissor, BigInteger serial) {
		this.emissor = emissor;
		this.serial = serial;
	}

	/** @return DN do emissor */
	public X509DistinguishedName getEmissor() {
		return emissor;
	}

	/** @return Número de série */
	public BigInteger getSerial() {
		return serial;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EmissorSerial)) {
			return false;
		}
		EmissorSerial outro = (EmissorSerial) obj;
		return igual(emissor, outro.emissor) && igual(serial, outro.serial);
	}

	private static boolean igual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (emissor == null ? 0 : emissor.hashCode()) * 31 + (serial == null ? 0 : serial.hashCode());
	}
}
