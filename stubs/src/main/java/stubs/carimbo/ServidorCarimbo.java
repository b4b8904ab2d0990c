/*
 * Substituto local (stand-in) de uma Autoridade de Carimbo do Tempo (TSA, RFC 3161), que esta máquina não tem.
 * Substitui o servidor de protocolação com que conversam PDDE (transporte TCP da RFC 3161 §3.3, porta 318 por
 * padrão) e PDDEHTTP (HTTP POST application/timestamp-query -> application/timestamp-reply).
 * Atende somente em 127.0.0.1. Cria a sua própria chave RSA e um certificado auto-assinado de TSA (EKU crítica
 * id-kp-timeStamping) e emite os carimbos com o TimeStampTokenGenerator/TimeStampResponseGenerator do BouncyCastle 1.46.
 * Aceita também a requisição assinada (CMS SignedData que envolve o TimeStampReq), conferindo a assinatura.
 * Uso: java -Dcarimbo.porta.tcp=3318 -Dcarimbo.porta.http=8318 [-Dcarimbo.certificado=tsa.cer] stubs.carimbo.ServidorCarimbo
 */
package stubs.carimbo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Servidor de carimbo do tempo (RFC 3161) para testes e uso local, em TCP e HTTP.
 */
public class ServidorCarimbo {

	/** Política usada quando a requisição não pede nenhuma. */
	private static final String POLITICA_PADRAO = "1.2.3.4.1";

	/** Algoritmos de hash aceitos nas requisições. */
	private static final Set<String> ALGORITMOS = new HashSet<String>( Arrays.asList( TSPAlgorithms.SHA1,
			TSPAlgorithms.SHA224, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512 ) );

	private final ServerSocket servidorTcp;

	private final HttpServer servidorHttp;

	private final X509Certificate certificado;

	private final TimeStampTokenGenerator gerador;

	private final AtomicLong serial = new AtomicLong( System.currentTimeMillis() );

	/**
	 * Cria a chave e o certificado da TSA e começa a atender nas portas dadas (0 = uma porta livre), em 127.0.0.1.
	 *
	 * @param portaTcp
	 *            porta do transporte TCP da RFC 3161.
	 * @param portaHttp
	 *            porta do transporte HTTP.
	 */
	public ServidorCarimbo( int portaTcp, int portaHttp ) throws Exception {
		if( Security.getProvider( "BC" ) == null ) {
			Security.addProvider( new BouncyCastleProvider() );
		}
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
		kpg.initialize( 2048 );
		final KeyPair chaves = kpg.generateKeyPair();

		final X509V3CertificateGenerator gc = new X509V3CertificateGenerator();
		final X500Principal dn = new X500Principal( "CN=TSA de Testes, OU=Carimbo, O=Local, C=BR" );
		gc.setSerialNumber( BigInteger.valueOf( System.currentTimeMillis() ) );
		gc.setIssuerDN( dn );
		gc.setSubjectDN( dn );
		gc.setNotBefore( new Date( System.currentTimeMillis() - 86400000L ) );
		gc.setNotAfter( new Date( System.currentTimeMillis() + 3650L * 86400000L ) );
		gc.setPublicKey( chaves.getPublic() );
		gc.setSignatureAlgorithm( "SHA256WithRSA" );
		gc.addExtension( X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage( KeyPurposeId.id_kp_timeStamping ) );
		this.certificado = gc.generate( chaves.getPrivate(), "BC" );

		this.gerador = criarGerador( chaves.getPrivate(), this.certificado );

		final InetAddress local = InetAddress.getByName( "127.0.0.1" );
		this.servidorTcp = new ServerSocket( portaTcp, 50, local );
		final Thread t = new Thread( new Runnable() {
			public void run() {
				atenderTcp();
			}
		}, "ServidorCarimbo-tcp" );
		t.setDaemon( true );
		t.start();

		this.servidorHttp = HttpServer.create( new InetSocketAddress( local, portaHttp ), 0 );
		this.servidorHttp.createContext( "/", this::atenderHttp );
		this.servidorHttp.start();
	}

	private static TimeStampTokenGenerator criarGerador( PrivateKey chave, X509Certificate cert ) throws Exception {
		final TimeStampTokenGenerator tg = new TimeStampTokenGenerator( chave, cert, TSPAlgorithms.SHA256, POLITICA_PADRAO );
		tg.setCertificatesAndCRLs( CertStore.getInstance( "Collection",
				new CollectionCertStoreParameters( Collections.singleton( cert ) ), "BC" ) );
		tg.setAccuracyMillis( 500 );
		return tg;
	}

