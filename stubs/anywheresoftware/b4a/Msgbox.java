// Stand-in for the B4A runtime's Msgbox: the modal dialog bookkeeping of an activity.
package anywheresoftware.b4a;

public class Msgbox {
	public static boolean isDismissing;

	/** The app shows no modal dialog, so there is none to close when an activity pauses. */
	public static void dismiss(boolean addToWaitingList) {
	}
}
