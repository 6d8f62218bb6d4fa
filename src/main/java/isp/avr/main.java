/*
 * Drives a programmer device over USB serial from an Android activity: sign on, read three
 * signature bytes, erase, and write flash data from an Intel HEX file. Each request is a frame of
 * start byte, sequence number, two size bytes, token, body and XOR checksum, built in a static TX
 * buffer and written through AsyncStreams. Received bytes pile up in a static RX buffer; the tmrRX
 * tick checks them and, on a valid reply, sends the next request, with _intflagrx naming the job
 * and _flag_loop its step. Lifecycle methods forward to BA, which calls the underscore handlers by
 * event name.
 */
package isp.avr;

import android.app.Activity;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.CompoundButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ScrollViewWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.UsbSerial;
import anywheresoftware.b4a.randomaccessfile.AsyncStreams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Instances come and go with the Android lifecycle, but nearly all state is static, so the port,
 * timers, buffers and job flags live on in the process while a new instance is created;
 * mostCurrent is the only link from the static handlers to the views.
 */
public class main extends Activity implements B4AActivity{
	/**
	 * Set in onCreate and onResume and cleared in onPause, so the static handlers that touch views
	 * through it depend on an instance being in the foreground.
	 */
	public static main mostCurrent;
	/**
	 * Guards initializeProcessGlobals so the USB object, streams, timers and device parameters are
	 * built once per process, not once per activity instance.
	 */
	private static boolean processGlobalsRun = false;
	BALayout layout;
	public static BA processBA;
	BA activityBA;
	    ActivityWrapper _activity;
    ArrayList<B4AMenuItem> menuItems;
	private static final boolean fullScreen = false;
	private static final boolean includeTitle = true;
    /**
     * Stored in onPause when the activity is not finishing, so a later onCreate of a different
     * instance can finish the old one; onDestroy clears it.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * True until the first activity_create has been raised; it picks the processBA setup branch in
     * onCreate and is passed to activity_create as its first-time flag.
     */
    static boolean isFirst = true;
    public static UsbSerial _usb = null;
    public static AsyncStreams _astreams = null;
    public static Timer _tmrrx = null;
    public static Timer _tmrloop = null;
    public static Timer _tmrtimeout = null;
    public static ByteConverter _bc = null;
    public static String _strmikrocontrollertyp = "";
    public static byte _signatur_1 = 0;
    public static byte _signatur_2 = 0;
    public static byte _signatur_3 = 0;
    /**
     * Three slots, filled one per reply in steps 2 to 4 of the check-signature job and then turned
     * into a hex string for the status label.
     */
    public static byte[] _signatur = null;
    public static String _strsignatur_1 = "";
    public static String _strsignatur_2 = "";
    public static String _strsignatur_3 = "";
    public static String _strsignatur = "";
    /**
     * activity_resume enables Sign On only when this equals 1.
     */
    public static byte _flag_choosen = 0;
    /**
     * Step counter inside jobs 2 to 4: 0 waits for the reset-polarity reply, 1 for the
     * enter-programming reply, and 2 and above for the job's later replies; the click handlers
     * reset it to 0 before a job starts.
     */
    public static int _flag_loop = 0;
    public static byte _flag_openintelhex = 0;
    /**
     * These timing and poll values through _pollindex_readfuse start at 0 in _process_globals and
     * are copied unchanged into the enter-programming, chip-erase, flash and signature frames.
     */
    public static byte _timeout = 0;
    public static byte _stabdelay = 0;
    public static byte _cmdexedelay = 0;
    public static byte _synchloops = 0;
    public static byte _bytedelay = 0;
    public static byte _pollvalue = 0;
    public static byte _pollindex = 0;
    public static byte _cmd1 = 0;
    public static byte _cmd2 = 0;
    public static byte _cmd3 = 0;
    public static byte _cmd4 = 0;
    public static int _flash_size = 0;
    public static int _eeprom_size = 0;
    public static byte _ispchiperase_erasedelay = 0;
    public static byte _ispchiperase_pollmethod = 0;
    public static byte _ispprogramflash_mode = 0;
    /**
     * Number of data bytes in each program-flash frame and the step by which
     * _intprogramflashindexcounter advances per frame.
     */
    public static int _ispprogramflash_blocksize = 0;
    public static byte _ispprogramflash_blocksize_msb = 0;
    public static byte _ispprogramflash_blocksize_lsb = 0;
    public static byte _ispprogramflash_delay = 0;
    public static byte _ispprogramflash_cmd1 = 0;
    public static byte _ispprogramflash_cmd2 = 0;
    public static byte _ispprogramflash_cmd3 = 0;
    public static byte _ispprogramflash_pollval1 = 0;
    public static byte _ispprogramflash_pollval2 = 0;
    public static byte _predelay = 0;
    public static byte _postdelay = 0;
    public static byte _pollindex_readfuse = 0;
    public static byte _message_start = 0;
    public static byte _sequenze_number = 0;
    public static byte _message_size_msb = 0;
    public static byte _message_size_lsb = 0;
    /**
     * After _get_message_size this is the body length plus the 5 header bytes, which is also the
     * RX index of the reply's checksum byte.
     */
    public static int _message_size = 0;
    public static byte _token = 0;
    public static byte[] _message_body = null;
    /**
     * Written by _calculate_cecksum as a side effect; tmrRX compares this field, not the returned
     * string, with the reply's checksum slot.
     */
    public static byte _checksum = 0;
    public static byte _cmd_sign_on = 0;
    public static byte _cmd_set_parameter = 0;
    public static byte _cmd_get_parameter = 0;
    public static byte _cmd_osccal = 0;
    public static byte _cmd_load_address = 0;
    public static byte _cmd_firmware_upgrade = 0;
    public static byte _cmd_reset_protection = 0;
    public static byte _cmd_enter_progmode_isp = 0;
    public static byte _cmd_leave_progmode_isp = 0;
    public static byte _cmd_chip_erase_isp = 0;
    public static byte _cmd_program_flash_isp = 0;
    public static byte _cmd_read_flash_isp = 0;
    public static byte _cmd_program_eeprom_isp = 0;
    public static byte _cmd_read_eeprom_isp = 0;
    public static byte _cmd_program_fuse_isp = 0;
    public static byte _cmd_read_fuse_isp = 0;
    public static byte _cmd_program_lock_isp = 0;
    public static byte _cmd_read_lock_isp = 0;
    public static byte _cmd_read_signature_isp = 0;
    public static byte _cmd_read_osccal_isp = 0;
    public static byte _cmd_spi_multi = 0;
    public static byte _status_cmd_ok = 0;
    public static byte _status_cmd_tout = 0;
    public static byte _status_rdy_bsy_tout = 0;
    public static byte _status_set_param_missing = 0;
    public static byte _status_cmd_failed = 0;
    public static byte _status_cmd_unknown = 0;
    public static byte _param_build_number_low = 0;
    public static byte _param_build_number_high = 0;
    public static byte _param_hw_ver = 0;
    public static byte _param_sw_major = 0;
    public static byte _param_sw_minor = 0;
    public static byte _param_vtarget = 0;
    public static byte _param_sck_duration = 0;
    public static byte _param_reset_polarity = 0;
    public static byte _param_controller_init = 0;
    public static byte _param_status_tgt_conn = 0;
    public static byte _param_dischargedelay = 0;
    public static byte _status_isp_ready = 0;
    public static byte _status_conn_fail_mosi = 0;
    public static byte _status_conn_fail_rst = 0;
    public static byte _status_conn_fail_sck = 0;
    public static byte _status_tgt_not_detected = 0;
    public static byte _status_tgt_reverse_inserted = 0;
    /**
     * Single 300-byte frame buffer reused by every request; each builder rewrites it from slot 0
     * and sends only as many bytes as its frame needs.
     */
    public static byte[] _bytastreamstx = null;
    /**
     * Received bytes are stored here as ints after Java's sign extension, so 0xC0 becomes -64,
     * matching the signed byte fields they are compared with.
     */
    public static int[] _intbufferrx = null;
    /**
     * Flash image decoded from the HEX file; slots past _intbinsize hold 0xFF after a decode.
     */
    public static byte[] _bytbuffertx = null;
    public static int _intbinsize = 0;
    /**
     * Read position in _bytbuffertx for the next program-flash frame; reset to 0 by the Program
     * Flash click.
     */
    public static int _intprogramflashindexcounter = 0;
    /**
     * Next free RX slot; _astreams_newdata advances it and _initrx sets it back to 0.
     */
    public static int _intcounterrx = 0;
    /**
     * Running job: 0 none, 1 sign on, 2 check signature, 3 erase, 4 program flash; tmrRX
     * dispatches on it.
     */
    public static int _intflagrx = 0;
    public static byte[] _bytsddata = null;
    public static String _strpath = "";
    public Common __c = null;
    public CompoundButtonWrapper.ToggleButtonWrapper _btnconnectusb = null;
    public ScrollViewWrapper _scrollview1 = null;
    public ButtonWrapper _btnsignon = null;
    public ButtonWrapper _btnchecksignature = null;
    public ButtonWrapper _btnerasedevice = null;
    public ButtonWrapper _btnprogramflash = null;
    public EditTextWrapper _txtflashname = null;
    public LabelWrapper _lblstatus = null;
    public mikro _mikro = null;
    public about _about = null;
    @Override
	public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (isFirst) {
			// Built only once, because the static handlers and timers stay bound to this process
			// BA across activity instances.
			processBA = new BA(this.getApplicationContext(), null, null, "isp.avr", "isp.avr.main");
			processBA.loadHtSubs(this.getClass());
	        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
	        BALayout.setDeviceScale(deviceScale);
            
		}
		else if (previousOne != null) {
			// The weak reference may already be cleared, and the current instance must not finish
			// itself.
			Activity p = previousOne.get();
			if (p != null && p != this) {
                anywheresoftware.b4a.keywords.Common.Log("Killing previous instance (main).");
				p.finish();
			}
		}
        mostCurrent = this;
		// Drops the old activity BA until afterFirstLayout makes a new one, so nothing reaches a
		// stale one in between.
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
		// Views need the layout's measured size, so creation is deferred to the main handler
		// instead of running here.
		BA.handler.postDelayed(new WaitForLayout(), 5);

	}
	/**
	 * Reset in onCreate and set once the layout is measured, so a pending WaitForLayout stops
	 * after it has handed over.
	 */
	static boolean afterFirstLayout;
	/**
	 * Polls every 5 ms on the main handler until the root layout has a width, then pins its size
	 * and runs the deferred creation.
	 */
	private static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout)
				return;
            if (mostCurrent == null)
                return;
            
			// A width of 0 means Android has not measured the layout yet, so the check is posted
			// again 5 ms later.
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			// Fixes the layout parameters to the measured pixels so later views are placed against
			// a stable size.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Builds the activity BA and wrapper, runs the global setup and raises create then resume,
	 * which onCreate alone cannot do before layout.
	 */
	private void afterFirstLayout() {
        // A newer instance may have replaced this one during the wait; only the current one
        // continues.
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "isp.avr", "isp.avr.main");
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        // Restarts view id numbering for the new views of this instance.
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        // Process globals first, because activity_create initializes the timers they create;
        // globals next, because activity_create uses the view wrappers that _globals creates.
        initializeProcessGlobals();		
        initializeGlobals();
        
        anywheresoftware.b4a.keywords.Common.Log("** Activity (main) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
        isFirst = false;
		// activity_create may have led to another instance becoming current, in which case resume
		// is not raised for this one.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        anywheresoftware.b4a.keywords.Common.Log("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is called through reflection so the menu items added in
        // activity_create show up on Honeycomb and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }
	@Override
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				try {
                    if (bmi.addToBar) {
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            // The event name is lowercased with BA.cul, so the item added as "Mikrocontroller"
            // fires mikrocontroller_click, which BA routes to _mikrocontroller_click.
            mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
        
		return true;
	}	 
    /**
     * Raises "<event>_click" through the process BA with the item title as sender.
     */
    private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
    	private final String eventName;
    	public B4AMenuItemsClickListener(String eventName) {
    		this.eventName = eventName;
    	}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			processBA.raiseEvent(item.getTitle(), eventName + "_click");
			return true;
		}
    }
    /**
     * Passed to StartActivity by code that opens this screen, as _about_click does with
     * about.getObject.
     */
    public static Class<?> getObject() {
		return main.class;
	}
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (onKeySubExist == null)
            onKeySubExist = processBA.subExists("activity_keypress");
        if (onKeySubExist) {
            Boolean res =  (Boolean) processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			// A null or true result consumes the key; a false result for Back finishes the
			// activity, other keys fall through.
			if (res == null || res == true)
                return true;
            else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
				finish();
                return true;
            }
		}
        return super.onKeyDown(keyCode, event);
	}
    @Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // Same caching and consume rule as onKeyDown, for key-up events, without the Back special
        // case.
        if (onKeyUpSubExist == null)
            onKeyUpSubExist = processBA.subExists("activity_keyup");
        if (onKeyUpSubExist) {
            Boolean res =  (Boolean) processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
            if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
    @Override
	public void onNewIntent(android.content.Intent intent) {
		// Keeps the new intent so later getIntent calls see it instead of the one that started the
		// activity.
		this.setIntent(intent);
    }
    @Override 
	public void onPause() {
		super.onPause();
		// _activity is null until afterFirstLayout ran, so a pause during the layout wait raises
		// no event.
		if (_activity == null)
            return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        anywheresoftware.b4a.keywords.Common.Log("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        processBA.setActivityPaused(true);
        // Cleared so the static handlers no longer reach this instance's views while it is in the
        // background.
        mostCurrent = null;
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
	}
	@Override
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
	}
    @Override 
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	// Posted instead of run at once so the resume event comes after Android finishes
        	// onResume.
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
	}
    /**
     * Holds the activity weakly so a pending message keeps nothing alive; run does nothing if
     * another instance became current or none is current.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
            if (mostCurrent == null || mostCurrent != activity.get())
                return;
            processBA.setActivityPaused(false);
            anywheresoftware.b4a.keywords.Common.Log("** Activity (main) Resume **");
		    processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
		// Hands results from started activities to the BA, which routes them to whoever waits for
		// them.
		processBA.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Runs on every creation, so _globals rebuilds the view wrappers, protocol constants, buffers
	 * and counters each time, unlike the once-per-process globals.
	 */
	private static void initializeGlobals() {
		main.processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
/**
 * The process globals of this module and of mikro and about are run together, once per process.
 */
public static void initializeProcessGlobals() {
    if (!processGlobalsRun) {
        processGlobalsRun = true;
        try {
            _process_globals();
            mikro._process_globals();
            about._process_globals();
        } catch (Exception e) {
            // Checked exceptions from the generated subs are rethrown unchecked, since this method
            // declares none.
            throw new RuntimeException(e);
        }
    }
}
public static boolean isAnyActivityVisible() {
    // Non-short-circuit | evaluates all three checks, but the result equals the || form: true when
    // any of the three screens is current.
    return (mostCurrent != null) | (mikro.mostCurrent != null) | (about.mostCurrent != null);
}
public static String _about_click() throws Exception{
// Opens the about screen through the activity BA; this screen is paused meanwhile.
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)(about.getObject()));
return "";
}
public static String _activity_create(boolean _firsttime) throws Exception{
// Loads layout "1" and adds the menu items; the toggle, scroll view and status label are not
// initialized here, so they are taken as set up by LoadLayout.
mostCurrent._activity.LoadLayout("1",mostCurrent.activityBA);
mostCurrent._activity.AddMenuItem("Microcontroller","Mikrocontroller");
mostCurrent._activity.AddMenuItem("About","About");
mostCurrent._btnsignon.Initialize(mostCurrent.activityBA,"btnSignOn");
mostCurrent._btnsignon.setText("Sign On");
mostCurrent._btnsignon.setEnabled(anywheresoftware.b4a.keywords.Common.False);
// Arguments are left, top, width, height; width -1 is Android's match-parent value. Buttons sit at
// tops 50, 200, 350, 500, 650, each 100 high, leaving 50 between them.
mostCurrent._scrollview1.getPanel().AddView((android.view.View)(mostCurrent._btnsignon.getObject()),(int) (0),(int) (50),(int) (-1),(int) (100));
mostCurrent._btnchecksignature.Initialize(mostCurrent.activityBA,"btnCheckSignature");
mostCurrent._btnchecksignature.setText("Check Signature");
mostCurrent._btnchecksignature.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._scrollview1.getPanel().AddView((android.view.View)(mostCurrent._btnchecksignature.getObject()),(int) (0),(int) (200),(int) (-1),(int) (100));
mostCurrent._btnerasedevice.Initialize(mostCurrent.activityBA,"btnEraseDevice");
mostCurrent._btnerasedevice.setText("Erase Device");
mostCurrent._btnerasedevice.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._scrollview1.getPanel().AddView((android.view.View)(mostCurrent._btnerasedevice.getObject()),(int) (0),(int) (350),(int) (-1),(int) (100));
mostCurrent._btnprogramflash.Initialize(mostCurrent.activityBA,"btnProgramFlash");
mostCurrent._btnprogramflash.setText("Program Flash");
mostCurrent._btnprogramflash.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._scrollview1.getPanel().AddView((android.view.View)(mostCurrent._btnprogramflash.getObject()),(int) (0),(int) (500),(int) (-1),(int) (100));
mostCurrent._txtflashname.Initialize(mostCurrent.activityBA,"txtFlashName");
mostCurrent._txtflashname.setText("flash.hex");
mostCurrent._txtflashname.setInputType(mostCurrent._txtflashname.INPUT_TYPE_TEXT);
mostCurrent._txtflashname.setColor(anywheresoftware.b4a.keywords.Common.Colors.Gray);
mostCurrent._scrollview1.getPanel().AddView((android.view.View)(mostCurrent._txtflashname.getObject()),(int) (0),(int) (650),(int) (-1),(int) (100));
// tmrRX polls for replies every 500 ms, tmrLoop is a 10 ms one-shot delay, tmrTimeout fires after
// 3000 ms; all start disabled and are switched on by the job code.
_tmrrx.Initialize(processBA,"tmrRX",(long) (500));
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrloop.Initialize(processBA,"tmrLoop",(long) (10));
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrtimeout.Initialize(processBA,"tmrTimeout",(long) (3000));
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
public static String _activity_pause(boolean _userclosed) throws Exception{
return "";
}
public static String _activity_resume() throws Exception{
// Runs after returning from the microcontroller screen; once a type is chosen, Sign On becomes
// usable.
if (_flag_choosen==1) { 
mostCurrent._lblstatus.setText("Status: "+_strmikrocontrollertyp+" selected");
mostCurrent._btnsignon.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
public static String _astreams_error() throws Exception{
// Logs the failure, shows a toast and closes the stream; the USB toggle is left as it is.
anywheresoftware.b4a.keywords.Common.Log("Error: "+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(mostCurrent.activityBA)));
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Astreams Error",anywheresoftware.b4a.keywords.Common.True);
_astreams.Close();
return "";
}
public static String _astreams_newdata(byte[] _buffer) throws Exception{
double _i = 0;
try { {
final double step2 = 1;
final double limit2 = _buffer.length-1;
for (_i = 0 ; (step2 > 0 && _i <= limit2) || (step2 < 0 && _i >= limit2); _i = ((double)(0 + _i + step2))) {
// Bytes from several callbacks are appended in order until _initrx resets the counter, so one
// reply can arrive in pieces and still be checked as a whole.
_intbufferrx[_intcounterrx] = _buffer[(int) (_i)];
_intcounterrx = (int) (_intcounterrx+1);
 }
};
 } 
       catch (Exception e11) {
			// Any exception here, such as an index past slot 299, is only recorded; bytes after
			// that point in the chunk are dropped.
			processBA.setLastException(e11); };
return "";
}
public static String _astreams_terminated() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("Terminated");
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Astreams Terminated",anywheresoftware.b4a.keywords.Common.True);
// Closes the stream when it ends; the button state is not changed here.
_astreams.Close();
return "";
}
public static String _btnchecksignature_click() throws Exception{
// Starts the 3 s timeout and job 2: set reset polarity, enter programming mode, then read
// signature bytes 0, 1 and 2 in turn.
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_flag_loop = (int) (0);
_initrx();
// The argument is the job number stored in _intflagrx, so the tick handler follows the
// check-signature chain.
_set_parameter_reset_polarity((byte) (2));
return "";
}
public static String _btnconnectusb_checkedchange(boolean _checked) throws Exception{
if (mostCurrent._btnconnectusb.getChecked()==anywheresoftware.b4a.keywords.Common.True) { 
// Opens the USB serial port at 115200 baud and attaches AsyncStreams with the prefix "astreams",
// which routes incoming data to _astreams_newdata and failures to _astreams_error or
// _astreams_terminated.
if (_usb.Open(processBA,(int) (115200))==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.Log("Connected successfully!");
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Connected successfully!",anywheresoftware.b4a.keywords.Common.True);
_astreams.Initialize(processBA,_usb.GetInputStream(),_usb.GetOutputStream(),"astreams");
 }else {
anywheresoftware.b4a.keywords.Common.Log("Error opening USB port");
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Error opening USB port",anywheresoftware.b4a.keywords.Common.True);
 };
 }else {
// Unchecking stops everything: buttons off, all three timers off, step reset, status cleared and
// stream closed.
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Disconnected",anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnsignon.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnchecksignature.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnerasedevice.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnprogramflash.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_flag_loop = (int) (0);
mostCurrent._lblstatus.setText("Status: ");
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_astreams.Close();
 };
return "";
}
public static String _btnerasedevice_click() throws Exception{
// Job 3: set reset polarity, enter programming mode, then chip erase.
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_flag_loop = (int) (0);
_initrx();
_set_parameter_reset_polarity((byte) (3));
return "";
}
public static String _btnprogramflash_click() throws Exception{
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_flag_loop = (int) (0);
_initrx();
// Both are reset before decoding so a failed decode is detected and a new run starts at the first
// flash byte.
_flag_openintelhex = (byte) (0);
_intprogramflashindexcounter = (int) (0);
_decodeintelhex();
// _decodeintelhex sets the flag to 1 on any exception; only a clean decode starts job 4.
if (_flag_openintelhex==0) { 
_set_parameter_reset_polarity((byte) (4));
 }else {
mostCurrent._lblstatus.setText("Status: Programm Flash ... FAILED");
 };
return "";
}
public static String _btnsignon_click() throws Exception{
// Sign-on does not use the 3 s timeout, so the timer is stopped rather than started.
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_initrx();
_sign_on();
return "";
}
// XOR checksum over the first size bytes of the TX buffer (direction 1) or the RX buffer (direction 2)
public static String _calculate_cecksum(int _size,byte _direction) throws Exception{
// XORs the first _size bytes into the static _checksum and also returns it as text. Sign-on with
// sequence 1 sends 1B 01 00 01 0E 01, giving 1B^01^00^01^0E^01 = 0x14.
double _i = 0;
_checksum = (byte) (0);
if (_direction==1) { 
{
final double step3 = 1;
final double limit3 = _size-1;
for (_i = 0 ; (step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3); _i = ((double)(0 + _i + step3))) {
_checksum = (byte) (anywheresoftware.b4a.keywords.Common.Bit.Xor(_checksum,_bytastreamstx[(int) (_i)]));
 }
};
 };
if (_direction==2) { 
{
final double step9 = 1;
final double limit9 = _size-1;
for (_i = 0 ; (step9 > 0 && _i <= limit9) || (step9 < 0 && _i >= limit9); _i = ((double)(0 + _i + step9))) {
_checksum = (byte) (anywheresoftware.b4a.keywords.Common.Bit.Xor(_checksum,_intbufferrx[(int) (_i)]));
 }
};
 };
// A byte with the top bit set comes back as a negative number, e.g. -20; callers parse it with
// Double.parseDouble and cast to byte, which restores the same bit pattern.
return BA.NumberToString(_checksum);
}
public static String _chip_erase_isp() throws Exception{
// The byte sequence number wraps from 127 to -128, which is 0x80 on the wire, so it counts modulo
// 256; replies' sequence numbers are not compared.
_sequenze_number = (byte) (_sequenze_number+1);
_message_size_msb = (byte) (0);
// Body of 7 bytes: command, erase delay, poll method and four command bytes, so the frame is 5 + 7
// + 1 = 13 bytes.
_message_size_lsb = (byte) (7);
_cmd1 = (byte) (172);
_cmd2 = (byte) (128);
_cmd3 = (byte) (0);
_cmd4 = (byte) (0);
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_chip_erase_isp;
_bytastreamstx[(int) (6)] = _ispchiperase_erasedelay;
_bytastreamstx[(int) (7)] = _ispchiperase_pollmethod;
_bytastreamstx[(int) (8)] = _cmd1;
_bytastreamstx[(int) (9)] = _cmd2;
_bytastreamstx[(int) (10)] = _cmd3;
_bytastreamstx[(int) (11)] = _cmd4;
// The checksum covers the 12 bytes before it and is placed in the last slot.
_bytastreamstx[(int) (12)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (12),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (13));
// Marks job 3 and arms tmrLoop, which switches tmrRX on 10 ms later to examine the reply.
_intflagrx = (int) (3);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Reads the file named in the text box from the storage path, validates each Intel HEX record and
 * joins the data bytes into _bytbuffertx, with _intbinsize as the byte count; a debug.bin copy of
 * the data is written too.
 */
public static String _decodeintelhex() throws Exception{
anywheresoftware.b4a.randomaccessfile.RandomAccessFile _debug = null;
long _num_lines = 0L;
int _splitpos = 0;
int _counter1 = 0;
int[] _value = null;
int _checksum = 0;
int _counter = 0;
int _bytecount = 0;
int _loop = 0;
int _size = 0;
String _data_frame = "";
byte[] _data = null;
String _readfile = "";
String _rest = "";
byte[] _file_data = null;
String _readhex = "";
double _i = 0;
// Holds one record's bytes; a record longer than 300 bytes throws and ends up in the catch.
_value = new int[(int) (300)];
;
// Raw data buffer of 2,000,000 bytes, matching the size of _bytbuffertx into which it is copied.
_data = new byte[(int) (2000000)];
;
try { _strpath = _getsdcardpath();
_readfile = anywheresoftware.b4a.keywords.Common.File.ReadString(_strpath,mostCurrent._txtflashname.getText());
// every record of an Intel HEX file starts with ':'
_rest = _readfile;
// Counts ':' characters; when none is left, indexOf gives -1 and substring(0) keeps the rest,
// ending the loop.
while (_splitpos!=-1) {
_splitpos = _rest.indexOf(":");
if (_splitpos!=-1) { 
_num_lines = (long) (_num_lines+1);
 };
_rest = _rest.substring((int) (_splitpos+1),_rest.length());
 }
;
{
final double step72 = 1;
final double limit72 = (int) (_num_lines-1);
// The slicing below needs a ':' after the current record, which the last one lacks, so the loop
// stops one short: with 3 records the first 2 are parsed.
for (_loop = (int) (1) ; (step72 > 0 && _loop <= limit72) || (step72 < 0 && _loop >= limit72); _loop = (int) ((double)(0 + _loop + step72))) {
_splitpos = _readfile.length();
// Takes everything after the first ':', so leading text before a record is skipped.
_data_frame = _readfile.substring(_readfile.indexOf(":")+1,_splitpos);
_splitpos = _data_frame.indexOf(":");
// The two characters before the next ':' are dropped, so each record must end with exactly two
// characters, a CR LF pair.
_readhex = _data_frame.substring((int) (0),(int) (_splitpos-2));
// Leaves the text starting at the next ':' for the next pass.
_readfile = _data_frame.substring(_splitpos,_data_frame.length());
_size = _readhex.length();
// Each hex pair becomes one byte, so _size / 2 is the record's byte count including the checksum.
_file_data = _bc.HexToBytes(_readhex);
{
final double step78 = 1;
final double limit78 = (int) (_size/(double)2-1);
for (_i = 0 ; (step78 > 0 && _i <= limit78) || (step78 < 0 && _i >= limit78); _i = ((double)(0 + _i + step78))) {
// Turns the signed byte into 0..255: for 0x10, NOT gives ...EF, AND 255 gives 239 and 255 - 239 =
// 16; for -1 it gives 255.
_value[(int) (_i)] = (int) (255-anywheresoftware.b4a.keywords.Common.Bit.And((int) (255),anywheresoftware.b4a.keywords.Common.Bit.Not(_file_data[(int) (_i)])));
 }
};
// record checksum: two's complement of the sum of all bytes except the checksum itself
_checksum = (int) (0);
{
final double step83 = 1;
// Stops before the last byte, which is the checksum itself.
final double limit83 = (int) (_size/(double)2-2);
for (_i = 0 ; (step83 > 0 && _i <= limit83) || (step83 < 0 && _i >= limit83); _i = ((double)(0 + _i + step83))) {
_checksum = (int) (_checksum+_value[(int) (_i)]);
if (_checksum>255) { 
_checksum = (int) (_checksum-256);
 };
 }
};
// Example: record 02 0000 00 AA BB sums to 2 + 170 + 187 = 359, reduced to 103, and 256 - 103 =
// 153 = 0x99; a sum of 0 gives 256, turned into 0 below.
_checksum = (int) (256-_checksum);
if (_checksum>255) { 
_checksum = (int) (0);
 };
// Records whose checksum does not match are skipped without any message.
if (_value[(int) (_size/(double)2-1)]==_checksum) { 
// Byte 0 of a record is its data length; data starts at byte 4 after length, two address bytes and
// type.
_bytecount = (byte) (_value[(int) (0)]);
// only data records (type 00) carry flash content
if (_value[(int) (3)]==0) { 
{
final double step100 = 1;
// Data bytes are placed one after another in file order; the record address field is not read, so
// gaps are not kept.
final double limit100 = 3+_bytecount;
for (_counter1 = (int) (4) ; (step100 > 0 && _counter1 <= limit100) || (step100 < 0 && _counter1 >= limit100); _counter1 = (int) ((double)(0 + _counter1 + step100))) {
_data[_counter] = (byte) (_value[_counter1]);
_counter = (int) (_counter+1);
 }
};
 };
 };
}
};
// The joined data is also written to debug.bin in the same storage directory, overwriting from
// position 0.
_debug = new anywheresoftware.b4a.randomaccessfile.RandomAccessFile();
_strpath = _getsdcardpath();
_debug.Initialize(_strpath,"debug.bin",anywheresoftware.b4a.keywords.Common.False);
_debug.WriteBytes(_data,(int) (0),_counter,(long) (0));
_debug.Close();
{
final double step139 = 1;
final double limit139 = 1999999;
for (_i = 0 ; (step139 > 0 && _i <= limit139) || (step139 < 0 && _i >= limit139); _i = ((double)(0 + _i + step139))) {
// Filling all 2,000,000 slots with 0xFF means a final flash block that reads past the data sends
// 0xFF bytes.
_bytbuffertx[(int) (_i)] = (byte) (255);
 }
};
{
final double step142 = 1;
final double limit142 = _counter-1;
for (_i = 0 ; (step142 > 0 && _i <= limit142) || (step142 < 0 && _i >= limit142); _i = ((double)(0 + _i + step142))) {
_bytbuffertx[(int) (_i)] = _data[(int) (_i)];
 }
};
// The number of data bytes decoded becomes the end mark that job 4 programs up to.
_intbinsize = _counter;
mostCurrent._lblstatus.setText("Read Hex...OK");
 } 
       catch (Exception e145) {
			// Any failure, from a missing file to bad hex, sets the flag that stops Program Flash
			// and shows a toast with the file name.
			processBA.setLastException(e145); _flag_openintelhex = (byte) (1);
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Error opening File "+mostCurrent._txtflashname.getText(),anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
/**
 * Builds one Intel HEX data record of 16 bytes at address 0000 from the start of _bytbuffertx and
 * shows its text in the status label.
 */
public static String _encodeintelhex() throws Exception{
int[] _value = null;
int[] _hex = null;
byte[] _bhex = null;
String _strhex = "";
double _i = 0;
int _checksum = 0;
_value = new int[(int) (2000000)];
;
_hex = new int[(int) (21)];
;
_checksum = 0;
_bhex = new byte[(int) (21)];
;
_strhex = "";
_i = 0;
if (_intbinsize>16) { 
 };
{
final double step7 = 1;
final double limit7 = _intbinsize-1;
for (_i = 0 ; (step7 > 0 && _i <= limit7) || (step7 < 0 && _i >= limit7); _i = ((double)(0 + _i + step7))) {
// Same signed-to-unsigned conversion as in _decodeintelhex, done for every decoded byte.
_value[(int) (_i)] = (int) (255-anywheresoftware.b4a.keywords.Common.Bit.And((int) (255),anywheresoftware.b4a.keywords.Common.Bit.Not(_bytbuffertx[(int) (_i)])));
 }
};
// Header bytes: length 0x10, address 00 00 and record type 00.
_hex[(int) (0)] = (int) (0x10);
_hex[(int) (1)] = (int) (0x00);
_hex[(int) (2)] = (int) (0x00);
_hex[(int) (3)] = (int) (0x00);
{
final double step23 = 1;
final double limit23 = 4+_hex[(int) (0)]-1;
for (_i = 4 ; (step23 > 0 && _i <= limit23) || (step23 < 0 && _i >= limit23); _i = ((double)(0 + _i + step23))) {
_hex[(int) (_i)] = _value[(int) (_i-4)];
 }
};
_checksum = (int) (0);
{
final double step27 = 1;
// Sums the 4 header and 16 data bytes, 20 in all, modulo 256 before taking the two's complement.
final double limit27 = 20-1;
for (_i = 0 ; (step27 > 0 && _i <= limit27) || (step27 < 0 && _i >= limit27); _i = ((double)(0 + _i + step27))) {
_checksum = (int) (_checksum+_hex[(int) (_i)]);
if (_checksum>255) { 
_checksum = (int) (_checksum-256);
 };
 }
};
_checksum = (int) (256-_checksum);
if (_checksum>255) { 
_checksum = (int) (0);
 };
{
final double step36 = 1;
final double limit36 = 20-1;
for (_i = 0 ; (step36 > 0 && _i <= limit36) || (step36 < 0 && _i >= limit36); _i = ((double)(0 + _i + step36))) {
_bhex[(int) (_i)] = (byte) (_hex[(int) (_i)]);
 }
};
_bhex[(int) (20)] = (byte) (_checksum);
// The record is ':' plus the hex of the 21 bytes plus CR LF.
_strhex = ":"+_bc.HexFromBytes(_bhex)+String.valueOf(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+String.valueOf(anywheresoftware.b4a.keywords.Common.Chr((int) (10)));
mostCurrent._lblstatus.setText(_strhex);
return "";
}
/**
 * Body of 12 bytes: command, seven timing and poll bytes and four command bytes, giving an 18-byte
 * frame. _flag becomes _intflagrx so the tick resumes the job that sent it.
 */
public static String _enter_progmode_isp(byte _flag) throws Exception{
_sequenze_number = (byte) (_sequenze_number+1);
_message_size_msb = (byte) (0);
_message_size_lsb = (byte) (12);
_cmd1 = (byte) (172);
_cmd2 = (byte) (83);
_cmd3 = (byte) (0);
_cmd4 = (byte) (0);
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_enter_progmode_isp;
_bytastreamstx[(int) (6)] = _timeout;
_bytastreamstx[(int) (7)] = _stabdelay;
_bytastreamstx[(int) (8)] = _cmdexedelay;
_bytastreamstx[(int) (9)] = _synchloops;
_bytastreamstx[(int) (10)] = _bytedelay;
_bytastreamstx[(int) (11)] = _pollvalue;
_bytastreamstx[(int) (12)] = _pollindex;
_bytastreamstx[(int) (13)] = _cmd1;
_bytastreamstx[(int) (14)] = _cmd2;
_bytastreamstx[(int) (15)] = _cmd3;
_bytastreamstx[(int) (16)] = _cmd4;
_bytastreamstx[(int) (17)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (17),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (18));
// The reply is examined only after tmrLoop enables tmrRX.
_intflagrx = (int) (_flag);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Reads the size from RX slots 2 and 3 so the checksum can be located in the reply.
 */
public static String _get_message_size() throws Exception{
_message_size_msb = (byte) (_intbufferrx[(int) (2)]);
_message_size_lsb = (byte) (_intbufferrx[(int) (3)]);
// msb 0 and lsb 2 give 2 + 5 = 7, so the checksum is taken over slots 0 to 6 and compared with
// slot 7.
_message_size = anywheresoftware.b4a.keywords.Common.Bit.ShiftLeft(_message_size_msb,(int) (8));
_message_size = anywheresoftware.b4a.keywords.Common.Bit.Or(_message_size,_message_size_lsb);
// header (start, sequence, two size bytes, token) is 5 bytes long
_message_size = (int) (_message_size+5);
return "";
}
// finds a mount point other than the primary external storage in vold.fstab, else the primary one
public static String _getsdcardpath() throws Exception{
String _lf = "";
String _cr = "";
String _mounts = "";
int _pos = 0;
int _epos = 0;
String _buffer = "";
int _start = 0;
int _end = 0;
String _path = "";
_lf = String.valueOf(anywheresoftware.b4a.keywords.Common.Chr((int) (10)));
_cr = String.valueOf(anywheresoftware.b4a.keywords.Common.Chr((int) (13)));
// Tabs become spaces, CR becomes LF and ':' becomes a space, so each entry is an LF-separated line
// of space-separated fields. If vold.fstab is missing, the primary external storage is used.
if (anywheresoftware.b4a.keywords.Common.File.Exists("/system/etc/","vold.fstab")==anywheresoftware.b4a.keywords.Common.False) { 
return anywheresoftware.b4a.keywords.Common.File.getDirRootExternal();};
_mounts = anywheresoftware.b4a.keywords.Common.File.ReadString("/system/etc/","vold.fstab").replace("\t"," ").replace(_cr,_lf).replace(":"," ");
_epos = (int) (0);
while (true) {
// Searches for an entry that starts a line; pos is the index after the LF, and a miss gives -1 + 1
// = 0, which ends the loop.
_pos = (int) (_mounts.indexOf(_lf+"dev_mount ",_epos))+1;
if (_pos<1) { 
break;};
_epos = _mounts.indexOf(_lf,_pos);
if (_epos<0) { 
break;};
// One entry, from just past the LF up to the next LF.
_buffer = _mounts.substring(_pos,_epos);
_start = _buffer.indexOf("/");
if (_start<0) { 
continue;};
// The path ends where "auto" begins; entries without a '/' or without "auto" are skipped.
_end = _buffer.indexOf("auto",_start);
if (_end<0) { 
continue;};
// Example: "dev_mount sdcard /mnt/sdcard auto /devices/x" gives "/mnt/sdcard" once trimmed.
_path = _buffer.substring(_start,_end).trim();
// The first listed path that differs from the primary external storage wins.
if (!_path.equals(anywheresoftware.b4a.keywords.Common.File.getDirRootExternal())) { 
return _path;};
 }
;
return anywheresoftware.b4a.keywords.Common.File.getDirRootExternal();
}
/**
 * Runs on each activity creation, rebuilding view wrappers, protocol constants and buffers; any
 * decoded image, sequence number or RX state from the previous instance is lost.
 */
public static String _globals() throws Exception{
mostCurrent._btnconnectusb = new CompoundButtonWrapper.ToggleButtonWrapper();
mostCurrent._scrollview1 = new ScrollViewWrapper();
mostCurrent._btnsignon = new ButtonWrapper();
mostCurrent._btnchecksignature = new ButtonWrapper();
mostCurrent._btnerasedevice = new ButtonWrapper();
mostCurrent._btnprogramflash = new ButtonWrapper();
mostCurrent._txtflashname = new EditTextWrapper();
mostCurrent._lblstatus = new LabelWrapper();
// Every frame starts with 0x1B and carries token 0x0E in slot 4; tmrRX checks replies against
// both.
_message_start = (byte) (0);
_message_start = (byte) (0x1b);
_sequenze_number = (byte) (0);
_message_size_msb = (byte) (0);
_message_size_lsb = (byte) (0);
_message_size = (int) (0);
_token = (byte) (0);
_token = (byte) (0x0e);
_message_body = new byte[(int) (65536)];
;
_checksum = (byte) (0);
_cmd_sign_on = (byte) (0);
_cmd_sign_on = (byte) (0x01);
_cmd_set_parameter = (byte) (0);
_cmd_set_parameter = (byte) (0x02);
_cmd_get_parameter = (byte) (0);
_cmd_get_parameter = (byte) (0x03);
_cmd_osccal = (byte) (0);
_cmd_osccal = (byte) (0x05);
_cmd_load_address = (byte) (0);
_cmd_load_address = (byte) (0x06);
_cmd_firmware_upgrade = (byte) (0);
_cmd_firmware_upgrade = (byte) (0x07);
_cmd_reset_protection = (byte) (0);
_cmd_reset_protection = (byte) (0x0a);
_cmd_enter_progmode_isp = (byte) (0);
_cmd_enter_progmode_isp = (byte) (0x10);
_cmd_leave_progmode_isp = (byte) (0);
_cmd_leave_progmode_isp = (byte) (0x11);
_cmd_chip_erase_isp = (byte) (0);
_cmd_chip_erase_isp = (byte) (0x12);
_cmd_program_flash_isp = (byte) (0);
_cmd_program_flash_isp = (byte) (0x13);
_cmd_read_flash_isp = (byte) (0);
_cmd_read_flash_isp = (byte) (0x14);
_cmd_program_eeprom_isp = (byte) (0);
_cmd_program_eeprom_isp = (byte) (0x15);
_cmd_read_eeprom_isp = (byte) (0);
_cmd_read_eeprom_isp = (byte) (0x16);
_cmd_program_fuse_isp = (byte) (0);
_cmd_program_fuse_isp = (byte) (0x17);
_cmd_read_fuse_isp = (byte) (0);
_cmd_read_fuse_isp = (byte) (0x18);
_cmd_program_lock_isp = (byte) (0);
_cmd_program_lock_isp = (byte) (0x19);
_cmd_read_lock_isp = (byte) (0);
_cmd_read_lock_isp = (byte) (0x1a);
_cmd_read_signature_isp = (byte) (0);
_cmd_read_signature_isp = (byte) (0x1b);
_cmd_read_osccal_isp = (byte) (0);
_cmd_read_osccal_isp = (byte) (0x1c);
_cmd_spi_multi = (byte) (0);
_cmd_spi_multi = (byte) (0x1d);
_status_cmd_ok = (byte) (0);
_status_cmd_ok = (byte) (0x00);
_status_cmd_tout = (byte) (0);
_status_cmd_tout = (byte) (0x80);
_status_rdy_bsy_tout = (byte) (0);
_status_rdy_bsy_tout = (byte) (0x81);
_status_set_param_missing = (byte) (0);
_status_set_param_missing = (byte) (0x82);
_status_cmd_failed = (byte) (0);
_status_cmd_failed = (byte) (0xc0);
_status_cmd_unknown = (byte) (0);
_status_cmd_unknown = (byte) (0xc9);
_param_build_number_low = (byte) (0);
_param_build_number_low = (byte) (0x80);
_param_build_number_high = (byte) (0);
_param_build_number_high = (byte) (0x81);
_param_hw_ver = (byte) (0);
_param_hw_ver = (byte) (0x90);
_param_sw_major = (byte) (0);
_param_sw_major = (byte) (0x91);
_param_sw_minor = (byte) (0);
_param_sw_minor = (byte) (0x92);
_param_vtarget = (byte) (0);
_param_vtarget = (byte) (0x94);
_param_sck_duration = (byte) (0);
_param_sck_duration = (byte) (0x98);
_param_reset_polarity = (byte) (0);
_param_reset_polarity = (byte) (0x9e);
_param_controller_init = (byte) (0);
_param_controller_init = (byte) (0x9f);
_param_status_tgt_conn = (byte) (0);
_param_status_tgt_conn = (byte) (0xa1);
_param_dischargedelay = (byte) (0);
_param_dischargedelay = (byte) (0xa4);
_status_isp_ready = (byte) (0);
_status_isp_ready = (byte) (0x00);
_status_conn_fail_mosi = (byte) (0);
_status_conn_fail_mosi = (byte) (0x01);
_status_conn_fail_rst = (byte) (0);
_status_conn_fail_rst = (byte) (0x02);
_status_conn_fail_sck = (byte) (0);
_status_conn_fail_sck = (byte) (0x04);
_status_tgt_not_detected = (byte) (0);
_status_tgt_not_detected = (byte) (0x10);
_status_tgt_reverse_inserted = (byte) (0);
_status_tgt_reverse_inserted = (byte) (0x20);
// The TX and RX buffers hold 300 entries, which bounds every frame sent and every reply received.
_bytastreamstx = new byte[(int) (300)];
;
_intbufferrx = new int[(int) (300)];
;
_bytbuffertx = new byte[(int) (2000000)];
;
_intbinsize = (int) (0);
_intprogramflashindexcounter = (int) (0);
_intprogramflashindexcounter = (int) (0);
_intcounterrx = (int) (0);
_intcounterrx = (int) (0);
_intflagrx = (int) (0);
_intflagrx = (int) (0);
_bytsddata = new byte[(int) (4000000)];
;
_strpath = "";
return "";
}
/**
 * Resets reception before each new request: counter to 0, polling timer off, buffer refilled, job
 * cleared.
 */
public static String _initrx() throws Exception{
double _i = 0;
_intcounterrx = (int) (0);
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.False);
{
final double step3 = 1;
final double limit3 = 299;
// Each slot gets its own index instead of 0. The tick handler tests slots 0, 4, 5 and 6 for the
// start byte 0x1B, token 0x0E, a command byte or status 0x00, and index values never equal those
// there. So a cleared buffer cannot pass as a reply. A zero fill would satisfy the status test at
// slot 6.
for (_i = 0 ; (step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3); _i = ((double)(0 + _i + step3))) {
_intbufferrx[(int) (_i)] = (int) (_i);
 }
};
// Clearing the job means each sender must set _intflagrx again after this call; the send methods
// do so as their last step.
_intflagrx = (int) (0);
return "";
}
public static String _mikrocontroller_click() throws Exception{
// Disables the action buttons and the timeout before opening the microcontroller screen;
// activity_resume re-enables Sign On on return if a type is chosen.
mostCurrent._btnsignon.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnchecksignature.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnerasedevice.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnprogramflash.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)(mikro.getObject()));
return "";
}
/**
 * Once-per-process setup of the USB object, async streams, timers and byte converter, and zeroing
 * of device parameters read by the frame builders.
 */
public static String _process_globals() throws Exception{
_usb = new anywheresoftware.b4a.objects.UsbSerial();
_astreams = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
_tmrrx = new anywheresoftware.b4a.objects.Timer();
_tmrloop = new anywheresoftware.b4a.objects.Timer();
_tmrtimeout = new anywheresoftware.b4a.objects.Timer();
_bc = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter();
_strmikrocontrollertyp = "";
_signatur_1 = (byte) (0);
_signatur_2 = (byte) (0);
_signatur_3 = (byte) (0);
_signatur = new byte[(int) (3)];
;
_strsignatur_1 = "";
_strsignatur_2 = "";
_strsignatur_3 = "";
_strsignatur = "";
_flag_choosen = (byte) (0);
_flag_choosen = (byte) (0);
_flag_loop = (int) (0);
_flag_loop = (int) (0);
_flag_openintelhex = (byte) (0);
_timeout = (byte) (0);
_stabdelay = (byte) (0);
_cmdexedelay = (byte) (0);
_synchloops = (byte) (0);
_bytedelay = (byte) (0);
_pollvalue = (byte) (0);
_pollindex = (byte) (0);
_cmd1 = (byte) (0);
_cmd2 = (byte) (0);
_cmd3 = (byte) (0);
_cmd4 = (byte) (0);
_flash_size = (int) (0);
_eeprom_size = (int) (0);
_ispchiperase_erasedelay = (byte) (0);
_ispchiperase_pollmethod = (byte) (0);
_ispprogramflash_mode = (byte) (0);
_ispprogramflash_blocksize = (int) (0);
_ispprogramflash_blocksize_msb = (byte) (0);
_ispprogramflash_blocksize_lsb = (byte) (0);
_ispprogramflash_delay = (byte) (0);
_ispprogramflash_cmd1 = (byte) (0);
_ispprogramflash_cmd2 = (byte) (0);
_ispprogramflash_cmd3 = (byte) (0);
_ispprogramflash_pollval1 = (byte) (0);
_ispprogramflash_pollval2 = (byte) (0);
_predelay = (byte) (0);
_postdelay = (byte) (0);
_pollindex_readfuse = (byte) (0);
return "";
}
/**
 * Sends one block of _ispprogramflash_blocksize bytes from _bytbuffertx at
 * _intprogramflashindexcounter and moves the counter past it; job 4 calls it again after each
 * accepted reply.
 */
public static String _program_flash_isp() throws Exception{
int _total_size = 0;
double _i = 0;
_sequenze_number = (byte) (_sequenze_number+1);
_total_size = 0;
// The body is command plus nine parameter bytes plus the data, so 10 bytes more than the block
// size.
_total_size = (int) (_ispprogramflash_blocksize+10);
// Example: block size 256 gives 266 = 0x010A, msb 1 and lsb 10; slots 6 and 7 come from their own
// fields, not from the block size.
_message_size_msb = (byte) (anywheresoftware.b4a.keywords.Common.Bit.ShiftRight(_total_size,(int) (8)));
_message_size_lsb = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_total_size,(int) (255)));
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_program_flash_isp;
_bytastreamstx[(int) (6)] = _ispprogramflash_blocksize_msb;
_bytastreamstx[(int) (7)] = _ispprogramflash_blocksize_lsb;
_bytastreamstx[(int) (8)] = _ispprogramflash_mode;
_bytastreamstx[(int) (9)] = _ispprogramflash_delay;
_bytastreamstx[(int) (10)] = _ispprogramflash_cmd1;
_bytastreamstx[(int) (11)] = _ispprogramflash_cmd2;
_bytastreamstx[(int) (12)] = _ispprogramflash_cmd3;
_bytastreamstx[(int) (13)] = _ispprogramflash_pollval1;
_bytastreamstx[(int) (14)] = _ispprogramflash_pollval2;
{
final double step19 = 1;
// Data goes into slots 15 to total_size + 4; for 256 bytes that is 15 to 270, with the checksum in
// slot 271 and 272 bytes written. The 300-byte TX buffer fits blocks up to 284 bytes.
final double limit19 = _total_size+4;
for (_i = 15 ; (step19 > 0 && _i <= limit19) || (step19 < 0 && _i >= limit19); _i = ((double)(0 + _i + step19))) {
_bytastreamstx[(int) (_i)] = _bytbuffertx[_intprogramflashindexcounter];
_intprogramflashindexcounter = (int) (_intprogramflashindexcounter+1);
 }
};
_bytastreamstx[(int) (_total_size+5)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (_total_size+5),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (_total_size+6));
// Job 4 and tmrLoop again, so the next reply is checked after the 10 ms delay.
_intflagrx = (int) (4);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Asks for one signature byte: _addr goes into the third command byte, and the reply's value is
 * read from RX slot 7 by job 2.
 */
public static String _read_signature_isp_byte(byte _addr) throws Exception{
_sequenze_number = (byte) (_sequenze_number+1);
_message_size_msb = (byte) (0);
// Body of 6 bytes: command, poll index and four command bytes, making a 12-byte frame.
_message_size_lsb = (byte) (6);
_cmd1 = (byte) (0x30);
_cmd2 = (byte) (0x00);
_cmd3 = _addr;
_cmd4 = (byte) (0x00);
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_read_signature_isp;
_bytastreamstx[(int) (6)] = _pollindex_readfuse;
_bytastreamstx[(int) (7)] = _cmd1;
_bytastreamstx[(int) (8)] = _cmd2;
_bytastreamstx[(int) (9)] = _cmd3;
_bytastreamstx[(int) (10)] = _cmd4;
_bytastreamstx[(int) (11)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (11),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (12));
_intflagrx = (int) (2);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Sends a 3-byte body of set-parameter command, the reset-polarity parameter id 0x9E and value 1;
 * it is the first request of jobs 2, 3 and 4, chosen by _flag.
 */
public static String _set_parameter_reset_polarity(byte _flag) throws Exception{
_sequenze_number = (byte) (_sequenze_number+1);
_message_size_msb = (byte) (0);
_message_size_lsb = (byte) (3);
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_set_parameter;
_bytastreamstx[(int) (6)] = _param_reset_polarity;
_bytastreamstx[(int) (7)] = (byte) (0x01);
_bytastreamstx[(int) (8)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (8),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (9));
_intflagrx = (int) (_flag);
// Unlike the programming commands, this one enables tmrRX directly, so the first check happens at
// its next 500 ms tick.
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Smallest frame: a one-byte body holding only the command, 7 bytes in all, answered under job 1.
 */
public static String _sign_on() throws Exception{
_sequenze_number = (byte) (_sequenze_number+1);
_message_size_msb = (byte) (0);
_message_size_lsb = (byte) (1);
_bytastreamstx[(int) (0)] = _message_start;
_bytastreamstx[(int) (1)] = _sequenze_number;
_bytastreamstx[(int) (2)] = _message_size_msb;
_bytastreamstx[(int) (3)] = _message_size_lsb;
_bytastreamstx[(int) (4)] = _token;
_bytastreamstx[(int) (5)] = _cmd_sign_on;
_bytastreamstx[(int) (6)] = (byte) (Double.parseDouble(_calculate_cecksum((int) (6),(byte) (1))));
_astreams.Write2(_bytastreamstx,(int) (0),(int) (7));
_intflagrx = (int) (1);
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Waits by spinning on the clock while DoEvents keeps messages moving; with 100 it returns once
 * the clock passes the start time plus 100 ms.
 */
public static String _sleep(int _sleeptimeinms) throws Exception{
long _stoptime = 0L;
_stoptime = (long) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()+_sleeptimeinms);
while (anywheresoftware.b4a.keywords.Common.DateTime.getNow()<_stoptime) {
anywheresoftware.b4a.keywords.Common.DoEvents();
 }
;
return "";
}
/**
 * One-shot delay: turns tmrRX on and itself off, so the reply is first examined about 10 ms plus
 * one tmrRX interval after a send.
 */
public static String _tmrloop_tick() throws Exception{
_tmrrx.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_tmrloop.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
// evaluates the received answer; flag_RX selects the running job, flag_loop its step
public static String _tmrrx_tick() throws Exception{
double _i = 0;
// Sign on accepts a reply with start byte, token and matching checksum; an incomplete reply fails
// the checks and is looked at again on the next tick.
if (_intflagrx==1) { 
if (_intbufferrx[(int) (0)]==_message_start) { 
if (_intbufferrx[(int) (4)]==_token) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
mostCurrent._lblstatus.setText("Status: Sign On ... ");
mostCurrent._btnchecksignature.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnsignon.setEnabled(anywheresoftware.b4a.keywords.Common.False);
{
final double step25 = 1;
final double limit25 = _message_size-1;
for (_i = 5 ; (step25 > 0 && _i <= limit25) || (step25 < 0 && _i >= limit25); _i = ((double)(0 + _i + step25))) {
// Each body byte from slot 5 up to before the checksum is appended to the label as a character.
mostCurrent._lblstatus.setText(mostCurrent._lblstatus.getText()+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr(_intbufferrx[(int) (_i)])));
 }
};
_initrx();
 }else {
mostCurrent._lblstatus.setText("Status: Sign On ... FAILED");
_initrx();
 };
 };
 };
 };
// Job 2 moves through its steps; each step calls _initrx before sending the next request, so the
// later checks in this same tick see a cleared buffer and wait.
if (_intflagrx==2) { 
// At step 0 only start byte, token and checksum are checked; the command and status bytes are not,
// unlike jobs 3 and 4.
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==0) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
mostCurrent._lblstatus.setText("Status: Reset Polarity ... OK");
_flag_loop = (int) (1);
_initrx();
_enter_progmode_isp((byte) (2));
 }else {
mostCurrent._lblstatus.setText("Status: Reset Polarity ... FAILED");
_initrx();
 };
 };
// The enter-programming-mode answer is accepted on start byte, token, command 0x10 and status 0
// alone, without a checksum test.
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _intbufferrx[(int) (5)]==_cmd_enter_progmode_isp && _intbufferrx[(int) (6)]==_status_cmd_ok && _flag_loop==1) { 
mostCurrent._lblstatus.setText("Status: Entering Prog Mode ... OK");
_flag_loop = (int) (2);
_initrx();
_read_signature_isp_byte((byte) (0));
 };
