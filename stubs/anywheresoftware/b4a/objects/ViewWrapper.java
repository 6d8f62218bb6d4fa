// Stand-in for the B4A runtime's ViewWrapper: holds one view and raises its events as
// "name_click", name being the event name given to Initialize, lower-cased.
package anywheresoftware.b4a.objects;

import android.view.View;

import anywheresoftware.b4a.BA;

public abstract class ViewWrapper<T extends View> {
	public static int lastId;
	protected T object;
	protected BA ba;
	protected String eventName;

	public void Initialize(BA ba, String eventName) {
		innerInitialize(ba, eventName.toLowerCase(BA.cul));
	}

	/** Creates the wrapped view; each wrapper makes its own kind. */
	protected abstract T createView(BA ba);

	protected void innerInitialize(final BA ba, String eventName) {
		this.ba = ba;
		this.eventName = eventName;
		object = createView(ba);
		object.setId(++lastId);
		// Only a _click sub gets a listener here; B4A's ViewWrapper also wires a _longclick sub
		// when one exists.
		if (ba.subExists(eventName + "_click"))
			object.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ba.raiseEvent(ViewWrapper.this, ViewWrapper.this.eventName + "_click");
				}
			});
	}

	public T getObject() {
		return object;
	}

	public void setEnabled(boolean enabled) {
		object.setEnabled(enabled);
	}

	public void setColor(int color) {
		object.setBackgroundColor(color);
	}
}
