// Stand-in for the ByteConverter library: bytes to upper-case hex text and back.
package anywheresoftware.b4a.agraham.byteconverter;

import java.util.HexFormat;

public class ByteConverter {
	public String HexFromBytes(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	public byte[] HexToBytes(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