// Steps 2, 3 and 4 each take one signature byte from slot 7 after a checksum match and ask for the
// next address.
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==2) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
_signatur[(int) (0)] = (byte) (_intbufferrx[(int) (7)]);
_flag_loop = (int) (3);
_initrx();
_read_signature_isp_byte((byte) (1));
 };
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==3) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
_signatur[(int) (1)] = (byte) (_intbufferrx[(int) (7)]);
_flag_loop = (int) (4);
_initrx();
_read_signature_isp_byte((byte) (2));
 };
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==4) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
_signatur[(int) (2)] = (byte) (_intbufferrx[(int) (7)]);
// Only the third byte is compared with _signatur_3; on a mismatch nothing is shown, the buttons
// stay off and the running timeout will report failure.
if (_intbufferrx[(int) (7)]==_signatur_3) { 
_strsignatur = _bc.HexFromBytes(_signatur);
// Three bytes give six hex characters, shown in pairs; bytes 12 34 56 show as "0x12 0x34 0x56".
_strsignatur_1 = "0x"+_strsignatur.substring((int) (0),(int) (2));
_strsignatur_2 = "0x"+_strsignatur.substring((int) (2),(int) (4));
_strsignatur_3 = "0x"+_strsignatur.substring((int) (4),(int) (6));
mostCurrent._lblstatus.setText("Status: "+_strmikrocontrollertyp+" Signature... "+_strsignatur_1+" "+_strsignatur_2+" "+_strsignatur_3);
// Stopping the timeout here keeps its tick from overwriting the signature message.
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
mostCurrent._btnerasedevice.setEnabled(anywheresoftware.b4a.keywords.Common.True);
mostCurrent._btnprogramflash.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
_initrx();
 };
 };
 };
