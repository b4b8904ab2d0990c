package br.com.seldetra.pdde.BRyPDDESDK;

/**
 * Enum que especifica o formato de PDDE existente.
 * Esta classe enumera todos os formatos que o canonicalizador suporta.
 */
public enum Formato
{
    /**
     * Informa que o formato de PDDE é PDDE Assinado.
     */
    PDDE,
    /**
     * Informa que o formato de PDDE é TSR.
     */
    TSR,
    /**
     * Informa que o formato de PDDE é P7D.
     */
    P7D;
}
