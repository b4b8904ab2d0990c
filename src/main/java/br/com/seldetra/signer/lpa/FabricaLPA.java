package br.com.seldetra.signer.lpa;

import br.com.seldetra.signer.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.excecoes.ExcecaoVerificacaoAssinaturaLPA;
import br.com.seldetra.signer.politica.BaixadorDePA;
import br.com.seldetra.signer.util.Mensagens;
import br.com.seldetra.x509.cadeia.VerificadorCadeia;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.apache.commons.io.IOUtils;

/**
 * Factory responsible class to generate LPA from an XML file with the standard or byte [] in DER format.
 */
public class FabricaLPA {

	/**
	 * Shared instance created on first use. Settings made through setModoICPBrasil and setBaixador
	 * affect every later caller.
	 */
	private static FabricaLPA instance;

	private boolean modoICPBrasil;
	private BaixadorDePA baixador;

	/**
	 * constructor Factory.
	 */
	private FabricaLPA(){
		// ICP-Brasil mode is the default until setModoICPBrasil changes it.
		modoICPBrasil = true;
	}
	
	/**
	 * Obtain the Factory.
	 *
	 * @return Object {@link FabricaLPA}
	 */
	public static FabricaLPA getInstance() {
		if(instance == null)
			instance = new FabricaLPA(); 
		
		return instance;
	}

