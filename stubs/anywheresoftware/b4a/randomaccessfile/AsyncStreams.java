// Stand-in for the B4A RandomAccessFile library's AsyncStreams: a reader thread that raises
// "prefix_newdata(byte[])" for each chunk read, "prefix_terminated" at the end of the stream and
// "prefix_error" on a failure, all on the main looper; no event follows a Close.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AsyncStreams {
	private BA ba;
	private String prefix;
	private InputStream in;
	private OutputStream out;
	/** Changes with every Initialize and Close, so a reader of an earlier session raises nothing. */
	private volatile Object session;

	public void Initialize(BA ba, InputStream in, OutputStream out, String prefix) {
		this.ba = ba;
		this.in = in;
		this.out = out;
		this.prefix = prefix.toLowerCase(BA.cul);
		final Object mine = session = new Object();
		final InputStream input = in;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					int count;
					while ((count = input.read(buffer)) != -1)
						raise(mine, "_newdata", null, Arrays.copyOf(buffer, count));
					raise(mine, "_terminated", null);
				} catch (IOException e) {
					raise(mine, "_error", e);
				}
			}
		}, "AsyncStreams reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void raise(final Object mine, final String event, final Exception error, final Object... params) {
		BA.handler.post(new Runnable() {
			public void run() {
				if (session != mine)
					return;
				if (error != null)
					ba.setLastException(error);
				ba.raiseEvent2(AsyncStreams.this, true, prefix + event, false, params);
			}
		});
	}

	public boolean Write2(byte[] buffer, int start, int length) {
		try {
			// This writes and flushes on the calling thread, while B4A's AsyncStreams queues the
			// bytes for its own writer thread.
			out.write(buffer, start, length);
			out.flush();
			return true;
		} catch (IOException e) {
			raise(session, "_error", e);
			return false;
		}
	}

	public void Close() throws IOException {
		session = null;
		if (in != null)
			in.close();
		if (out != null)
			out.close();
		in = null;
		out = null;
	}
}
