package jalrovo.musicFolderPlayer.framework.dragSortListView;

import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Lets individual rows veto removal. setListDataSet must be called first, with items implementing
 * DragSortControllerExtendedItem, or onDown fails.
 */
public class DragSortControllerExtended extends DragSortController{

	ArrayList<?> mList;
	private boolean mRemoveDisabled = false;

	public DragSortControllerExtended(DragSortListView dslv, int dragHandleId,
			int dragInitMode, int removeMode, int clickRemoveId,
			int flingHandleId) {
		super(dslv, dragHandleId, dragInitMode, removeMode, clickRemoveId,
				flingHandleId);
	}

	public DragSortControllerExtended(DragSortListView dslv) {
		super(dslv);
	}

	@Override
	public boolean onDown(MotionEvent ev) {

		mRemoveDisabled = false;

		final int position = viewIdHitPosition(ev, 0);

		// A touch that hits no row (position -1) or falls outside the list also blocks removal.
		if (position >= 0 && position < mList.size()) {

			final DragSortControllerExtendedItem item = (DragSortControllerExtendedItem) mList.get(position);

			if (!isRemoveEnabled()) {
				mRemoveDisabled = true;
			} else if (item.isRemoveDisabled()) {
				mRemoveDisabled = true;
			}

		} else {
			mRemoveDisabled = true;
		}

		// Decided again on every touch down, so one row's veto does not carry over to the next
		// row.
		if (mRemoveDisabled) {
			setRemoveEnabled(false);
		} else {
			setRemoveEnabled(true);
		}

		return super.onDown(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		boolean result = false;

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

		case MotionEvent.ACTION_UP:

			// On finger up after a veto, removal is re-enabled and the superclass is skipped.
			// Otherwise execution falls through to the default case.
			if (mRemoveDisabled) {
				setRemoveEnabled(true);
				break;
			}

		default:
			result = super.onTouch(v, ev);
			break;
		}

		return result;
	}

	public void setListDataSet(ArrayList<?> list) {
		mList = list;
	}
}