	/**
	 * Generate an executable LPA from an XML file format standard XAdES or an array of bytes in DER format in the P7B standard 
	 * CAdES.
	 * 
	 * {@code
	 * LPA lpa = FabricaLPA.getInstance().gerarLPA(bytes, verificador, Padrao.XAdES);
	 * }
	 *
	 * @param bytesLpa lista encoded to be executed for analysis LPA
	 * @param verificador verificador of type VerificadorCadeia to validate the certificate chain
	 * @param padrao padrao standard that will serve as the basis for generating LPA Padrao
	 * @return LPA LPA representing, can return LPA or CAdES XAdES
	 * @throws ExcecaoLPA exception occured in LPA
	 * 
	 */
	public LPA gerarLPA(byte[] bytesLpa, VerificadorCadeia verificador, Padrao padrao) throws ExcecaoLPA {

		InputStream assinaturaLPAStream = null;
		try {

			LPA lpa = getInstanciaLPA(bytesLpa, padrao);

			// The verifier is attached before parsing so it is already in place when parse runs.
			lpa.setVerificador(verificador);
			return realizarParserLPA(lpa);
		} catch (ExcecaoLPA e) {
			// Rethrown as is, so the key set where it was raised is preserved. This also covers
			// ExcecaoVerificacaoAssinaturaLPA.
			throw e;
		} catch (ClassNotFoundException e) {
			// Class.forName fails when no class exists whose name is LPA's name with the Padrao
			// constant appended.
			String chave = "signer.erro.lpa.parserNaoEncontrado";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, padrao.name()), e);
		} catch (Exception e) {
			// Reflection wraps a constructor's exception in InvocationTargetException. An
			// ExcecaoLPA found as the cause is unwrapped so callers see its original key.
			if (e.getCause() != null && e.getCause() instanceof ExcecaoLPA)
				throw (ExcecaoLPA) e.getCause();

			String chave = "signer.erro.lpa.parser";
			// Any other failure, including a missing constructor or a failed cast, is wrapped with
			// its message inserted into the text.
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}finally{
			IOUtils.closeQuietly(assinaturaLPAStream);
		}
	}

	/**
	 * Generate an executable LPA from an XML file or an array of bytes in the standard XAdES DER format for P7B standard CAdES.
	 * 
	 * {@code
	 * LPA lpa = FabricaLPA.getInstance().gerarLPA(bytes, Padrao.XAdES);
	 * }
	 *
	 * @param bytesLpa lista encoded to be executed for analysis LPA
	 * @param padrao padrao standard that will serve as the basis for generating LPA Padrao
	 * @return LPA LPA representing, can return LPA or CAdES XAdES
	 * @throws ExcecaoLPA exception occured in LPA
	 * 
	 */
	public LPA gerarLPA(byte[] bytesLpa, Padrao padrao) throws ExcecaoLPA {

		// Same flow as the overload above, except that no verifier is attached to the LPA.
		try {
			LPA lpa = getInstanciaLPA(bytesLpa, padrao);

			return realizarParserLPA(lpa);
		} catch (ExcecaoLPA e) {
			throw e;
		} catch (ClassNotFoundException e) {
			String chave = "signer.erro.lpa.parserNaoEncontrado";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, padrao.name()), e);
		} catch (Exception e) {
			if (e.getCause() != null && e.getCause() instanceof ExcecaoLPA)
				throw (ExcecaoLPA) e.getCause();

			String chave = "signer.erro.lpa.parser";
			throw new ExcecaoLPA(chave, Mensagens.getInstance().getString(chave, e.getMessage()), e);
		}
	}
	
	/**
	 * Obtains the fetcher policies used.
	 *
	 * @return Object type {@link br.com.seldetra.signer.politica.BaixadorDePA}
	 */
	public BaixadorDePA getBaixador() {
		return baixador;
	}

	/*
	 * Factory method of LPA.
	 */
	private LPA getInstanciaLPA(byte[] bytesLPA, Padrao padrao) throws Exception{
		
		// The class name is LPA's fully qualified name plus the constant's name. For example,
		// Padrao.XAdES gives br.com.seldetra.signer.lpa.LPAXAdES.
		Class<?> lpa = Class.forName(LPA.class.getName() + padrao.name());
		// The class must have a public constructor taking byte[]. Otherwise NoSuchMethodException
		// is thrown and reported as a parser error.
		Constructor<?> construtor = lpa.getConstructor(new Class<?>[]{byte[].class});
		// If the class is not an LPA subtype, ClassCastException is thrown and is also reported as
		// a parser error.
		LPA lpaGerada = LPA.class.cast(construtor.newInstance(bytesLPA));
		lpaGerada.setBaixador(getBaixador());
		
		return lpaGerada;
	}

	/**
	 * Returns whether the factory is generating the List of ICP-Brazil policies LPAs or ordinary policies.
	 *
	 * @return Boolean <code> true </ code> will generate a list of ICP-Brazil, <code> false </ Code> to generate a policy list
	 * Common
	 */
	public boolean isModoICPBrasil() {
		return modoICPBrasil;
	}

	/*
	 * Analyze LPA calling its internal parser (the parser is specific per pattern).
	 */
	private LPA realizarParserLPA(LPA lpaGerada) throws ExcecaoLPA {
		
		// Mode and fetcher are read from the shared instance at parse time, so changes to them
		// apply to the next LPA generated.
		lpaGerada.setBaixador(baixador);
		lpaGerada.setModoICPBrasil(modoICPBrasil);
		
		// ExcecaoLPA from parse reaches callers unchanged through the rethrow in gerarLPA.
		lpaGerada.parse();
		
		return lpaGerada; 
		
	}

	/**
	 * Configures the fetcher policies, according to what was fetched and loaded in memory.
	 *
	 * @param baixador fetcher to be used
	 */
	public void setBaixador(BaixadorDePA baixador) {
		this.baixador = baixador;
	}

	/**
	 * Specifies which mode factory will be used for the generation of LPA. The default is ICP-Brazil mode, which means
	 * If no specific method is like FabricaLPA Factory will be generating as ICP-Brazil model policies, LPAs verification
	 * signature specific building rules are checked internally for said ICP-Brazil.
	 *
	 * @param modoICPBrasil <code> true </ code> if the factory generates LPAs ICP-Brazil or <true> false </ code> to generate
	 * LPAs policies of common format.
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		// Read each time an LPA is parsed, not stored in LPAs already generated.
		this.modoICPBrasil = modoICPBrasil;
	}

	/**
	 * Checked if the digital signature is valid.
	 *
	 * {@code
	 * Boolean verificacaoAssinaturaLPA = FabricaLPA.getInstance().verificaAssinaturaLPA(lpa, assinaturaLPA);
	 * if (verificacaoAssinaturaLPA) {
	 * System.out.println ("Assinatura da LPA válida!");
	 *} else {
	 * System.out.println("Assinatura da LPA inválida!");
	 *}
	 * }
	 *
	 * @param lpa LPA to be checked
	 * @param assinaturaBytes digital signature
	 * @return Boolean <code> true </ code> if the signature of LPA is valid, <code> false </ Code> if invalid
	 * @throws ExcecaoVerificacaoAssinaturaLPA LPA signature
	 * @throws IOException LPA signature
	 */
	public boolean verificaAssinaturaLPA(LPA lpa, byte[] assinaturaBytes) throws ExcecaoVerificacaoAssinaturaLPA, IOException{
		// The LPA subclass decides how the signature is checked. A false result means invalid, and
		// errors are thrown.
		return lpa.verificaAssinaturaLPA(assinaturaBytes);
	}

	/*
	 * Verifies the signature, treating any error as an invalid signature.
	 */
	private boolean verificaAssinaturaLPAIgnorandoErro(LPA lpa, InputStream assinaturaStream){
		
		// Any verification or read error returns false, so a bad signature cannot be told apart
		// from an unreadable stream.
		try{
			return (verificaAssinaturaLPA(lpa, IOUtils.toByteArray(assinaturaStream)));
		} catch (ExcecaoVerificacaoAssinaturaLPA e){
		} catch (IOException e) {
		}
		return false;
	}
}
