// Stand-in for the B4A runtime's ScrollViewWrapper: a vertical scroll view whose inner panel
// takes views at absolute positions.
package anywheresoftware.b4a.objects;

import android.widget.ScrollView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class ScrollViewWrapper extends ViewWrapper<ScrollView> {
	private final PanelWrapper panel = new PanelWrapper();

	@Override
	protected ScrollView createView(BA ba) {
		ScrollView s = new ScrollView(ba.context);
		panel.object = new BALayout(ba.context);
		s.addView(panel.object);
		return s;
	}

	public PanelWrapper getPanel() {
		return panel;
	}
}