// Job 3 differs from job 2 by also requiring the set-parameter command and status 0 in the first
// reply, and by erasing instead of reading the signature.
if (_intflagrx==3) { 
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==0) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
if (_intbufferrx[(int) (5)]==_cmd_set_parameter && _intbufferrx[(int) (6)]==_status_cmd_ok) { 
mostCurrent._lblstatus.setText("Status: Reset Polarity ... OK");
_flag_loop = (int) (1);
_initrx();
_enter_progmode_isp((byte) (3));
 }else {
mostCurrent._lblstatus.setText("Status: Reset Polarity ... FAILED");
_initrx();
// A rejected reset-polarity reply ends the job by clearing it after _initrx.
_intflagrx = (int) (0);
 };
 };
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _intbufferrx[(int) (5)]==_cmd_enter_progmode_isp && _intbufferrx[(int) (6)]==_status_cmd_ok && _flag_loop==1) { 
mostCurrent._lblstatus.setText("Status: Entering Prog Mode ... OK");
_flag_loop = (int) (2);
_initrx();
// A chip-erase frame is sent while the step becomes 2, which waits for the erase reply.
_chip_erase_isp();
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==2) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
// Status 0 in slot 6 ends the job: buffer cleared, polling off, timeout stopped.
if (_intbufferrx[(int) (6)]==_status_cmd_ok) { 
mostCurrent._lblstatus.setText("Status: Chip Erase ... OK");
_initrx();
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 }else {
mostCurrent._lblstatus.setText("Status: Chip Erase ... FAILED");
 };
 };
 };
 };
