/*
 * Extends the drag-sort controller so that removal can be blocked per row. At each touch-down it
 * finds the row under the finger in the list given to setListDataSet. It turns the superclass's
 * removal off for that gesture when removal is switched off, when the row refuses it, or when no
 * row was hit. When the gesture ends, the stored setting is put back.
 */
package jalrovo.musicFolderPlayer.framework.dragSortListView;

import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class DragSortControllerExtended extends DragSortController{

	/**
	 * Must be set before the first touch and must hold DragSortControllerExtendedItem rows at the
	 * list's positions, because onDown reads it without a null check and casts each row.
	 */
	ArrayList<?> mList;
	/**
	 * Veto for the current gesture, recomputed at every touch-down.
	 */
	private boolean mRemoveDisabled = false;
	// The removal setting; a row's veto changes only the superclass's flag, for one touch.
	private boolean mRemoveEnabled = false;

	public DragSortControllerExtended(DragSortListView dslv, int dragHandleId,
			int dragInitMode, int removeMode, int clickRemoveId,
			int flingHandleId) {
		super(dslv, dragHandleId, dragInitMode, removeMode, clickRemoveId,
				flingHandleId);
	}

	public DragSortControllerExtended(DragSortListView dslv) {
		super(dslv);
	}

	/**
	 * A position below 0 or at least the list size counts as no row hit and vetoes removal.
	 */
	@Override
	public boolean onDown(MotionEvent ev) {

		mRemoveDisabled = false;

		final int position = viewIdHitPosition(ev, 0);

		if (position >= 0 && position < mList.size()) {

			final DragSortControllerExtendedItem item = (DragSortControllerExtendedItem) mList.get(position);

			// Example: with removal switched on and the touched row's removeDisabled true, removal
			// stays off until this gesture's up or cancel.
			if (!mRemoveEnabled) {
				mRemoveDisabled = true;
			} else if (item.isRemoveDisabled()) {
				mRemoveDisabled = true;
			}

		} else {
			mRemoveDisabled = true;
		}

		if (mRemoveDisabled) {
			super.setRemoveEnabled(false);
		} else {
			super.setRemoveEnabled(true);
		}

		// The flag is set first so the superclass starts this gesture with it.
		return super.onDown(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		boolean result = false;

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// The superclass sees the gesture end too; after a veto, removal then goes back to
			// its setting.
			result = super.onTouch(v, ev);
			if (mRemoveDisabled) {
				super.setRemoveEnabled(mRemoveEnabled);
			}
			break;

		default:
			result = super.onTouch(v, ev);
			break;
		}

		return result;
	}

	/**
	 * onDown and onTouch call the superclass setter directly, so only this method changes the
	 * stored setting.
	 */
	@Override
	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
		super.setRemoveEnabled(enabled);
	}

	public void setListDataSet(ArrayList<?> list) {
		mList = list;
	}
}
