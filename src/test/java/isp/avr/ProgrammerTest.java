/*
 * Robolectric tests of working with the fake STK500v2 programmer: connect and disconnect, sign on,
 * signature check, chip erase, the timeout, and the stream's error and end events. Each test
 * starts fresh with the ATmega8 chosen. The helpers chain their steps because each job is enabled
 * only after the previous one: connect, then sign on, then check the signature.
 */
package isp.avr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.objects.UsbSerial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Connect, disconnect, sign on, check signature, erase, the job timeout and the stream events. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammerTest {
	private main m;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		ActivityController<main> c = Host.start();
		Host.choose(c, "ATmega8");
		m = c.get();
	}

	private void connect() {
		// The same button connects and disconnects, so clicking it a second time disconnects.
		m._btnconnectusb.getObject().performClick();
	}

	private void signOn() {
		connect();
		m._btnsignon.getObject().performClick();
		Host.waitFor(() -> m._btnchecksignature.getObject().isEnabled());
	}

	private void checkSignature() {
		signOn();
		m._btnchecksignature.getObject().performClick();
		Host.waitFor(() -> m._lblstatus.getText().contains("Signature..."));
	}

	@Test
	public void connectOpensTheProgrammer() {
		connect();
		assertEquals("Connected successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectWithoutProgrammerFails() {
		// With no programmer attached, opening the port fails.
		UsbSerial.attached = false;
		connect();
		assertEquals("Error opening USB port", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectDisablesJobsAndClearsStatus() {
		signOn();
		connect();
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
		assertFalse(m._btnsignon.getObject().isEnabled());
		assertFalse(m._btnchecksignature.getObject().isEnabled());
		assertEquals("Status: ", m._lblstatus.getText());
	}

	@Test
	public void signOnShowsProgrammerName() {
		signOn();
		assertTrue(m._lblstatus.getText().startsWith("Status: Sign On ... "));
		assertTrue(m._lblstatus.getText().endsWith("AVRISP_2"));
	}

	@Test
	public void signOnAfterStrayBytesReadsTheAnswer() throws Exception {
		connect();
		// A stray byte that arrives before Sign On must not be taken as the programmer's answer.
		main._astreams_newdata(new byte[] { 0x55 });
		m._btnsignon.getObject().performClick();
		Host.waitFor(() -> m._btnchecksignature.getObject().isEnabled());
	}

	@Test
	public void checkSignatureMatchEnablesEraseAndProgram() {
		checkSignature();
		assertEquals("Status: ATmega8 Signature... 0x1E 0x93 0x07", m._lblstatus.getText());
		assertTrue(m._btnerasedevice.getObject().isEnabled());
		assertTrue(m._btnprogramflash.getObject().isEnabled());
	}

	@Test
	public void checkSignatureMismatchTimesOut() {
		// The programmer answers with the ATmega16 signature while the ATmega8 is chosen. main
		// still keeps the bytes it read, but it reports a timeout and leaves erase and program
		// disabled.
		UsbSerial.signature = new byte[] { 0x1E, (byte) 0x94, 0x03 };
		signOn();
		m._btnchecksignature.getObject().performClick();
		Host.waitFor(() -> m._lblstatus.getText().equals("Status: Timeout ... FAILED"));
		assertArrayEquals(UsbSerial.signature, main._signatur);
		assertFalse(m._btnerasedevice.getObject().isEnabled());
		assertFalse(m._btnprogramflash.getObject().isEnabled());
	}

	@Test
	public void eraseClearsTargetFlash() {
		// One flash byte is changed from 0xFF, so a successful erase shows up as that byte reading
		// 0xFF again.
		UsbSerial.flash[100] = 0x12;
		checkSignature();
		m._btnerasedevice.getObject().performClick();
		Host.waitFor(() -> m._lblstatus.getText().equals("Status: Chip Erase ... OK"));
		assertEquals((byte) 0xFF, UsbSerial.flash[100]);
	}

	@Test
	public void lineFailureAndEndAreReported() {
		connect();
		UsbSerial.breakLine(true);
		Host.waitFor(() -> "Astreams Error".equals(ShadowToast.getTextOfLatestToast()));
		// The two clicks disconnect and then reconnect, so the second break happens on a new
		// stream.
		connect();
		connect();
		UsbSerial.breakLine(false);
		Host.waitFor(() -> "Astreams Terminated".equals(ShadowToast.getTextOfLatestToast()));
	}
}
