/*
 * Shows one full-screen label that describes the app. onCreate makes a BALayout the content view
 * and builds an activity dispatcher chained to a process-wide one. It then raises "globals" and
 * "activity_create", which the shown dispatcher routes to the static subs _globals and
 * _activity_create. _globals creates the label wrapper, and _activity_create initializes it, sets
 * its text and adds it filling the screen. The subs reach the screen only through mostCurrent,
 * which points at this instance from creation or resume until pause.
 */
package isp.avr;

import android.app.Activity;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;

/** About screen: a short text on what the app does. */
public class about extends Activity {
	public static about mostCurrent;
	static boolean isFirst = true;
	public static BA processBA;
	BALayout layout;
	BA activityBA;
	ActivityWrapper _activity;
	public LabelWrapper _lblabout = null;
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// processBA and its table of subs outlive each instance, so they are built only on the
		// first creation in the process. isFirst is cleared only after activity_create has
		// received it.
		if (isFirst) {
			processBA = new BA(this.getApplicationContext(), null, null, "isp.avr", "isp.avr.about");
			processBA.loadHtSubs(this.getClass());
		}
		mostCurrent = this;
		layout = new BALayout(this);
		setContentView(layout);
		activityBA = new BA(this, layout, processBA, "isp.avr", "isp.avr.about");
		_activity = new ActivityWrapper(activityBA, "activity");
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
	}
	public static Class<?> getObject() {
		return about.class;
	}
	@Override
	public void onPause() {
		super.onPause();
		mostCurrent = null;
	}
	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
	}
public static String _activity_create(boolean _firsttime) throws Exception{
mostCurrent._lblabout.Initialize(mostCurrent.activityBA,"lblAbout");
mostCurrent._lblabout.setText("AVR ISP programs AVR microcontrollers in-system through an STK500v2 programmer on USB serial at 115200 baud."+anywheresoftware.b4a.keywords.Common.Chr((int) (10))+"Choose the controller under Microcontroller, connect, sign on and check the signature; then erase the device or program the Intel HEX file named on the main screen from the SD card.");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblabout.getObject()),(int) (0),(int) (0),(int) (-1),(int) (-1));
return "";
}
public static String _globals() throws Exception{
mostCurrent._lblabout = new LabelWrapper();
return "";
}
public static String _process_globals() throws Exception{
return "";
}
}
