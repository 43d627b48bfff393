/*
 * Computes an outer join of two cursors as a list of LEFT, RIGHT and BOTH results, built once in
 * the constructor. The list is replayed through an iterator that moves the cursors in step with
 * it. Only the first column named in each key array is compared, read as text, and the merge
 * walk needs both cursors already sorted ascending on it. After next() returns, each cursor named
 * by the result sits on the row that result describes. The list is fixed at construction, so later
 * cursor changes are not reflected.
 */
package com.lge.jansky.msgsync.sync;

import android.database.Cursor;
import android.database.CursorJoiner.Result;

import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomCursorJoiner implements Iterable<Result> {

	private Cursor leftCur = null;
	private Cursor rightCur = null;
	private String[] leftCol = null;
	private String[] rightCol = null;
	private ArrayList<Result> alResult = null;

	public CustomCursorJoiner(Cursor lCur, String[] lCol, Cursor rCur, String[] rCol) {
		this.leftCur = lCur;
		this.leftCol = lCol;
		this.rightCur = rCur;
		this.rightCol = rCol;
		this.alResult = new ArrayList<Result>();
		makeJoinList();
	}

	/**
	 * Make outer-Join result
	 * 
	 * @return true if the join list was built
	 */
	private boolean makeJoinList() {
		try {
			// Null cursors leave the result list empty.
			if (leftCur == null || rightCur == null) {
				Logger.E("Left or Right Cursor is NULL");
				return false;
			}

			/**
			 * if either cursor count is ZERO, pass left or right cursor rows
			 * into JoinResult ArrayList
			 */
			if (leftCur.getCount() == 0) {
				rightCur.moveToFirst();
				makeListAllRowsOfCursor(rightCur, Result.RIGHT);
				return true;
			} else if (rightCur.getCount() == 0) {
				leftCur.moveToFirst();
				makeListAllRowsOfCursor(leftCur, Result.LEFT);
				return true;
			}

			/**
			 * compare each cursor to decide which is LEFT, RIGHT, BOTH and
			 * add the results into the ArrayList
			 */
			rightCur.moveToFirst();
			leftCur.moveToFirst();
			compareCursor();

			return true;
		} catch (Exception ex) {
			Logger.E("Exception Msg: " + ex.getMessage());
			Logger.E("Exception: ", ex);
			return false;
		} finally {
			// Both cursors are rewound whatever happened, because the build walk leaves them past
			// their last rows.
			if (rightCur != null)
				rightCur.moveToFirst();
			if (leftCur != null)
				leftCur.moveToFirst();
		}
	}

	/**
	 * pass all rows of Left or right Cursor into Join Result ArrayList
	 */
	private void makeListAllRowsOfCursor(Cursor cur, Result enumResult) {
		try {
			if (cur == null || cur.getCount() == 0) {
				return;
			}

			// The cursor must already be positioned; one result is added for each row from there
			// to the end.
			while (!cur.isAfterLast()) {
				alResult.add(enumResult);
				cur.moveToNext();
			}

		} catch (Exception ex) {
			Logger.E("Exception Msg: " + ex.getMessage());
			Logger.E("Exception: ", ex);
		}
	}

	/**
	 * walks both cursors ordered by the join column and adds the join result
	 * of each row into the ArrayList
	 */
	private void compareCursor() {

		try {
			String iLValue = null;
			String iRValue = null;

			int iLJoinColIndex = this.leftCur.getColumnIndex(this.leftCol[0]);
			int iRJoinColIndex = this.rightCur.getColumnIndex(this.rightCol[0]);

			// Merge walk: the smaller key advances alone and equal keys advance both, so left keys
			// 1,3 with right keys 3,4 give LEFT, BOTH, RIGHT.
			while (!leftCur.isAfterLast() && !rightCur.isAfterLast()) {

				iLValue = leftCur.getString(iLJoinColIndex);
				iRValue = rightCur.getString(iRJoinColIndex);
				int order = iLValue.compareTo(iRValue);

				if (order < 0) {
					this.alResult.add(Result.LEFT);
					leftCur.moveToNext();
				} else if (order > 0) {
					this.alResult.add(Result.RIGHT);
					rightCur.moveToNext();

				} else {
					this.alResult.add(Result.BOTH);
					leftCur.moveToNext();
					rightCur.moveToNext();
				}

			}

			// At most one cursor can still have rows here, and those rows have no partner.
			if (!leftCur.isAfterLast()) {
				makeListAllRowsOfCursor(leftCur, Result.LEFT);
			} else if (!rightCur.isAfterLast()) {
				makeListAllRowsOfCursor(rightCur, Result.RIGHT);
			}
		} catch (Exception ex) {
			Logger.E("Exception Msg: " + ex.getMessage());
			Logger.E("Exception: ", ex);
		}
	}

	public Cursor getLeftCursor() {
		return this.leftCur;
	}

	public Cursor getRightCursor() {
		return this.rightCur;
	}

	public int getLength() {
		return this.alResult.size();
	}

	/**
	 * An index outside 0 to getLength()-1 throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public Result getResultAt(int index) {
		return this.alResult.get(index);
	}

	public void printAllJoinList() {
		for (Result temp : this.alResult) {
			switch (temp) {
			case LEFT:
				Logger.I("Join Reulst: LEFT");
				break;
			case RIGHT:
				Logger.I("Join Reulst: RIGHT");
				break;
			case BOTH:
				Logger.I("Join Reulst: BOTH");
				break;
			}
		}
	}

	@Override
	public Iterator<Result> iterator() {
		return new CustomCursorJoinerIterator(this);
	}

	private class CustomCursorJoinerIterator implements Iterator<Result> {
		private CustomCursorJoiner mobjCursorJoiner = null;
		private int mnIndex;
		private int mnTotalLength = 0;
		private Result mobjTempResult = null;
		private Cursor mobjLeftCur = null;
		private Cursor mobjRightCur = null;

		public CustomCursorJoinerIterator(CustomCursorJoiner objJoiner) {
			this.mobjCursorJoiner = objJoiner;
			this.mobjLeftCur = this.mobjCursorJoiner.getLeftCursor();
			this.mobjRightCur = this.mobjCursorJoiner.getRightCursor();
			this.mnIndex = 0;
			this.mnTotalLength = this.mobjCursorJoiner.getLength();

			// Moving both cursors before their first rows lets the first next() step onto row 0.
			this.mobjLeftCur.moveToPosition(-1);
			this.mobjRightCur.moveToPosition(-1);
		}

		@Override
		public boolean hasNext() {
			return mnIndex < mnTotalLength;
		}

		@Override
		public Result next() {
			// Calling next() after hasNext() returned false fails here in getResultAt.
			mobjTempResult = this.mobjCursorJoiner.getResultAt(mnIndex);

			switch (mobjTempResult) {
			case LEFT:
				this.mobjLeftCur.moveToNext();
				break;
			case RIGHT:
				this.mobjRightCur.moveToNext();
				break;
			case BOTH:
				this.mobjLeftCur.moveToNext();
				this.mobjRightCur.moveToNext();
				break;
			}

			mnIndex++;
			return mobjTempResult;
		}

		@Override
		public void remove() {
		}
	}

}
