package com.ralrovex.common;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.LinkedList;

/**
 * Queue multiple dialogs to display only one at a time; further dialogs wait
 * until the current one has been dismissed.
 */
public class DialogQueue implements DialogInterface.OnDismissListener {

	Dialog current;
	LinkedList<Dialog> pending;

	public DialogQueue() {
		reset();
	}

	/**
	 * Remove all references to dialogs.
	 */
	public void reset() {
		// Dialogs already on screen are not dismissed. The former current one still reports to
		// onDismiss when it closes.
		current = null;
		pending = new LinkedList<Dialog>();
	}

	/**
	 * Display the given dialog directly or queue it if another is currently
	 * active.
	 */
	public void showOrQueue(Dialog dialog) {
		// Waiting dialogs are shown in arrival order.
		if (current == null) {
			showDialog(dialog);
		} else {
			pending.addLast(dialog);
		}
	}

	/**
	 * Show the given dialog. If no dialog is current, it becomes the current
	 * one and its dismiss events are grabbed.
	 */
	public void showDialog(Dialog dialog) {
		// Called directly while another dialog is current, this shows the new one at once, with no
		// listener. Its dismissal does not advance the queue.
		if (current == null) {
			current = dialog;
			// Replaces any dismiss listener the caller had set on the dialog.
			dialog.setOnDismissListener(this);
		}
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// attempt to show next dialog if needed
		current = null;
		if (!pending.isEmpty()) {
			showDialog(pending.pop());
		}
	}

}
