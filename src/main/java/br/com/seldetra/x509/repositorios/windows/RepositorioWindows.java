/*
 * Acts as a single entry point for a Windows certificate repository by picking one inner
 * IRepositorio from a provider name and forwarding each IRepositorio call to it unchanged. The
 * name is matched case-insensitively: bry-jce-msks or Assembla select RepositorioBRy, and
 * SunMSCAPI selects RepositorioSunMSCAPI. A static instance is created on the first getInstance
 * call and reused afterwards, so the provider passed then fixes the delegate for every later
 * getInstance caller. Apart from inicializa, which does nothing, each method forwards its
 * arguments and returns or throws whatever the delegate does.
 */
package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.repositorios.windows.sunmscapi.RepositorioSunMSCAPI;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

public class RepositorioWindows implements IRepositorio {
	
	/**
	 * Delegate that receives every forwarded call; set once in the constructor, and left null when
	 * the provider name matched none of the known names.
	 */
	private IRepositorio repositorio;
	/**
	 * Shared instance returned by getInstance; created lazily on the first request and never
	 * replaced afterwards.
	 */
	private static RepositorioWindows repositorioWindows;
        
        /**
         * This public constructor builds a fresh object with the bry-jce-msks delegate and does
         * not touch the shared instance kept by getInstance.
         */
        public RepositorioWindows() {
                this("bry-jce-msks");
        }
	/**
	 * A null provider throws NullPointerException at the first equalsIgnoreCase. An unknown name
	 * such as PKCS11 leaves repositorio null, so every later forwarded call throws
	 * NullPointerException.
	 */
	private RepositorioWindows(String provider) {
		if(provider.equalsIgnoreCase("bry-jce-msks") || provider.equalsIgnoreCase("Assembla")) {
			this.repositorio = RepositorioBRy.getInstance();
		} else if(provider.equalsIgnoreCase("SunMSCAPI")) {
			this.repositorio = RepositorioSunMSCAPI.getInstance();
		}
	}
	
	/**
	 * If an instance already exists, it is returned regardless of the provider it was built with.
	 */
	public static RepositorioWindows getInstance() {
		return getInstance("bry-jce-msks");
	}
	
	public static RepositorioWindows getInstance(String provider) {
		// Only the first call's provider is used: getInstance("SunMSCAPI") followed by
		// getInstance("bry-jce-msks") returns the SunMSCAPI-backed object both times.
		if(repositorioWindows == null) {
			repositorioWindows = new RepositorioWindows(provider);
		}
		return repositorioWindows;
	}
	
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		// The three two-argument adicionar overloads differ only in how the repository content
		// arrives (path string, byte array or stream); tipo and senha pass through untouched.
		this.repositorio.adicionar(tipo, repositorio, senha);
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		this.repositorio.adicionar(tipo, repositorio, senha);
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoX509Repositorio {
		this.repositorio.adicionar(tipo, repositorio, senha);
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		// The alias overloads also name which entry to take from the repository, and the delegate
		// may report ExcecaoAliasNaoEncontrado.
		this.repositorio.adicionar(tipo, repositorio, alias, senha);
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		this.repositorio.adicionar(tipo, repositorio, alias, senha);
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		this.repositorio.adicionar(tipo, repositorio, alias, senha);
	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, ExcecaoArquivoInexistente {
		// The chain overloads also hand over the certificate chain array as given; this String
		// variant is the only one that declares ExcecaoArquivoInexistente.
		this.repositorio.adicionarComCadeia(tipo, repositorio, alias, senha, cadeia);
	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		this.repositorio.adicionarComCadeia(tipo, repositorio, alias, senha, cadeia);
	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream reposiorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		this.repositorio.adicionarComCadeia(tipo, reposiorio, alias, senha, cadeia);
	}

	@Override
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
		return this.repositorio.getAlias(certificado);
	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
		// The chain can be looked up either by alias or, in the next overload, by the certificate
		// itself.
		return this.repositorio.getCadeiaCertificacao(alias);
	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {
		return this.repositorio.getCadeiaCertificacao(cert);
	}

	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
		return this.repositorio.getCertificado(alias);
	}

	@Override
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
			throws ExcecaoX509Repositorio {
		// The lookup by issuer distinguished name and serial number is done entirely by the
		// delegate.
		return this.repositorio.getCertificadoPorEmissorSerial(emissorDN, serial);
	}

	@Override
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel, ExcecaoX509Repositorio {
		// senha is forwarded as-is; recovering the key is left to the delegate, which reports
		// failure as ExcecaoChavePrivadaIrrecuperavel.
		return this.repositorio.getChavePrivada(alias, senha);
	}

	@Override
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
		return this.repositorio.getChavePublica(alias);
	}

	@Override
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		// Returns whatever KeyStore the delegate exposes; no wrapping happens here.
		return this.repositorio.getKeyStore();
	}

	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		return this.repositorio.getNumeroCertificados();
	}

	@Override
	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
		// The provider can be looked up per alias or, in the next overload, per certificate; the
		// no-argument variant further down asks for the delegate's own provider.
		return this.repositorio.getProvider(alias);
	}

	@Override
	public Provider getProvider(X509Certificado cer) throws ExcecaoX509Repositorio {
		return this.repositorio.getProvider(cer);
	}

	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		return this.repositorio.getTodosAlias();
	}

	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		return this.repositorio.getTodosCertificados();
	}

	@Override
	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
		return this.repositorio.hasAlias(alias);
	}

	@Override
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
		return this.repositorio.hasCertificado(cert);
	}

	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio {
		// Removal works by alias here and by certificate in the next overload, both handled by the
		// delegate.
		this.repositorio.remover(alias);
		
	}

	@Override
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
		this.repositorio.remover(certificado);
		
	}
	
	/**
	 * Not forwarded: perfil is ignored, and the delegate is never initialised through this class.
	 */
	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
	}

	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		// Filtering by TipoRepositorioEnum is done by the delegate.
		return this.repositorio.getTodosCertificados(tipo);
	}

    @Override
    public Provider getProvider() throws ExcecaoX509Repositorio {
    	// Returns the delegate's provider without taking an alias or certificate.
    	return this.repositorio.getProvider();
    }

}
