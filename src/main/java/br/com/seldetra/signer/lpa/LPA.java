package br.com.seldetra.signer.lpa;

import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.excecoes.ExcecaoVerificacaoAssinaturaLPA;
import br.com.seldetra.signer.politica.BaixadorDePA;
import br.com.seldetra.signer.politica.Perfil;
import br.com.seldetra.signer.politica.PoliticaAssinatura;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classe abstrata da LPA.
 * <p>
 * Já possui métodos utilitários como, por exemplo, a rotina de set/get para a
 * LPA.
 */
public abstract class LPA {

	private BaixadorDePA baixador;
	/**
	 * A TreeMap keyed by OID gives one entry per OID and iteration in OID string order. A null OID
	 * is rejected on put.
	 */
	private Map<String, InformacoesPolitica> informacoesPoliticas;
	private Date proximaAtualizacao;
	private byte[] bytesLPA;
	/**
	 * ICP-Brasil mode is on unless it is switched off explicitly.
	 */
	private boolean modoICPBrasil = true;
	protected VerificadorCadeia verificador;

	/**
	 * Armazena os bytes da LPA e inicializa o mapa de informações de políticas.
	 */
	protected LPA(byte[] bytesLPA) throws ExcecaoLPA {
		// The bytes are stored as given. equals compares them and parse reads them.
		this.bytesLPA = bytesLPA;
		this.informacoesPoliticas = new TreeMap<String, InformacoesPolitica>();
	}

	/**
	 * Adiciona informações sobre a política de assinatura.
	 * <p>
	 * Esses dados providos da LPA são úteis para obter as informações de PA, sem a necessidade de processá-la.
	 */
	protected void addInformacaoPolitica(InformacoesPolitica informacaoPolitica) {
		// A later entry with the same OID replaces the earlier one.
		if (informacaoPolitica != null && this.informacoesPoliticas.get(informacaoPolitica.getOID()) != null) this.informacoesPoliticas.remove(informacaoPolitica.getOID());
		this.informacoesPoliticas.put(informacaoPolitica.getOID(), informacaoPolitica);
	}

	/**
	 * O equals da LPA é feito verificando se todos os bytes contidos no arquivo são
	 * iguais.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the encoded bytes. Cache state, verifier and mode are ignored.
		boolean iguais = obj instanceof LPA;

		if (iguais) {
			LPA o = (LPA) obj;
			iguais &= Arrays.equals(getEncoded(), o.getEncoded());
		}
		return iguais;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}

	/**
	 * Obtém o objeto responsável por baixar os arquivos de PA.
	 */
	public BaixadorDePA getBaixador() {
		return baixador;
	}

	/**
	 * Obtém o array de bytes da LPA.
	 */
	public byte[] getEncoded() {
		return this.bytesLPA;
	}

	/**
	 * Obtém informações contidas na LPA referentes à uma política.
	 * <p>
	 * Cada LPA pode conter várias informações de política.
	 * 
	 * @param oid
	 *            OID da informação
	 * @return Objeto do tipo "InformacoesPolitica".
	 * @see InformacoesPolitica
	 */
	public InformacoesPolitica getInformacoesPolitica(String oid) {
		return this.informacoesPoliticas.get(oid);
	}

	/**
	 * Obtém as informações sobre políticas contidas na LPA.
	 * <p>
	 * Cada item dessa lista possui a URL, hash e o OID da política.
	 * 
	 * @deprecated Substituído pelo método getInformacoesPolitica(OID).
	 */
	@Deprecated
	public List<InformacoesPolitica> getInformacoesPoliticas() {
		// Returns a new list, so changing it does not affect the LPA. Entries come in OID order.
		return new ArrayList<InformacoesPolitica>(this.informacoesPoliticas.values());
	}

	public abstract Padrao getPadrao();

	/**
	 * Obtém a PA contida na LPA através do OID de política, ou null caso não
	 * haja informações para esse OID.
	 *
	 * @param oid
	 *            OID da política
	 * @see #getInformacoesPolitica(String)
	 */
	public PoliticaAssinatura getPoliticaAssinatura(String oid) {
		InformacoesPolitica info = getInformacoesPolitica(oid);
		return (info != null) ? info.getPoliticaAssinatura() : null;
	}

