package br.com.seldetra.pddesdk.pdde;

/**
 * Esta classe possui a lista de erros que podem ser retornados de alguma
 * operação do PDDE.
 *
 */
public class Erros {

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() sem que
	 * tenha ocorrido nenhuma falha.
	 */
	public static final int VERIFICOU_COM_SUCESSO = 0;

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() quando
	 * a verificação da assinatura do carimbo de tempo local funcionou sem nenhuma
	 * falha, porém o PDDE foi recebido com retrição pelo servidor.
	 */
	public static final int VERIFICOU_COM_SUCESSO_COM_RESTRICAO = 1;

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() quando
	 * o arquivo PDDE foi recebido pelo servidor, porém este foi rejeitado.
	 */
	public static final int ERRO_REJEICAO = 2;

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() quando
	 * o recibo ainda está sent processado.
	 */
	public static final int ERRO_AGUARDANDO_RECIBO = 3;

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() quando
	 * o certificado do carimbo de tempo será revogado em breve.
	 */
	public static final int CERTIFICADO_SCT_REVOGACAO_EMINENTE = 4;

	/**
	 * Esta cosntante define o valor de retorno do método verificarArquivo() quando
	 * o certificado do carimbo de tempo foi revogado.
	 */
	public static final int ERRO_CERTIFICADO_SCT_REVOGACAO = 5;

	/**
	 * Esta constante define o valor de retorno do método verificarArquivo() quando
	 * a verificação do PDDE funcionou sem nenhuma falha e o arquivo foi verificado
	 * com arquivo PDDE original.
	 */
	public static final int VERIFICOU_COM_DOC_ORIGINAL = 10;

	/**
	 * Esta constante define o valor de retorno do método verificarArquivo() quando
	 * a verificação do PDDE funcionou sem nenhuma falha e o arquivo foi verificado
	 * com arquivo TSR original.
	 */
	public static final int VERIFICOU_SEM_DOC_ORIGINAL = 11;

	/**
	 * Esta cosntante define o valor de retorno do método verificarDocumentoServidor() 
	 * quando a verificação foi bem sucedida porém com restrições.
	 */
	public static final int VERIFICOU_COM_DOC_ORIGINAL_COM_RESTRICAO = 12;
	
	/**
	 * Esta cosntante define o valor de retorno do método verificarDocumentoServidor() 
	 * quando a verificação foi bem sucedida porém com restrições.
	 */
	public static final int VERIFICOU_SEM_DOC_ORIGINAL_COM_RESTRICAO = 13;

	/**
	 * Esta constante define o valor de retorno quando o timestamp for verificado
	 * sem nenhum erro.
	 */
	public static final int SUCESSO = 50001;

	/**
	 * Esta constante define o valor de retorno quando o timestamp possuir alguma
	 * informação adicional.
	 */
	public static final int SUCESSO_COM_RESTRICAO = 50002;

	/**
	 * Esta constante define o valor de retorno quando ocorrer algum erro na tentativa de verificar o PDDE.
	 */
	public static final int FALHA = -50001;

	/**
	 * Esta constante define o valor de retorno quando a função zip retorna algum
	 * erro.
	 */
	public static final int ERRO_FUNCAO_ZIP = -50011;

	/**
	 * Esta constante define o valor de retorno quando o PDDE passado para a função
	 * verificar não existir.
	 */
	public static final int ERRO_ARQUIVO_NAO_EXISTE = -50013;

	/**
	 * Esta constante define o valor de retorno quando a assinatura onde o arquivo
	 * recibo será inserido já existir.
	 */
	public static final int ERRO_RECIBO_EXISTE = -50014;

	/**
	 * Esta constante define o valor de retorno quando a assinatura onde o arquivo
	 * pdde será inserido já existir.
	 */
	public static final int ERRO_PDDE_EXISTE = -50015;

	/**
	 * Esta constante define o valor de retorno quando alguma operação de abertura
	 * de arquivo falha.
	 */
	public static final int ERRO_TENTANDO_ABRIR_ARQUIVO = -50018;

