/*
 * Keeps LPAs in an in-memory cache keyed by each LPA's own Padrao; the collection constructor
 * passes every element through the inherited put.
 */
package br.com.seldetra.signer.lpa.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.signer.lpa.LPA;
import br.com.seldetra.signer.lpa.Padrao;

import java.util.Collection;

/**
 * Classe que implementa o armazenamento de LPAs em memoria
 */
public class CacheLPAEmMemoria extends CacheEmMemoria<Padrao, LPA> {
  
  public CacheLPAEmMemoria() {
    super();
  }

  public CacheLPAEmMemoria(Collection<LPA> lpas) {
    super();
    
    for (LPA lpa : lpas) {
      this.put(lpa.getPadrao(), lpa);
    }
    
  }

}
