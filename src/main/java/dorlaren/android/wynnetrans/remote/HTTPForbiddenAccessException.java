/*
 * Carries no message or cause, so callers tell it apart by type alone.
 */
package dorlaren.android.wynnetrans.remote;

public class HTTPForbiddenAccessException extends Exception {

	private static final long serialVersionUID = 1L;


}
