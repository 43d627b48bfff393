/*
 * Keeps the device call log in step with server-side call-history objects for each line, using a
 * local sync table as the middle layer. Server listings (update) and push notifications
 * (pushUpdateCallHistorySync) write serialized CallHistoryObject rows into that table with status
 * 1. sync and pushUpdate then compare those rows with call-log rows tagged by the jansky_ columns,
 * and send batches of deletes, inserts and updates to the call-log provider through
 * ContentResolver.call. purge goes the other way, listing call-log differences as PurgeObjects,
 * and deleteComplete and updateComplete record their outcome back in the table. initialize must
 * run before any other call, because every method uses mContext.
 */
package com.lge.jansky.msgsync.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.jansky.msgsync.iface.MsgFlag;
import com.lge.jansky.msgsync.objects.CallHistoryObject;
import com.lge.jansky.provider.iface.AbstractDB;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.lib.nms.msg.MsgObject;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.ArrayUtil;
import com.lge.lib.util.FileUtil;
import com.lge.lib.util.ListUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

/**
 * A process-wide singleton. It holds only the context and a worker pool, and every database helper
 * is created fresh inside each method.
 */
public class CallHistorySync {
    /**
     * Created lazily by getInstance and never reset, so terminate does not clear it.
     */
    private static CallHistorySync sCallHistorySync = null;
    private Context mContext = null;
    private ThreadPool mThreadPool = null;

