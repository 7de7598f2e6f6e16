/*
 * Checked exception that only carries a message string, which is passed unchanged to Exception.
 */
package galois;

/************************************************************************/
/*																		*/
/*	GaloisFieldException -- checked exception carrying a message		*/
/*																		*/
/************************************************************************/


public final class GaloisFieldException extends Exception {


	public GaloisFieldException(String s) {
		super(s);
		}
	}
