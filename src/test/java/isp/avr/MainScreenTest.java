/*
 * Robolectric tests of main's first screen: its layout, the starting state of the job buttons, the
 * options menu, choosing a controller through the mikro screen and opening About. Each test starts
 * from a fresh process state through Host.newProcess, because the screens keep their state in
 * static fields.
 */
package isp.avr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Start, choosing a controller and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@Test
	public void startShowsLayoutJobButtonsAndMenu() {
		main m = Host.start().get();
		assertTrue(m._btnconnectusb.getObject().isShown());
		assertEquals("Status: ", m._lblstatus.getText());
		assertTrue(m._scrollview1.getObject().isShown());
		String[] texts = { "Sign On", "Check Signature", "Erase Device", "Program Flash" };
		TextView[] buttons = { m._btnsignon.getObject(), m._btnchecksignature.getObject(),
				m._btnerasedevice.getObject(), m._btnprogramflash.getObject() };
		for (int i = 0; i < 4; i++) {
			assertEquals(texts[i], buttons[i].getText().toString());
			assertTrue(buttons[i].isShown());
			// Until a controller is chosen, all four job buttons are shown but disabled.
			assertFalse(buttons[i].isEnabled());
		}
		assertEquals("flash.hex", m._txtflashname.getText());
		assertTrue(m._txtflashname.getObject().isShown());
		// A positive width and height shows that a layout pass actually placed the view, not
		// merely that it exists.
		for (View v : new View[] { m._btnconnectusb.getObject(), m._lblstatus.getObject() })
			assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
		RoboMenu menu = new RoboMenu(m);
		assertTrue(m.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals("Microcontroller", menu.getItem(0).getTitle());
		assertEquals("About", menu.getItem(1).getTitle());
	}

	@Test
	public void microcontrollerMenuChoosesAController() throws Exception {
		ActivityController<main> c = Host.start();
		Host.choose(c, "ATmega16");
		// Choosing the ATmega16 enables Sign On and copies its figures into main: 16384 bytes of
		// flash and 128-byte blocks, split into msb 0 and lsb 128.
		assertTrue(c.get()._btnsignon.getObject().isEnabled());
		assertEquals(1, main._flag_choosen);
		// Java bytes are signed, so values above 0x7F are masked with 0xFF before comparing; 0x94
		// is held as -108.
		assertEquals(0x94, main._signatur_2 & 0xFF);
		assertEquals(0x03, main._signatur_3);
		assertEquals(16384, main._flash_size);
		assertEquals(128, main._ispprogramflash_blocksize);
		assertEquals(0, main._ispprogramflash_blocksize_msb);
		assertEquals(128, main._ispprogramflash_blocksize_lsb & 0xFF);
		assertEquals(0xA1, main._ispprogramflash_mode & 0xFF);
		// _timeout 200 and _pollindex_readfuse 4 come from the figures shared by all three types.
		assertEquals(200, main._timeout & 0xFF);
		assertEquals(4, main._pollindex_readfuse);
	}

	@Test
	public void aboutMenuShowsText() {
		ActivityController<main> c = Host.start();
		Intent intent = Host.clickMenu(c.get(), "About");
		assertEquals(about.class.getName(), intent.getComponent().getClassName());
		about a = Robolectric.buildActivity(about.class, intent).setup().get();
		// Idling first lets any posted work run before the label is checked.
		Host.idle(50);
		assertTrue(a._lblabout.getText().contains("STK500v2"));
		assertTrue(a._lblabout.getObject().isShown());
	}
}