    private CallHistorySync() {
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each build their own
     * instance.
     */
    public static synchronized CallHistorySync getInstance() {
        if (sCallHistorySync == null)
            sCallHistorySync = new CallHistorySync();
        return sCallHistorySync;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * a shorter-lived component. It also creates a single-thread pool named as written.
     */
    public void initialize(Context context) {
        Logger.V("initialize");
        mContext = context.getApplicationContext();
        mThreadPool = ThreadPool.create("Call Histroy Sync", 1);
    }

    /**
     * Destroys the pool if initialize ever ran. mContext and the singleton stay set.
     */
    public void terminate() {
        Logger.V("terminate");

        if (mThreadPool != null) {
            mThreadPool.destroy();
        }
    }

    /**
     * Records a batch of server call-history objects for one line in the sync table inside one
     * transaction. Objects already marked deleted and USSD entries are skipped. Objects already
     * inserted get only their flags refreshed. All other objects are serialized and added with
     * status 1, so a later sync or pushUpdate can copy them into the call log.
     */
    public void update(MyLinesDB2.MyLine line, ArrayList<MsgObject> callHistories) {

        if (line == null) {
            Logger.E("line is NULL");
            return;
        }

        CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
        boolean result = false;
        db.beginTransaction();
        try {

            for (MsgObject msgObj : callHistories) {

                // The object id is the last path segment with "%3a" turned back into ":". For
                // example, ".../abc%3a1" gives "abc:1". This is the same key that the push, purge
                // and completion methods derive, so all of them address the same row.
                String objectId = FileUtil.getLastPathSegment(msgObj.mPath);
                objectId = objectId.replace("%3a", ":");
                // The flag list is folded into a single int, which is what gets stored and later
                // compared against jansky_object_flags in the call log.
                int flags = MsgFlag.getSumOfCode(msgObj.mFlags);
                long lineId = line.getId();

                // status 2: deleted
                if (db.getStatus(objectId) == 2) {
                    Logger.W("[%s] was deleted and skip it", objectId);
                    continue;
                }

                // The USSD check reads the TO attribute. See isUSSD for the exact prefixes it
                // matches.
                String recipient = msgObj.mAttributes.get("TO");
                if (isUSSD(recipient)) {
					Logger.W("[%s] skip USSD", recipient);
                    continue;
                }

                // status 1: inserted
				if (db.getStatus(objectId) == 1) {
                    db.setFlags(objectId, flags);
                    continue;
                }

                // This object is what the call log provider eventually receives, so it carries
                // both the call fields and the sync keys: object id, flags and line id.
                CallHistoryObject callObject = new CallHistoryObject();

                callObject.mDate = msgObj.mAttributes.get("DATE");
                callObject.mMessageContext = msgObj.mAttributes.get("MESSAGE-CONTEXT");
                callObject.mFrom = msgObj.mAttributes.get("FROM");
                callObject.mTo = msgObj.mAttributes.get("TO");
                callObject.mDirection = msgObj.mAttributes.get("DIRECTION");
                callObject.mCallDuration = msgObj.mAttributes.get("CALL-DURATION");
                callObject.mCallTimestamp = msgObj.mAttributes.get("CALL-TIMESTAMP");
                callObject.mParticipatingDevice = msgObj.mAttributes.get("PARTICIPATING-DEVICE");
                // A missing or empty CALL-TYPE attribute defaults to "Audio".
                // pushUpdateCallHistorySync applies the same default.
                callObject.mCallType = TextUtils.isEmpty(msgObj.mAttributes.get("CALL-TYPE")) ? "Audio" : msgObj.mAttributes.get("CALL-TYPE");
                callObject.mFlags = flags;

                callObject.mObjectId = objectId;
                callObject.mObjectFlags = flags;
                callObject.mLineId = lineId;

                CallHistorySyncDB2.CallHistory callHistory = new CallHistorySyncDB2.CallHistory();

                callHistory.mId = -1;
                callHistory.mObjectId = objectId;
                // The whole object is stored as a byte blob in call_object. sync, pushUpdate and
                // deletePushMessage turn it back into an object with ArrayUtil.toObject.
                callHistory.mCallObject = ArrayUtil.toByteArray(callObject);
                callHistory.mPath = msgObj.mPath;
                callHistory.mParentFolder = msgObj.mParentFolder;
                callHistory.mResourceUrl = msgObj.mResourceURL;
                callHistory.mFlagUrl = msgObj.mFlagURL;
                callHistory.mFlags = flags;

                // Status 1 marks the row as current. That is what the status=? selections in
                // purge, sync and pushUpdate select on.
                callHistory.mStatus = 1;
                callHistory.mLineId = lineId;

                Logger.D("insert or replace call history (%s)/call-type[%s]",
                        callHistory.mObjectId, callObject.mCallType);
                db.addCallHistory(callHistory);

            }

            // Reached only if every object was handled. If an exception escapes the loop, the
            // finally block passes false instead.
            result = true;
        } finally {
            // Runs on every path, including exceptions, so a transaction that was begun is always
            // ended. It receives whether the loop completed.
            db.endTransaction(result);
        }
    }

    /**
     * The push counterpart of update, for a single changed object. Fields come from the
     * notification's message, and path and flag URL are stored as null. Every early return sets
     * result to true first, so the transaction ends with true even when nothing was written. The
     * caller supplies a non-null line.
     */
    public void pushUpdateCallHistorySync(MyLinesDB2.MyLine line, PushNotification.ChangedObject changedObject) {

        Logger.D("pushUpdateCallHistorySync");

        CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
        boolean result = false;
        db.beginTransaction();
        try {
            // The key is taken from the resource URL here, not from a path, but it is decoded the
            // same way as in update.
            String objectId = FileUtil.getLastPathSegment(changedObject.mResourceURL);
            objectId = objectId.replace("%3a", ":");
            int flags = MsgFlag.getSumOfCode(changedObject.mFlags);
            final long lineId = line.getId();

            String recipient = changedObject.mMessage.mRecipients;
            if (isUSSD(recipient)) {
                // In this method the USSD check comes before the status checks. The result is the
                // same as in update, because each check only skips the object.
                result = true;
                return;
            }

            if (db.getStatus(objectId) == 2) {
                result = true;
                return;
            }

            if (db.getStatus(objectId) == 1) {
                db.setFlags(objectId, flags);
                result = true;
                return;
            }

            CallHistoryObject callObject = new CallHistoryObject();

            // Both the date and the timestamp are filled from the call timestamp, and the message
            // context is left null.
            callObject.mDate = changedObject.mMessage.mCallTimeStamp;
            callObject.mMessageContext = null;
            callObject.mFrom = changedObject.mMessage.mSender;
            callObject.mTo = changedObject.mMessage.mRecipients;
            callObject.mDirection = changedObject.mMessage.mDirection;
            callObject.mCallDuration = changedObject.mMessage.mCallDuration;
            callObject.mCallTimestamp = changedObject.mMessage.mCallTimeStamp;
            callObject.mParticipatingDevice = changedObject.mMessage.mParticipatingDevice;
            callObject.mCallType = TextUtils.isEmpty(changedObject.mMessage.mCallType) ? "Audio" : changedObject.mMessage.mCallType;
            callObject.mFlags = flags;

            callObject.mObjectId = objectId;
            callObject.mObjectFlags = flags;
            callObject.mLineId = lineId;

            CallHistorySyncDB2.CallHistory callHistory = new CallHistorySyncDB2.CallHistory();

            callHistory.mId = -1;
            callHistory.mObjectId = objectId;
            callHistory.mCallObject = ArrayUtil.toByteArray(callObject);
            // Because flag_url stays null, purge builds the flag URL for this row as resource_url
            // + "/flags".
            callHistory.mPath = null;
            callHistory.mParentFolder = changedObject.mParentFolder;
            callHistory.mResourceUrl = changedObject.mResourceURL;
            callHistory.mFlagUrl = null;
            callHistory.mFlags = flags;

            callHistory.mStatus = 1;
            callHistory.mLineId = lineId;

            Logger.D("insert or replace call history (%s)/call-type[%s]",
                    callHistory.mObjectId, callObject.mCallType);
            db.addCallHistory(callHistory);

            result = true;
        } finally {
            db.endTransaction(result);
        }
    }

    /**
     * Lists the differences between the call log and the sync table for every line, so they can be
     * sent upstream. For each status-1 sync row it scans the call-log cursor for the same object
     * and line. If the flags differ it emits purge_update. If no call-log row matches it emits
     * purge_delete. The scan is nested, so cost grows with the product of the two row counts.
     */
    public ArrayList<PurgeObject> purge() {

        Logger.D("purge");

        // Rows with line id -1 carry an object id but belong to no line, so they are left out of
        // the comparison.
        final String SELECTION_L = "jansky_object_id IS NOT NULL AND jansky_line_id!=-1";
        final String[] COLUMNS_L = {"jansky_object_id"};

        final Cursor cursorL = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, SELECTION_L, null, null);
        Logger.D("=========" +cursorL.getCount());

        final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);

        String SELECTION_R = "status=?";
        String[] ARGUMENT_R = {Integer.toString(1)};

        // Only rows with status 1 are checked. Rows already marked deleted (status 2) never
        // produce purge entries.
        final Cursor cursorR = db.query(null, SELECTION_R, ARGUMENT_R);
        final String[] COLUMNS_R = {"object_id"};
        Logger.D("=========" +cursorR.getCount());

        ArrayList<PurgeObject> purgeList = new ArrayList<PurgeObject>();

        // purge start
        for (cursorR.moveToFirst(); !cursorR.isAfterLast(); cursorR.moveToNext()) {

            final String objectIdR = CallHistorySyncDB2.getString(cursorR, "object_id");
            final long lineIdR = CallHistorySyncDB2.getLong(cursorR, "line_id");
            String flagUrl = CallHistorySyncDB2.getString(cursorR, "flag_url");

            // Rows written from a push have no stored flag URL. It is derived as the resource URL
            // plus "/flags", which is the form that updateComplete later strips back off.
            if (flagUrl == null) {
                final String resourceUrl = CallHistorySyncDB2.getString(cursorR, "resource_url");
                flagUrl = resourceUrl + "/flags";
            }

            boolean found = false;
            for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {

                final String objectIdL = AbstractDB.getString(cursorL, "jansky_object_id");
                final long lineIdL = AbstractDB.getLong(cursorL, "jansky_line_id");
                // A match needs both the same object id and the same line id, because the call-log
                // cursor spans all lines.
                if (objectIdR.equals(objectIdL) && lineIdL == lineIdR) {
                    found = true;
                    final int flagsL = AbstractDB.getInt(cursorL, "jansky_object_flags");
                    final int flagsR = CallHistorySyncDB2.getInt(cursorR, "flags");
                    // compare with call db
                    if (flagsL != flagsR) {
                        PurgeObject pObject = new PurgeObject();
                        pObject.mLineId = Long.toString(lineIdL);
                        pObject.mOpreation = "purge_update";
                        pObject.mObjectId = objectIdR;
                        pObject.mFlagUrl = flagUrl;
                        // The flags are sent as a difference. For example, call-log flags 3 and
                        // stored flags 1 give 2.
                        pObject.mFlags = flagsL - flagsR;
                        purgeList.add(pObject);

                        Logger.D("Update [%s] in call DB", objectIdR);
                    }
                    break;
                }
            }

            // The object is current in the sync table but absent from the call log. It is reported
            // for deletion along with its resource URL, and the table status is not changed here.
            if (!found) {
                PurgeObject pObject = new PurgeObject();
                Logger.D("Mark status of obejct to deleted[%s]", objectIdR);

                final String resourceUrl = CallHistorySyncDB2.getString(cursorR, "resource_url");

                pObject.mLineId = Long.toString(lineIdR);
                pObject.mOpreation = "purge_delete";
                pObject.mObjectId = objectIdR;
                pObject.mResourceUrl = resourceUrl;
                purgeList.add(pObject);

            }
        }

        cursorL.close();
        cursorR.close();

        return purgeList;
    }

