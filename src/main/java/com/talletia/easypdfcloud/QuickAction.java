/*
 * Builds a horizontal strip of TextViews inside a PopupWindow and shows it as a dropdown under an
 * anchor view. Each addActionItem call appends to both the item list and the strip, so a list
 * index and an on-screen position always match. One listener field is shared by every item's click
 * handler. The popup closes after every click, whether or not a listener is set.
 */
package com.talletia.easypdfcloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup that shows a row of action items, each an icon above its title, below the view it is
 * shown for. A click on an item reports it to the listener and closes the popup.
 */
public class QuickAction {

	/**
	 * Receives the clicked item's position in the popup and its action id.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	/**
	 * The popup's content view; items are appended left to right in the order they are added.
	 */
	private final LinearLayout track;
	private final PopupWindow popupWindow;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.HORIZONTAL);
		// The last argument makes the window focusable, so it takes focus while it is shown.
		popupWindow = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// The position is captured before the add, so the first item gets 0, the second 1, and so
		// on; this is the pos the listener receives.
		final int pos = actionItems.size();
		actionItems.add(action);
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.CENTER);
		item.setPadding(24, 16, 24, 16);
		// The icon goes in the top slot, which places it above the title; a null icon leaves the
		// item as text only.
		item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, not when the item was added, so a later
				// setOnActionItemClickListener also applies to items that already exist.
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				popupWindow.dismiss();
			}
		});
		track.addView(item);
	}

	/**
	 * The index follows add order; an index outside 0..size-1 throws IndexOutOfBoundsException
	 * from the list.
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/**
	 * showAsDropDown places the popup just below the anchor view.
	 */
	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
