// Stand-in for the B4A runtime's CompoundButtonWrapper: the toggle button, raising
// "name_checkedchange(checked)".
package anywheresoftware.b4a.objects;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import anywheresoftware.b4a.BA;

public class CompoundButtonWrapper {
	public static class ToggleButtonWrapper extends TextViewWrapper<ToggleButton> {
		@Override
		protected ToggleButton createView(final BA ba) {
			ToggleButton t = new ToggleButton(ba.context);
			t.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					ba.raiseEvent(ToggleButtonWrapper.this, eventName + "_checkedchange", checked);
				}
			});
			return t;
		}

		@Override
		public void setText(String text) {
			object.setTextOn(text);
			object.setTextOff(text);
			super.setText(text);
		}

		public boolean getChecked() {
			return object.isChecked();
		}
	}
}