    /**
     * Reconciles one line's call log against the sync table. If the table holds no rows for the
     * line at all, every tagged call-log entry for the line is deleted. Otherwise the two sides
     * are joined by object id and sorted into delete, insert and update lists. These are then
     * applied in that order. Any exception is logged and swallowed, and all cursors are closed in
     * finally.
     */
    public void sync(MyLinesDB2.MyLine line) {

        if (line == null) {
            Logger.E("line is NULL");
            return;
        }

        Cursor cursorL = null;
        Cursor cursorR = null;
        Cursor cursorCheckEmpty = null;

        try {

            // Voicemail entries, which have a payload URL, are excluded, so this method never
            // deletes or updates them.
            final String SELECTION_L = "jansky_object_id IS NOT NULL AND jansky_vvm_payload_url IS NULL AND jansky_line_id=?";
            final String[] ARGUMENT_L = {Long.toString(line.getId())};

            // The call-log side is sorted ascending by object id. Android's CursorJoiner requires
            // both inputs to be ordered ascending on the join columns.
            cursorL = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, SELECTION_L, ARGUMENT_L,  "jansky_object_id ASC");
            final String[] COLUMNS_L = {"jansky_object_id"};

            if (cursorL == null) {
                Logger.E("cursorL is null");
                return;
            }

            final ArrayList<CallHistoryObject> deleteList = new ArrayList<CallHistoryObject>();

            final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);

