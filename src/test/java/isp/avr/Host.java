/*
 * Drives the app as Android would under Robolectric. newProcess resets the static state that would
 * otherwise carry over between tests and primes the fake USB programmer. start brings main up and
 * waits for its layout, and clickMenu and choose walk the options menu and the mikro screen.
 * waitFor and idle advance the main looper's clock, so posted work and timers get to run.
 */
package isp.avr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import anywheresoftware.b4a.objects.UsbSerial;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Runs the app as Android would under Robolectric: starts main, drives its menu and the mikro screen. */
final class Host {
	private Host() {
	}

	/** main keeps its state in static fields for the process; each test starts from a new process's state. */
	static void newProcess() throws Exception {
		// With isFirst set again, each screen rebuilds its process dispatcher as it would on a
		// cold start.
		main.isFirst = true;
		mikro.isFirst = true;
		about.isFirst = true;
		main._process_globals();
		// The programmer starts out attached, answers with the ATmega8 signature 1E 93 07 and
		// holds erased flash, where every byte is 0xFF.
		UsbSerial.attached = true;
		UsbSerial.signature = new byte[] { 0x1E, (byte) 0x93, 0x07 };
		Arrays.fill(UsbSerial.flash, (byte) 0xFF);
	}

	static ActivityController<main> start() {
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		waitFor(() -> c.get()._txtflashname.getObject() != null);
		return c;
	}

	/** Lets the looper's clock run, in steps, until the condition holds (at most 20 s of looper time). */
	static void waitFor(BooleanSupplier condition) {
		// 400 steps of 50 ms give the 20 s limit. The condition is checked before each step, so
		// one that already holds costs no looper time.
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean())
				return;
			idle(50);
		}
		fail("condition not reached");
	}

	static void idle(long ms) {
		try {
			// A short real sleep comes before each clock step, so work running off the main thread
			// has real time to post to the looper.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks the options-menu item with this title and returns the activity it started. */
	static Intent clickMenu(main activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				item = menu.getItem(i);
		((RoboMenuItem) item).click();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the mikro screen from main's menu, picks the controller and returns to main. */
	static void choose(ActivityController<main> c, String controller) throws Exception {
		Intent intent = clickMenu(c.get(), "Microcontroller");
		assertEquals(mikro.class.getName(), intent.getComponent().getClassName());
		// main is paused before mikro is built, as when a new screen covers it, and is resumed
		// only after mikro has been torn down.
		c.pause();
		ActivityController<mikro> m = Robolectric.buildActivity(mikro.class, intent).setup();
		for (int i = 0; i < m.get().layout.getChildCount(); i++) {
			TextView button = (TextView) m.get().layout.getChildAt(i);
			if (button.getText().toString().equals(controller))
				button.performClick();
		}
		assertEquals(true, m.get().isFinishing());
		m.pause().stop().destroy();
		c.resume();
		waitFor(() -> c.get()._lblstatus.getText().equals("Status: " + controller + " selected"));
	}
}
