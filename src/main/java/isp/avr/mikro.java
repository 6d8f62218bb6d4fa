/*
 * Lets the user pick one of three AVR controllers and hands that chip's programming figures to
 * main through main's static fields. Creation follows the same order as the About screen: the
 * process dispatcher is built once, "globals" creates three button wrappers, and "activity_create"
 * stacks them in a column. A click runs that button's _click sub, which passes the chip's figures
 * to _setcontroller. _setcontroller writes main's fields, sets _flag_choosen and finishes this
 * activity, so main sees the choice when it comes back to the front.
 */
package isp.avr;

import android.app.Activity;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;

/**
 * Microcontroller screen: lists the controller types. Picking one copies its figures into main's
 * fields, sets main._flag_choosen to 1 and closes the screen.
 */
public class mikro extends Activity {
	public static mikro mostCurrent;
	static boolean isFirst = true;
	public static BA processBA;
	BALayout layout;
	BA activityBA;
	ActivityWrapper _activity;
	public ButtonWrapper _btnatmega8 = null;
	public ButtonWrapper _btnatmega16 = null;
	public ButtonWrapper _btnatmega328p = null;
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFirst) {
			processBA = new BA(this.getApplicationContext(), null, null, "isp.avr", "isp.avr.mikro");
			processBA.loadHtSubs(this.getClass());
		}
		mostCurrent = this;
		layout = new BALayout(this);
		setContentView(layout);
		activityBA = new BA(this, layout, processBA, "isp.avr", "isp.avr.mikro");
		_activity = new ActivityWrapper(activityBA, "activity");
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
		processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// The shared paused flag follows the lifecycle: it is cleared on create and resume and set
		// on pause. With the shown dispatcher, events not allowed during pause, such as clicks,
		// are therefore dropped while this screen is not in front.
		processBA.setActivityPaused(false);
	}
	public static Class<?> getObject() {
		return mikro.class;
	}
	@Override
	public void onPause() {
		super.onPause();
		processBA.setActivityPaused(true);
		mostCurrent = null;
	}
	@Override
	public void onResume() {
		super.onResume();
		mostCurrent = this;
		processBA.setActivityPaused(false);
	}
public static String _activity_create(boolean _firsttime) throws Exception{
mostCurrent._btnatmega8.Initialize(mostCurrent.activityBA,"btnATmega8");
mostCurrent._btnatmega8.setText("ATmega8");
// Buttons are stacked 100 apart at tops 0, 100 and 200, each the full width (-1) and 100 high, so
// a fourth type would go at top 300.
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnatmega8.getObject()),(int) (0),(int) (0),(int) (-1),(int) (100));
mostCurrent._btnatmega16.Initialize(mostCurrent.activityBA,"btnATmega16");
mostCurrent._btnatmega16.setText("ATmega16");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnatmega16.getObject()),(int) (0),(int) (100),(int) (-1),(int) (100));
mostCurrent._btnatmega328p.Initialize(mostCurrent.activityBA,"btnATmega328P");
mostCurrent._btnatmega328p.setText("ATmega328P");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnatmega328p.getObject()),(int) (0),(int) (200),(int) (-1),(int) (100));
return "";
}
public static String _btnatmega8_click() throws Exception{
// Arguments in order: name, the three signature bytes, flash size, EEPROM size, flash block size,
// program-flash mode, write delay, the two poll values and the erase delay. For the ATmega8 these
// are 8192 bytes of flash written in 64-byte blocks.
_setcontroller("ATmega8",(byte) (0x1e),(byte) (0x93),(byte) (0x07),(int) (8192),(int) (512),(int) (64),(byte) (0xa1),(byte) (10),(byte) (0xff),(byte) (0x00),(byte) (10));
return "";
}
public static String _btnatmega16_click() throws Exception{
_setcontroller("ATmega16",(byte) (0x1e),(byte) (0x94),(byte) (0x03),(int) (16384),(int) (512),(int) (128),(byte) (0xa1),(byte) (10),(byte) (0xff),(byte) (0x00),(byte) (10));
return "";
}
public static String _btnatmega328p_click() throws Exception{
// Compared with the other two types, the ATmega328P uses mode 0xC1, write delay 6, first poll
// value 0x00 and erase delay 9.
_setcontroller("ATmega328P",(byte) (0x1e),(byte) (0x95),(byte) (0x0f),(int) (32768),(int) (1024),(int) (128),(byte) (0xc1),(byte) (6),(byte) (0x00),(byte) (0x00),(byte) (9));
return "";
}
public static String _globals() throws Exception{
mostCurrent._btnatmega8 = new ButtonWrapper();
mostCurrent._btnatmega16 = new ButtonWrapper();
mostCurrent._btnatmega328p = new ButtonWrapper();
return "";
}
public static String _process_globals() throws Exception{
return "";
}
// Copies the chosen type's figures into main. The rest are common to all three types. Each flash
// block is a whole page, so the program-flash mode carries the write-page bit 0x80.
public static String _setcontroller(String _typ,byte _sig1,byte _sig2,byte _sig3,int _flash,int _eeprom,int _blocksize,byte _mode,byte _delay,byte _pollval1,byte _pollval2,byte _erasedelay) throws Exception{
main._strmikrocontrollertyp = _typ;
main._signatur_1 = _sig1;
main._signatur_2 = _sig2;
main._signatur_3 = _sig3;
main._flash_size = _flash;
main._eeprom_size = _eeprom;
main._timeout = (byte) (200);
main._stabdelay = (byte) (100);
main._cmdexedelay = (byte) (25);
main._synchloops = (byte) (32);
main._bytedelay = (byte) (0);
main._pollvalue = (byte) (0x53);
main._pollindex = (byte) (3);
main._ispchiperase_erasedelay = _erasedelay;
main._ispchiperase_pollmethod = (byte) (1);
main._ispprogramflash_mode = _mode;
main._ispprogramflash_blocksize = _blocksize;
// The block size is split into a high and a low byte. For 128 this gives msb 0 and lsb 128, which
// is stored as the signed byte -128. For 1024 it would give 4 and 0, and anything above 65535
// would lose its upper bits.
main._ispprogramflash_blocksize_msb = (byte) (anywheresoftware.b4a.keywords.Common.Bit.ShiftRight(_blocksize,(int) (8)));
main._ispprogramflash_blocksize_lsb = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_blocksize,(int) (255)));
main._ispprogramflash_delay = _delay;
main._ispprogramflash_cmd1 = (byte) (0x40);
main._ispprogramflash_cmd2 = (byte) (0x4c);
main._ispprogramflash_cmd3 = (byte) (0x20);
main._ispprogramflash_pollval1 = _pollval1;
main._ispprogramflash_pollval2 = _pollval2;
main._predelay = (byte) (1);
main._postdelay = (byte) (1);
main._pollindex_readfuse = (byte) (4);
// The flag is written only after every figure is in place, and then the screen closes, returning
// the user to main.
main._flag_choosen = (byte) (1);
mostCurrent._activity.Finish();
return "";
}
}