            final String SELECTION_CHECK_EMPTY = "line_id=?";
            final String[] ARGUMENT_CHECK_EMPTY = {Long.toString(line.getId())};

            // This emptiness check uses line_id only, with no status filter. A line whose rows are
            // all marked deleted therefore does not count as empty.
            cursorCheckEmpty = db.query(null, SELECTION_CHECK_EMPTY, ARGUMENT_CHECK_EMPTY);
            // A null cursor skips this branch and falls through to the normal join.
            if (cursorCheckEmpty != null && cursorCheckEmpty.getCount() == 0) {
                Logger.D("delete all message line(%s)", line.getMsisdn());

                for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {

                    final String callDbObjectId = AbstractDB.getString(cursorL, "jansky_object_id");

                    CallHistoryObject callObject = new CallHistoryObject();
                    callObject.mObjectId = callDbObjectId;
                    callObject.mObjectFlags = AbstractDB.getInt(cursorL, "jansky_object_flags");
                    callObject.mLineId = AbstractDB.getLong(cursorL, "jansky_line_id");

                    Logger.W("Delete all[%s] that only exists in call DB",callDbObjectId);

                    deleteList.add(callObject);
                }

                int size = deleteList.size();

                if (size > 0) {
                    this.deleteCallHistories(deleteList);
                }

                return;

            }

            // Only current (status 1) rows for this line take part in the join. Deleted rows
            // therefore look absent, and their call-log copies land in the LEFT case.
            final String SELECTION_R = "status=? AND line_id=?";
            final String[] ARGUMENT_R = {Integer.toString(1), Long.toString(line.getId())};

            cursorR = db.query(null, SELECTION_R, ARGUMENT_R);
            final String[] COLUMNS_R = {"object_id"};

            if (cursorR == null) {
                Logger.E("cursorR is null");
                return;
            }

            // The join columns are jansky_object_id on the call-log side and object_id on the
            // table side.
            final CustomCursorJoiner joiner = new CustomCursorJoiner(cursorL, COLUMNS_L, cursorR, COLUMNS_R);
            final ArrayList<CallHistoryObject> insertList = new ArrayList<CallHistoryObject>();
            final ArrayList<CallHistoryObject> updateList = new ArrayList<CallHistoryObject>();

