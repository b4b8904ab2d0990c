package br.com.seldetra.pddesdk.pdde;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoEnderecoServidorInvalido;

/**
 * Esta classe é responsável por repassar a configuração do trust store para
 * que o objeto possa ser criado com os dados de conexão segura via SSL.
 *
 */
public class FabricaPDDE {
	
	/**
	 * Este método seta o trust store (arquivo de keystore com as cadeias de certificação dos certificados válidos) 
	 * e a senha para acessar o arquivo.
	 *  
	 * @param trustStoreFile caminho do arquivo de keystore onde estão armazenadas as cadeias de certificado válidas. 
	 * @param senha senha para acessar o arquivo de keystore.
	 */
	public static void setTrustStore(String trustStoreFile, String senha) {
		// These are JVM-wide properties, so every later SSL connection in the process that uses
		// the default trust settings sees them. A null argument makes System.setProperty throw
		// NullPointerException.
		System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
		System.setProperty("javax.net.ssl.trustStorePassword", senha);
	}

	/**
	 * Cria um novo PDDE utilizando o endereço definido
	 *
	 * @param endereco endereço do servidor onde será enviado os arquivos para carimbo
	 * @throws ExcecaoEnderecoServidorInvalido caso não consiga decodificar o
	 *                                         endereço fornecido ou este seja nulo
	 */
	public static PDDE getPDDE(String endereco) throws ExcecaoEnderecoServidorInvalido {
		// Checked here because the factory would otherwise fail with NullPointerException at
		// startsWith.
		if (endereco == null)
			throw new ExcecaoEnderecoServidorInvalido("O endereço do servidor fornecido é nulo!");
		try {
			// Only IllegalArgumentException, meaning an unknown protocol or a rejected address,
			// becomes the checked exception. A RuntimeException from instantiating the provider
			// passes through unchanged.
			return PDDEFactory.getPDDE(endereco);
		} catch(java.lang.IllegalArgumentException e) {
			throw new ExcecaoEnderecoServidorInvalido("Erro ao decodificar endereço: " + endereco, e);
		}

	}

}
