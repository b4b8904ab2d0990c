/*
 * Stores LPAs as files in one directory, keyed by Padrao, on top of a generic file-based cache.
 * The directory is fixed once at class load: a system property if set, otherwise a subfolder of
 * the system temporary directory. Writes save the LPA's encoded bytes under a file name derived
 * from its standard. Reads load the bytes and rebuild the LPA through FabricaLPA, taking the
 * standard from the file extension. popularCache scans the directory, fills mapaDeArquivos with
 * standard-to-file-name entries, and keeps the last LPA it loads for getLPAArquivo.
 */
package br.com.seldetra.signer.lpa.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.lpa.FabricaLPA;
import br.com.seldetra.signer.lpa.LPA;
import br.com.seldetra.signer.lpa.Padrao;
import br.com.seldetra.signer.util.FiltroDeArquivosPorPadrao;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Classe que implementa o armazenamento de LPAs no filesystem
 */
public class CacheLPAEmArquivo extends CacheEmArquivoAbstract<Padrao, LPA> {

  /** Diretório temporário do sistema onde será salva a LPA */
  public static final String DIRETORIO_TMP = "BRyRepositorioLPAs";

  public static final String REPOSITORIO_LPA = "br.com.seldetra.signer.lpa.repositorio";

  /** Caminho onde será gravado a LPA */
  public static final String URL_REPOSITORIO_LPA;
  
  private static final Logger logger = Logger.getLogger(CacheLPAEmArquivo.class.getName());
  
  private Padrao padrao;
  
  private LPA LPAArquivo; 
  
  static{
    
    // The system property takes precedence; only when it is absent is the path built from the
    // temporary directory, DIRETORIO_TMP and a separator.
    String diretorioLPA = System.getProperty(REPOSITORIO_LPA);

    String tmp;

    if (diretorioLPA != null) {

      tmp = diretorioLPA;

    }else {

      try {

        tmp = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;

      } catch (Exception e) {
        tmp = System.getenv("cd");
      }

    }

    // Assigned in one place because the field is final; the no-argument and Padrao constructors
    // both use this path.
    URL_REPOSITORIO_LPA = tmp;
    
  }

  public CacheLPAEmArquivo() throws ExcecaoCache{
    
    this(URL_REPOSITORIO_LPA);
    
  }
  
  public CacheLPAEmArquivo(String diretorioDeCache) throws ExcecaoCache {
    // The filter gets a null Padrao here, and the padrao field stays null for instances built this
    // way.
    super(diretorioDeCache, new FiltroDeArquivosPorPadrao(null));
    logger.log(Level.FINE, "Cache de LPAs criado no diretório '" + diretorioDeCache +"'");
  }
  
  public CacheLPAEmArquivo(Padrao padrao) throws ExcecaoCache {
    super(URL_REPOSITORIO_LPA, new FiltroDeArquivosPorPadrao(padrao));
    // Kept for popularCache, which compares each file's inferred standard against it.
    this.padrao = padrao;
    logger.log(Level.FINE, "Cache de LPAs criado no diretório '" + URL_REPOSITORIO_LPA + "'");
  }

  protected void escreverArquivo(String nomeDoArquivo, LPA lpa) {

    File arquivo = getArquivoDoCache(nomeDoArquivo);

    // The file name comes from getNomeDoArquivo, so each standard maps to one fixed file and a
    // later write for the same standard targets the same file.
    salvarArquivo(arquivo, new ByteArrayInputStream(lpa.getEncoded()), logger);
    
    logger.log(Level.FINE, "A lpa do padrão '"+nomeDoArquivo+"' foi salva no arquivo '"+arquivo.getName()+"' no cache");

  }

  private File getArquivoDoCache(String nomeDoArquivo) {
    // The path is joined with "/", and the File is returned even when it does not exist;
    // getLPADeArquivo turns a missing file into null.
    File arquivo = new File(diretorioCache + "/" + nomeDoArquivo);

    if (!arquivo.exists()) {
      logger.log(Level.WARNING, "Erro ao carregar LPA do cache: " + arquivo.getAbsolutePath());
    }

    return arquivo;
  }

