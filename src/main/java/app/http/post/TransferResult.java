/*
 * Outcome of one request: a success flag and a response text, or an empty message.
 */
package app.http.post;

public class TransferResult {
	public boolean	success = false;
	public String	message = "";

	public TransferResult(boolean p_Success, String p_ErrorMsg) {
		success = p_Success;
		message = p_ErrorMsg;
	}
}