	/**
	 * Esta constante define o valor de retorno quando alguma operação de escrita em
	 * arquivo falha.
	 */
	public static final int ERRO_TENTANDO_ESCREVER_ARQUIVO = -50019;

	/**
	 * Esta constante define o valor de retorno quando o TSTInfo é nulo.
	 */
	public static final int ERRO_TSTINFO_NULO = -50102;

	/**
	 * Esta constante define o valor de retorno quando a estrutura do TSTInfo não é
	 * reconhecida.
	 */
	public static final int ERRO_ESTRUTURA_TSTINFO = -50103;

	/**
	 * Esta constante define o valor de retorno quando a estrutura do recibo não é
	 * reconhecida.
	 */
	public static final int ERRO_ASN1_ESTRUTURA_TSR = -50105;

	/**
	 * Esta constante define o valor de retorno quando alguma validação do recibo
	 * falhar.
	 */
	public static final int ERRO_RECIBO_ASSINATURA = -50106;

	/**
	 * Esta constante define o valor de retorno quando o hash gerado pelo carimbo é
	 * diferente do hash gerado no momento da validação para um mesmo documento.
	 */
	public static final int ERRO_HASH_COMPARACAO = -50109;

	/**
	 * Esta constante define o valor de retorno quando o nonce gerado pelo carimbo
	 * for diferente do nonce enviado na requisição do carimbo.
	 */
	public static final int ERRO_NONCE_COMPARACAO = -50110;

	/**
	 * Esta constante define o valor de retorno quando o processo de geração de hash
	 * retorna algum erro.
	 */
	public static final int ERRO_CALCULANDO_HASH = -50118;

	/**
	 * Esta constante define o valor de retorno quando o carimbo de tempo possuir um algoritmo de hash diferente do algoritmo solicitado.
	 */
	public static final int ERRO_HASH_INVALIDO = -50121;
	
	/**
	 * Esta constante define o valor de retorno quando há algum erro de
	 * processamento interno.
	 */
	public static final int ERRO_INTERNO_CRYPTO = -50122;

	/**
	 * Esta constante define o valor de retorno quando o conteudo do TSR é nulo.
	 */
	public static final int ERRO_CONTEUDO_TSR_NULO = -50122;

	/**
	 * Esta constante define o valor de retorno quando a função connect no modo
	 * blocking retorna algum erro.
	 */
	public static final int ERRO_SOCKET_CONEXAO = -50201;

	/**
	 * Esta constante define o valor de retorno quando a função WSAStartup retorna
	 * algum erro.
	 */
	public static final int ERRO_WSASTARTUP = -50202;

	/**
	 * Esta constante define o valor de retorno quando a função cria o objeto socket
	 * retorn algum erro.
	 */
	public static final int ERRO_ABRIR_SOCKET = -50203;

	/**
	 * Esta constante define o valor de retorno quando a função de envio de dados
	 * via socket retornar algum erro.
	 */
	public static final int ERRO_ENVIA_DADOS = -50205;

	/**
	 * Esta constante define o valor de retorno quando acontecer alguma expiração de
	 * tempo(timeout) de conexão.
	 */
	public static final int ERRO_TIMEOUT = -50206;

	/**
	 * Esta constante define o valor de retorno quando a função de recebimento de
	 * dados via socket retornar algum erro.
	 */
	public static final int ERRO_RECEBE_DADOS = -50207;

	/**
	 * Esta constante define o valor de retorno quando o certificado for expirado
	 * via conexão https.
	 */
	public static final int ERRO_HTTPS_CERTIFICADO_EXPIRADO = -50208;

	/**
	 * Esta constante define o valor de retorno quando o certificado via conexão
	 * https ainda está não é válido ainda.
	 */
	public static final int ERRO_HTTPS_CERTIFICADO_AINDA_NAO_VALIDO = -50209;

	/**
	 * Belongs to the -502xx block of socket, HTTP and HTTPS connection errors.
	 */
	public static final int ERRO_HTTPS_CERTIFICADO_CARREGANDO_DADOS = -50210;

