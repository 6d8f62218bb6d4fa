// Stand-in for the B4A UsbSerial library and the device behind it (a device is not rebuilt):
// an STK500v2 programmer with one AVR target on its far end. It reads each frame
// (0x1B, seq, size hi, size lo, 0x0E, body, XOR checksum) and answers with the same seq.
// A test may set whether a programmer is attached and the target's signature, read the target's
// flash, and make the line fail or end.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbSerial {
	public static boolean attached = true;
	/** The target's three signature bytes, an ATmega8's unless set. */
	public static byte[] signature = { 0x1E, (byte) 0x93, 0x07 };
	/** The target's flash; erased bytes are 0xFF. */
	public static final byte[] flash = new byte[32768];
	private static final byte[] END = new byte[0], FAILURE = new byte[0];
	private static Programmer programmer;

	static {
		Arrays.fill(flash, (byte) 0xFF);
	}

	/**
	 * The baud rate is ignored here, while B4A's UsbSerial opens the line at the rate given.
	 */
	public boolean Open(BA ba, int baudRate) {
		if (!attached)
			return false;
		programmer = new Programmer();
		return true;
	}

	public InputStream GetInputStream() {
		return programmer.answers;
	}

	public OutputStream GetOutputStream() {
		return programmer.commands;
	}

	/** The line fails (the reader gets an IOException) or ends (the reader gets the end of the stream). */
	public static void breakLine(boolean fail) {
		programmer.answers.queue.add(fail ? FAILURE : END);
	}

	private static class Answers extends InputStream {
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		private byte[] chunk = new byte[0];
		private int pos;

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				while (pos == chunk.length && chunk != END && chunk != FAILURE) {
					chunk = queue.take();
					pos = 0;
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (chunk == END)
				return -1;
			if (chunk == FAILURE)
				throw new IOException("USB line failed");
			int n = Math.min(len, chunk.length - pos);
			System.arraycopy(chunk, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public void close() {
			queue.add(END);
		}
	}

	private static class Programmer {
		final Answers answers = new Answers();
		private final byte[] frame = new byte[65536 + 6];
		private int length;
		private int address;

		final OutputStream commands = new OutputStream() {
			@Override
			public void write(int b) {
				if (length == 0 && b != 0x1B)
					return;
				frame[length++] = (byte) b;
				if (length >= 5 && length == 6 + ((frame[2] & 0xFF) << 8 | frame[3] & 0xFF)) {
					byte[] f = Arrays.copyOf(frame, length);
					length = 0;
					receive(f);
				}
			}
		};

		private void receive(byte[] f) {
			byte xor = 0;
			for (byte b : f)
				xor ^= b;
			if (f[4] != 0x0E || xor != 0)
				return;
			byte[] body = Arrays.copyOfRange(f, 5, f.length - 1);
			switch (body[0]) {
			case 0x01:
				byte[] name = "AVRISP_2".getBytes(StandardCharsets.US_ASCII);
				byte[] answer = new byte[3 + name.length];
				answer[0] = 0x01;
				answer[2] = (byte) name.length;
				System.arraycopy(name, 0, answer, 3, name.length);
				send(f[1], answer);
				break;
			case 0x10:
				address = 0;
				send(f[1], body[0], 0);
				break;
			case 0x12:
				Arrays.fill(flash, (byte) 0xFF);
				send(f[1], body[0], 0);
				break;
			case 0x13:
				int count = (body[1] & 0xFF) << 8 | body[2] & 0xFF;
				System.arraycopy(body, 10, flash, address, count);
				address += count;
				send(f[1], body[0], 0);
				break;
			case 0x1B:
				send(f[1], body[0], 0, signature[body[4]], 0);
				break;
			case 0x02:
				send(f[1], body[0], 0);
				break;
			default:
				// STATUS_CMD_UNKNOWN
				send(f[1], body[0], 0xC9);
			}
		}

		private void send(byte seq, int... body) {
			byte[] b = new byte[body.length];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) body[i];
			send(seq, b);
		}

		private void send(byte seq, byte[] body) {
			byte[] f = new byte[body.length + 6];
			f[0] = 0x1B;
			f[1] = seq;
			f[2] = (byte) (body.length >> 8);
			f[3] = (byte) body.length;
			f[4] = 0x0E;
			System.arraycopy(body, 0, f, 5, body.length);
			for (int i = 0; i < f.length - 1; i++)
				f[f.length - 1] ^= f[i];
			answers.queue.add(f);
		}
	}
}
