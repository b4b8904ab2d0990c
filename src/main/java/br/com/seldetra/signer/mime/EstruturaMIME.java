package br.com.seldetra.signer.mime;

import br.com.seldetra.signer.excecoes.ExcecaoEstruturaMIME;
import br.com.seldetra.signer.util.Mensagens;

import java.io.File;
import java.io.Serializable;

import javax.activation.MimetypesFileTypeMap;

/**
 * Classe usada para representar uma estrutura MIME.
 */
public class EstruturaMIME implements Serializable {

  private static final long serialVersionUID = 9165732438853957033L;

  private static final String CONTENT = "Content-";

  private static final String CONTENT_TYPE = "Content-Type";

  private static final String CONTENT_DISPOSITION = "Content-Disposition";

  private static final String DISPOSITION_TYPE_ATTACHMENT = "attachment";

  private static final String DISPOSITION_PARAM_FILENAME = "filename";

  private static final String CRLF = "\r\n";

  private static final String SEPARADOR = ": ";

  /** Nome do arquivo. */
  private String nomeArquivo;

  /** Tipo de arquivo. */
  private String tipoMIME;

  /**
   * Enumerador para representar o tipo de conteudo.
   */
  public static enum TipoConteudo {

    /**
     * Para arquivos em texto plano ou texto plain/text
     */
    Texto,
    /**
     * Para arquivos no formato binario ou para quando não se sabe qual é o tipo do conteudo.
     */
    Binario,
    /**
     * Para conteudos do tipo HTML
     */
    HTML,
    /**
     * Para conteudos do tipo XML
     */
    XML;

  }

  /**
   * Construtor padrão.
   * 
   * @param arquivo {@link File}.
   */
  public EstruturaMIME(File arquivo) throws ExcecaoEstruturaMIME {

    if (arquivo == null || !arquivo.exists()) {
      String chave = "signer.excecao.estruturaMime.nomeArquivoNulo";
      throw new ExcecaoEstruturaMIME(chave, Mensagens.getInstance().getString(chave));
    }

    String nomeArquivo = arquivo.getName();
    // A name without a dot gets the default type. The extension keeps the dot, so "a.tar.gz" gives ".gz".
    int index = nomeArquivo.lastIndexOf('.');
    String extensao = index < 0 ? nomeArquivo : nomeArquivo.substring(index, nomeArquivo.length());

    String tipo = getTipoExtensao(extensao);

    this.tipoMIME = tipo;

    this.nomeArquivo = nomeArquivo;

  }

  /**
   * Contrutor padrão.
   * 
   * @param nomeArquivo {@link String}.
   * @throws ExcecaoEstruturaMIME - Caso o nome do arquivo não esteja setado.
   */
  public EstruturaMIME(String nomeArquivo) throws ExcecaoEstruturaMIME {
    if(nomeArquivo == null || nomeArquivo.equals("")){
      String chave = "signer.excecao.estruturaMime.nomeArquivoNulo";
      throw new ExcecaoEstruturaMIME(chave, Mensagens.getInstance().getString(chave));
    }
    int index = nomeArquivo.lastIndexOf('.');
    String extensao = index < 0 ? nomeArquivo : nomeArquivo.substring(index);
    String tipo = getTipoExtensao(extensao);
    this.nomeArquivo = nomeArquivo;
    this.tipoMIME = tipo;
  }

  /**
   * Construtor privado, para montar a estrutura apenas com o resultado do parse.
   * 
   * @param nomeArquivo {@link String}
   * @param tipoMIME {@link String}
   */
  private EstruturaMIME(String nomeArquivo, String tipoMIME) {
    this.nomeArquivo = nomeArquivo;
    this.tipoMIME = tipoMIME;
  }

  /**
   * Construtor que permite informar um {@link TipoConteudo}.
   * 
   * @param conteudo {@link TipoConteudo}
   * @throws ExcecaoEstruturaMIME - Caso o tipo de conteudo seja nulo.
   */
  public EstruturaMIME(TipoConteudo conteudo) throws ExcecaoEstruturaMIME {

    if (conteudo == null) {
      String chave = "signer.excecao.estruturaMime.tipoConteudoNulo";
      throw new ExcecaoEstruturaMIME(chave, Mensagens.getInstance().getString(chave));
    }

    switch (conteudo) {
      case Texto: {
        tipoMIME = getTipoExtensao(".txt");
        break;
      }
      case HTML: {
        tipoMIME = getTipoExtensao(".html");
        break;
      }
      case XML: {
        tipoMIME = getTipoExtensao(".xml");
        break;
      }
      default: {
        // "0" has no extension, so the default map returns its fallback type,
        // application/octet-stream.
        tipoMIME = getTipoExtensao("0");
        break;
      }
    }

  }

