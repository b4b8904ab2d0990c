package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoArquivoPDDEInvalido;

/**
 * Implementação que manipula um Recibo PDDE.
 */
public final class ArquivoPDDE
{
    /**
     * Bytes do conteudo original.
     */
    public byte[] conteudoOriginal;

    /**
     * Bytes do conteudo secundário (assinatura, carimbo...).
     */
    public byte[] conteudoSecundario;

    /**
     * Dados veridos do conteudo original.
     */
    public String dadosOriginal;

    /**
     * Dados veridos do conteudo secundário (assinatura, carimbo...).
     */
    public String dadosSecundario;

    /**
     * Construtor da classe ArquivoPDDE.
     */
    public ArquivoPDDE()
    {
        this.conteudoOriginal = null;
        this.conteudoSecundario = null;
        this.dadosOriginal = null;
        this.dadosSecundario = null;
    }

    /**
     * Define o conteúdo original do documento do arquivo PDDE.
     * @param conteudoOriginal conteúdo original do documento do arquivo PDDE.
     */
    public final void setConteudoOriginal(byte[] conteudoOriginal)
    {
        this.conteudoOriginal = conteudoOriginal;
    }

    /**
     * Define o conteúdo secundário do documento do arquivo PDDE.
     * @param conteudoSecundario conteúdo secundário do documento do arquivo PDDE.
     */
    public final void setConteudoSecundario(byte[] conteudoSecundario)
    {
        this.conteudoSecundario = conteudoSecundario;
    }

    /**
     * Define os dados do conteúdo original do documento do arquivo PDDE.
     * @param dadosOriginal dados do conteúdo original do documento do arquivo PDDE.
     */
    public final void setDadosOriginal(String dadosOriginal)
    {
        this.dadosOriginal = dadosOriginal;
    }

    /**
     * Define os dados do conteúdo secundário do documento do arquivo PDDE.
     * @param dadosSecundario dados do conteúdo secundário do documento do arquivo PDDE.
     */
    public final void setDadosSecundario(String dadosSecundario)
    {
        this.dadosSecundario = dadosSecundario;
    }

    /**
     * Obtém o conteúdo original do documento do arquivo PDDE.
     * @return conteúdo original do documento do arquivo PDDE.
     * @throws ExcecaoArquivoPDDEInvalido exceção de Arquivo PDDE Inválido.
     */
    public final byte[] getConteudoOriginal()
    throws ExcecaoArquivoPDDEInvalido
    {
        if(this.conteudoOriginal != null && this.conteudoOriginal.length != 0)
        {
            return this.conteudoOriginal;
        }
        else
        {
            throw new ExcecaoArquivoPDDEInvalido("O conteudo do arquivo original nao foi definido");
        }
    }

    /**
     * Obtém o conteúdo secundário do documento do arquivo PDDE.
     * @return conteúdo secundário do documento do arquivo PDDE.
     * @throws ExcecaoArquivoPDDEInvalido exceção de Arquivo PDDE Inválido.
     */
    public final byte[] getConteudoSecundario()
    throws ExcecaoArquivoPDDEInvalido
    {
        if(this.conteudoSecundario != null && this.conteudoSecundario.length != 0)
        {
            return this.conteudoSecundario;
        }
        else
        {
            throw new ExcecaoArquivoPDDEInvalido("O conteudo do arquivo original nao foi definido");
        }
    }

    /**
     * Obtém os dados do conteúdo original do documento do arquivo PDDE.
     * @return dados do conteúdo original do documento do arquivo PDDE.
     * @throws ExcecaoArquivoPDDEInvalido exceção de Arquivo PDDE Inválido.
     */
    public final String getDadosOriginal()
    throws ExcecaoArquivoPDDEInvalido
    {
        if(this.dadosOriginal != null && this.dadosOriginal.length() != 0)
        {
            return this.dadosOriginal;
        }
        else
        {
            throw new ExcecaoArquivoPDDEInvalido("Os dados do arquivo original nao foram definidos");
        }
    }

    /**
     * Obtém os dados do conteúdo secundário do documento do arquivo PDDE.
     * @return dados do conteúdo secundário do documento do arquivo PDDE.
     * @throws ExcecaoArquivoPDDEInvalido exceção de Arquivo PDDE Inválido.
     */
    public final String getDadosSecundario()
    throws ExcecaoArquivoPDDEInvalido
    {
        if(this.dadosSecundario != null && this.dadosSecundario.length() != 0)
        {
            return this.dadosSecundario;
        }
        else
        {
            throw new ExcecaoArquivoPDDEInvalido("Os dados do arquivo original nao foram definidos");
        }
    }
}
