/*
 * Robolectric tests of programming flash from an Intel HEX file, and of main's HEX decoding and
 * encoding. setUp writes a vold.fstab mount table that names a temporary folder as the SD card,
 * builds a 200-byte image, starts main and chooses the ATmega8. writeHex stores that image as HEX
 * in the folder. The tests check that the image reaches the fake programmer's flash and debug.bin,
 * and that records with a bad checksum are left out.
 */
package isp.avr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import anywheresoftware.b4a.objects.UsbSerial;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Program flash and _encodeintelhex. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFlashTest {
	private static final File FSTAB = new File("/system/etc/vold.fstab");
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	private main m;
	private byte[] image;

	@Before
	public void setUp() throws Exception {
		// The table names the temporary root as the sdcard mount; tearDown deletes the file, so
		// later tests see no table.
		FSTAB.getParentFile().mkdirs();
		Files.write(FSTAB.toPath(), ("# mounts\ndev_mount sdcard " + sd.getRoot() + " auto /devices/platform/mmc\n")
				.getBytes(StandardCharsets.US_ASCII));
		image = new byte[200];
		// Byte i is (i*7+3) truncated to a byte: 0, 1 and 2 give 3, 10 and 17, and 37 gives 262,
		// which wraps to 6.
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7 + 3);
		Host.newProcess();
		ActivityController<main> c = Host.start();
		Host.choose(c, "ATmega8");
		m = c.get();
	}

	@After
	public void tearDown() {
		FSTAB.delete();
	}

	/** Intel HEX records of 16 bytes from address 0, CR LF line ends, one record's checksum made wrong. */
	private void writeHex(int badRecord) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (int a = 0; a < image.length; a += 16) {
			// 200 bytes give twelve full records and a last record of 8 bytes at address 0xC0
			// (192).
			int n = Math.min(16, image.length - a);
			// The checksum is the low byte of the two's complement of the sum of the count, both
			// address bytes, the record type 0 and the data. For the first record the sum starts
			// at 16 + 0 + 0.
			int sum = n + (a >> 8) + (a & 0xFF);
			StringBuilder rec = new StringBuilder(String.format(":%02X%04X00", n, a));
			for (int i = 0; i < n; i++) {
				rec.append(String.format("%02X", image[a + i]));
				sum += image[a + i] & 0xFF;
			}
			// Adding 1 breaks the checksum of the record whose index from 0 equals badRecord.
			// Passing -1 matches no record, so every checksum stays correct.
			rec.append(String.format("%02X\r\n", (-sum + (a / 16 == badRecord ? 1 : 0)) & 0xFF));
			hex.append(rec);
		}
		hex.append(":00000001FF\r\n");
		Files.write(new File(sd.getRoot(), "flash.hex").toPath(), hex.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private byte[] debugBin() throws Exception {
		return Files.readAllBytes(new File(sd.getRoot(), "debug.bin").toPath());
	}

	private void passCheckSignature() {
		m._btnconnectusb.getObject().performClick();
		m._btnsignon.getObject().performClick();
		Host.waitFor(() -> m._btnchecksignature.getObject().isEnabled());
		m._btnchecksignature.getObject().performClick();
		Host.waitFor(() -> m._btnprogramflash.getObject().isEnabled());
	}

	@Test
	public void programFlashWritesImageBlockByBlock() throws Exception {
		writeHex(-1);
		passCheckSignature();
		m._btnprogramflash.getObject().performClick();
		// 256 is four 64-byte ATmega8 blocks. Flash past the 200 image bytes must still read 0xFF.
		Host.waitFor(() -> m._lblstatus.getText().equals("Status: 256 Bytes programmed"));
		assertArrayEquals(image, debugBin());
		assertArrayEquals(image, Arrays.copyOf(UsbSerial.flash, image.length));
		for (int i = image.length; i < UsbSerial.flash.length; i++)
			assertEquals((byte) 0xFF, UsbSerial.flash[i]);
	}

	@Test
	public void programFlashWithoutMountTableUsesPrimaryStorage() throws Exception {
		// Without the mount table, the file must be found in the primary external storage
		// directory, so it is copied there.
		FSTAB.delete();
		writeHex(-1);
		File ext = new File(anywheresoftware.b4a.keywords.Common.File.getDirRootExternal());
		ext.mkdirs();
		Files.copy(new File(sd.getRoot(), "flash.hex").toPath(), new File(ext, "flash.hex").toPath());
		passCheckSignature();
		m._btnprogramflash.getObject().performClick();
		Host.waitFor(() -> m._lblstatus.getText().equals("Status: 256 Bytes programmed"));
		assertArrayEquals(image, Arrays.copyOf(UsbSerial.flash, image.length));
	}

	@Test
	public void missingFileFailsWithoutSending() {
		passCheckSignature();
		// The name in the text box decides which file is opened, and none.hex does not exist.
		m._txtflashname.setText("none.hex");
		m._btnprogramflash.getObject().performClick();
		assertEquals("Error opening File none.hex", ShadowToast.getTextOfLatestToast());
		assertEquals("Status: Programm Flash ... FAILED", m._lblstatus.getText());
		// Checking the status again 1.5 s later shows that nothing went on running after the
		// failure.
		Host.idle(1500);
		assertEquals("Status: Programm Flash ... FAILED", m._lblstatus.getText());
	}

	@Test
	public void recordWithWrongChecksumIsLeftOut() throws Exception {
		writeHex(2);
		// Record 2 covers bytes 32 to 47. With it left out, debug.bin holds bytes 0 to 31 followed
		// by 48 to 199, 184 bytes in all.
		main._decodeintelhex();
		byte[] expected = new byte[image.length - 16];
		System.arraycopy(image, 0, expected, 0, 32);
		System.arraycopy(image, 48, expected, 32, image.length - 48);
		assertArrayEquals(expected, debugBin());
	}

	@Test
	public void encodeIntelHexShowsFirstRecord() throws Exception {
		writeHex(-1);
		// Encoding works on the decoded data, so decoding comes first. The status then shows the
		// first record: :10000000, 16 data bytes and the checksum, with a CR LF ending.
		main._decodeintelhex();
		main._encodeintelhex();
		StringBuilder expected = new StringBuilder(":10000000");
		int sum = 0x10;
		for (int i = 0; i < 16; i++) {
			expected.append(String.format("%02X", image[i]));
			sum += image[i] & 0xFF;
		}
		expected.append(String.format("%02X\r\n", -sum & 0xFF));
		assertEquals(expected.toString(), m._lblstatus.getText());
	}
}
