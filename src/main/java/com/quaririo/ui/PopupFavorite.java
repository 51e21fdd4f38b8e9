package com.quaririo.ui;

import com.quaririo.db.DBManager;

/**
 * Memo editor for one favorite (extras NAME, PHONE, ID = favorites row, MEMO = current memo): the
 * memo page of PopupMemo. Saving stores the memo in the favorites row, deleting clears it; closing
 * changes nothing.
 */
public class PopupFavorite extends PopupMemo {

	@Override
	protected void saveMemo(String memo) {
		if (mId >= 0) {
			DBManager db = new DBManager(this);
			try {
				db.open();
				if (memo.length() > 0) {
					db.updateFavoritesMemo(mId, memo);
				} else {
					db.deleteFavoritesMemo(mId);
				}
			} finally {
				db.close();
			}
		}
		finish();
	}
}
