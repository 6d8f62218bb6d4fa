// Stand-in for the B4A RandomAccessFile library's RandomAccessFile: reads and writes a file at
// any position.
package anywheresoftware.b4a.randomaccessfile;

import java.io.File;
import java.io.IOException;

public class RandomAccessFile {
	private java.io.RandomAccessFile file;

	public void Initialize(String dir, String fileName, boolean readOnly) throws IOException {
		file = new java.io.RandomAccessFile(new File(dir, fileName), readOnly ? "r" : "rw");
	}

	public int WriteBytes(byte[] buffer, int offset, int length, long position) throws IOException {
		file.seek(position);
		file.write(buffer, offset, length);
		return length;
	}

	public void Close() throws IOException {
		file.close();
	}
}