  private static boolean contemCabecalho(String nome, String estruturaMIME) {
    return estruturaMIME.contains(nome);
  }

  private static String getCabecalhoFormatado(String nome, String valor) {

    StringBuilder cabecalho = new StringBuilder();

    cabecalho.append(nome);
    cabecalho.append(SEPARADOR);
    cabecalho.append(valor);
    cabecalho.append(CRLF);

    return cabecalho.toString();
  }

  private static String getCampo(String cabecalho) {
    String campo = cabecalho.trim();
    // The text before the first ';' is kept, then '=' and quotes are stripped.
    int index = cabecalho.indexOf(';');
    if (index > 0) {
      campo = campo.substring(0, index);
    }

    campo = campo.replace("=", "");
    campo = campo.replace("\"", "");

    return campo;
  }

  /**
   * Realiza o parse do {@link String} com a estrutura MIME.
   * 
   * @param estruturaMIME {@link String}
   * @return {@link EstruturaMIME}
   * @throws ExcecaoEstruturaMIME
   */
  public static EstruturaMIME parse(String estruturaMIME) throws ExcecaoEstruturaMIME {
    if (estruturaMIME == null || estruturaMIME.equals("")) {
      String chave = "signer.excecao.estruturaMime.estruturaNula";
      throw new ExcecaoEstruturaMIME(chave, Mensagens.getInstance().getString(chave));
    }

    String tipoMIME = null;
    String nomeOriginal = null;

    // Headers are expected one per line, separated by CRLF, as produced by toString.
    String[] cabecalhos = estruturaMIME.split(CRLF);

    for (String cabecalho : cabecalhos) {

      // Content-Type is checked first. "Content-Type: text/plain" splits on ": " into
      // "text/plain".
      if (contemCabecalho(CONTENT_TYPE, cabecalho)) {
        tipoMIME = parseCabecalho(cabecalho, SEPARADOR);
      } else if (contemCabecalho(CONTENT_DISPOSITION, cabecalho)) {
        // Splitting on "filename" makes "attachment;filename=\"a.txt\"" yield "=\"a.txt\"", which
        // getCampo reduces to "a.txt".
        nomeOriginal = parseCabecalho(cabecalho, DISPOSITION_PARAM_FILENAME);
      }

    }

    // Either field stays null when its header is absent.
    return new EstruturaMIME(nomeOriginal, tipoMIME);
  }

  private static String parseCabecalho(String cabecalho, String separador) throws ExcecaoEstruturaMIME {

    String campo = null;

    String[] conteudo = cabecalho.split(separador, 2);

    if (conteudo.length > 1) {
      campo = getCampo(conteudo[1]);
    }

    return campo;
  }

  @Override
  public boolean equals(Object obj) {

    // Two structures are equal when they print the same headers.
    if (!(obj instanceof EstruturaMIME)) {
      return false;
    }
    return toString().equals(obj.toString());

  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * @return Nome do arquivo.
   */
  public String getNomeArquivo() {
    return nomeArquivo;
  }

  private String getTipoExtensao(String extensaoArquivo) {

    // ".xml" is mapped by hand; any other extension goes through the default MimetypesFileTypeMap.
    if (extensaoArquivo.equals(".xml")) {
      return "application/xml";
    }

    return MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(extensaoArquivo);

  }

  /**
   * @return Tipo de arquivo.
   */
  public String getTipoMIME() {
    return tipoMIME;
  }

  @Override
  public String toString() {

    String cabecalho = "";

    if (tipoMIME != null) {
      cabecalho = getCabecalhoFormatado(CONTENT_TYPE, tipoMIME);
    }

    if (nomeArquivo != null) {
      cabecalho += getCabecalhoFormatado(CONTENT_DISPOSITION, DISPOSITION_TYPE_ATTACHMENT + ";" + DISPOSITION_PARAM_FILENAME
          + "=\"" + nomeArquivo + "\"");
    }

    return cabecalho;
  }

}
