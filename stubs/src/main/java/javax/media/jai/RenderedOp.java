/*
 * Substituto, não o Java Advanced Imaging: o resultado de uma operação de JAI.create (ver JAI). Os
 * chamadores usam apenas o tipo.
 */
package javax.media.jai;

public class RenderedOp {

	RenderedOp() {
	}
}