	/**
	 * Esta constante define o valor de retorno quando o endereço URL informado é
	 * inválido.
	 */
	public static final int ERRO_HTTP_URL_INVALIDA = -50211;

	/**
	 * Esta constante define o valor de retorno quando o endereço URL informado não
	 * existir.
	 */
	public static final int ERRO_HTTP_URL_INEXISTENTE = -50212;

	/**
	 * Esta constante define o valor de retorno quando a função de estabelecimento
	 * da conexão retornar algum erro.
	 */
	public static final int ERRO_HTTP_ESTABELECER_CONEXAO = -50213;

	/**
	 * Esta constante define o valor de retorno quando a função de envio de dados
	 * via http retornar algum erro.
	 */
	public static final int ERRO_HTTP_ENVIA_DADOS = -50214;

	/**
	 * Esta constante define o valor de retorno quando a função de recebimento de
	 * dados via http retornar algum erro.
	 */
	public static final int ERRO_HTTP_RECEBE_DADOS = -50215;

	/**
	 * Esta constante define o valor de retorno quando a função de estabelecimento
	 * da conexão segura ao receber erro.
	 */
	public static final int ERRO_HTTP_ESTABELECER_CONEXAO_ENTRADA = -50216;

	/**
	 * Esta constante define o valor de retorno quando a função de estabelecimento
	 * da conexão retornar algum erro com proxy.
	 */
	public static final int ERRO_PROXY_ESTABELECER_CONEXAO = -50217;

	/**
	 * Esta constante define o valor de retorno quando o campo AlgorithmIdentifier
	 * especifica um algoritmo não compatível pela TSA.
	 */
	public static final int ERRO_BAD_ALG = -50305;

	/**
	 * Esta constante define o valor de retorno quando o campo TimestampReq está
	 * incorreto.
	 */
	public static final int ERRO_BAD_REQUEST = -50306;

	/**
	 * Esta constante define o valor de retorno quando o campo certReq está com uma
	 * string não reconhecida.
	 */
	public static final int ERRO_BAD_DATA_FORMAT = -50307;

	/**
	 * Esta constante define o valor de retorno nuando a TSA não pode fornecer o
	 * serviço de carimbo no momento.
	 */
	public static final int ERRO_TIME_NOT_AVAILABLE = -50308;

	/**
	 * Esta constante define o valor de retorno quando o TSA, não pode processar a
	 * requisição.
	 */
	public static final int ERRO_UNACCEPTED_POLICY = -50309;

	/**
	 * Esta constante define o valor de retorno quando o solicitante pediu algum
	 * argumento que a TSA não suporta.
	 */
	public static final int ERRO_UNACCEPTED_EXTENSION = -50310;

	/**
	 * Esta constante define o valor de retorno quando o TSR não foi criado com a
	 * informação adicional requisitada.
	 */
	public static final int ERRO_ADD_INFO_NOT_AVAILABLE = -50311;

	/**
	 * Esta constante define o valor de retorno quando a TSA ocorrer um erro
	 * indeterminado.
	 */
	public static final int ERRO_SYSTEM_FAILURE = -50312;

	/**
	 * Belongs to the -503xx block of failures reported by the TSA in the timestamp response.
	 */
	public static final int ERRO_RECIBO_SEM_FAILURE_INFO = -50313;

	/**
	 * Esta constante define o valor de retorno quando acontecer algum erro ao
	 * carregar dados do keystore.
	 */
	public static final int ERRO_CARREGANDO_DADOS = -50406;

	/**
	 * Esta constante define o valor de retorno quando a data de certificado ainda
	 * não for válido.
	 */
	public static final int ERRO_CERTIFICADO_AINDA_NAO_VALIDO = -50408;

	/**
	 * Esta constante define o valor de retorno quando a data de certificado estiver
	 * expirado.
	 */
	public static final int ERRO_CERTIFICADO_EXPIRADO = -50409;

