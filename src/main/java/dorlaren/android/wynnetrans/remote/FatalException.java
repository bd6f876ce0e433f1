/*
 * Checked exception that wraps another throwable as its cause.
 */
package dorlaren.android.wynnetrans.remote;

public class FatalException extends Exception {

	private static final long serialVersionUID = 4189144528620859496L;

	public FatalException(Throwable ex) {
        super(ex);
    }
}
