/*
 * Makes a provider registered under the name in NOME_SUN available when the JVM has none, by
 * installing a proxy under that name which forwards almost every call to a provider looked up
 * once, at class load, under the name in NOME_IBMCERTPATH. instalar is the only way to get an
 * instance, since the constructor is private, and it installs the proxy only when the substitute
 * name is free and the delegate exists. All forwarding methods share the one static delegate, so
 * the proxy holds no provider data of its own. A debug flag, set once from a system property in
 * the static initializer, controls whether log writes anything.
 */
package br.com.seldetra.pdde.BRyPDDESDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Set;

/**
 * Provedor registrado com o nome SUN quando este não está disponível.
 * É feito um proxy para o provedor IBMCertPath, através das chamadas
 * dos métodos delegando-os para essa instância.
 */
public final class ProvedorCertPath
        extends Provider
{

    /**
     * serialVersionUID necessário para implementação de interface serializável.
     */
    private static final long serialVersionUID = -2002882788941055916L;

    /**
     * Nome do provedor "SUN".
     */
    private static final String NOME_SUN = "SUN";

    /**
     * Informações sobre o tipo do provedor.
     */
    private static final String DESCRICAO = "Proxy para o provedor IBMCertPath";

    /**
     * Versão do provedor.
     */
    private static final double VERSAO = 1.0;

    /**
     * Nome do provedor "IBMCertPath".
     */
    private static final String NOME_IBMCERTPATH = "IBMCertPath";

    /**
     * Provedor que será delegado para a instância proxy.
     */
    private final static Provider provedorIbm = Security.getProvider( NOME_IBMCERTPATH );

    /**
     * Obtém débug da propriedade do sistema do escopo da JVM.
     */
    private static String propriedadeDebug = System.getProperty( "br.com.seldetra.debug" );

    /**
     * Propriedade de debug do log do sistema.
     */
    private static boolean debugAtivo = false;

    /**
     * Inicializador estático.
     */
    static
    {
        // Logging turns on when the property value contains "pdde" or, failing that, "all"
        // anywhere as a substring; with the property unset the flag stays false and every log call
        // is silent. Example: a value of "x509,pdde" enables it through the first search.
        if(propriedadeDebug != null)
        {
            debugAtivo = propriedadeDebug.indexOf( "pdde" ) != -1;

            // The second search runs only when the first found nothing, so it can turn the flag on
            // but never off.
            if(!debugAtivo)
            {
                debugAtivo = propriedadeDebug.indexOf( "all" ) != -1;
            }
        }
    }

    /**
     * Adiciona o provedor em tempo de execução da aplicação, através
     * do comando Security.addProvider, caso o SUN ainda não esteja disponível.<br>
     * Com o debug ativo, é emitida uma mensagem caso o
     * provedor a ser delegado não seja encontrado ou ocorra um
     * problema ao adicionar o provedor.
     */
    public static void instalar()
    {
        // Verifica se o SUN está disponível.
        if(Security.getProvider( NOME_SUN ) == null)
        {
            // The delegate reference was fixed when the class loaded, so a provider registered
            // under the delegate name later is not seen here; without a delegate no proxy is
            // created, as every forwarding method needs one.
            if(provedorIbm != null)
            {
                // This is the only place an instance is built, and only after the delegate is
                // known to be non-null.
                ProvedorCertPath proxy = new ProvedorCertPath( );
                try
                {
                    // Security.addProvider places the proxy last in preference order; any
                    // throwable raised while adding is caught and only logged, so the caller gets
                    // no signal that installation failed.
                    Security.addProvider( proxy );
                }
                catch(Throwable e)
                {
                    log( "Erro ao adicionar o provedor: " + e.getMessage( ) );
                }
            }
            else
            {
                log( "Erro: Provedor " + NOME_IBMCERTPATH
                        + " não foi encontrado." );
            }
        }
        else
        {
            // An existing provider with the substitute name is left in place and nothing is
            // installed.
            log( "Provedor " + NOME_SUN + " já adicionado." );
        }
    }

    /**
     * Imprime a mensagem na saída padrão quando o debug está ativo.
     */
    private static void log(String msg)
    {
        // Messages reach standard output with a "[DEBUG]" prefix only when the flag is on.
        if(debugAtivo)
        {
            System.out.println( "[DEBUG] " + msg );
        }
    }

    /**
     * Construtor da classe.
     */
    private ProvedorCertPath()
    {
        // The superclass gets the substitute name, VERSAO and DESCRICAO, but getName, getVersion
        // and getInfo are overridden below, so only getName keeps reporting a value set here.
        super( NOME_SUN, VERSAO, DESCRICAO );
    }

    /**
     * From here on each override forwards to the shared delegate, so reads and changes act on the
     * delegate's own table and are seen by every user of that provider, not on a copy held by the
     * proxy.
     */
    @Override
    public final synchronized void clear()
    {
        provedorIbm.clear( );
    }

    @Override
    public final synchronized Set<Map.Entry<Object, Object>> entrySet()
    {
        return provedorIbm.entrySet( );
    }

    @Override
    public final String getInfo()
    {
        // The delegate's description comes back with each occurrence of its name replaced by the
        // substitute name; replaceAll reads the name as a regular expression, and these plain
        // letters match literally.
        return provedorIbm.getInfo( ).replaceAll( NOME_IBMCERTPATH, NOME_SUN );
    }

    @Override
    public final String getName()
    {
        // The name is fixed instead of forwarded, so lookups by the substitute name resolve to
        // this proxy.
        return NOME_SUN;
    }

    @Override
    public final synchronized Service getService(String type, String algorithm)
    {
        // Requests that reach the proxy by name are answered with the delegate's own Service
        // objects, so the delegate's classes do the work.
        return provedorIbm.getService( type, algorithm );
    }

    @Override
    public final synchronized Set<Service> getServices()
    {
        return provedorIbm.getServices( );
    }

    @Override
    public final double getVersion()
    {
        // The version reported is the delegate's, not VERSAO.
        return provedorIbm.getVersion( );
    }

    @Override
    public final Set<Object> keySet()
    {
        return provedorIbm.keySet( );
    }

    @Override
    public final synchronized void load(InputStream inStream)
    throws IOException
    {
        provedorIbm.load( inStream );
    }

    @Override
    public final synchronized Object put(Object key, Object value)
    {
        // Entries written through the proxy land in the delegate's table; the proxy's inherited
        // table keeps what the superclass constructor left.
        return provedorIbm.put( key, value );
    }

    @Override
    public final synchronized void putAll(Map<? extends Object, ? extends Object> t)
    {
        provedorIbm.putAll( t );
    }

    @Override
    public final synchronized Object remove(Object key)
    {
        return provedorIbm.remove( key );
    }

    @Override
    public final String toString()
    {
        // Unlike getName, the text here is the delegate's own and still carries its name.
        return provedorIbm.toString( );
    }

    @Override
    public final Collection<Object> values()
    {
        return provedorIbm.values( );
    }

    @Override
    public final Object get(Object key)
    {
        return provedorIbm.get( key );
    }

    @Override
    public final Enumeration<Object> keys()
    {
        return provedorIbm.keys( );
    }

    @Override
    public final Enumeration<Object> elements()
    {
        return provedorIbm.elements( );
    }

    @Override
    public final String getProperty(String key)
    {
        return provedorIbm.getProperty( key );
    }

    @Override
    public final synchronized Object setProperty(String key, String value)
    {
        return provedorIbm.setProperty( key, value );
    }

    @Override
    public final synchronized void load(Reader reader)
    throws IOException
    {
        provedorIbm.load( reader );
    }

    @Override
    public final synchronized void save(OutputStream out, String header)
    {
        provedorIbm.save( out, header );
    }

    @Override
    public final void store(Writer writer, String comments)
    throws IOException
    {
        provedorIbm.store( writer, comments );
    }

    @Override
    public final void store(OutputStream out, String comments)
    throws IOException
    {
        provedorIbm.store( out, comments );
    }

    @Override
    public final synchronized void loadFromXML(InputStream in)
    throws IOException, InvalidPropertiesFormatException
    {
        provedorIbm.loadFromXML( in );
    }

    @Override
    public final synchronized void storeToXML(OutputStream os, String comment)
    throws IOException
    {
        provedorIbm.storeToXML( os, comment );
    }

    @Override
    public final synchronized void storeToXML(OutputStream os, String comment, String encoding)
    throws IOException
    {
        provedorIbm.storeToXML( os, comment, encoding );
    }

    @Override
    public final String getProperty(String key, String defaultValue)
    {
        return provedorIbm.getProperty( key, defaultValue );
    }

    @Override
    public final Enumeration<?> propertyNames()
    {
        return provedorIbm.propertyNames( );
    }

    @Override
    public final Set<String> stringPropertyNames()
    {
        return provedorIbm.stringPropertyNames( );
    }

    @Override
    public final void list(PrintStream out)
    {
        provedorIbm.list( out );
    }

    @Override
    public final void list(PrintWriter out)
    {
        provedorIbm.list( out );
    }

    @Override
    public final synchronized int size()
    {
        return provedorIbm.size( );
    }

    @Override
    public final synchronized boolean isEmpty()
    {
        return provedorIbm.isEmpty( );
    }

    @Override
    public final synchronized boolean contains(Object arg0)
    {
        return provedorIbm.contains( arg0 );
    }

    @Override
    public final boolean containsValue(Object value)
    {
        return provedorIbm.containsValue( value );
    }

    @Override
    public final synchronized boolean containsKey(Object key)
    {
        return provedorIbm.containsKey( key );
    }

    @Override
    public final synchronized Object clone()
    {
        // The copy is made by the delegate, so its class is the delegate's class, not this proxy.
        return provedorIbm.clone( );
    }

    @Override
    public final synchronized boolean equals(Object arg0)
    {
        // Equality and hash code follow the delegate, so comparisons treat the proxy as whatever
        // the delegate's equals decides.
        return provedorIbm.equals( arg0 );
    }

    @Override
    public final synchronized int hashCode()
    {
        return provedorIbm.hashCode( );
    }
}