	/**
	 * Obtém a lista de políticas aprovadas.
	 * <p>
	 * Internamente é chamado o método "getPoliticasAprovadas(null)".
	 * 
	 * @see #getPoliticasAprovadas(Perfil)
	 */
	public List<PoliticaAssinatura> getPoliticasAprovadas() {
		return getPoliticasAprovadas(null);
	}

	/**
	 * Obtém a lista de políticas não revogadas, opcionalmente filtradas por
	 * perfil de assinatura.
	 * 
	 * @param perfilAssinatura
	 *            tipo de assinatura para filtragem, ou null para todas
	 */
	public List<PoliticaAssinatura> getPoliticasAprovadas(Perfil perfilAssinatura) {
		List<PoliticaAssinatura> politicas = new ArrayList<PoliticaAssinatura>();
		PoliticaAssinatura p = null;

		// Itera na lista de informações sobre a política
		for (InformacoesPolitica informacao : getInformacoesPoliticas()) {
			p = informacao.getPoliticaAssinatura();

			if (!informacao.isRevogada()) {
				// Revoked entries are always skipped. With a profile given, every unrevoked entry
				// must carry a PoliticaAssinatura. With null, entries are added even when their
				// PoliticaAssinatura is null.
				if ((perfilAssinatura == null || (p.getPerfil().equals(perfilAssinatura)))) politicas.add(p);
			}
		}
		return politicas;
	}

	/**
	 * Obtém o próximo tempo de atualização da LPA.
	 * <p>
	 * A validade da LPA ou null, caso ainda não tenha sido definida pelo método
	 * 'setProximaAtualizacao'.
	 */
	public Date getProximaAtualizacao() {
		return proximaAtualizacao;
	}

	/**
	 * Obtém o verificador usado para verificar a LPA.
	 */
	public VerificadorCadeia getVerificador() {
		return this.verificador;
	}

	/**
	 * Verifica se a LPA está expirada.
	 * 
	 * @return boolean
	 */
	public boolean isExpirada() {
		// Throws NullPointerException until setProximaAtualizacao has run. GerenciadorLPA uses
		// this result to decide when to download again.
		return getProximaAtualizacao().before(new Date());
	}


	/**
	 * Verifica se a LPA tem que seguir os padrões normalizados pela ICP-Brasil
	 * (carências iniciais de notBefore).
	 */
	public boolean isModoICPBrasil() {
		return modoICPBrasil;
	}

	/**
	 * Realiza o parse da LPA (getEncoded).
	 * <p>
	 * Pode ser XML ou DER, depende da implementação da classe.
	 */
	protected abstract void parse() throws ExcecaoLPA;

	/**
	 * Define o baixador de PA.
	 * 
	 * @see BaixadorDePA
	 */
	public void setBaixador(BaixadorDePA baixador) {
		this.baixador = baixador;
	}

	/**
	 * Alimenta a lista de informações sobre as políticas.
	 * <p>
	 * Método interno para uso do processo de interpretação da LPA.
	 */
	@Deprecated
	protected void setInformacoesPoliticas(List<InformacoesPolitica> informacoesPoliticas) {
		for (InformacoesPolitica info : informacoesPoliticas) {
			// Entries with the same OID replace earlier ones, as in addInformacaoPolitica.
			this.informacoesPoliticas.put(info.getOID(), info);
		}
	}

	/**
	 * Se a LPA utilizada tem que seguir os padrões normalizados pela ICP-Brasil
	 * (carências iniciais de notBefore).
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		this.modoICPBrasil = modoICPBrasil;
	}

	/**
	 * Seta a data da próxima atualização da LPA.
	 * <p>
	 * Método interno para uso do processo de interpretação da LPA.
	 */
	protected void setProximaAtualizacao(Date proximaAtualizacao) {
		this.proximaAtualizacao = proximaAtualizacao;
	}

	/**
	 * Seta o verificador de cadeia usado para verificar a LPA.
	 */
	public void setVerificador(VerificadorCadeia verificador) {
		this.verificador = verificador;
	}

	/**
	 * Verifica a assinatura da LPA.
	 * <p>
	 * Deve ser LPA* específica dependendo se é CAdES/XAdES.
	 */
	public abstract boolean verificaAssinaturaLPA(byte[] assinaturaLPA) throws ExcecaoVerificacaoAssinaturaLPA;

}
