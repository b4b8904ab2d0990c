/*
 * Stand-in, not Java Advanced Imaging: the result of an operation of JAI.create (see JAI). Only the
 * type is used by the callers.
 */
package javax.media.jai;

public class RenderedOp {

	RenderedOp() {
	}
}