  /**
   * Never throws: a null or missing file, or any error while reading or parsing, yields null, and
   * errors are logged.
   */
  protected LPA getLPADeArquivo(File arquivo) {

    if (arquivo != null) {

      try {

        if (!arquivo.exists()) {

          logger.log(Level.WARNING, "Arquivo '" + arquivo.getName() + "' não existe no cache");

          return null;

        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        FileInputStream fis = new FileInputStream(arquivo);

        // The finally block closes the file stream even when the copy fails; closing the byte
        // stream does not stop toByteArray from returning what was copied.
        try {
          IOUtils.copyLarge(fis, baos);
        } finally {
          /* Fecha os streams */
          IOUtils.closeQuietly(fis);
          IOUtils.closeQuietly(baos);
        }

        // The standard passed to the factory is inferred from the file extension, not read from
        // the content.
        return FabricaLPA.getInstance().gerarLPA(baos.toByteArray(), getPadrao(arquivo));

      } catch (Throwable e) {

        logger.log(Level.WARNING, "Erro ao carregar a LPA do cache: " + e.getMessage(), e);

        return null;
      }

    }

    return null;
  }

  protected String getNomeDoArquivo(Object key) {
    
    String chave = key.toString();

    // The comparison ignores case, so a key of "cades" gives "LPAv2.der"; every other key, XAdES
    // included, gives "LPAv2.xml".
    if (chave.equalsIgnoreCase(Padrao.CAdES.name()))  
      return "LPAv2.der";
  
    return "LPAv2.xml";
    
  }

  private Padrao getPadrao(File arquivo) {

    // This is the inverse of getNomeDoArquivo: "LPAv2.xml" gives XAdES, and any other name, such
    // as "LPAv2.der", gives CAdES.
    if (arquivo.getName().endsWith(".xml"))
      return Padrao.XAdES;

    return Padrao.CAdES;

  }
  
  /**
   * Each matching file in the given directory is loaded and put into this cache. A failure on one
   * file is logged and the loop goes on to the next.
   */
  public void importarLPAs(String diretorio) {
    
    File dir = new File(diretorio);
    
    if (dir.exists() && dir.isDirectory()) {
      
      File[] arquivos = dir.listFiles(filtro);
      
      for (File arquivo : arquivos) {
        
        try {
          
          LPA lpa = getLPADeArquivo(arquivo);
          
          put(lpa.getPadrao(), lpa);
          
          logger.log(Level.FINE, "A LPA para o padrão '"+lpa.getPadrao()+"' foi importada com sucesso para o cache");
          
        } catch (Throwable e) {

          logger.log(Level.WARNING, "Erro ao importar LPA para o cache", e);
          
        }
      }
    }
  }

  @Override
  protected LPA lerArquivo(String nomeDoArquivo) {
    return getLPADeArquivo(getArquivoDoCache(nomeDoArquivo));
  }

  protected void popularCache() {
    boolean ehDoTipo= true;
    File[] arquivos = getArquivos();

    for (File arquivo : arquivos) {
      if (filtro== null)
        ehDoTipo= getPadrao(arquivo) == padrao;
      
      if(ehDoTipo){
       try {
           LPA lpa = getLPADeArquivo(arquivo);
           
           if (lpa != null) {

              Padrao chave = lpa.getPadrao();

              String nomeDoArquivo = getNomeDoArquivo(chave);

              // Both the key and the file name come from the loaded LPA's own standard, not from
              // the name of the scanned file.
              mapaDeArquivos.put(chave, nomeDoArquivo);
              
           //guarda para devolver como retorno
              LPAArquivo = lpa;

              logger.log(Level.FINE, "O arquivo '" + nomeDoArquivo + "' foi mapeado no cache com a chave '"+chave+"'");
           }

         } catch (Exception e) {
           logger.log(Level.WARNING, e.getMessage(), e);
         }
      }
    }

  }

  @Override
  protected LPA removerArquivo(String nomeDoArquivo) {
    
    // The LPA is loaded before deletion so it can be returned. If it cannot be loaded, the file is
    // left in place and null is returned.
    File arquivo = getArquivoDoCache(nomeDoArquivo);

    LPA lpa = getLPADeArquivo(arquivo);

    if (lpa != null) {
      
      try {
        
        if (arquivo.delete()) {
        
          logger.log(Level.FINE, "A LPA do padrão '" + lpa.getPadrao() + "' foi removida do cache.");
        
        }
        else {
        
          logger.log(Level.WARNING, "Não foi possível remover a LPA do padrão '" + lpa.getPadrao() + "' do cache. Marcando para exclusão pela JVM.");

          // When deletion fails, the file is marked for removal when the JVM exits.
          arquivo.deleteOnExit();
        
        }
      
      }catch (Throwable e) {

        logger.log(Level.WARNING, "Não foi possível remover a LPA do padrão '"
            + lpa.getPadrao() + "' do cache. Marcando para exclusão pela JVM.", e);  
        
        arquivo.deleteOnExit();

      }
    }
    
    return lpa;
  }
  
  /**
   * Returns the last LPA mapped by popularCache, or null if none was loaded.
   */
  public LPA getLPAArquivo(){
    return LPAArquivo;
  }
  
}
