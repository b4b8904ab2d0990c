package br.com.seldetra.comuns.BRyNET;

import br.com.seldetra.comuns.net.util.TransporteDeArquivo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Cliente de POST multipart/form-data sobre a conexao informada. As partes
 * ficam em memoria ate {@link #enviar()}, para que o cookie ainda possa ser
 * colocado no cabecalho depois dos arquivos.
 */
public class ClienteMultipart {

	private static final String FIM_LINHA = "\r\n";

	private final HttpURLConnection conexao;
	private final String fronteira = "----" + UUID.randomUUID();
	private final ByteArrayOutputStream corpo = new ByteArrayOutputStream();

	/**
	 * Prepara a conexao para um POST multipart/form-data.
	 * 
	 * @param conexao conexao ainda nao conectada
	 * @throws IOException se o metodo POST nao puder ser usado
	 */
	public ClienteMultipart(HttpURLConnection conexao) throws IOException {
		this.conexao = conexao;
		conexao.setDoOutput(true);
		conexao.setRequestMethod("POST");
		conexao.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + fronteira);
	}

	/**
	 * Adiciona um arquivo.
	 * 
	 * @param campo nome do campo do formulario
	 * @param nomeArquivo nome do arquivo
	 * @param dados conteudo do arquivo
	 * @throws IOException erro ao montar a parte
	 */
	public void adicionarArquivo(String campo, String nomeArquivo, byte[] dados) throws IOException {
		parte(campo, nomeArquivo, "application/octet-stream", dados);
	}

	/**
	 * Adiciona um arquivo; o campo e o identificador do arquivo ou, sem ele, o
	 * nome do arquivo, e o tipo e o mimeType ou, sem ele, application/octet-stream.
	 * 
	 * @param arquivo arquivo a enviar
	 * @throws IOException erro ao montar a parte
	 */
	public void adicionarArquivo(TransporteDeArquivo arquivo) throws IOException {
		String campo = arquivo.getIdentificadorArquivo() != null ? arquivo.getIdentificadorArquivo() : arquivo.getNomeArquivo();
		String tipo = arquivo.getMimeType() != null ? arquivo.getMimeType() : "application/octet-stream";
		parte(campo, arquivo.getNomeArquivo(), tipo, arquivo.getDadosArquivo());
	}

	/**
	 * Adiciona o cookie ao cabecalho da requisicao.
	 * 
	 * @param nome nome do cookie
	 * @param valor valor do cookie
	 */
	public void adicionarCookie(String nome, String valor) {
		conexao.addRequestProperty("Cookie", nome + "=" + valor);
	}

	/**
	 * Fecha o corpo, envia a requisicao e retorna o conteudo da resposta.
	 * 
	 * @return conteudo da resposta
	 * @throws IOException erro no envio ou resposta de erro do servidor
	 */
	public InputStream enviar() throws IOException {
		escrever("--" + fronteira + "--" + FIM_LINHA);
		conexao.setFixedLengthStreamingMode(corpo.size());
		OutputStream saida = conexao.getOutputStream();
		try {
			corpo.writeTo(saida);
		} finally {
			saida.close();
		}
		return conexao.getInputStream();
	}

	private void parte(String campo, String nomeArquivo, String tipo, byte[] dados) throws IOException {
		escrever("--" + fronteira + FIM_LINHA
				+ "Content-Disposition: form-data; name=\"" + campo + "\"; filename=\"" + nomeArquivo + "\"" + FIM_LINHA
				+ "Content-Type: " + tipo + FIM_LINHA + FIM_LINHA);
		corpo.write(dados);
		escrever(FIM_LINHA);
	}

	private void escrever(String texto) {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		corpo.write(bytes, 0, bytes.length);
	}
}
