package br.com.seldetra.signersdk.cert;

import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.SignerInformation;

/**
 * Objeto que representa uma assinatura com todas as informações necessárias
 * para ser processada (para obtenção de detalhes da assinatura, por exemplo).
 *
 */
public class DadosAssinatura {
	private X509Certificado certificado;
	private String nomeArquivo;
	private String descricao;
	private int statusVerificacao;
	private int statusCadeia;
	private int statusCertificado;
	private int statusAssinatura;
	/**
	 * Holds one DadosAssinatura per entry, each with its own statuses. It is null until
	 * setStatusContraAssinatura is called.
	 */
	private DadosAssinatura[] statusContraAssinatura;

	private int statusCarimbo;

	private SignerInformation signerInformation;
	private byte[] hashDocumento;
	private Date dataAssinatura;
	private List<Carimbo> carimbos;
	/**
	 * Kept apart from statusCarimbo. Setting one never updates the other.
	 */
	private int[] statusCarimbos;

	public DadosAssinatura(X509Certificado certificado, String nomeArquivo, String descricao, SignerInformation signerInformation, byte[] hashDocumento)
	{
		super();
		this.certificado = certificado;
		this.nomeArquivo = nomeArquivo;
		this.descricao = descricao;
		this.signerInformation = signerInformation;
		this.hashDocumento = hashDocumento;
		// All five status fields start at the same value, -30104, and keep it until a setter
		// replaces it. statusCarimbos and carimbos stay null until set.
		this.statusCadeia = -30104;
		this.statusCarimbo = -30104;
		this.statusCertificado= -30104;
		this.statusVerificacao = -30104;
		this.statusAssinatura = -30104;
		this.statusContraAssinatura = null;
		// Must run after signerInformation is assigned, because it reads that field. If it is
		// null, the exception is swallowed and dataAssinatura stays null.
		loadSigningDate();
	}


	public X509Certificado getCertificado()
	{
		return certificado;
	}

	public String getNomeArquivo()
	{
		return nomeArquivo;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public int getStatusVerificacao()
	{
		return statusVerificacao;
	}

	public int getStatusCertificado()
	{
		return statusCertificado;
	}

	public int getStatusCadeia()
	{
		return statusCadeia;
	}

	public int getStatusAssinatura()
	{
		return statusAssinatura;
	}

	public void setStatusAssinatura(int statusAssinatura)
	{
		this.statusAssinatura = statusAssinatura;
	}

	/**
	 * Pega o status de uma validação de um carimbo de tempo (timestamp).
	 * ATENÇÃO! Esse método não considera se existem múltiplos carimbos de tempo.
	 * Utilize o método "public int[] getStatusCarimbos()"
	 * @return O status de todas as assinaturas de carimbos de tempo (timestamps) existentes.
	 */
	public int getStatusCarimbo() {
		return statusCarimbo;
	}

	/**
	 * Modifica o status de uma validação de um carimbo de tempo (timestamp).
	 * ATENÇÃO! Esse método não considera se existem múltiplos carimbos de tempo.
	 * Utilize o método "public void setStatusCarimbos(int[] statusCarimbos)"
	 * @param statusCarimbo O status de todas as assinaturas de carimbos de tempo (timestamps) existentes.
	 */
	public void setStatusCarimbo(int statusCarimbo) {
		this.statusCarimbo = statusCarimbo;
	}

	public void setStatusVerificacao(int statusVerificacao)
	{
		this.statusVerificacao = statusVerificacao;
	}

	public void setStatusCertificado(int statusCertificado)
	{
		this.statusCertificado = statusCertificado;
	}

	public void setStatusCadeia(int statusCadeia)
	{
		this.statusCadeia = statusCadeia;
	}

	private SignerInformation getSignerInformation()
	{
		return signerInformation;
	}


	/**
	 * Returns the array passed to the constructor, not a copy.
	 */
	public byte[] getHashDocumento()
	{
		return hashDocumento;
	}

	public Date getDataAssinatura()
	{
		return dataAssinatura;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up here.
	 */
	public List<Carimbo> getCarimbo()
	{
		return carimbos;
	}

	/**
	 * Define os carimbos de tempo (timestamps) desta assinatura.
	 * @param carimbos Carimbos de tempo (timestamps) de uma assinatura.
	 */
	public void setCarimbo(List<Carimbo> carimbos) {
		this.carimbos = carimbos;
	}

	/**
	 * Retorna todos os status provenientes das validações dos carimbos de tempo (timestamps).
	 * @return Todos os status provenientes das validações dos carimbos de tempo (timestamps).
	 */
	public int[] getStatusCarimbos() {
		return statusCarimbos;
	}

	/**
	 * Define todos os status provenientes das validações dos carimbos de tempo (timestamps).
	 * @param statusCarimbos Todos os status provenientes das validações dos carimbos de tempo (timestamps).
	 */
	public void setStatusCarimbos(int[] statusCarimbos) {
		this.statusCarimbos = statusCarimbos;
	}

	@SuppressWarnings("deprecation")
	private void loadSigningDate()
	{
		try
		{
			// This OID is the PKCS #9 signing-time attribute. Only its first value is read. A
			// missing attribute makes get(...) return null, and the resulting exception is caught
			// below.
			ASN1Set signingTimeSet = signerInformation.getSignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.5")).getAttrValues();
			// UTCTime and GeneralizedTime are both accepted. A value of any other ASN.1 type
			// throws an exception, which is caught, and the date stays null.
			Time derTime = Time.getInstance(signingTimeSet.getObjectAt(0));
			dataAssinatura = derTime.getDate();
		}
		catch (Exception e)
		{
			// sem atributo de data de assinatura legível; a data não é alterada
		}
	}


	public void setStatusContraAssinatura(DadosAssinatura[] statusContraAssinatura) {
		this.statusContraAssinatura = statusContraAssinatura;

	}


	public DadosAssinatura[] getStatusContraAssinatura() {
		return this.statusContraAssinatura;
	}

}