// Job 4 follows job 3's first two steps, then loops over flash blocks until the whole image is
// sent.
if (_intflagrx==4) { 
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==0) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
if (_intbufferrx[(int) (5)]==_cmd_set_parameter && _intbufferrx[(int) (6)]==_status_cmd_ok) { 
mostCurrent._lblstatus.setText("Status: Reset Polarity ... OK");
_flag_loop = (int) (1);
_initrx();
_enter_progmode_isp((byte) (4));
 }else {
mostCurrent._lblstatus.setText("Status: Reset Polarity ... FAILED");
_initrx();
_intflagrx = (int) (0);
 };
 };
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _intbufferrx[(int) (5)]==_cmd_enter_progmode_isp && _intbufferrx[(int) (6)]==_status_cmd_ok && _flag_loop==1) { 
mostCurrent._lblstatus.setText("Status: Entering Prog Mode ... OK");
_flag_loop = (int) (2);
_initrx();
// The first block goes out from the counter set to 0 by the click handler.
_program_flash_isp();
 };
if (_intbufferrx[(int) (0)]==_message_start && _intbufferrx[(int) (4)]==_token && _flag_loop==2) { 
_get_message_size();
_calculate_cecksum(_message_size,(byte) (2));
if (_checksum==_intbufferrx[_message_size]) { 
// Any reply with a valid checksum stops the timeout, even one that reports failure.
_tmrtimeout.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_intbufferrx[(int) (5)]==_cmd_program_flash_isp && _intbufferrx[(int) (6)]==_status_cmd_ok) { 
mostCurrent._lblstatus.setText("Status: "+BA.NumberToString(_intprogramflashindexcounter)+" Bytes programmed");
_initrx();
// Another block follows while data remains; with 600 bytes and blocks of 256, frames start at 0,
// 256 and 512, and the last one carries 0xFF past byte 600.
if (_intprogramflashindexcounter<_intbinsize) { 
_program_flash_isp();
 };
 }else {
mostCurrent._lblstatus.setText("Status: Programm Flash ... FAILED");
_initrx();
 };
 };
 };
 };
return "";
}
/**
 * The timer repeats every 3 s and never disables itself, so the label keeps showing this until a
 * success path or a disconnect stops it.
 */
public static String _tmrtimeout_tick() throws Exception{
mostCurrent._lblstatus.setText("Status: Timeout ... FAILED");
return "";
}
}