	/**
	 * Monta a resposta (DER TimeStampResp) para os bytes recebidos: um TimeStampReq ou um CMS SignedData que o envolve.
	 * O que não se consegue ler recebe uma resposta de rejeição (badDataFormat).
	 */
	synchronized byte[] responder( byte[] recebido ) throws Exception {
		// um gerador de respostas por pedido: o do BouncyCastle guarda estado (textos e falha) entre respostas
		final TimeStampResponseGenerator respostas = new TimeStampResponseGenerator( this.gerador, ALGORITMOS );
		TimeStampRequest requisicao;
		try {
			requisicao = new TimeStampRequest( recebido );
		} catch( final Exception e ) {
			try {
				requisicao = new TimeStampRequest( desembrulharAssinada( recebido ) );
			} catch( final Exception e2 ) {
				return respostas.generateFailResponse( 2, PKIFailureInfo.badDataFormat, e2.getMessage() ).getEncoded();
			}
		}
		final BigInteger numero = BigInteger.valueOf( this.serial.incrementAndGet() );
		return respostas.generate( requisicao, numero, new Date(), "BC" ).getEncoded();
	}

	/** Confere a assinatura de cada signatário de uma requisição assinada e devolve o TimeStampReq que ela contém. */
	private static byte[] desembrulharAssinada( byte[] recebido ) throws Exception {
		final CMSSignedData cms = new CMSSignedData( recebido );
		final CertStore certs = cms.getCertificatesAndCRLs( "Collection", "BC" );
		for( final Object o : cms.getSignerInfos().getSigners() ) {
			final SignerInformation signatario = (SignerInformation) o;
			boolean valida = false;
			for( final Object c : certs.getCertificates( signatario.getSID() ) ) {
				valida |= signatario.verify( (X509Certificate) c, "BC" );
			}
			if( !valida ) {
				throw new IOException( "Assinatura da requisição inválida" );
			}
		}
		return (byte[]) cms.getSignedContent().getContent();
	}

	/** Transporte TCP: [tamanho+1 (4 bytes)][flag][mensagem] nos dois sentidos; a resposta leva a flag 5. */
	private void atenderTcp() {
		while( !this.servidorTcp.isClosed() ) {
			try( Socket s = this.servidorTcp.accept() ) {
				s.setSoTimeout( 10000 );
				final DataInputStream in = new DataInputStream( s.getInputStream() );
				final int tamanho = in.readInt();
				in.readByte();
				final byte[] recebido = new byte[ tamanho - 1 ];
				in.readFully( recebido );
				final byte[] resposta = responder( recebido );
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream( buf );
				out.writeInt( resposta.length + 1 );
				out.writeByte( 5 );
				out.write( resposta );
				s.getOutputStream().write( buf.toByteArray() );
				s.getOutputStream().flush();
			} catch( final Exception e ) {
				if( !this.servidorTcp.isClosed() ) {
					System.err.println( "ServidorCarimbo (tcp): " + e );
				}
			}
		}
	}

	/** Transporte HTTP: POST application/timestamp-query, resposta application/timestamp-reply. */
	private void atenderHttp( HttpExchange troca ) throws IOException {
		try {
			final String tipo = troca.getRequestHeaders().getFirst( "Content-Type" );
			if( !"POST".equals( troca.getRequestMethod() ) || tipo == null || !tipo.startsWith( "application/timestamp-query" ) ) {
				troca.sendResponseHeaders( 400, -1 );
				return;
			}
			final byte[] resposta;
			try( InputStream in = troca.getRequestBody() ) {
				resposta = responder( in.readAllBytes() );
			} catch( final Exception e ) {
				troca.sendResponseHeaders( 500, -1 );
				return;
			}
			troca.getResponseHeaders().set( "Content-Type", "application/timestamp-reply" );
			troca.sendResponseHeaders( 200, resposta.length );
			try( OutputStream out = troca.getResponseBody() ) {
				out.write( resposta );
			}
		} finally {
			troca.close();
		}
	}

	public int getPortaTcp() {
		return this.servidorTcp.getLocalPort();
	}

	public int getPortaHttp() {
		return this.servidorHttp.getAddress().getPort();
	}

	/** @return o certificado da TSA (auto-assinado). */
	public X509Certificate getCertificado() {
		return this.certificado;
	}

	/** Para os dois transportes. */
	public void parar() {
		try {
			this.servidorTcp.close();
		} catch( final IOException e ) {
			// já fechado
		}
		this.servidorHttp.stop( 0 );
	}

	/**
	 * Inicia o servidor. Portas nas propriedades do sistema carimbo.porta.tcp (padrão 3318) e carimbo.porta.http
	 * (padrão 8318); se dada carimbo.certificado, grava nesse arquivo o certificado da TSA (DER), criado a cada início.
	 */
	public static void main( String[] args ) {
		final ServidorCarimbo s;
		try {
			s = new ServidorCarimbo( Integer.getInteger( "carimbo.porta.tcp", 3318 ),
					Integer.getInteger( "carimbo.porta.http", 8318 ) );
			if( System.getProperty( "carimbo.certificado" ) != null ) {
				Files.write( Paths.get( System.getProperty( "carimbo.certificado" ) ), s.getCertificado().getEncoded() );
			}
		} catch( final Exception e ) {
			System.err.println( "ServidorCarimbo não iniciou: " + e );
			System.exit( 1 );
			return;
		}
		System.out.println( "ServidorCarimbo em 127.0.0.1: tcp " + s.getPortaTcp() + ", http http://127.0.0.1:"
				+ s.getPortaHttp() + "/" );
	}
}
