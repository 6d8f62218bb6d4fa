// Stand-in for the B4A runtime's ActivityWrapper: the activity's own BALayout, its menu, and
// LoadLayout, which reads a layout from the assets: one view a line,
// "Type Name left top width height [text]" in dips, Type being ToggleButton, Label or ScrollView.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ActivityWrapper extends PanelWrapper {
	public ActivityWrapper(BA ba, String name) {
		this.ba = ba;
		this.eventName = name;
		this.object = ba.vg;
	}

	/**
	 * This stub reads a line-based text file, whereas B4A's LoadLayout reads the binary layouts
	 * saved by its designer.
	 */
	public void LoadLayout(String layout, BA ba) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ba.context.getAssets().open(layout + ".bal"), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				String[] f = line.split(" ", 7);
				ViewWrapper<?> view;
				switch (f[0]) {
				case "ToggleButton": view = new CompoundButtonWrapper.ToggleButtonWrapper(); break;
				case "Label": view = new LabelWrapper(); break;
				case "ScrollView": view = new ScrollViewWrapper(); break;
				default: throw new IllegalArgumentException("Unknown view type: " + f[0]);
				}
				String name = f[1].toLowerCase(BA.cul);
				view.innerInitialize(ba, name);
				if (f.length > 6)
					((TextViewWrapper<?>) view).setText(f[6]);
				AddView(view.getObject(), dip(f[2]), dip(f[3]), dip(f[4]), dip(f[5]));
				ba.activity.getClass().getField("_" + name).set(ba.activity, view);
			}
		} finally {
			reader.close();
		}
	}

	private static int dip(String value) {
		int v = Integer.parseInt(value);
		return v == -1 ? -1 : Math.round(v * BALayout.getDeviceScale());
	}

	public void AddMenuItem(String title, String eventName) {
		((B4AActivity) ba.activity).addMenuItem(new B4AMenuItem(title, null, eventName, false));
	}

	public void Finish() {
		ba.activity.finish();
	}
}
