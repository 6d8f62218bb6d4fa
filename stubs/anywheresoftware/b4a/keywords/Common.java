// Stand-in for the B4A runtime's keywords.Common: the language's built-in keywords and the
// Bit, DateTime, File and Colors objects, as far as the app's modules use them.
package anywheresoftware.b4a.keywords;

import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;

	public static void Log(String message) {
		android.util.Log.i("B4A", message);
	}

	/**
	 * This stub accepts only a Class; the B4A keyword also accepts an Intent or the activity's
	 * name.
	 */
	public static void StartActivity(BA mine, Object activity) {
		Intent intent = new Intent(mine.context, (Class<?>) activity);
		mine.context.startActivity(intent);
	}

	public static void ToastMessageShow(String message, boolean longDuration) {
		Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static Exception LastException(BA ba) {
		return ba.getLastException();
	}

	public static char Chr(int codepoint) {
		return (char) codepoint;
	}

	/** Lets other threads run; the main looper serves its messages once the running sub returns. */
	public static void DoEvents() {
		Thread.yield();
	}

	public static class Bit {
		public static int And(int a, int b) {
			return a & b;
		}

		public static int Or(int a, int b) {
			return a | b;
		}

		public static int Xor(int a, int b) {
			return a ^ b;
		}

		public static int Not(int a) {
			return ~a;
		}

		public static int ShiftLeft(int value, int shift) {
			return value << shift;
		}

		public static int ShiftRight(int value, int shift) {
			return value >> shift;
		}
	}

	public static class DateTime {
		public static long getNow() {
			return System.currentTimeMillis();
		}
	}

	public static class File {
		public static String ReadString(String dir, String fileName) throws IOException {
			return new String(Files.readAllBytes(Paths.get(dir, fileName)), StandardCharsets.UTF_8);
		}

		public static boolean Exists(String dir, String fileName) {
			return new java.io.File(dir, fileName).exists();
		}

		public static String getDirRootExternal() {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	public static class Colors {
		public static final int Gray = 0xFF888888;
	}
}