	/**
	 * Esta constante define o valor de retorno quando o certificado e/ou chave
	 * privada não existir.
	 */
	public static final int ERRO_CERTIFICADO_OU_CHAVE_PRIVADA_INEXISTENTE = -50410;

	/**
	 * Esta constante define o valor de retorno quando o certificado escolhido não é
	 * o certificado de um TSA válido.
	 */
	public static final int ERRO_OIDCERTIFICADO_NAO_TIMESTAMP = -50417;

	/**
	 * Esta constante define o valor de retorno quando a opção de requisitar TSRs
	 * com certificação é "falso" e a opção de verificar a existência do OID
	 * (ExtendedKeyUsage) dos carimbos de tempos é "verdadeiro"
	 */
	public static final int ERRO_POLITICA_DIFERENTE = -50418;

	/**
	 * Esta constante define o valor de retorno quando o diretório onde estão as
	 * listas de revogação são inválidas.
	 */
	public static final int ERRO_CAMINHO_CRL_INVALIDO = -713;

	/**
	 * Esta constante define o valor de retorno quando carregar uma cadeia de
	 * certificação não for possível. Este é o valor de retorno quando ao chamar
	 * SetTSPCertPath não existir certificado(end-user) com uma issuer não
	 * encontrado ou outro certificado.
	 */
	public static final int ERRO_CARREGANDO_CADEIA_CERTIFICACAO = -709;

	/**
	 * Esta constante define o valor de retorno quando a última atualização da CRL
	 * está fora da data atual e é maior que a próxima atualização prevista da CRL
	 * requisitada.
	 */
	public static final int ERRO_CRL_EXPIRADA = -704;

	/**
	 * Esta constante define o valor de retorno quando a última atualização da CRL
	 * estiver menor que a data atual.
	 */
	public static final int ERRO_CRL_AINDA_NAO_VALIDA = -703;

	/**
	 * Esta constante define o valor de retorno quando algum certificado tiver sido
	 * revogado por alguma CRL.
	 */
	public static final int ERRO_CERTIFICADO_REVOGADO = -901;

	/**
	 * Esta constante define o valor de retorno quando foi detectado que as CRLs
	 * possuem alguma assinatura com problema.
	 */
	public static final int ERRO_ASSINATURA_CRL_INVALIDA = -710;

	/**
	 * Esta constante define o valor de retorno quando alguma CRL for solicitada e
	 * não estiver definida.
	 */
	public static final int ERRO_CRL_NAO_DEFINIDA = -711;

	/**
	 * Esta constante define o valor de retorno quando algum certificado, ou
	 * operação de verificação, ainda está sendo verificado.
	 */
	public static final int ERRO_CADEIA_STATUS_DESCONHECIDO = 40;

	/**
	 * Esta constante define o valor de retorno quando a posição passada de algum
	 * certificado da lista estiver fora dos limites.
	 */
	public static final int ERRO_POSICAO_INVALIDA = -2;

	/**
	 * Esta constante define o valor de retorno quando a validação da cadeia de
	 * certificação falhar por quaqluer outra coisa não prevista acima.
	 */
	public static final int ERRO_CADEIA_INCOMPLETA = 999;

	/**
	 * Esta constante define o valor de retorno quando houver erro ao acessar a chave privada do mozilla.
	 */
	public static final int ERRO_ACESSANDO_CHAVE_PRIVADA = -30034;

	/**
	 * Esta contante define o valor de retorno caso ocorra alguma exceção
	 * desconhecida ao assinar a requisição do carimbo.
	 */
	public static final int ERRO_ASSINANDO_REQUISICAO = -50117;

	/**
	 * Esta constante define o valor de retorno quando a verificação de um arquivo PDDE não possuir nenhuma assinatura.
	 */
	public static final int ERRO_ARQUIVO_SEM_ASSINATURAS = -50500;
	
	/**
	 * Esta constante define o valor de retorno quando a verificação de um arquivo TSR não possuir nenhum certificado.
	 */
	public static final int ERRO_CARIMBO_SEM_CERTIFICADO = -50501;
}