            // sync start
            for (final CursorJoiner.Result joinerResult: joiner) {

                switch(joinerResult) {

                    // The entry is in the call log but not current in the table. Entries dated
                    // within the last week are deleted, and older ones are left alone.
                    case LEFT:

                        final String objectId = AbstractDB.getString(cursorL, "jansky_object_id");

                        final long date = AbstractDB.getLong(cursorL, "date");
                        final long currentMillis = System.currentTimeMillis();
                        // The cutoff is now minus 604,800,000 ms. The product fits in an int, so
                        // it does not overflow.
                        final long diffMillis = currentMillis - (7 * 24 * 60 * 60 * 1000); // one week

                        // For example, an entry dated three days ago is newer than the cutoff and
                        // is deleted, while one dated ten days ago is kept.
                        if (diffMillis < date) {

                            CallHistoryObject callObject = new CallHistoryObject();
                            callObject.mObjectId = objectId;
                            callObject.mObjectFlags = AbstractDB.getInt(cursorL, "jansky_object_flags");
                            callObject.mLineId = AbstractDB.getLong(cursorL, "jansky_line_id");

                            Logger.W("Abnormal: Delete [%s] that only exists in call DB",objectId);

                            deleteList.add(callObject);

                            continue;
                        }

                        break;

                    // The object is current in the table but missing from the call log, so the
                    // deserialized object is queued for insert.
                    case RIGHT:

                        final byte[] blob = CallHistorySyncDB2.getBlob(cursorR, "call_object");

                        final CallHistoryObject callObject = blob != null ? (CallHistoryObject)ArrayUtil.toObject(blob) : null;

                        Logger.D("Insert [%s] into call DB [%s]", callObject.mObjectId, callObject.mLineId);

                        insertList.add(callObject);

                        break;

                    // Both sides hold the object. It is queued for update only when the call-log
                    // flags differ from the stored flags, and it is sent with the stored flags.
                    case BOTH:

                        final byte[] blob1 = CallHistorySyncDB2.getBlob(cursorR, "call_object");

                        final CallHistoryObject callObject1 = blob1 != null ? (CallHistoryObject)ArrayUtil.toObject(blob1) : null;
                        final String objectId1 = callObject1 != null ? callObject1.mObjectId : null;

                        final int flagsL = AbstractDB.getInt(cursorL, "jansky_object_flags");
                        final int flagsR = CallHistorySyncDB2.getInt(cursorR, "flags");

                        // compare with call db
                        if (flagsL != flagsR) {
                            Logger.D("Update [%s] in call DB",objectId1);
                            callObject1.mFlags = flagsR;
                            updateList.add(callObject1);
                        }

                        break;

                }
            }

            // Deletes go first, then inserts, then updates. Each list becomes one provider call.
            if (deleteList.size() > 0) {
                this.deleteCallHistories(deleteList);
            }

            if (insertList.size() > 0) {
                this.insertCallHistories(insertList);
            }

