package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * Enum que especifica as possíveis operações a serem executadas pelo ICPEsperto.
 * Esta classe enumera todas as operações possíveis que podem ser solicitadas ao ICPEsperto.
 */
public enum Operacao
{
    /**
     * Informa que a operação que deve ser realizada é somente verificação da assinatura.
     */
    VERIFICA,
    /**
     * Informa que a operação que deve ser realizada é a verificação da assinatura e extração do conteúdo original do PDDE.
     */
    VERIFICA_EXTRAI_DOC,
    /**
     * Informa que a operação que deve ser realizada é a verificação da assinatura, extração do TimeStamp do PDDE e verificação do TimeStamp.
     */
    VERIFICA_EXTRAI_TSR,
    /**
     * Informa que a operação que deve ser realizada é a verificação da assinatura, extração do conteúdo original do PDDE, extração do TimeStamp do PDDE e verificação do TimeStamp.
     */
    VERIFICA_EXTRAI_DOC_TSR;
}
