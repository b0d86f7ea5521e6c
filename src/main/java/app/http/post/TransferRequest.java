/*
 * A batch of downloads: each item has a URL, a file name in app storage and an optional
 * Authorization header value.
 */
package app.http.post;

import java.util.ArrayList;

public class TransferRequest {
	public ArrayList<TransferItem> items = new ArrayList<TransferItem>();

	public static class TransferItem {
		public String	url = null;
		public String	fileName = "";
		public String   authorization = null;
	}
}
