/*
 * Checked exception for server connection failures, built from either a wrapped cause or a plain
 * message.
 */
package dorlaren.android.wynnetrans.remote;

public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 4189144528620859496L;

	public ServerConnectionException(Throwable ex) {
        super(ex);
    }
	
	public ServerConnectionException(String msg) {
        super(msg);
    }
}
