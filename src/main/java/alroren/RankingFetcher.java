/*
 * Sends a finished game's score to a ranking URL on a background thread and shows the reply as the
 * canvas message; on any exception its message is shown instead.
 */
package alroren;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RankingFetcher extends Thread {
    private final BoardCanvas canvas;
    private final String url;

    RankingFetcher(BoardCanvas canvas, String url) {
	this.canvas = canvas;
	this.url = url;
    }

    public final void run() {
	InputStream in = null;
	byte[] rank = new byte[32];
	try {
	    HttpConnection connection = (HttpConnection) Connector.open(url);
	    try {
		in = connection.openInputStream();
		if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
		    // Only one read, of at most 32 bytes, is shown.
		    int length = in.read(rank);
		    canvas.showMessage(new String(rank, 0, length));
		}
	    } finally {
		if (in != null) {
		    in.close();
		}
		connection.close();
	    }
	} catch (Exception ex) {
	    canvas.showError(ex.getMessage());
	}
    }
}
