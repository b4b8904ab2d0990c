package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.PDDE;
import br.com.seldetra.pddesdk.util.PDDEUtil;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoRequisicaoInvalida;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Classe para realizar o protocolo de verificação e conexão de TimeStamps.
 *
 */
public final class ProtocoloTimeStamp
        extends PDDE
{
    private TimeStampRequest requisicaoTimeStamp;

    /** Cria um novo processo para integração com uma ACT.
     */
    public ProtocoloTimeStamp()
    {
        super( );
    }
    
    /**
     * Processa uma pré-requisição de TimeStamp.
     * @param preRequisicao O array de bytes pré-requisição.
     * @param TipoPreRequisicao Tipo da pré-requisição (3 para requisição completa; os demais valores indicam digest).
     */
    @Override
    protected final int protocolar(byte[ ] preRequisicao, int TipoPreRequisicao, byte[ ] retorno)
    {
        int codError = -50110;

        //Requisição que irá conter os dados prontos para serem enviados.
        this.requisicao = null;

        //Objeto a ser retornado em caso de sucesso
        Object resultado = null;

        //Verifica se a autenticação deve ser realizada ou não. Se a resposta for positiva, a chamada da função setCertificadoAutenticacao deverá ser obrigatória.
        boolean RequestWithAutentication = this.isProtocolacaoComAutenticacao( );

        //Construção da requisição
        if(TipoPreRequisicao == 3)
        {
            //Montar o requisicao com base em toda prerequisicao (já contendo o digest)
            try
            {
                this.requisicao = new Requisicao( preRequisicao );
                this.requisicao.getHash( );
            }
            catch(ExcecaoRequisicaoInvalida erri)
            {
                return -50307;
            }
        }
        else
        {
            //Montar a requisição a partir do digest
            this.requisicao = new Requisicao( );

            this.requisicao.setHash( preRequisicao );
            this.requisicao.setReqPolicy( this.politicaRequisicao );
            this.requisicao.setAlgoritmoHash( this.algoritmoHash );

            //Verifica se deve ou não usar o Nonce.
            if(this.geraNonce)
            {
                // Criando o nonce.
                Date data = new Date( );
                Random random = new Random( data.getTime( ) );
                BigInteger nonce = BigInteger.valueOf( random.nextLong( ) );

                this.requisicao.setNonce( nonce );
            }

            // Assinatura destacada (detached)
            if(this.tipoArqSaida == 2)
            {
                byte[ ] extensao = new byte[1];
                extensao[0] = 1;
                this.requisicao.adicionaExtensaoDetached( extensao );
            }
        }
        this.requisicao.setCertReq( this.certReq );
        byte[ ] bytesRequisicao = null;
        if(RequestWithAutentication)
        {
            if(this.assinarRequisicao( this.requisicao ) < 0)
            {
                return -50117;
            }
            bytesRequisicao = this.requisicao.getRequisicaoAssinada( );
        }
        else
        {
            bytesRequisicao = this.requisicao.getRequisicao( );
        }
        //Conexão com o servidor do TimeStamp.
        Socket servidor = null;
        try
        {
        try
        {
            servidor = new Socket( );
            servidor.connect( new InetSocketAddress( this.servidor, this.porta ), this.timeOut );
            servidor.setKeepAlive( false );
            servidor.setSoLinger( true, 1 );
            servidor.setReuseAddress( true );
            servidor.setTcpNoDelay( true );
        }
        catch(IOException ioe)
        {
            codError = -50201;
            return codError;
        }

        if(servidor.isConnected( ))
        {
            try
            {
                servidor.setSoTimeout( this.timeOut );
            }
            catch(SocketException se)
            {
                codError = -50202;
                return codError;
            }

            BufferedInputStream disBuff;
            BufferedOutputStream dosBuff;
            try
            {
                disBuff = new BufferedInputStream( servidor.getInputStream( ) );

                dosBuff = new BufferedOutputStream( servidor.getOutputStream( ) );

            }
            catch(IOException ioe)
            {
                codError = -50203;
                return codError;
            }

            //Preparação e envio da mensagem para a autoridade
            try
            {
                this.gravarRequisicaoDebug( bytesRequisicao );

                //Adicionando o cabeçalho de tamanho da requisição com 4 bytes e o char v com o valor zero = 1 byte.
                byte[ ] tamanhoBuffer = PDDEUtil.intToByteArray( bytesRequisicao.length + 1 );

                ByteArrayOutputStream bufferEnvios = new ByteArrayOutputStream( );

                bufferEnvios.write( tamanhoBuffer );
                bufferEnvios.write( 0 );

                bufferEnvios.write( bytesRequisicao );

                byte[ ] bufferEnvio = bufferEnvios.toByteArray( );

                dosBuff.write( bufferEnvio, 0, bufferEnvio.length );
                dosBuff.flush( );

            }
            catch(IOException ioe)
            {
                codError = -50205;
                return codError;
            }

            byte[ ] headerBuffer = new byte[4];
            byte[ ] charV = new byte[1];

            //Recebe a resposta do servidor
            try
            {
                //Inicia a contagem do TimeOut configurado
                long start = System.currentTimeMillis( );
                long end = start + this.timeOut;

                while(disBuff.available( ) < 4 && System.currentTimeMillis( ) < end)
                {
                    try
                    {
                        Thread.sleep( 1 );
                    }
                    catch(InterruptedException ex)
                    {
                        codError = -50206;
                        return codError;
                    }
                }

                disBuff.read( headerBuffer, 0, 4 );

                BigInteger bi = new BigInteger( headerBuffer );

                int tamBytes = bi.intValue( );

                if(System.currentTimeMillis( ) >= end)
                {
                    //Timeout ultrapassado, abortando e retornando erro de time out.
                    codError = -50206;
                    return codError;
                }

                //O tamanho informado deve incluir ao menos o char v.
                if(tamBytes < 1)
                {
                    codError = -50207;
                    return codError;
                }

                while(disBuff.available( ) < tamBytes && System.currentTimeMillis( ) < end)
                {
                    try
                    {
                        Thread.sleep( 1 );
                    }
                    catch(InterruptedException ex)
                    {
                        codError = -50206;
                        return codError;
                    }
                }

                if(System.currentTimeMillis( ) >= end)
                {
                    //Timeout ultrapassado, abortando e retornando erro de time out.
                    codError = -50206;
                    return codError;
                }

                disBuff.read( charV, 0, 1 );

                tamBytes = tamBytes - 1;

                // Os bytes são acumulados conforme chegam do servidor.
                ByteArrayOutputStream bufferResposta = new ByteArrayOutputStream( );
                byte[ ] bloco = new byte[4096];

                if(depuracao)
                {
                    System.out.println( "Lendo dados..." );
                }

                int offset = 0;
                while(offset < tamBytes)
                {
                    int lidos = disBuff.read( bloco, 0, Math.min( bloco.length, tamBytes - offset ) );
                    if(lidos < 0)
                    {
                        codError = -50207;
                        return codError;
                    }
                    bufferResposta.write( bloco, 0, lidos );
                    offset += lidos;
                }
                resultado = bufferResposta.toByteArray( );
                disBuff.close( );
                dosBuff.close( );

                servidor.close( );

                this.gravarRespostaDebug( (byte[ ])resultado );
            }
            catch(InterruptedIOException tout)
            {
                codError = -50206;
                return codError;
            }
            catch(IOException ioe)
            {
                codError = -50207;
                return codError;
            }

            try
            {
                this.tsr = new TimeStampResponse( (byte[ ])resultado );
                this.requisicaoTimeStamp = this.requisicao.getTimeStampRequest( );

                //Os status 0 e 1 indicam sucesso; os demais são retornados como erro.
                int codigo =
                        0;
                if((codigo = this.tsr.getStatus( )) == 0
                        || codigo == 1)
                {
                    TimeStampToken timeStampToken = this.tsr.getTimeStampToken( );
                    if(timeStampToken != null)
                    {
                        //Verifica o nonce.
                        TimeStampTokenInfo tst = timeStampToken.getTimeStampInfo( );
                        if(this.requisicaoTimeStamp.getNonce( ) != null
                                && !this.requisicaoTimeStamp.getNonce( ).equals( tst.getNonce( ) ))
                        {
                            codError = -50110;
                            return codError;
                        }

                        if(!MessageDigest.isEqual( this.requisicaoTimeStamp.getMessageImprintDigest( ),
                                tst.getMessageImprintDigest( ) ))
                        {
                            codError = -50109;
                            return codError;
                        }

                        this.memoriaProtocolada = ((byte[ ])resultado);

                        codError = 0;
                    }
                    else
                    {
                        codError = -50102;
                        return codError;
                    }
                }
                else
                {
                    codError = codigo;
                    return codError;
                }
            }
            catch(Exception e)
            {
                codError = -50207;
                return codError;
            }

        }
        else
        {
            codError = -50201;
        }
        }
        finally
        {
            if(servidor != null)
            {
                try
                {
                    servidor.close( );
                }
                catch(IOException ioe)
                {
                }
            }
        }
        return codError;
    }

    /**
     * Obtém o código identificador de uma requisição TimeStamp recebida do PSS.
     * @return Um inteiro contendo o status de um recibo.
     */
    @Override
    public final int getStatusRecibo()
    {
        int statusRecibo;

        try
        {
            statusRecibo = this.tsr.getStatus( );
        }
        catch(Exception e)
        {
            statusRecibo = -50103;
        }

        return statusRecibo;
    }

    /**
     * Retorna o status de erro da resposta
     * @return valor inteiro correspondente ao status de erro da resposta
     */
    @Override
    public final int getFailureInfoRecibo()
    {
        int retorno =
                -50313;

        PKIFailureInfo failInfo = null;

        if(this.getStatusRecibo( ) <= 1)
        {
            return retorno;
        }

        try
        {
            //Faz cast para PKIFailureInfo e chama método intValue.
            failInfo =
                    (PKIFailureInfo)this.tsr.getFailInfo( ).getDERObject( );

            //Converte o valor do failInfo no código de erro correspondente.
            switch(failInfo.intValue( ))
            {
                case 0x00000004:
                {
                    retorno = -50307;
                    break;
                }
                case 0x00000020:
                {
                    retorno = -50306;
                    break;
                }
                case 0x00000030:
                {
                    retorno = -50305;
                    break;
                }
                case 0x00000032:
                {
                    retorno = -50306;
                    break;
                }
                case 0x00000035:
                {
                    retorno = -50307;
                    break;
                }
                case 0x00000080:
                {
                    retorno = -50305;
                    break;
                }
                case 0x00000100:
                {
                    retorno = -50309;
                    break;
                }
                case 0x00000200:
                {
                    retorno = -50308;
                    break;
                }
                case 0x00003431:
                {
                    retorno = -50308;
                    break;
                }
                case 0x00003531:
                {
                    retorno = -50309;
                    break;
                }
                case 0x00003532:
                {
                    retorno = -50312;
                    break;
                }
                case 0x00003631:
                {
                    retorno = -50310;
                    break;
                }
                case 0x00003731:
                {
                    retorno = -50311;
                    break;
                }
                case 0x00400000:
                {
                    retorno = -50311;
                    break;
                }
                case 0x00800000:
                {
                    retorno = -50310;
                    break;
                }
                case 0x40000000:
                {
                    retorno = -50312;
                    break;
                }
                default:
                {
                    retorno = -50103;
                    break;
                }
            }

        }
        catch(Exception e)
        {
            retorno =
                    -50103;
        }

        return retorno;
    }

    /**
     * Returna a descrição do erro da resposta
     * @return String contendo o status de erro da resposta
     */
    @Override
    public final String getFailureInfoReciboDescricao()
    {
        String retornoStr = null;
        try
        {
            if(this.tsr.getStatus( ) <= 1)
            {
                retornoStr = null;
            }
            else
            {
                retornoStr = this.tsr.getStatusString( );
            }
        }
        catch(Exception e)
        {
            retornoStr = "pdde.erro.estruturaTstinfo";
        }
        return retornoStr;
    }

    /**
     * Obtém a requisição de TimeStamp gerada pela Requisicao.
     * @return O objeto TimeStampRequest.
     */
    private TimeStampRequest obterRequisicaoTimeStamp()
    {

        return this.requisicaoTimeStamp;
    }
}