            if (updateList.size() > 0) {
                this.updateCallHistories(updateList);
            }

        }
        catch (Exception e) {
            Logger.E("error return");

        } finally {
            // Each cursor may still be null if an early return or an exception came before its
            // query, hence the null checks.
            if (cursorCheckEmpty != null && !cursorCheckEmpty.isClosed()) {
                cursorCheckEmpty.close();
            }
            if (cursorL != null && !cursorL.isClosed()) {
                cursorL.close();
            }
            if (cursorR != null && !cursorR.isClosed()) {
                cursorR.close();
            }
        }

    }

    /**
     * Handles one push event. A deleted object removes the matching call-log entry for the active
     * line. A changed object is first recorded in the sync table. If the line allows
     * notifications, that single object's call-log row and sync row are then compared, and the
     * result is inserted into or updated in the call log.
     */
    public void pushUpdate(final PushNotification pushMessage) {

        String msisdn = null;
        // A deleted object takes precedence. The changed branch runs only when no deleted object
        // is present.
        if (pushMessage.mNmsEventList.mNmsEvent.mDeletedObject != null) {
            Logger.D("push_update mDeletedObject");

            msisdn = getMsisdnFromURL(pushMessage.mNmsEventList.mNmsEvent.mDeletedObject.mResourceURL);

            if (msisdn == null) {
                Logger.E("Msisdn is NULL");
                return;
            }

            // The line is found from the number embedded in the resource URL. A missing active
            // line ends the handling silently.
            final MyLinesDB2.MyLine line = new MyLinesDB2(mContext).getActiveMyLine(msisdn);

            String objectId = FileUtil.getLastPathSegment(pushMessage.mNmsEventList.mNmsEvent.mDeletedObject.mResourceURL);
            objectId = objectId.replace("%3a", ":");

            if (line == null || objectId == null) {
                return;
            }

            deletePushMessage(line, objectId);

        } else if (pushMessage.mNmsEventList.mNmsEvent.mChangedObject != null) {

            // This looks up the same kind of line as the delete branch, but logs when it is
            // missing.
            msisdn = getMsisdnFromURL(pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mResourceURL);

            if (msisdn == null) {
                Logger.E("Msisdn is NULL");
                return;
            }

            final MyLinesDB2.MyLine line = new MyLinesDB2(mContext).getActiveMyLine(msisdn);

            if (line == null) {
                Logger.E("line is NULL");
                return;
            }

            String objectId = FileUtil.getLastPathSegment(pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mResourceURL);
            objectId = objectId.replace("%3a", ":");

            // The sync table is written before the notification check. The table is therefore
            // updated even for lines whose push is disabled.
            pushUpdateCallHistorySync(line, pushMessage.mNmsEventList.mNmsEvent.mChangedObject);

            Logger.D("push_update (line=%d), (objectID=%s)", line.getId(), objectId);

            // With notifications disabled, nothing further is written to the call log. The object
            // will instead reach it through a later sync.
            if (!line.isNotificationAllowed()) {
                Logger.E("push is disabled (line=%d)", line.getId());
				
                return;
            }
			
			
            // The call-log and table rows are both narrowed to this line and object, so each
            // cursor holds at most the rows for one id.
            String SELECTION_L = "jansky_line_id=? AND jansky_object_id=?";
            String[] ARGUMENT_L = {Long.toString(line.getId()), objectId};
            
            Cursor cursorL = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, SELECTION_L, ARGUMENT_L, null);
            Logger.D("=========" + cursorL.getCount());

            final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
            
            final String SELECTION_R = "status=? AND line_id=? AND object_id=?";
            final String[] ARGUMENT_R = {Integer.toString(1), Long.toString(line.getId()), objectId};
			
            final Cursor cursorR = db.query(null, SELECTION_R, ARGUMENT_R);
            Logger.D("=========" + cursorR.getCount());
            
            // The blob is read from the table cursor. When no row is found, callObject stays null
            // and the method returns below.
            final byte[] blob =CallHistorySyncDB2.getBlob(cursorR, "call_object");
            
            CallHistoryObject callObject = blob != null ? (CallHistoryObject)ArrayUtil.toObject(blob) : null;
            String callObjectId = callObject != null ? callObject.mObjectId : null;
            
            // The only exit after the cursors are opened besides the normal end, so it closes them
            // itself.
            if (callObjectId == null) {
				Logger.E("error return");
                cursorL.close();
                cursorR.close();
                return;
            }
          
            final ArrayList<CallHistoryObject> deleteList = new ArrayList<CallHistoryObject>();
            final ArrayList<CallHistoryObject> updateList = new ArrayList<CallHistoryObject>();
            final ArrayList<CallHistoryObject> insertList = new ArrayList<CallHistoryObject>();

            // Call log has the row and the table has it: flags are compared. Call log only: the
            // case is just logged. Table only: the object is inserted, which is the usual outcome
            // right after pushUpdateCallHistorySync stores a new object.
            if (cursorL.getCount() > 0) {
                if (cursorR.getCount() > 0) {
                    if (pushMessage.mNmsEventList.mNmsEvent.mDeletedObject != null) {
                        if (objectId.equalsIgnoreCase(callObjectId)) {
                            db.setStatus(callObjectId, 2);
                            deleteList.add(callObject);
                        }
                    } else if (pushMessage.mNmsEventList.mNmsEvent.mChangedObject != null) {
                    	if (objectId.equalsIgnoreCase(callObjectId)) {
                            final int flagsL = AbstractDB.getInt(cursorL, "jansky_object_flags");
                            final int flagsR = CallHistorySyncDB2.getInt(cursorR, "flags");

	                        // compare with call db
	                        if (flagsL != flagsR) {
								Logger.D("Update [%s] in call DB", callObjectId);
                                
                                // The stored flags are written into the object before the update,
                                // so the call log takes the server's flags.
                                callObject.mFlags = flagsR;
	                            updateList.add(callObject);
	                        }
						}

                    }

                } else {

                    Logger.W("Abnormal: Delete that only exists in call DB");
                }
            } else {
                // The table cursor selects status 1 only, so an object already marked deleted is
                // never inserted here.
                if (cursorR.getCount() > 0) {
                    Logger.D("New : [%s] into call DB", callObjectId);
                    insertList.add(callObject);
                }
            }
				
            // Applied in the same order as in sync.
            if (deleteList.size() > 0) {
                this.deleteCallHistories(deleteList);
            }

            if (insertList.size() > 0) {
                this.insertCallHistories(insertList);
            }

            if (updateList.size() > 0) {
                this.updateCallHistories(updateList);
            }
            
            cursorL.close();
            cursorR.close();
            
        } else {
            Logger.E("error return");
        }


    }

 
    /**
     * Called after a server delete has finished. It marks the row as deleted (status 2), so later
     * update and push calls skip this object and sync and purge no longer select it.
     */
    public void deleteComplete(String deleteUrl) {

        if (TextUtils.isEmpty(deleteUrl)) {
            return;
        }

        String objectId = FileUtil.getLastPathSegment(deleteUrl);

        if (TextUtils.isEmpty(objectId)) {
            return;
        }

        objectId = objectId.replace("%3a", ":");
        Logger.D("%s", objectId);

        final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
        // Only the status changes. The row stays in the table, which keeps its deleted mark in
        // place for later listings.
        db.setStatus(objectId, 2);
    }

    /**
     * Called after a flag change has been sent. It stores the new flags so that purge and sync
     * stop reporting the difference.
     */
    public void updateComplete(String flag_url, int flags) {
        if (TextUtils.isEmpty(flag_url)) {
            return;
        }

        // Every "/flags" in the URL is removed before the last segment is taken. For example,
        // ".../abc%3a1/flags" gives "abc%3a1", which is decoded to "abc:1".
        String resourceUrl = flag_url.replace("/flags", "");
        String objectId = FileUtil.getLastPathSegment(resourceUrl);

        if (TextUtils.isEmpty(objectId)) {
            return;
        }

        objectId = objectId.replace("%3a", ":");

        Logger.D("%s %d", objectId, flags);
        final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
        db.setFlags(objectId, flags);
    }

    /**
     * Deletes the call-log entry for a server-deleted object. It looks up the row by object and
     * line regardless of status, and checks that the decoded object's id matches. The sync row is
     * marked deleted (status 2), so the next sync does not insert the call again.
     */
    private void deletePushMessage(MyLinesDB2.MyLine line, String objectId) {
    	
    	final ArrayList<CallHistoryObject> deleteList = new ArrayList<CallHistoryObject>();
    	
        final CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
        
        Logger.D("deletePushMessage lineID=%d, objectID=%s", line.getId(), objectId);
        db.setStatus(objectId, 2);
        
        String SELECTION = "object_id=? AND line_id=?";
        String[] ARGUMENT = {objectId, Long.toString(line.getId())};
        
        // There is no status filter here, so a row already marked deleted still leads to the
        // call-log delete.
        Cursor cursor = db.query(null, SELECTION, ARGUMENT);
        Logger.D("=========" + cursor.getCount());
        
        if (cursor.getCount() > 0) {
        	
        	byte[] blob =CallHistorySyncDB2.getBlob(cursor, "call_object");
        	CallHistoryObject calllObject  = blob != null ? (CallHistoryObject)ArrayUtil.toObject(blob) : null;
        	
        	// The comparison is case-sensitive here, while pushUpdate uses equalsIgnoreCase.
        	if (objectId.equals(calllObject.mObjectId)) {
            	deleteList.add(calllObject);
            }
        }	
        
        if (deleteList.size() > 0) {
            this.deleteCallHistories(deleteList);
        }
        
        cursor.close();
    }

    /**
     * The whole list is sent as one Serializable Bundle entry under CALL_HISTORY_LIST, using the
     * provider method DELETE_CALL_HISTORIES. The insert and update helpers below differ only in
     * the method name.
     */
    private void deleteCallHistories(ArrayList<CallHistoryObject> callHistories) {
        if (ListUtil.size(callHistories) <= 0)
            return;

        Bundle data = new Bundle();
        // The Bundle key and method names must match what the call-log provider reads.
        data.putSerializable("CALL_HISTORY_LIST", callHistories);
        mContext.getContentResolver().call(CallLog.Calls.CONTENT_URI, "DELETE_CALL_HISTORIES", null, data);

        Logger.D("deleteCallHistories (size=%d)", ListUtil.size(callHistories));
    }

    private void insertCallHistories(ArrayList<CallHistoryObject> callHistories) {
        if (ListUtil.size(callHistories) <= 0)
            return;

        Bundle data = new Bundle();
        data.putSerializable("CALL_HISTORY_LIST", callHistories);
        mContext.getContentResolver().call(CallLog.Calls.CONTENT_URI, "INSERT_CALL_HISTORIES", null, data);

        Logger.D("insertCallHistories (size=%d)", ListUtil.size(callHistories));
    }

    private void updateCallHistories(ArrayList<CallHistoryObject> callHistories) {
        if (ListUtil.size(callHistories) <= 0)
            return;

        Bundle data = new Bundle();
        data.putSerializable("CALL_HISTORY_LIST", callHistories);
        mContext.getContentResolver().call(CallLog.Calls.CONTENT_URI, "UPDATE_CALL_HISTORIES", null, data);

        Logger.D("updateCallHistories (size=%d)", ListUtil.size(callHistories));
    }

    /**
     * Returns true when the part after the first "p:" starts with the lowercase percent-encoded
     * "%23" or "%2a". For example, "sip:%2a123" splits into "si" and "%2a123", which is a match. A
     * null recipient, one with no "p:", or uppercase "%2A" returns false.
     */
    private boolean isUSSD(final String recipient) {
        boolean isUSSD = false;

        if (recipient == null) {
            return isUSSD;
        }

        // The input is split on every "p:", but only the piece right after the first one is
        // examined.
        String [] array = recipient.split("p:");
        if (array.length < 2) {
            return isUSSD;
        }
		if ((array[1].startsWith("%23") || array[1].startsWith("%2a"))) {
        	Logger.D("isUSSD (%s)", array[1]);
        	isUSSD = true;

        }

        return isUSSD;

    }

    /**
     * Compares the device's own id with the id inside a participating-device string, using the
     * first 14 characters after "imei:" once the first "-" is removed. If the TelephonyManager or
     * either id is missing, or either id is shorter than 14 characters, it returns false.
     */
    private boolean isSameDevice(String participatingDevice) {

        TelephonyManager tm =(TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String deviceId = (tm != null) ? tm.getDeviceId() : null;

        if (deviceId == null || participatingDevice == null ) {
            return false;
        }

        // For example, "urn:x:imei:12345678-901234-5" gives "12345678-901234-5" after "imei:".
        final String[] tempStr1 = participatingDevice.split("imei:");
        if (tempStr1.length < 2) {
            return false;
        }
        // Only the first hyphen is removed. That turns "12345678-901234-5" into
        // "12345678901234-5", whose first 14 characters are "12345678901234".
        final String tempStr2 = tempStr1[1].replaceFirst("-", "");
        if (tempStr2.length() < 14 || deviceId.length() < 14) {
            return false;
        }
		// Both sides are cut to 14 characters, so any digits after the fourteenth are ignored in
		// the comparison.
		final String _participatingDevice = tempStr2.substring(0, 14);
		final String _deviceId = deviceId.substring(0, 14);
		Logger.D("participatingDevice (=%s)", _participatingDevice);
        Logger.D("deviceId (=%s)", _deviceId);

        if (_deviceId.equals(_participatingDevice) ){
			
            return true;
        }

        return false;

    }

    /**
     * Pulls out the number that follows "tel%3a%2b" and runs up to the next "/". For example,
     * ".../tel%3a%2b123/objects/x" gives "123". An empty URL, or one without that marker, returns
     * null.
     */
    private String getMsisdnFromURL(String resourceURL) {
        String msisdn = null;
        if (!TextUtils.isEmpty(resourceURL)) {
            // The marker is matched in lowercase only. An uppercase-encoded URL yields null, and
            // pushUpdate then stops with an error log.
            final String[] tempStr1 = resourceURL.split("tel%3a%2b");
            if (tempStr1.length > 1) {
                msisdn = tempStr1[1].split("/")[0];
            }
        }

        return msisdn;
    }
}
