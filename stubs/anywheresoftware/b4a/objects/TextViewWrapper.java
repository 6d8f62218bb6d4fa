// Stand-in for the B4A runtime's TextViewWrapper: the text of a label, button or field.
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public abstract class TextViewWrapper<T extends TextView> extends ViewWrapper<T> {
	public void setText(String text) {
		object.setText(text);
	}

	public String getText() {
		return object.getText().toString();
	}
}
