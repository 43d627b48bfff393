/*
 * Keeps the device RCS message store in step with a server message store, with a sync table
 * (RcsMessageSyncDB2) as the middle copy. Server listings (update) and push notifications
 * (pushUpdateRcsMessageSync) are first saved as sync rows keyed by object id, each holding flags,
 * a status (1 for rows in play, 2 for rows treated as deleted) and a serialized RcsMessageObject.
 * sync, pushUpdate and objectUpdate then compare those rows with message provider rows linked by
 * sync_id, and insert, update or delete messages, creating chat threads, persons and members on
 * the way. purge and checkDelete run the other way: they build flag and delete operations for the
 * caller, or remove local rows whose sync rows are gone. initialize must run before anything else,
 * because every method uses the context it stores.
 */
package com.lge.jansky.msgsync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.jansky.msgsync.iface.MsgFlag;
import com.lge.jansky.msgsync.objects.ChatMember;
import com.lge.jansky.msgsync.objects.ChatMemberContent;
import com.lge.jansky.msgsync.objects.ChatMessageContent;
import com.lge.jansky.msgsync.objects.Person;
import com.lge.jansky.msgsync.objects.PersonContent;
import com.lge.jansky.msgsync.objects.RcsE164Number;
import com.lge.jansky.msgsync.objects.RcsMessageObject;
import com.lge.jansky.provider.iface.AbstractDB;
import com.lge.jansky.provider.iface.DeletedMessageDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RcsMessageSyncDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.ArrayUtil;
import com.lge.lib.util.DateTimeUtil;
import com.lge.lib.util.FileUtil;
import com.lge.lib.util.ListUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process-wide instance; all state is the context and worker pool set by initialize, and every
 * database helper is created fresh per call.
 */
public class RcsMessageSync {
    /**
     * Codes written to the message_type and file_type columns. getMessageType maps a MIME content
     * type to one of them, and updateRcsContent writes TYPE_TEXT directly.
     */
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_CALENDAR = 9;
    public static final int TYPE_CONTACT = 6;
    public static final int TYPE_FILELINK = 7;
    public static final int TYPE_GEOLOCATION = 8;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_LOCATION = 5;
    public static final int TYPE_NONE = -99;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_VIDEO = 3;
    /**
     * Created lazily by getInstance; no other code in this class assigns it.
     */
    private static RcsMessageSync sRcsMessageSync = null;
    /**
     * Device message provider. Its rows carry sync_id (the server object id), sync_flag (the flag
     * sum as decimal text) and line_address, and these columns tie each row to a sync table row.
     */
    private static final Uri MESSAGE_CONTENT_URI = Uri.parse("content://com.lge.ims.rcsim.database.provider.message");
    /**
     * File attachment rows, keyed by message_id. A message with several payloads uses the ids
     * "<messageId>_<n>".
     */
    private static final Uri MESSAGE_FILE_INFO = Uri.parse("content://com.lge.ims.rcsim.database.provider.message/file_info");
    /**
     * Person lookup that takes the number as its only selection argument, with no selection
     * string.
     */
    private static final Uri GET_PERSON_BY_ANY_NUMBER_URI = Uri.parse("content://com.lge.ims.rcsim.database.provider.person/searchAnyNumber");
    private static final Uri CHAT_MEMBER_CONTENT_URI = Uri.parse("content://com.lge.ims.rcsim.database.provider.member");
    private static final Uri PERSON_CONTENT_URI = Uri.parse("content://com.lge.ims.rcsim.database.provider.person");
    /**
     * The SMS and MMS providers are only queried, to spot messages on the primary line that
     * already exist there.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    /**
     * Every delete in this class goes through this conversations URI, not through
     * MESSAGE_CONTENT_URI.
     */
    private static final Uri DELETE_MESSAGE_URI = Uri.parse("content://mms-sms-rcs/rcs-conversations");
    /**
     * Target package for the NOTI_MSTORE broadcasts that announce newly inserted incoming
     * messages.
     */
    private static final String INTENT_MSG_PACKAGE_NAME = "com.android.mms";
    /**
     * Null until initialize runs; every provider call and database helper depends on it.
     */
    private Context mContext = null;
    private ThreadPool mThreadPool = null;

    private RcsMessageSync() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance. The instance is
     * unusable until initialize is called.
     */
    public static synchronized RcsMessageSync getInstance() {
        if (sRcsMessageSync == null) {
            sRcsMessageSync = new RcsMessageSync();
        }
        return sRcsMessageSync;
    }

    /**
     * Keeps the application context, so the singleton does not hold on to the caller's own
     * context. The pool has a single worker.
     */
    public void initialize(Context context) {
        Logger.V("initialize");
        mContext = context.getApplicationContext();
        mThreadPool = ThreadPool.create("RCS Message Sync", 1);
    }

    /**
     * Only the pool is destroyed; mContext stays set, so later calls still reach the providers.
     */
    public void terminate() {
        Logger.V("terminate");
        if (mThreadPool != null) {
            mThreadPool.destroy();
        }
    }

    /**
     * Saves one server listing batch for a line into the sync table inside a single transaction.
     * New objects are inserted, known objects get their flags refreshed, and deleted ones are left
     * alone. Nothing is written to the message provider here; sync does that later. rcsMessages
     * must not be null.
     */
    public void update(MyLinesDB2.MyLine line, ArrayList<MsgObject> rcsMessages) {
        if (line == null) {
            Logger.E("line is NULL");
            return;
        }
        // A new helper per call; the transaction below covers only this batch.
        RcsMessageSyncDB2 db = new RcsMessageSyncDB2(mContext);
        //Save to RCS DB
        db.beginTransaction();
        boolean transactionSuccessful = false;
        try {
            for (MsgObject msgObj : rcsMessages) {
                // The object id is the last path segment with the encoded colon restored; for
                // example "abc%3a12" becomes "abc:12".
                String objectId = FileUtil.getLastPathSegment(msgObj.mPath).replace("%3a", ":");

                // Flags are stored as the sum of the codes of all MsgFlag entries on the object.
                int flags = MsgFlag.getSumOfCode(msgObj.mFlags);
                long lineId = line.getId();
                msgObj.getPayloadContentType(msgObj.mPayloadParts);
                String messageId = msgObj.mAttributes.get("IMDN-MESSAGE-ID");
                // DATE is parsed as GMT with a literal trailing Z, so a value such as
                // 2020-01-02T03:04:05Z is read as UTC.
                long date = DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ss'Z'", msgObj.mAttributes.get("DATE"),
                        DateTimeUtil.TIMEZONE_GMT, Locale.US);

                // Entries without an IMDN message id are skipped, because message id is the key
                // the message provider is searched by.
                if (messageId == null) {
                    Logger.W("[%s] messageId is null",objectId);
                    continue;
                }

                // Status 2 means the object was already removed, so a later listing must not bring
                // it back.
                if (db.getStatus(objectId) == 2) {
                    Logger.W("[%s] was deleted and skip it",objectId);
                    continue;
                }

                // A known active object only gets its flags column updated. The serialized object
                // in rcs_object keeps the flag values it was first stored with.
                if (db.getStatus(objectId) == 1) {
                    db.setFlags(objectId, flags);
                } else {
                    // No sync row yet, so every header attribute is copied into a new
                    // RcsMessageObject, later replayed by insertRcsMessages and setMessageValues.
                    RcsMessageObject rcsObject = new RcsMessageObject();
                    rcsObject.mDate = date;
                    rcsObject.mAssertedService = msgObj.mAttributes.get("P-ASSERTED-SERVICE");
                    rcsObject.mFrom = msgObj.mAttributes.get("FROM");
                    rcsObject.mTo = msgObj.mAttributes.get("TO");
                    rcsObject.mConversationId = msgObj.mAttributes.get("CONVERSATION-ID");
                    rcsObject.mContributionId = msgObj.mAttributes.get("CONTRIBUTION-ID");
                    rcsObject.mDirection = msgObj.mAttributes.get("DIRECTION");
                    rcsObject.mMessageId = messageId;
                    rcsObject.mCharset = msgObj.mAttributes.get("CHARSET");
                    rcsObject.mContentTransferEncoding = msgObj.mAttributes.get("CONTENT-TRANSFER-ENCODING");
                    rcsObject.mTextContent = msgObj.mAttributes.get("TEXTCONTENT");
                    rcsObject.mContentType = msgObj.mAttributes.get("CONTENT-TYPE");
                    rcsObject.mSubject = msgObj.mAttributes.get("SUBJECT");
                    rcsObject.mFlags = flags;
                    rcsObject.mObjectId = objectId;
                    rcsObject.mObjectFlags = flags;
                    rcsObject.mLineId = lineId;

                    RcsMessageSyncDB2.RcsMessage history = new RcsMessageSyncDB2.RcsMessage();
                    // -1 marks the record as not yet stored; addRcsMessage inserts or replaces it
                    // by object id, as its log line says.
                    history.mId = -1L;
                    history.mObjectId = objectId;
                    // The whole object is serialized into the rcs_object blob; sync, pushUpdate
                    // and objectUpdate deserialize it with ArrayUtil.toObject.
                    history.mRcsObject = ArrayUtil.toByteArray(rcsObject);
                    history.mPath = msgObj.mPath;
                    history.mParentFolder = msgObj.mParentFolder;
                    history.mResourceUrl = msgObj.mResourceURL;
                    history.mFlagUrl = msgObj.mFlagURL;
                    history.mFlags = flags;
                    // New rows start as status 1, the value every later query filters on.
                    history.mStatus = 1;
                    history.mLineId = lineId;
                    history.mMsisdn = line.getMsisdn();

                    Logger.D("insert or replace rcs message (%s)", history.mObjectId);
                    db.addRcsMessage(history);
                }
            }
            // Reached only when every entry was handled; an exception leaves the flag false and
            // that value goes to endTransaction.
            transactionSuccessful = true;
        } finally {
            db.endTransaction(transactionSuccessful);
        }
    }

    /**
     * Push counterpart of update for a single changed object. The fields come from the parsed push
     * message instead of header attributes, and the object is marked as push-origin. line must not
     * be null: line.getId() is called inside the try, and the exception escapes after the
     * transaction ends without success.
     */
    public void pushUpdateRcsMessageSync(MyLinesDB2.MyLine line, PushNotification.ChangedObject changedObject) {
        Logger.D("pushUpdateRcsMessageSync (line=%s)", Logger.getHiddenString(line != null ? line.getMsisdn() : null));
        RcsMessageSyncDB2 db = new RcsMessageSyncDB2(mContext);
        db.beginTransaction();
        boolean transactionSuccessful = false;
        try {
            // A push carries no path, so the object id is taken from the resource URL.
            String objectId = FileUtil.getLastPathSegment(changedObject.mResourceURL).replace("%3a", ":");
            Logger.D("flag =%s", changedObject.mFlags);
            int flags = MsgFlag.getSumOfCode(changedObject.mFlags);
            long lineId = line.getId();
            // Unlike update, this format expects a numeric zone offset (such as +0000) after the
            // seconds.
            long date = DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ssZ",
                    changedObject.mMessage.mMessageTime,
                    DateTimeUtil.TIMEZONE_GMT, Locale.US);

            // Deleted objects and pushes without an IMDN id are ignored, but the transaction still
            // ends as successful.
            if (db.getStatus(objectId) != 2 && changedObject.mMessage.mImdnMessageId != null) {
                if (db.getStatus(objectId) == 1) {
                    // Existing row: only the flags column changes; the serialized object keeps its
                    // first flags.
                    db.setFlags(objectId, flags);
                    Logger.D("setRcsObject");
                } else {
                    RcsMessageObject rcsObject = new RcsMessageObject();
                    rcsObject.mDate = date;
                    rcsObject.mAssertedService = changedObject.mMessage.mContent.mRcsData.mPAssertedService;
                    rcsObject.mFrom = changedObject.mMessage.mSender;
                    rcsObject.mTo = changedObject.mMessage.mRecipients;
                    rcsObject.mConversationId = changedObject.mMessage.mContent.mRcsData.mConversationId;
                    rcsObject.mContributionId = changedObject.mMessage.mContent.mRcsData.mContributionId;
                    rcsObject.mDirection = changedObject.mMessage.mDirection;
                    rcsObject.mMessageId = changedObject.mMessage.mImdnMessageId;
                    rcsObject.mCharset = changedObject.mMessage.mContent.mCharset;
                    rcsObject.mContentTransferEncoding = changedObject.mMessage.mContent.mContentTransferEncoding;
                    rcsObject.mTextContent = changedObject.mMessage.mContent.mContent;
                    rcsObject.mContentType = changedObject.mMessage.mContent.mContentType;
                    rcsObject.mSubject = changedObject.mMessage.mSubject;
                    rcsObject.mFlags = flags;
                    rcsObject.mObjectId = objectId;
                    rcsObject.mObjectFlags = flags;
                    rcsObject.mLineId = lineId;
                    // Push-origin objects are the only ones setMessageNotification and
                    // setFileNotification broadcast for.
                    rcsObject.mIsPush = true;

                    RcsMessageSyncDB2.RcsMessage history = new RcsMessageSyncDB2.RcsMessage();
                    history.mId = -1L;
                    history.mObjectId = objectId;
                    history.mRcsObject = ArrayUtil.toByteArray(rcsObject);
                    // No path or flag URL comes with a push; purge then rebuilds the flag URL from
                    // resource_url.
                    history.mPath = null;
                    history.mParentFolder = changedObject.mParentFolder;
                    history.mResourceUrl = changedObject.mResourceURL;
                    history.mFlagUrl = null;
                    history.mFlags = flags;
                    history.mStatus = 1;
                    history.mLineId = lineId;
                    history.mMsisdn = line.getMsisdn();

                    Logger.D("insert or replace rcs message (%s)", history.mObjectId);
                    db.addRcsMessage(history);
                }
            }
            transactionSuccessful = true;
        } finally {
            db.endTransaction(transactionSuccessful);
        }
    }

    /**
     * Builds server-side operations from the local state of every line. For each active sync row
     * with a local row sharing the same object id and msisdn, local read and locked states that
     * differ from the server flags give a "purge_update". Active sync rows with no local row give
     * a "purge_delete". The sync table is not changed here; callers report back through
     * updateComplete and deleteComplete.
     */
    public ArrayList<PurgeObject> purge() {
        Logger.E("purge");
        // All lines at once: any local row with both a sync id and a line address.
        String selectionL = "sync_id IS NOT NULL AND line_address IS NOT NULL ";
        String[] columnsL = {"sync_id"};
        Cursor cursorL = mContext.getContentResolver().query(
                MESSAGE_CONTENT_URI,
                null,
                selectionL,
                null,
                null);
        Logger.E("=========" + cursorL.getCount());
        RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
        // Only active (status 1) sync rows are considered; deleted ones already have nothing to
        // purge.
        String selectionR = "status=?";  //selection for query
        String[] argumentR = {Integer.toString(1)};
        Cursor cursorR = syncDb.query(null, selectionR, argumentR);
        String[] columnR = {"object_id"};
        Logger.D("=========" + cursorR.getCount());
        ArrayList<PurgeObject> purgeList = new ArrayList<PurgeObject>();
        for (cursorR.moveToFirst(); !cursorR.isAfterLast(); cursorR.moveToNext()) {
            String objectIdR = RcsMessageSyncDB2.getString(cursorR, "object_id");
            long lineIdR = RcsMessageSyncDB2.getLong(cursorR, "line_id");
            String msisdnR = RcsMessageSyncDB2.getString(cursorR, "msisdn");
            int flagsR = RcsMessageSyncDB2.getInt(cursorR, "flags");
            String flagUrlR = RcsMessageSyncDB2.getString(cursorR, "flag_url");
            // Push-created rows have no flag URL, so one is derived: a resource URL ".../obj1"
            // gives ".../obj1/flags".
            if (flagUrlR == null) {
                flagUrlR = RcsMessageSyncDB2.getString(cursorR, "resource_url") + "/flags";
            }
            boolean found = false;
            // The local cursor is rescanned from the start for every sync row, so the cost grows
            // with the product of both row counts.
            for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {
                String objectIdL = AbstractDB.getString(cursorL, "sync_id");
                String msisdnL = AbstractDB.getString(cursorL, "line_address");
                // A match needs both the same object id and the same line, because the same object
                // id could exist on two lines.
                if (objectIdR.equals(objectIdL) && msisdnR.equals(msisdnL)) {
                    found = true;
                } else {
                    continue;
                }

                // read and locked come from the matched local row; the checks below compare them
                // with the server flags.
                int read = AbstractDB.getInt(cursorL, "read");
                int locked = AbstractDB.getInt(cursorL, "locked");
                int purgeFlag = 0;
                PurgeObject pObject = new PurgeObject();
                pObject.mLineId = Long.toString(lineIdR);
                pObject.mOpreation = "purge_update";
                pObject.mObjectId = objectIdR;
                pObject.mFlagUrl = flagUrlR;
                // Flags that equal exactly RECENT while the row is read locally need SEEN added on
                // the server.
                if (MsgFlag.RECENT.mCode == flagsR && read == 1) {
                    pObject.mFlags = MsgFlag.SEEN.mCode;
                    purgeFlag = MsgFlag.addFlagCode(flagsR, MsgFlag.SEEN);
                }
                // Locked locally but not marked on the server: MARK_NOT_TO_DELETE is added. This
                // overrides the SEEN value set above, so one PurgeObject carries a single flag.
                if (!MsgFlag.isContainFlag(flagsR, MsgFlag.MARK_NOT_TO_DELETE) && locked == 1) {
                    pObject.mFlags = MsgFlag.MARK_NOT_TO_DELETE.mCode;
                    purgeFlag = MsgFlag.addFlagCode(flagsR, MsgFlag.MARK_NOT_TO_DELETE);
                }
                // Marked on the server but unlocked locally: the mark is removed, and the reported
                // flag becomes SEEN.
                if (MsgFlag.isContainFlag(flagsR, MsgFlag.MARK_NOT_TO_DELETE) && locked == 0) {
                    pObject.mFlags = MsgFlag.SEEN.mCode;
                    purgeFlag = MsgFlag.removeFlagCode(flagsR, MsgFlag.MARK_NOT_TO_DELETE);
                }

                // purgeFlag stays 0 when none of the three rules applied, and then no operation is
                // emitted for an in-step row.
                if (purgeFlag != 0) {
                    purgeList.add(pObject);
                    Logger.D("Update [%s] in rcs DB", objectIdR);
                }
                // Only the first matching local row is examined.
                break;
            }

            // No local row with this object and line means the message was removed on the device,
            // so the server copy is deleted through its resource URL.
            if (!found) {
                PurgeObject pObject = new PurgeObject();
                Logger.D("Mark status of obejct to deleted[%s]", objectIdR);
                String resourceUrl = RcsMessageSyncDB2.getString(cursorR, "resource_url");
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
     * Applies active sync rows of one line to the message provider. CursorJoiner compares local
     * sync_id with sync object_id: rows only in the sync table are inserted, or update an existing
     * row with the same message id; rows in both are updated when flags differ. Local-only rows
     * are left to checkDelete.
     */
    public void sync(MyLinesDB2.MyLine line) {
        if (line == null) {
            Logger.E("error return");
            return;
        }
        Logger.D("sync (line MSISDN=%s)", Logger.getHiddenString(line.getMsisdn()));
        Cursor cursorL = null;
        Cursor cursorR = null;
        try {
            // Sorted by sync_id so the joiner can walk the local cursor in key order.
            String selectionL = "sync_id IS NOT NULL AND line_address=?";
            String[] argumentL = {line.getMsisdn()};
            cursorL = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selectionL,
                    argumentL,
                    "sync_id ASC");

            String[] columnL = {"sync_id"};
            if(cursorL == null){
                Logger.E("cursorL is null");
                return;
            }
            RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
            String selectionR = "status=? AND msisdn=?";
            String[] argumentR = {Integer.toString(1), line.getMsisdn()};
            // Only active sync rows for the same MSISDN take part in the join.
            cursorR = syncDb.query(null, selectionR, argumentR);
            String[] columnR = {"object_id"};
            if(cursorR == null){
                Logger.E("cursorR is null");
                return;
            }
            // The key columns are sync_id on the left and object_id on the right.
            CustomCursorJoiner joiner =
                    new CustomCursorJoiner(cursorL, columnL, cursorR, columnR);
            ArrayList<RcsMessageObject> insertList = new ArrayList<RcsMessageObject>();
            ArrayList<RcsMessageObject> updateList = new ArrayList<RcsMessageObject>();

            for (CursorJoiner.Result joinerResult : joiner) {
                RcsMessageObject object;
                String objectId;

                switch (joinerResult) {
                    // Local-only rows are ignored here; checkDelete decides whether they lose
                    // their sync id or are deleted.
                    case LEFT:
                        break;
                    // Sync-only object: deserialized from its blob, then routed by message id so
                    // that a message already present under another or no sync id is relinked
                    // rather than duplicated.
                    case RIGHT: {
                        object = null;
                        byte[] blob = RcsMessageSyncDB2.getBlob(cursorR, "rcs_object");
                        if (blob != null)
                            object = (RcsMessageObject) ArrayUtil.toObject(blob);
                        objectId = null;
                        if (object != null)
                            objectId = object.mObjectId;

                        Logger.D("RIGHT [%s] into RCS DB", objectId);
                        // isExistMessageId looks up the message by IMDN id in this line's local
                        // rows.
                        if (isExistMessageId(object.mMessageId, object.mLineId)) {
                            updateList.add(object);
                            Logger.D("updateList [%s] ", object.mMessageId);
                        } else {
                            insertList.add(object);
                            Logger.D("insertList [%s] ", object.mMessageId);
                        }
                        break;
                    }
                    // Present in both: an update is needed only when the stored sync_flag text
                    // differs from the sync row's flags column.
                    case BOTH: {
                        object = null;
                        byte[] blob = RcsMessageSyncDB2.getBlob(cursorR, "rcs_object");
                        if (blob != null)
                            object = (RcsMessageObject) ArrayUtil.toObject(blob);
                        objectId = null;
                        if (object != null)
                            objectId = object.mObjectId;

                        Logger.D("Both [%s] in DB", objectId);
                        String flagsL = AbstractDB.getString(cursorL, "sync_flag");
                        int flagsR = RcsMessageSyncDB2.getInt(cursorR, "flags");
                        // sync_flag is stored as decimal text by setMessageValues and
                        // updateRcsMessage. A missing or non-numeric value throws, and the catch
                        // below ends the whole pass.
                        if (Integer.parseInt(flagsL) != flagsR) {
                            Logger.D("Update [%s] in RCS DB", objectId);
                            updateList.add(object);
                        }
                        break;
                    }
                }
            }

            // Updates run before inserts. Both lists are applied only after the join completes, so
            // a failure during the join applies nothing.
            if (updateList.size() > 0)
                updateRcsMessages(updateList);

            if (insertList.size() > 0)
                insertRcsMessages(insertList);

        } catch (Exception e) {
            // Any exception ends the pass with only a log line; work already done by
            // updateRcsMessages stays, and inserts after the failure are skipped.
            Logger.E("error return");
        } finally {
            if (cursorL != null && !cursorL.isClosed()) {
                cursorL.close();
            }
            if (cursorR != null && !cursorR.isClosed()) {
                cursorR.close();
            }
        }
    }

    /**
     * Removes local synced rows of a line that have no active sync row. If the line has no sync
     * rows at all, rows older than seven days are first unlinked and the rest are deleted in one
     * call. Otherwise each orphan row is unlinked when older than seven days and deleted when
     * newer. Locked rows are kept by every delete used here.
     */
    public void checkDelete(MyLinesDB2.MyLine line) {
        if (line == null) {
            Logger.E("error return");
            return;
        }
        Cursor cursorL = null;
        Cursor cursorR = null;
        Cursor cursorCheckEmpty = null;

        try {
            RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);

            //check if all message in that line was deleted
            String selectionCheckEmpty = "msisdn=?";
            String[] argumentCheckEmpty = {line.getMsisdn()};
            // Any status counts here; only a line with no sync rows at all is treated as fully
            // cleared.
            cursorCheckEmpty = syncDb.query(null, selectionCheckEmpty, argumentCheckEmpty);
            if (cursorCheckEmpty != null && cursorCheckEmpty.getCount() == 0) {
                Logger.D("delete all message line(%s)", line.getMsisdn());
                // Sync ids of old messages are cleared first, because the bulk delete then only
                // matches rows that still have a sync id, so old messages survive.
                oldMessageRemoveSyncId(line.getMsisdn());
                deleteRcsMessageByLineAddress(line.getMsisdn());
                // Closed early because of the return; the finally block checks isClosed before
                // closing again.
                cursorCheckEmpty.close();
                return;
            }

            String selectionL = "sync_id IS NOT NULL AND line_address=?";
            String[] argumentL = {line.getMsisdn()};
            cursorL = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selectionL,
                    argumentL,
                    "sync_id ASC");

            String[] columnL = {"sync_id"};
            if (cursorL == null) {
                Logger.E("cursorL is null");
                return;
            }

            String selectionR = "status=? AND msisdn=?";
            String[] argumentR = {Integer.toString(1), line.getMsisdn()};
            cursorR = syncDb.query(null, selectionR, argumentR);
            String[] columnR = {"object_id"};
            if (cursorR == null) {
                Logger.E("cursorR is null");
                return;
            }

            // Each local synced row is checked against every active sync row of the line.
            for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {
                boolean found = false;
                String objectIdL = AbstractDB.getString(cursorL, "sync_id");
                // Rows with an empty sync id are skipped, since an empty id cannot match an object
                // id.
                if (TextUtils.isEmpty(objectIdL)) {
                    continue;
                }
                String lineAddress = AbstractDB.getString(cursorL, "line_address");
                for (cursorR.moveToFirst(); !cursorR.isAfterLast(); cursorR.moveToNext()) {
                    String objectIdR = RcsMessageSyncDB2.getString(cursorR, "object_id");
                    String msisdnR = RcsMessageSyncDB2.getString(cursorR, "msisdn");

                    // Only a match on both object id and line counts; the line address comes from
                    // the local row.
                    if (objectIdR.equals(objectIdL) && msisdnR.equals(lineAddress)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Logger.W("Abnormal: Delete [%s/%s] that only exists in RCS DB", lineAddress, objectIdL);
                    // The cutoff is 7 × 24 × 3600 × 1000 = 604,800,000 ms before now, so date must
                    // be in milliseconds since the epoch. A row dated eight days ago is unlinked;
                    // one dated yesterday is deleted.
                    long date = AbstractDB.getLong(cursorL, "date");
                    // Messages older than 7 days only lose their sync id
                    if ((System.currentTimeMillis() - (7 * 24 * 3600 * 1000)) > date) {
                        // Unlinking keeps the message on the device but takes it out of later sync
                        // and purge comparisons.
                        removeSyncId(lineAddress, objectIdL);
                    } else {
                        deleteRcsMessage(lineAddress, objectIdL);
                    }
                }
            }
        } catch (Exception e) {
            Logger.E("error return");
        } finally {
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
     * Handles one push notification. A deleted object removes the local message and marks the sync
     * row deleted. A changed object is first written to the sync table, then compared with the
     * local row and updated, inserted or dropped. The return value is a purge operation the caller
     * should send back, or null.
     */
    public PurgeObject pushUpdate(PushNotification pushMessage) {
        // The deleted-object case is checked first, so the changed-object branch below only runs
        // when no deleted object is present.
        if (pushMessage.mNmsEventList.mNmsEvent.mDeletedObject != null) {
            Logger.D("push_update delete object");
            // The line MSISDN is taken from the resource URL, as shown in getMsisdnFromURL.
            String pushMsisdn = getMsisdnFromURL(pushMessage.mNmsEventList.mNmsEvent.mDeletedObject.mResourceURL);
            if (pushMsisdn == null) {
                Logger.E("Msisdn is NULL");
                return null;
            }
            // Only an active line is acted on; for an inactive or unknown line the push is dropped
            // without changes.
            MyLinesDB2.MyLine pushLine = new MyLinesDB2(mContext).getActiveMyLine(pushMsisdn);
            String pushObjectId = FileUtil.getLastPathSegment(pushMessage.mNmsEventList.mNmsEvent.mDeletedObject.mResourceURL).replace("%3a", ":");
            if (pushLine != null && pushObjectId != null) {
                // Nothing is sent back for a deletion push, so null is returned below in every
                // case.
                deletePushMessage(pushLine, pushObjectId);
            }
            return null;
        } else if (pushMessage.mNmsEventList.mNmsEvent.mChangedObject != null) {
            ArrayList<RcsMessageObject> updateList;
            ArrayList<RcsMessageObject> deleteList;
            ArrayList<RcsMessageObject> insertList;
            PurgeObject deletePush = null;
            // Same MSISDN extraction for a changed object; a URL without a "tel" part cannot be
            // handled.
            String pushMsisdn = getMsisdnFromURL(pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mResourceURL);
            if (pushMsisdn == null) {
                Logger.E("Msisdn is NULL");
                return null;
            }

            MyLinesDB2.MyLine pushLine = new MyLinesDB2(mContext).getActiveMyLine(pushMsisdn);
            if (pushLine == null) {
                Logger.E("line is NULL");
                return null;
            }

            String pushObjectId = FileUtil.getLastPathSegment(pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mResourceURL).replace("%3a", ":");
            // The sync row is written before the queries below so that they find it. This also
            // happens when notifications are disabled for the line.
            pushUpdateRcsMessageSync(pushLine, pushMessage.mNmsEventList.mNmsEvent.mChangedObject);
            Logger.D("push_update (line=%d), (objectID=%s)", pushLine.getId(), pushObjectId);
            // With notifications disabled the sync table is updated, but the message provider is
            // not touched.
            if (!pushLine.isNotificationAllowed()) {
                Logger.E("push is disabled (line=%d)", pushLine.getId());
                return null;
            }
            Cursor cursorL = null;
            Cursor cursorR = null;

            try {
                // The local row for this exact object on this line, if the object is already
                // linked.
                String selectionL = "line_address=? AND sync_id=?";
                String[] argumentL = {pushLine.getMsisdn(), pushObjectId};
                cursorL = mContext.getContentResolver().query(
                        MESSAGE_CONTENT_URI,
                        null,
                        selectionL,
                        argumentL,
                        null);

                Logger.D("=========" + cursorL.getCount());
                RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
                // The active sync row just saved; it is missing when the object was deleted
                // earlier or the push had no IMDN id.
                String selectionR = "status=? AND msisdn=? AND object_id=?";
                String[] argumentR = {Integer.toString(1), pushLine.getMsisdn(), pushObjectId};
                cursorR = syncDb.query(null, selectionR, argumentR);
                Logger.D("=========" + cursorR.getCount());
                RcsMessageObject object = null;
                // The serialized object drives every branch below; without it there is nothing to
                // apply.
                byte[] blob = RcsMessageSyncDB2.getBlob(cursorR, "rcs_object");
                if (blob != null)
                    object = (RcsMessageObject) ArrayUtil.toObject(blob);

                String objectId = null;
                if (object != null)
                    objectId = object.mObjectId;
                if (objectId == null) {
                    Logger.E("RcsMessageObject objectId is null");
                    return null;
                }

                deleteList = new ArrayList<RcsMessageObject>();
                updateList = new ArrayList<RcsMessageObject>();
                insertList = new ArrayList<RcsMessageObject>();

                // Four cases: local and sync rows both exist (flag update), only local (log only),
                // only sync (insert, update or drop), or neither (nothing).
                if (cursorL.getCount() > 0) {
                    cursorL.moveToFirst();
                    if (cursorR.getCount() > 0) {
                        Logger.D("BOTH : [%s] into rcs DB", objectId);
                        if (pushMessage.mNmsEventList.mNmsEvent.mDeletedObject != null) {
                            if (objectId.equals(pushObjectId)) {
                                syncDb.setStatus(objectId, 2);
                                deleteList.add(object);
                            }
                        } else if (pushMessage.mNmsEventList.mNmsEvent.mChangedObject != null && objectId.equals(pushObjectId)) {
                            Logger.D("pushObjectId= %s, ", pushObjectId);
                            // read and message_status come from the local row; flags come from the
                            // sync row just refreshed by the push.
                            int read = AbstractDB.getInt(cursorL, "read");
                            int flagsR = RcsMessageSyncDB2.getInt(cursorR, "flags");
                            int messageStatus = AbstractDB.getInt(cursorL, "message_status");
                            boolean delivered_status = false;
                            // A DELIVERED flag counts only when the local message_status is 4 or
                            // lower.
                            if (MsgFlag.isContainFlag(flagsR, MsgFlag.DELIVERED)) {
                                Logger.D("messageStatus (%d)", messageStatus);
                                if(messageStatus <= 4)
                                    delivered_status = true;
                            }

                            // Flags are pushed down only when the local row is unread, the server
                            // marks the message not-to-delete, or delivery applies; in any other
                            // case a flag change is ignored.
                            if (read == 0 ||
                                    MsgFlag.isContainFlag(flagsR, MsgFlag.MARK_NOT_TO_DELETE) ||
                                    delivered_status) {
                                String flagsL = AbstractDB.getString(cursorL, "sync_flag");
                                Logger.D("flagsR=%d, flagsL=%s, ", flagsR, flagsL);
                                // The object's flags are overwritten with the column value,
                                // because the serialized object still holds the flags it was first
                                // stored with.
                                if (Integer.parseInt(flagsL) != flagsR) {
                                    Logger.D("Update [%s] in rcs DB", objectId);
                                    object.mFlags = flagsR;
                                    updateList.add(object);
                                }
                            }
                        }
                    }
                    else {
                        // A local row whose sync row is not active is only logged; checkDelete
                        // handles such rows.
                        Logger.W("LEFT: Delete that only exists in rcs DB");
                    }
                } else if (cursorR.getCount() > 0) {
                    // Only the sync row exists: the object is new to this device under this object
                    // id.
                    Logger.D("RIGHT : [%s] into rcs DB", objectId);

                    // A local row with the same message id gets updated; updateRcsMessage also
                    // writes the sync id into it.
                    if (isExistMessageId(object.mMessageId, object.mLineId)) {
                        updateList.add(object);
                        Logger.D("updateList [%s] ", object.mMessageId);
                    } else {
                        // Only a push carrying message content can insert; otherwise the sync row
                        // is marked deleted at the end of this branch.
                        if (objectId.equals(pushObjectId) && pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mMessage != null) {
                            // Do not insert a message that was already deleted on the device
                            DeletedMessageDB deleteMessageDb = new DeletedMessageDB(mContext);
                            // A message the user already deleted on this device is not brought
                            // back. The server copy is deleted instead, and the local deletion
                            // record is consumed.
                            if (deleteMessageDb.isExistDeletedMessage(object.mMessageId, Long.toString(pushLine.getId()))) {
                                Logger.D("MessageId(%s) is removed before update push", object.mMessageId);
                                // The returned operation asks the caller to delete the server
                                // object by its resource URL.
                                deletePush = new PurgeObject();
                                deletePush.mLineId = Long.toString(pushLine.getId());
                                deletePush.mOpreation = "purge_delete";
                                deletePush.mObjectId = pushObjectId;
                                String resourceURL = RcsMessageSyncDB2.getString(cursorR, "resource_url");
                                deletePush.mResourceUrl = resourceURL;
                                // Status 2 stops later listings and syncs from inserting this
                                // object.
                                syncDb.setStatus(objectId, 2);
                                deleteMessageDb.removeDeletedMessageByMessageId(object.mMessageId);
                            } else {
                                // Primary-line messages from push are not inserted; the sync row
                                // is retired instead.
                                MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
                                MyLinesDB2.MyLine line = connectionDb.getMyLine(object.mLineId);
                                if (line.isPrimaryLine()) {
                                    Logger.D("PrimaryLine skip insert message [%s] ", object.mMessageId);
                                    syncDb.setStatus(objectId, 2);
                                } else if(pushMessage.mPnsSubtype.equalsIgnoreCase("FileTransfer") ||
                                        pushMessage.mPnsSubtype.equalsIgnoreCase("LMM")) {
                                    // File transfer and LMM pushes are not inserted from the push;
                                    // a "purge_update" is returned for the caller, and the sync
                                    // row stays active.
                                    Logger.D("MessageId(%s) is removed before update push", object.mMessageId);
                                    deletePush = new PurgeObject();
                                    deletePush.mLineId = Long.toString(pushLine.getId());
                                    deletePush.mOpreation = "purge_update";
                                    deletePush.mObjectId = pushObjectId;
                                    String resourceURL = RcsMessageSyncDB2.getString(cursorR, "resource_url");
                                    deletePush.mResourceUrl = resourceURL;
                                } else if (TextUtils.isEmpty(pushMessage.mNmsEventList.mNmsEvent.mChangedObject.mMessage.mContent.mContent)) {
                                    // A push with empty text content is not inserted, and its sync
                                    // row is retired.
                                    syncDb.setStatus(objectId, 2);
                                } else {
                                    // Ordinary text push for a secondary line: inserted like a
                                    // listing entry, and broadcast because the object is
                                    // push-origin.
                                    insertList.add(object);
                                    Logger.D("insertList [%s] ", object.mMessageId);
                                }
                            }
                        } else {
                            syncDb.setStatus(objectId, 2);
                        }
                    }
                }
                // The lists hold at most one object each; updates run first, then deletes, then
                // inserts.
                if (updateList.size() > 0)
                    updateRcsMessages(updateList);

                if (deleteList.size() > 0)
                    deleteRcsMessages(deleteList);

                if (insertList.size() > 0) {
                    insertRcsMessages(insertList);
                }

                // Null unless one of the branches above built a purge operation.
                return deletePush;
            } catch (Exception e) {
                // Any failure returns null, so the caller sends nothing back.
                Logger.E("error return");
                return null;
            } finally {
                if (cursorL != null && !cursorL.isClosed()) {
                    cursorL.close();
                }
                if (cursorR != null && !cursorR.isClosed()) {
                    cursorR.close();
                }
            }
        }  else {
            Logger.E("PushMessage object is null");
            return null;
        }
    }

    /**
     * Called after the server confirms a delete: the object id from the URL's last segment gets
     * status 2, so it is skipped from then on. An empty URL or segment changes nothing.
     */
    public void deleteComplete(String deleteUrl) {
        if (TextUtils.isEmpty(deleteUrl))
            return;

        String objectId = FileUtil.getLastPathSegment(deleteUrl);
        if (TextUtils.isEmpty(objectId)) {
            return;
        }

        objectId = objectId.replace("%3a", ":");
        Logger.D("%s", objectId);
        RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
        syncDb.setStatus(objectId, 2);
    }

    /**
     * Called after the server accepts new flags. "/flags" is stripped before taking the object id,
     * so ".../abc%3a1/flags" gives "abc:1", whose flags column becomes the confirmed value.
     */
    public void updateComplete(String flag_url, int flags) {
        if (TextUtils.isEmpty(flag_url))
            return;

        String resourceUrl = flag_url.replace("/flags", "");
        String objectId = FileUtil.getLastPathSegment(resourceUrl);
        if (TextUtils.isEmpty(objectId)) {
            return;
        }

        objectId = objectId.replace("%3a", ":");
        Logger.D("%s %d", objectId, flags);
        RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
        syncDb.setFlags(objectId, flags);
    }

    /**
     * Inserts a single listed object into the message provider from its active sync row. The
     * result is false when the message id already exists on the line, when no active sync row is
     * found, or when an exception occurs, and true once the insert was attempted.
     */
    public boolean objectUpdate(MyLinesDB2.MyLine line, MsgObject rcsMessage) {
        if (line == null) {
            Logger.E("line is NULL");
            return false;
        }

        boolean ret = false;
        String messageId = rcsMessage.mAttributes.get("IMDN-MESSAGE-ID");
        long lineId = line.getId();
        Logger.D("%s %d", messageId, lineId);
        // A message already stored under this IMDN id is left alone; sync or pushUpdate update it
        // instead.
        if (isExistMessageId(messageId, lineId)) {
            return ret;
        }

        String objectId = FileUtil.getLastPathSegment(rcsMessage.mPath).replace("%3a", ":");
        Cursor cursor = null;

        try {
            RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
            String selection = "status=? AND msisdn=? AND object_id=?";
            String[] argument = {Integer.toString(1), line.getMsisdn(), objectId};
            cursor = syncDb.query(null, selection, argument);
            Logger.D("=========" + cursor.getCount());
            RcsMessageObject object = null;
            byte[] blob = RcsMessageSyncDB2.getBlob(cursor, "rcs_object");
            if (blob != null)
                object = (RcsMessageObject) ArrayUtil.toObject(blob);

            // No active sync row for this object and line, for example because update skipped or
            // deleted it.
            if (object == null)
                return ret;

            ArrayList<RcsMessageObject> insertList = new ArrayList<RcsMessageObject>();
            // true is returned once insertRcsMessages runs, even when it drops the object as an
            // SMS or MMS duplicate.
            insertList.add(object);
            if (insertList.size() > 0) {
                insertRcsMessages(insertList);
                ret = true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * True when the message is stored either under this exact sync id, or under the same message
     * id on the line with any sync id. An unknown line id gives false.
     */
    private boolean isExistMessageDB(String messageId, long lineId, String objectId) {
        MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
        MyLinesDB2.MyLine line = connectionDb.getMyLine(lineId);
        if (line == null) {
            Logger.E("line is NULL");
            return false;
        }

        if (isExistMessageIdAndObjectId(messageId, line.getMsisdn(), objectId)) {
            return true;
        } else if (isExistMessageId(messageId, lineId)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the line id to its MSISDN, then checks whether any local row has this message id on
     * that line. An unknown line or any exception gives false.
     */
    private boolean isExistMessageId(String messageId, long lineId) {
        MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
        MyLinesDB2.MyLine line = connectionDb.getMyLine(lineId);
        if (line == null) {
            Logger.E("line is NULL");
            return false;
        }

        Cursor cursor = null;
        try {
            String selection = "message_id=? AND line_address=?";
            String[] argument = {messageId, line.getMsisdn()};
            cursor = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selection,
                    argument,
                    null);
            Logger.D("=========" + cursor.getCount());
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * True only when a row matches message id, line address and sync id together; any exception
     * gives false.
     */
    private boolean isExistMessageIdAndObjectId(String messageId, String lineAddress, String objectId) {
        Cursor cursor = null;

        try {
            String selection = "message_id=? AND line_address=? AND sync_id=?";
            String[] argument = {messageId, lineAddress, objectId};
            cursor = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selection,
                    argument,
                    null);
            Logger.D("=========" + cursor.getCount());
            return (cursor.getCount() > 0);
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same check against the MMS provider, which keeps the message id in m_id; insertRcsMessages
     * uses it to skip primary-line messages already received as MMS.
     */
    private boolean isExistMessageIdMMS(String messageId, long lineId) {
        MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
        MyLinesDB2.MyLine line = connectionDb.getMyLine(lineId);
        if (line == null) {
            Logger.E("line is NULL");
            return false;
        }

        Cursor cursor = null;
        try {
            String selection = "m_id=? AND line_address=?";
            String[] argument = {messageId, line.getMsisdn()};
            cursor = mContext.getContentResolver().query(
                    MMS_URI,
                    null,
                    selection,
                    argument,
                    null);
            Logger.D("=========" + cursor.getCount());
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * File info rows are matched by message id alone, with no line filter, so a suffixed id such
     * as "<id>_2" is checked as given.
     */
    private boolean isExistMessageIdFile(String messageId) {
        Cursor cursor = null;

        try {
            String selection = "message_id=?";
            String[] argument = {messageId};
            cursor = mContext.getContentResolver().query(
                    MESSAGE_FILE_INFO,
                    null,
                    selection,
                    argument,
                    null);
            Logger.D("=========" + cursor.getCount());
            return (cursor.getCount() > 0);
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the message provider row for a new message. chatId must parse as an int, since it
     * becomes thread_id. sync_id and sync_flag link the row to its sync object for the later joins
     * and flag comparisons.
     */
    private ContentValues setMessageValues(RcsMessageObject rcsMessages, String chatId, String msisdn) {
        ContentValues chatValues = new ContentValues();

        chatValues.put("thread_id", Integer.parseInt(chatId));
        chatValues.put("message_id", rcsMessages.mMessageId);
        chatValues.put("is_file", 0);
        chatValues.put("message_type", getMessageType(rcsMessages.mContentType));
        // Outgoing (MO) messages are always marked read; their status comes from the flags below.
        if (rcsMessages.mDirection.equalsIgnoreCase("Out")) {
            chatValues.put("momt_mode", 0);                            //MO
            chatValues.put("read_receiver", getNumber(rcsMessages.mTo));
            // SEEN and DELIVERED give status 4, SEEN alone gives 2, and no SEEN gives 3; DELIVERED
            // without SEEN still gives 3.
            if (MsgFlag.isContainFlag(rcsMessages.mFlags, MsgFlag.SEEN)) {
                if (MsgFlag.isContainFlag(rcsMessages.mFlags, MsgFlag.DELIVERED)) {
                    chatValues.put("message_status", 4);
                } else {
                    chatValues.put("message_status", 2);
                }
            } else {
                chatValues.put("message_status", 3);
            }
            chatValues.put("read", 1);
        } else {
            // Incoming messages stay unread only when the flags equal exactly RECENT; RECENT
            // together with any other flag counts as read.
            if (MsgFlag.RECENT.mCode == rcsMessages.mFlags) {
                chatValues.put("read", 0);
            } else {
                chatValues.put("read", 1);
            }
            chatValues.put("momt_mode", 1);                            //MT
            chatValues.put("message_status", 3);
        }
        // address always holds the sender's number, for outgoing messages too; the recipient is in
        // read_receiver.
        chatValues.put("address", getNumber(rcsMessages.mFrom));
        // A message with no text content is stored as a file message, to be completed later by
        // insertRcsFileInfo.
        if (rcsMessages.mTextContent == null) {
            chatValues.put("is_file", 1);
        }

        chatValues.put("body", rcsMessages.mTextContent);
        chatValues.put("error_reason_code", 0);
        chatValues.put("date", rcsMessages.mDate);
        chatValues.put("insert_time", rcsMessages.mDate);
        // locked is only set when MARK_NOT_TO_DELETE is present; otherwise the column keeps the
        // provider's default.
        if (MsgFlag.isContainFlag(rcsMessages.mFlags, MsgFlag.MARK_NOT_TO_DELETE)) {
            chatValues.put("locked", 1);
        }

        chatValues.put("rcs_chat_id", rcsMessages.mConversationId);
        chatValues.put("contribution_id", rcsMessages.mContributionId);
        chatValues.put("standalone_message", 0);
        chatValues.put("line_address", msisdn);
        // Stored as text, which is why sync and pushUpdate compare it using Integer.parseInt.
        chatValues.put("sync_flag", String.valueOf(rcsMessages.mFlags));
        chatValues.put("sync_id", rcsMessages.mObjectId);


        return chatValues;
    }

    /**
     * Extracts a phone number from a SIP, tel, other colon-prefixed, or bare address and
     * normalizes it with RcsE164Number. When normalization returns null, the extracted part is
     * returned unchanged. "tel:+15550001111;x=y" splits on ";" then "el:", giving "+15550001111".
     * An address without the expected separator throws ArrayIndexOutOfBoundsException.
     */
    private String getNumber(String address) {
        String result;
        // Checked before "tel", so any address containing "sip" in any case takes this branch.
        if (address.toLowerCase().contains("sip")) {
            String[] splitedHeader;
            // For one specific host the part before "@" is kept first: "sip:+15550001111@host"
            // gives "sip:+15550001111" and then "+15550001111". For any other host the text after
            // "p:" still includes "@host".
            if (address.toLowerCase().contains("msg.pc.t-mobile.com".toLowerCase())) {
                String[] splitedAddress = address.split("@");
                splitedHeader = splitedAddress[0].split("(?i)p:");
            } else {
                splitedHeader = address.split("(?i)p:");
            }
            result = RcsE164Number.normalizePhoneNumber(mContext, "", splitedHeader[1]);
            return (result == null) ? splitedHeader[1] : result;
        } else if (address.toLowerCase().contains("tel")) {
            String[] splitedAddress = address.split(";");
            String[] splitedHeader = splitedAddress[0].split("el:");
            result = RcsE164Number.normalizePhoneNumber(mContext, "", splitedHeader[1]);
            return (result == null) ? splitedHeader[1] : result;
        } else if (address.toLowerCase().contains(":")) {
            String[] sliptedHeader;
            String[] splitedAddress = address.split(":");
            if (splitedAddress[1].toLowerCase().contains(";")) {
                sliptedHeader = splitedAddress[1].split(";");
            } else if (splitedAddress[1].toLowerCase().contains("@")) {
                sliptedHeader = splitedAddress[1].split("@");
            } else {
                result = RcsE164Number.normalizePhoneNumber(mContext, "", splitedAddress[1]);
                return (result == null) ? splitedAddress[1] : result;
            }
            result = RcsE164Number.normalizePhoneNumber(mContext, "", sliptedHeader[0]);
            return (result == null) ? sliptedHeader[0] : result;
        } else {
            // No scheme at all: the whole address is normalized.
            result = RcsE164Number.normalizePhoneNumber(mContext, "", address);
            return result == null ? address : result;
        }
    }

    private ContentValues setFileInfoValues(FileInfo rcsFileInfo) {
        ContentValues values = new ContentValues();

        if (rcsFileInfo.getFileContentType() != null)
            values.put("file_content_type", rcsFileInfo.getFileContentType());
        values.put("file_type", getMessageType(rcsFileInfo.getFileContentType()));
        if (rcsFileInfo.getFileName() != null)
            values.put("file_name", rcsFileInfo.getFileName());
        if (rcsFileInfo.getFilePath() != null) {
            values.put("file_path", rcsFileInfo.getFilePath());
            values.put("file_content_uri", "file://" + rcsFileInfo.getFilePath());
        }
        values.put("file_size", rcsFileInfo.getFileSize());
        values.put("file_status", 15);
        values.put("ft_protocol", 0);
        values.put("hash_Value", rcsFileInfo.getHashValue());
        values.put("hash_algorithm", rcsFileInfo.getHashAlgorithm());

        return values;
    }

    /**
     * Retires the sync row first, so the object stays out of later syncs even when no local row
     * matches the delete.
     */
    private void deletePushMessage(MyLinesDB2.MyLine pushLine, String pushObjectId) {
        Logger.D("deletePushMessage: pushObjectId = %s", pushObjectId);
        RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
        syncDb.setStatus(pushObjectId, 2);
        StringBuffer selection = new StringBuffer();
        selection.append("sync_id=?");
        selection.append(" AND line_address=?");
        selection.append(" AND locked=0");                        // locked messages are never deleted
        // The line's MSISDN is the line_address argument here, as setMessageValues stores it.
        mContext.getContentResolver().delete(DELETE_MESSAGE_URI,
                selection.toString(), new String[]{pushObjectId, pushLine.getMsisdn()});
    }

    /**
     * Deletes local rows by message id for each object, with the line id as line_address and
     * locked rows kept.
     */
    private void deleteRcsMessages(ArrayList<RcsMessageObject> rcsMessages) {
        if (ListUtil.size(rcsMessages) > 0) {
            for (RcsMessageObject rcsObj : rcsMessages) {
                StringBuffer selection = new StringBuffer();
                selection.append("message_id=?");
                selection.append(" AND line_address=?");
                selection.append(" AND locked=0");                       // locked messages are never deleted
                mContext.getContentResolver().delete(DELETE_MESSAGE_URI,
                        selection.toString(), new String[]{rcsObj.mMessageId, Long.toString(rcsObj.mLineId)});
            }
        }
    }

    /**
     * Deletes the unlocked local row linked to one object on one line; the first argument is
     * matched against line_address.
     */
    private void deleteRcsMessage(String lineAddress, String objectId) {
        StringBuffer selection = new StringBuffer();
        selection.append("sync_id=?");
        selection.append(" AND line_address=?");
        selection.append(" AND locked=0");                       // locked messages are never deleted
        mContext.getContentResolver().delete(DELETE_MESSAGE_URI,
                selection.toString(), new String[]{objectId, lineAddress});
    }

    /*
     * Clears the sync id of messages of the line that are older than 7 days.
     */
    private void oldMessageRemoveSyncId(String lineAddress) {
        Cursor cursor = null;
        try {
            String selection = "sync_id IS NOT NULL AND line_address=?";
            String[] argument = {lineAddress};
            cursor = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selection,
                    argument,
                    null);
            Logger.D("=========" + cursor.getCount());
            // Rows with an empty sync id are skipped. Any row dated more than 604,800,000 ms
            // (seven days) before now loses its sync id, so the bulk delete in checkDelete no
            // longer matches it.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String objectIdL = AbstractDB.getString(cursor, "sync_id");
                if (TextUtils.isEmpty(objectIdL)) {
                    continue;
                }
                long date = AbstractDB.getLong(cursor, "date");
                if ((System.currentTimeMillis() - (7 * 24 * 3600 * 1000)) > date) {
                    String objectId = AbstractDB.getString(cursor, "sync_id");
                    removeSyncId(lineAddress, objectId);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears only the sync_id of matching rows; the message itself and its sync_flag stay as they
     * are.
     */
    private void removeSyncId(String lineAddress, String objectId) {
        StringBuffer selection = new StringBuffer();
        selection.append("sync_id=?");
        selection.append(" AND line_address=?");

        ContentValues contentValues = new ContentValues();
        contentValues.putNull("sync_id");
        mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                selection.toString(), new String[]{objectId, lineAddress});
    }

    /*
     * Marks the sync entries of the given message id as deleted.
     */
    private void setDeleteRcsMessageSyncDB(String lineId, String messageId) {
        // Resolves the line from its id given as text, because the MSISDN is what the sync table
        // stores.
        MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
        MyLinesDB2.MyLine line = connectionDb.getMyLine(lineId);
        if (line == null) {
            Logger.E("line is NULL");
            return;
        }

        Cursor cursor = null;

        try {
            RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
            String selection = "status=? AND msisdn=?";
            String[] argument = {Integer.toString(1), line.getMsisdn()};
            cursor = syncDb.query(null, selection, argument);
            Logger.D("=========" + cursor.getCount());
            // The message id is only inside the serialized object, so every active sync row of the
            // line is deserialized and compared. Each match gets status 2.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                RcsMessageObject object = null;
                byte[] blob = RcsMessageSyncDB2.getBlob(cursor, "rcs_object");
                if (blob != null)
                    object = (RcsMessageObject) ArrayUtil.toObject(blob);
                String objectId = null;
                if (object != null)
                    objectId = object.mObjectId;

                if (!TextUtils.isEmpty(objectId)) {
                    if (messageId.equals(object.mMessageId)) {
                        syncDb.setStatus(objectId, 2);
                    }
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every unlocked synced row of the line in one call; rows whose sync id was cleared
     * before are not matched.
     */
    private void deleteRcsMessageByLineAddress(String lineAddress) {
        StringBuffer selection = new StringBuffer();
        selection.append("line_address=?");
        selection.append(" AND sync_id IS NOT NULL");
        selection.append(" AND locked=0");                       // locked messages are never deleted
        mContext.getContentResolver().delete(DELETE_MESSAGE_URI,
                selection.toString(), new String[]{lineAddress});
    }

    /**
     * Marks one object as deleted in the sync table, without touching the message provider.
     */
    private void setDelete(String pushObjectId) {
        Logger.D("setDelete: pushObjectId = %s", pushObjectId);
        RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
        syncDb.setStatus(pushObjectId, 2);
    }


    /**
     * Writes sync objects into the message provider. For each object it drops MMS and SMS
     * duplicates on the primary line (retiring their sync rows), rewrites short-code email texts,
     * updates a message id that is already stored, and otherwise finds or creates the chat thread
     * and members, inserts the row and notifies for incoming push messages.
     */
    private void insertRcsMessages(ArrayList<RcsMessageObject> rcsMessages) {
        Logger.D("insertRcsMessages (size=%d)", ListUtil.size(rcsMessages));

        if (ListUtil.size(rcsMessages) > 0) {
            for (RcsMessageObject rcsObj : rcsMessages) {
                // The line is looked up per object, because objects from one list can belong to
                // different lines.
                MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
                MyLinesDB2.MyLine line = connectionDb.getMyLine(rcsObj.mLineId);
                // Skip messages that already exist as MMS
                if (line.isPrimaryLine() &&
                        isExistMessageIdMMS(rcsObj.mMessageId, rcsObj.mLineId)) {
                    Logger.D("MMS Duplicate");
                    // The sync row is retired so the duplicate is not considered again.
                    setDelete(rcsObj.mObjectId);
                    continue;
                }

                // Messages from a short code carrying "email / text" take the email as sender
                String fromNumberRemoveStar = getNumber(rcsObj.mFrom).replace("+1", "");
                String email = getEmailAddressForEmailPlainText(rcsObj.mTextContent);
                if (email != null && fromNumberRemoveStar.length() == 4) {
                    rcsObj.mFrom = email;
                    // Everything after the first "/" is kept, including the leading space.
                    int contentIndex = rcsObj.mTextContent.indexOf("/");
                    String content = rcsObj.mTextContent.substring(contentIndex + 1, rcsObj.mTextContent.length());
                    rcsObj.mTextContent = content;

                    Logger.D("From=%s, content = %s", rcsObj.mFrom, rcsObj.mTextContent);
                }

                String address;
                // The remote party is the recipient for outgoing messages and the sender for
                // incoming ones.
                if (rcsObj.mDirection.equalsIgnoreCase("Out")) {
                    address = getNumber(rcsObj.mTo);
                } else {
                    address = getNumber(rcsObj.mFrom);
                }

                // Skip messages that already exist as SMS
                if (line.isPrimaryLine() &&
                        checkSMSDuplication(rcsObj.mTextContent, rcsObj.mDate, address)) {
                    Logger.D("SMS Duplicate");
                    setDelete(rcsObj.mObjectId);
                    continue;
                }

                // The id may have been stored by another path since the object was listed, so it
                // is relinked instead of duplicated.
                if (isExistMessageId(rcsObj.mMessageId, rcsObj.mLineId)) {
                    updateRcsMessage(rcsObj);

                } else {
                    // Several comma-separated recipients mean a group; each is normalized.
                    String[] remoteUserUris = rcsObj.mTo.split(",");
                    if (remoteUserUris.length > 1) {
                        for (int i = 0; i < remoteUserUris.length; i++) {
                            String uri = getNumber(remoteUserUris[i]);
                            remoteUserUris[i] = uri;
                            Logger.D("remoteUserUris[%d]=%s, msisdn = %s",
                                    i, Logger.getHiddenString(remoteUserUris[i]),
                                    Logger.getHiddenString(line.getMsisdn()));
                            // The line's own number is replaced with the sender, so that for
                            // incoming group messages the member list holds the other parties. For
                            // "A,B" where B is this line and the sender is C, the list becomes
                            // A,C.
                            if (uri.contains(line.getMsisdn())) {
                                remoteUserUris[i] = getNumber(rcsObj.mFrom);
                                Logger.D("replace to=%s", remoteUserUris[i]);
                            }
                        }
                    } else {
                        // One recipient: the remote party worked out above is the only member.
                        remoteUserUris[0] = address;
                        Logger.D("remoteUserUris = %s", Logger.getHiddenString(address));
                    }
                    // -1 lets getOrCreateChatId choose group or one-to-one from the recipient
                    // count; the conversation id is passed as the group contribution id.
                    String chatId = getOrCreateChatId(remoteUserUris, rcsObj.mConversationId, -1, line.getMsisdn());
                    // Members are written before the message, each marked as joined.
                    createJoinedMember(chatId, remoteUserUris);

                    // insert into messageProvider
                    ContentValues chatValues = setMessageValues(rcsObj, chatId, line.getMsisdn());
                    Uri uri = mContext.getContentResolver().insert(MESSAGE_CONTENT_URI, chatValues);
                    // setMessageNotification only broadcasts when the object is push-origin and
                    // its flags equal RECENT.
                    if (rcsObj.mDirection.equalsIgnoreCase("In")) {
                        setMessageNotification(rcsObj, chatId);
                    }

                    Logger.D("result = %s", uri);
                }
            }
        }
    }

    /**
     * Applies updateRcsMessage to each object in turn; an empty or null list does nothing.
     */
    private void updateRcsMessages(ArrayList<RcsMessageObject> rcsMessages) {
        Logger.D("updateRcsMessages (size=%d)", ListUtil.size(rcsMessages));

        if (ListUtil.size(rcsMessages) > 0) {
            for (RcsMessageObject rcsObj : rcsMessages) {
                updateRcsMessage(rcsObj);
            }
        }
    }

    /**
     * Copies server flags onto an existing local message and makes sure it carries the object's
     * sync id. The row is chosen by message id, line and sync id when that match exists; otherwise
     * by message id and line, picking the row whose direction fits when there are two. When no row
     * matches, nothing is written.
     */
    private void updateRcsMessage(RcsMessageObject rcsObj) {
        MyLinesDB2 connectionDb = new MyLinesDB2(mContext);
        MyLinesDB2.MyLine line = connectionDb.getMyLine(rcsObj.mLineId);
        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");

        ContentValues contentValues = new ContentValues();
        Logger.D("mFlags (%d)", rcsObj.mFlags);
        if (MsgFlag.isContainFlag(rcsObj.mFlags, MsgFlag.SEEN)) {
            Logger.D("SEEN (%d)", rcsObj.mFlags);
            // Only incoming messages are marked read, and the broadcast lets listeners refresh
            // their notifications.
            if (rcsObj.mDirection.equalsIgnoreCase("In")) {
                contentValues.put("read", 1);
                Intent intent = new Intent("com.lge.ims.rcsim.action.UPDATE_NOTI_MSTORE");

                intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
                mContext.sendBroadcast(intent);
            }
        }

        // Delivery status is written only for outgoing messages.
        if (MsgFlag.isContainFlag(rcsObj.mFlags, MsgFlag.DELIVERED)) {
            if (rcsObj.mDirection.equalsIgnoreCase("Out")) {
                Logger.D("DELIVERED (%d)", rcsObj.mFlags);
                contentValues.put("message_status", 4);
            }
        }

        if (MsgFlag.isContainFlag(rcsObj.mFlags, MsgFlag.MARK_NOT_TO_DELETE)) {
            contentValues.put("locked", 1);
        }

        // Stored as text so that the next flag comparison sees these flags as applied.
        contentValues.put("sync_flag", String.valueOf(rcsObj.mFlags));

        // The row is already linked, so only that row is updated.
        if (isExistMessageIdAndObjectId(rcsObj.mMessageId, line.getMsisdn(), rcsObj.mObjectId)) {
            selection.append(" AND sync_id=?");
            mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                    selection.toString(), new String[]{rcsObj.mMessageId, line.getMsisdn(), rcsObj.mObjectId});

        } else {
            Cursor cursor = null;
            try {
                String selectionCursor = "message_id=? AND line_address=?";
                String[] argument = {rcsObj.mMessageId, line.getMsisdn()};
                cursor = mContext.getContentResolver().query(
                        MESSAGE_CONTENT_URI,
                        null,
                        selectionCursor,
                        argument,
                        null);
                Logger.D("=========" + cursor.getCount());
                // Two rows can share a message id on one line. momt_mode 0 is written for outgoing
                // and 1 for incoming messages, so the row with the matching direction is picked.
                if (cursor.getCount() > 1) {
                    cursor.moveToFirst();
                    int momt_mode = AbstractDB.getInt(cursor, "momt_mode");

                    // Use the next row when the first one has the other direction
                    if (!((rcsObj.mDirection.equalsIgnoreCase("Out") && momt_mode == 0) ||
                            (rcsObj.mDirection.equalsIgnoreCase("In") && momt_mode == 1))) {
                        Logger.D("Direction: %s momt_mode=%d", rcsObj.mDirection, momt_mode);
                        // Only the second row is tried; with three or more rows the third and
                        // later are never reached.
                        cursor.moveToNext();
                    }
                    long rowId = AbstractDB.getLong(cursor, "_id");
                    selection.append(" AND _id=?");
                    // The chosen row is linked to the object, and the _id filter keeps the other
                    // row untouched.
                    contentValues.put("sync_id", rcsObj.mObjectId);
                    mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                            selection.toString(), new String[]{rcsObj.mMessageId,
                                    line.getMsisdn(), Long.toString(rowId)});
                } else if (cursor.getCount() == 1) {
                    // The single row is linked and updated whatever its direction.
                    contentValues.put("sync_id", rcsObj.mObjectId);
                    mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                            selection.toString(), new String[]{rcsObj.mMessageId, line.getMsisdn()});
                }
            } catch (Exception e) {
                // Update failures are only logged; the caller goes on with the next object.
                Logger.E("update error");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /*
     * Returns the email address leading a plain text body of the form "address / text", or null.
     */
    private String getEmailAddressForEmailPlainText(String textBody) {
        // The first pattern needs a lowercase address at the start, followed by an optional space
        // and "/"; the second validates the extracted address on its own. Uppercase letters before
        // "@" do not match.
        String emailRegex = "^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:\\w+\\.)+\\w+\\s?/";
        String emailRegexLineEnd = "^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:\\w+\\.)+\\w+$";
        if (TextUtils.isEmpty(textBody)) {
            return null;
        }

        Pattern p = Pattern.compile(emailRegex);
        Matcher m = p.matcher(textBody);

        // lookingAt only checks the start of the text, so any text may follow the slash.
        if (m.lookingAt()) {
            int emailLength;
            String email;
            // Line breaks are removed before searching for " / ", so a separator split across
            // lines is still found.
            String s = textBody.replace("\n", "").replace("\r", "");
            emailLength = s.indexOf(" / ");
            if (emailLength > 1) {
                // With two spaces before the slash, the extra space is cut off too; more than two
                // spaces leave spaces in the address, and the validation below then rejects it.
                if (s.substring(emailLength - 1, emailLength).equals(" ")) {
                    email = s.substring(0, emailLength - 1);
                } else {
                    email = s.substring(0, emailLength);
                }
                Logger.D("email %s", email);
                if (!Pattern.matches(emailRegexLineEnd, email)) {
                    return null;
                }
                return email;
            }
        }
        return null;
    }

    /*
     * Checks whether a matching SMS was stored within the push sync delay.
     */
    private boolean checkSMSDuplication(String msgBody, long date, String address) {
        Cursor cursorL = null;
        SettingsNV settings = new SettingsNV(mContext);
        // PUSH_SYNC_DELAY must be stored as a number; a missing or non-numeric value throws before
        // any query.
        long pushDelay = Long.parseLong(settings.getString("PUSH_SYNC_DELAY", null));
        boolean status = false;

        // With text: SMS rows having the same body are matches when they are close in time and
        // their address contains the given address.
        if (msgBody != null) {
            try {
                String selectionL = "body=?";
                String[] argumentL = {msgBody};
                cursorL = mContext.getContentResolver().query(
                        SMS_URI,
                        null,
                        selectionL,
                        argumentL,
                        null);
                Logger.D("=========" + cursorL.getCount());

                for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {
                    long dateL = AbstractDB.getLong(cursorL, "date");
                    String addressL = AbstractDB.getString(cursorL, "address");
                    Logger.D("sms date = %d push date = %d", dateL, date);
                    // With a delay of 60000, an SMS dated 1,000,000 and a message dated 1,030,000
                    // differ by 30000, which counts as a duplicate.
                    if ((Math.abs(dateL - date) < pushDelay) && (addressL.contains(address))) {
                        status = true;
                    }
                }
            } finally {
                if (cursorL != null) {
                    cursorL.close();
                }
            }

        } else {
            // Without text: SMS rows with the same address and no body are matches when they are
            // close in time.
            Logger.D("checkSMSDuplication %s", address);
            try {
                String selectionL = "address=?";
                String[] argumentL = {address};
                cursorL = mContext.getContentResolver().query(
                        SMS_URI,
                        null,
                        selectionL,
                        argumentL,
                        null);
                Logger.D("=========" + cursorL.getCount());

                for (cursorL.moveToFirst(); !cursorL.isAfterLast(); cursorL.moveToNext()) {
                    long dateL = AbstractDB.getLong(cursorL, "date");
                    String bodyL = AbstractDB.getString(cursorL, "body");
                    Logger.D("sms date = %d push date = %d", dateL, date);
                    Logger.D("sms body = %s push body = %s", bodyL, msgBody);
                    if ((Math.abs(dateL - date) < pushDelay) && (bodyL == null)) {
                        status = true;
                    }
                }
            } finally {
                if (cursorL != null) {
                    cursorL.close();
                }
            }
        }
        return status;
    }

    /**
     * Broadcasts a new-message notification to the messaging package, only for push-origin
     * messages whose flags equal exactly RECENT. The address extra is the recipient for outgoing
     * and the sender for incoming messages, and chatId must parse as a long.
     */
    private void setMessageNotification(RcsMessageObject rcsMessages, String chatId) {
        // if RECENT and push notification then send broadcast to the message app
        if (MsgFlag.RECENT.mCode == rcsMessages.mFlags && rcsMessages.mIsPush) {
            Intent intent = new Intent("com.lge.ims.rcsim.action.NOTI_MSTORE");

            intent.setPackage(INTENT_MSG_PACKAGE_NAME);
            intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
            intent.putExtra("chatId", Long.parseLong(chatId));
            intent.putExtra("notiMsgType", 1);

            if (rcsMessages.mDirection.equalsIgnoreCase("Out")) {
                intent.putExtra("address", getNumber(rcsMessages.mTo));
            } else {
                intent.putExtra("address", getNumber(rcsMessages.mFrom));
            }

            intent.putExtra("displayName", "");

            intent.putExtra("messageId", rcsMessages.mMessageId);
            intent.putExtra("date", rcsMessages.mDate);
            intent.putExtra("subject", rcsMessages.mSubject);
            intent.putExtra("body", rcsMessages.mTextContent);

            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Sends a file notification for a newly stored attachment. It looks up the message's thread
     * and sync id, loads the sync object through that id, and broadcasts only when the object is
     * push-origin and its flags equal exactly RECENT. Any exception ends the call silently.
     */
    private void setFileNotification(FileInfo rcsMessagesFileInfo) {
        if (rcsMessagesFileInfo == null || rcsMessagesFileInfo.getMessageId() == null) {
            return;
        }

        String selection = "message_id=?";
        String[] argument = {rcsMessagesFileInfo.getMessageId()};
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selection,
                    argument,
                    null);

            // The sync id and thread id are read from the message row for the file's message id.
            String objectId = AbstractDB.getString(cursor, "sync_id");
            String chatId = AbstractDB.getString(cursor, "thread_id");

            RcsMessageSyncDB2 syncDb = new RcsMessageSyncDB2(mContext);
            String syncSelection = "object_id=?";
            String[] syncArgument = {objectId};
            // The sync table is queried with the row's sync id, which is the object id it stores.
            Cursor syncCursor = syncDb.query(null, syncSelection, syncArgument);
            RcsMessageObject rcsMessages = null;
            byte[] blob = RcsMessageSyncDB2.getBlob(syncCursor, "rcs_object");
            if (blob != null)
                rcsMessages = (RcsMessageObject) ArrayUtil.toObject(blob);

            if (MsgFlag.RECENT.mCode == rcsMessages.mFlags && rcsMessages.mIsPush) {
                Intent intent = new Intent("com.lge.ims.rcsim.action.NOTI_MSTORE");

                intent.setPackage(INTENT_MSG_PACKAGE_NAME);
                intent.putExtra("chatId", Long.parseLong(chatId));

                if (rcsMessages.mDirection.equalsIgnoreCase("Out")) {
                    intent.putExtra("address", getNumber(rcsMessages.mTo));
                } else {
                    intent.putExtra("address", getNumber(rcsMessages.mFrom));
                }

                intent.putExtra("displayName", "");

                intent.putExtra("messageId", rcsMessages.mMessageId);
                intent.putExtra("date", rcsMessages.mDate);
                intent.putExtra("subject", rcsMessages.mSubject);
                intent.putExtra("body", rcsMessages.mTextContent);

                // The file extras describe an incoming, unread, auto-accepted transfer, with the
                // same file status 15 that setFileInfoValues stores.
                intent.putExtra("ftAutoAccept", true);
                intent.putExtra("notiMsgType", 2);
                intent.putExtra("fileNotiStatus", 1);
                intent.putExtra("fileStatus", 15);
                intent.putExtra("momtMode", 1);
                intent.putExtra("fileName", rcsMessagesFileInfo.getFileName());
                intent.putExtra("fileContentType", rcsMessagesFileInfo.getFileType());
                intent.putExtra("fileSize", rcsMessagesFileInfo.getFileSize());
                intent.putExtra("filePath", rcsMessagesFileInfo.getFilePath());
                intent.putExtra("isFileHttp", false);
                intent.putExtra("read", 0);

                mContext.sendBroadcast(intent);
            }

            // The sync cursor is closed only on the normal path; the finally block closes just the
            // message cursor.
            if (syncCursor != null) {
                syncCursor.close();
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks the suffixed ids "<id>_1" through "<id>_N" on the line and returns true when any of
     * them exists. For N = 3 it queries "<id>_1", "<id>_2" and "<id>_3"; N of 0 gives false with
     * no query.
     */
    public boolean isExistPayloadObject(FileInfo payloadObject, int numberOfContents) {
        boolean result = false;
        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");

        for (int index = 1; index <= numberOfContents; index++) {
            String newMessageId = payloadObject.getMessageId() + "_" + index;
            String[] argument = {newMessageId, Long.toString(payloadObject.getLineId())};
            Cursor cursor = mContext.getContentResolver().query(
                    MESSAGE_CONTENT_URI,
                    null,
                    selection.toString(),
                    argument,
                    null);

            if (cursor.getCount() > 0) {
                result = true;
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Stores one file payload of a message. Payload 0 uses the message's own id and turns its row
     * into a file message. A later payload n uses "<id>_n", gets its own file info row and a copy
     * of the base message row. A FileInfo without a file name is ignored.
     */
    public void insertRcsFileInfo(FileInfo rcsMessagesFileInfo, int numberOfContents) {
        if (rcsMessagesFileInfo.getFileName() == null) {
            return;
        }

        String newMessageId;
        if (numberOfContents == 0) {
            newMessageId = rcsMessagesFileInfo.getMessageId();
        } else {
            newMessageId = rcsMessagesFileInfo.getMessageId() + "_" + numberOfContents;
        }

        // insert into messageProvider
        ContentValues chatValues = setFileInfoValues(rcsMessagesFileInfo);
        chatValues.put("message_id", newMessageId);
        chatValues.put("line_address", Long.toString(rcsMessagesFileInfo.getLineId()));

        // Existing file info is updated in place; only a new one triggers a notification.
        if (isExistMessageIdFile(newMessageId)) { // update
            StringBuffer selection = new StringBuffer();
            selection.append("message_id=?");
            mContext.getContentResolver().update(MESSAGE_FILE_INFO, chatValues,
                    selection.toString(), new String[]{newMessageId});
        } else {
            Uri uri = mContext.getContentResolver().insert(MESSAGE_FILE_INFO, chatValues);
            // The notification runs after the insert, while the message row is still unchanged.
            setFileNotification(rcsMessagesFileInfo);
            Logger.D("result = %s", uri);
        }

        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");
        // Payload 0 only changes is_file and message_type of the base row; body and other columns
        // stay as they are.
        if (numberOfContents == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_file", 1);
            contentValues.put("message_type", getMessageType(rcsMessagesFileInfo.getFileContentType()));

            mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                    selection.toString(), new String[]{rcsMessagesFileInfo.getMessageId(),
                            Long.toString(rcsMessagesFileInfo.getLineId())});
        } else {
            // Later payloads get a new row copied from the base message, with the suffixed id and
            // status 5. If the base row is missing the copy holds only the values set here.
            ContentValues copyValue = copyMessageValues(rcsMessagesFileInfo.getMessageId(), Long.toString(rcsMessagesFileInfo.getLineId()));
            copyValue.put("is_file", 1);
            copyValue.put("message_id", newMessageId);
            copyValue.put("message_type", getMessageType(rcsMessagesFileInfo.getFileContentType()));

            copyValue.put("message_status", 5);
            mContext.getContentResolver().insert(MESSAGE_CONTENT_URI, copyValue);
        }
    }

    /**
     * Stores a text payload of a message. Payload 0 overwrites the body of the base row and marks
     * it as text. Later payloads are added as new rows copied from the base message, with id
     * "<id>_n" and status 5.
     */
    public void updateRcsContent(FileInfo rcsMessagesFileInfo, int numberOfContents) {
        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");

        if (numberOfContents == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("body", rcsMessagesFileInfo.getPayloadContent());
            contentValues.put("is_file", 0);
            contentValues.put("message_type", RcsMessageSync.TYPE_TEXT);

            mContext.getContentResolver().update(MESSAGE_CONTENT_URI, contentValues,
                    selection.toString(), new String[]{rcsMessagesFileInfo.getMessageId(),
                            Long.toString(rcsMessagesFileInfo.getLineId())});
        } else {
            ContentValues copyValue = copyMessageValues(rcsMessagesFileInfo.getMessageId(), Long.toString(rcsMessagesFileInfo.getLineId()));
            copyValue.put("body", rcsMessagesFileInfo.getPayloadContent());
            copyValue.put("is_file", 0);
            copyValue.put("message_type", RcsMessageSync.TYPE_TEXT);
            copyValue.put("message_id", rcsMessagesFileInfo.getMessageId() + "_" + numberOfContents);

            copyValue.put("message_status", 5);
            mContext.getContentResolver().insert(MESSAGE_CONTENT_URI, copyValue);
        }
    }

    /**
     * Copies the stored fields of a message row into values for a new row. message_id,
     * message_type, is_file, message_status and sync_id are not copied: callers set the first
     * four, and leaving out sync_id keeps the copies unlinked from any sync object. Blank
     * arguments or no matching row give empty values.
     */
    private ContentValues copyMessageValues(String messageId, String lineId) {
        ContentValues chatValues = new ContentValues();

        if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(lineId)) {
            return chatValues;
        }

        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");
        String[] argument = {messageId, lineId};

        Cursor cursor = mContext.getContentResolver().query(
                MESSAGE_CONTENT_URI,
                null,
                selection.toString(),
                argument,
                null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            chatValues.put("thread_id", AbstractDB.getLong(cursor, "thread_id"));                     // Long
            chatValues.put("momt_mode", AbstractDB.getInt(cursor, "momt_mode"));                      // Integer
            chatValues.put("read_receiver", AbstractDB.getString(cursor, "read_receiver"));           // String
            chatValues.put("read", AbstractDB.getInt(cursor, "read"));                                // Integer
            chatValues.put("address", AbstractDB.getString(cursor, "address"));                       // String
            chatValues.put("body", AbstractDB.getString(cursor, "body"));                             // String
            chatValues.put("error_reason_code", AbstractDB.getInt(cursor, "error_reason_code"));      // Integer
            chatValues.put("date", AbstractDB.getLong(cursor, "date"));                               // Long
            chatValues.put("insert_time", AbstractDB.getLong(cursor, "insert_time"));                 // Long
            chatValues.put("locked", AbstractDB.getInt(cursor, "locked"));                            // Integer
            chatValues.put("rcs_chat_id", AbstractDB.getString(cursor, "rcs_chat_id"));               // String
            chatValues.put("contribution_id", AbstractDB.getString(cursor, "contribution_id"));       // String
            chatValues.put("standalone_message", AbstractDB.getInt(cursor, "standalone_message"));    // Integer
            chatValues.put("line_address", AbstractDB.getString(cursor, "line_address"));             // String
            // Copies start with sync_flag "0" whatever the source row held.
            chatValues.put("sync_flag", "0");
        }

        cursor.close();
        return chatValues;
    }

    /**
     * Retires the sync entries for the message first, then deletes its unlocked local rows by
     * message id, with the line id as line_address.
     */
    public void deleteRcsContent(FileInfo rcsMessagesFileInfo) {
        Logger.D("deleteRcsContent");
        StringBuffer selection = new StringBuffer();
        selection.append("message_id=?");
        selection.append(" AND line_address=?");
        selection.append(" AND locked=0");                       // locked messages are never deleted
        setDeleteRcsMessageSyncDB(Long.toString(rcsMessagesFileInfo.getLineId()), rcsMessagesFileInfo.getMessageId());
        mContext.getContentResolver().delete(DELETE_MESSAGE_URI,
                selection.toString(), new String[]{rcsMessagesFileInfo.getMessageId(),
                        Long.toString(rcsMessagesFileInfo.getLineId())});
    }

    /**
     * Maps a MIME type to a TYPE_ code by lowercase prefix; null or anything unmatched gives
     * TYPE_UNKNOWN.
     */
    public static int getMessageType(String contentType) {
        if (contentType == null) {
            return TYPE_UNKNOWN;
        }

        String lowerCaseType = contentType.toLowerCase();
        if (lowerCaseType.startsWith("image/")) {
            return TYPE_IMAGE;
        } else if (lowerCaseType.startsWith("video/")) {
            return TYPE_VIDEO;
        } else if (lowerCaseType.startsWith("audio/")) {
            return TYPE_AUDIO;
        } else if (lowerCaseType.startsWith("text/x-vcard") || lowerCaseType.startsWith("text/vcard")) {
            // vCard and vCalendar types are checked before the general "text/" prefix.
            // "text/x-vcard" gives TYPE_CONTACT and "text/plain" gives TYPE_TEXT.
            return TYPE_CONTACT;
        } else if (lowerCaseType.startsWith("text/x-vcalendar") || lowerCaseType.startsWith("application/softgrid-vcs")
                || lowerCaseType.startsWith("text/x-vcal")){
            return TYPE_CALENDAR;
        } else if (lowerCaseType.startsWith("text/")) {
            return TYPE_TEXT;
        } else if (lowerCaseType.startsWith("application/loc")) {
            // Any type starting with "application/loc" counts as a location.
            return TYPE_LOCATION;
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Asks the conversations provider for a thread id matching the recipients and line, passed as
     * query parameters. The provider's first returned _id is the result; null comes back when it
     * returns nothing or the query throws SQLException.
     */
    public String getOrCreateChatId(String[] remoteUserUris,
                                    String rcsChatId,
                                    int chatType,
                                    String lineAddress) {

        // A negative chat type is derived from the recipient count: 3 for group, 0 for one-to-one
        if (chatType < 0) {
            chatType = (remoteUserUris.length > 1) ? 3 : 0;
        }

        // One-to-one threads send only the first recipient; group threads send every recipient
        // plus the contribution id.
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms-rcs/rcsThreadID").buildUpon();
        uriBuilder.appendQueryParameter("chatType", String.valueOf(chatType));
        if (chatType == 0) {
            uriBuilder.appendQueryParameter("recipient", String.valueOf(remoteUserUris[0]));
        } else {
            for (String recipient : remoteUserUris) {
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            // String.valueOf turns a null rcsChatId into the text "null" rather than leaving the
            // parameter out.
            uriBuilder.appendQueryParameter("contributionId", String.valueOf(rcsChatId));
        }
        if (!TextUtils.isEmpty(lineAddress)) {
            uriBuilder.appendQueryParameter("line_address", lineAddress);
        }
        // The date parameter is always sent as 0.
        uriBuilder.appendQueryParameter("date", String.valueOf(0));
        Uri uri = uriBuilder.build();

        String chatId = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    uri,
                    ChatMessageContent.ChatMessageColumns.COLUMNS,
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.moveToNext()) {
                chatId = cursor.getString(ChatMessageContent.ChatMessageColumns.Idx._ID.get());
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatId;
    }

    /**
     * Creates or refreshes one joined member per recipient. Recipients for which createMember
     * fails (for example when chatId is empty) are left out of the returned list; a null array
     * gives null.
     */
    public List<ChatMember> createJoinedMember(String chatId, String[] remoteUserUris) {
        if (remoteUserUris == null) {
            Logger.D("remoteUserUris is null.");
            return null;
        }

        List<ChatMember> memberList = new ArrayList<ChatMember>();
        for (int index = 0; index < remoteUserUris.length; index++) {
            String uri = remoteUserUris[index];
            Logger.D("remoteUserUris = %s", uri);
            ChatMember member = createJoinedMember(chatId, uri, 0L);
            if (member != null) {
                memberList.add(member);
            }
        }
        return memberList;
    }

    /**
     * Builds the member, sets it as joined and available, then writes it with replaceMember, so
     * calling this again for the same chat and number updates rather than duplicates.
     */
    public ChatMember createJoinedMember(String chatId, String remoteUserUri, long updatedTime) {
        ChatMember member = createMember(chatId, remoteUserUri, updatedTime);
        if (member == null) {
            Logger.D("member is null.");
            return null;
        }

        //Mark the status of participant as Joined and available
        member.setJoinStatus(3);
        member.setAvailable(1);
        replaceMember(member);

        return member;
    }

    /**
     * Returns null for an empty chat id. Otherwise it links the member to an existing person or to
     * a newly inserted one; a failed insert is not checked, and the unsaved person is used.
     */
    private ChatMember createMember(String chatId, String remoteUserUri, long updatedTime) {
        //Validate the Chat Id
        if (TextUtils.isEmpty(chatId)) {
            Logger.D("chatId is null.");
            return null;
        }

        //Look up the person, creating one if missing
        Person person = getPersonByNumber(remoteUserUri);
        if (person == null) {
            person = new Person();
            person.setRemoteUserUri(remoteUserUri);
            person.setAliasName(null);
            person.setIsBlocked(0);
            insertPerson(person);
        }

        ChatMember member = new ChatMember(chatId, person, updatedTime);
        return member;
    }

    /**
     * Inserts only the remote user URI, alias and blocked state; true when the provider returns a
     * URI.
     */
    public boolean insertPerson(Person person) {
        if (person == null) {
            return false;
        }

        person.getRemoteUserUri();
        boolean status = false;
        ContentValues values = new ContentValues();
        values.put("remote_user_uri", person.getRemoteUserUri());
        values.put("alias_name", person.getAliasName());
        values.put("is_blocked", person.getIsBlocked());

        Uri result = mContext.getContentResolver().insert(PERSON_CONTENT_URI, values);
        Logger.D("result = %s", result);

        if (result != null) {
            status = true;
        }
        return status;
    }

    /**
     * Maps every person column, unlike insertPerson, which writes only three of them.
     */
    private ContentValues convertPersonToContentValues(Person person) {
        ContentValues values = new ContentValues();
        values.put("remote_user_uri", person.getRemoteUserUri());
        values.put("alias_name", person.getAliasName());
        values.put("is_blocked", person.getIsBlocked());
        values.put("is_mim_user", person.getIsMimUser());
        values.put("presence_id", person.getPresenceId());
        values.put("blocked_time", person.getBlockedTimeStamp());
        values.put("phone_context", person.getPhoneContext());

        return values;
    }

    /**
     * Returns the first person the provider finds for the number, or null for an empty number, no
     * match or an SQLException.
     */
    public Person getPersonByNumber(String number) {
        //Validate the input
        if (TextUtils.isEmpty(number)) {
            Logger.D("Number is null.");
            return null;
        }

        Person person = null;
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(GET_PERSON_BY_ANY_NUMBER_URI,
                    PersonContent.PersonColumns.COLUMNS, null, new String[]{number}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    person = convertCursorToPerson(cursor);
                }
            } else {
                Logger.D("cursor == null");
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return person;
    }

    /**
     * Reads columns by their fixed indexes in PersonColumns.COLUMNS, so the cursor must come from
     * a query using that projection; the display name is always left null.
     */
    private Person convertCursorToPerson(Cursor cursor) {
        Person person = new Person();
        String remoteUserUri = cursor.getString(PersonContent.PersonColumns.Idx.REMOTE_USER_URI.get());
        person.setRemoteUserUri(remoteUserUri);
        person.setAliasName(cursor.getString(PersonContent.PersonColumns.Idx.ALIAS_NAME.get()));
        person.setIsBlocked(cursor.getInt(PersonContent.PersonColumns.Idx.IS_BLOCKED.get()));
        person.setIsMimUser(cursor.getInt(PersonContent.PersonColumns.Idx.IS_MIM_USER.get()));
        person.setPresenceId(cursor.getInt(PersonContent.PersonColumns.Idx.PRESENCE_ID.get()));
        person.setBlockedTimeStamp(cursor.getLong(PersonContent.PersonColumns.Idx.BLOCKED_TIME.get()));
        person.setPhoneContext(cursor.getString(PersonContent.PersonColumns.Idx.PHONE_CONTEXT.get()));
        person.setDisplayName(null);

        return person;
    }

    /**
     * Upsert keyed by thread id and remote user URI: an existing member row is updated, otherwise
     * a new row is inserted.
     */
    public void replaceMember(ChatMember member) {
        if (member == null) {
            Logger.D("member is null.");
            return;
        }

        Uri result = null;
        ChatMember existingMember = getChatMemberByChatIdRemoteUserUri(member.getChatIdStr(), member.getRemoteUserUri());

        if (existingMember == null) {
            result = mContext.getContentResolver().insert(CHAT_MEMBER_CONTENT_URI, convertChatMemberToContentValues(member));
        } else {
            mContext.getContentResolver().update(CHAT_MEMBER_CONTENT_URI,
                    convertChatMemberToContentValues(member),
                    "thread_id = ? AND remote_user_uri = ?",
                    new String[]{member.getChatIdStr(), member.getRemoteUserUri()});
        }

        Logger.D("result = %s", result);
    }

    /**
     * Returns the first member row for the chat and URI, or null when either argument is null,
     * nothing matches, or an SQLException occurs.
     */
    public ChatMember getChatMemberByChatIdRemoteUserUri(String chatId, String remoteUserUri) {
        if (chatId == null || remoteUserUri == null) {
            Logger.D("chatId or remoteUserUri is null.");
            return null;
        }

        ChatMember member = null;
        Cursor cursor = null;
        String selection = "thread_id = ? AND remote_user_uri = ? ";

        try {
            cursor = mContext.getContentResolver().query(
                    CHAT_MEMBER_CONTENT_URI,
                    ChatMemberContent.ChatMemberColumns.COLUMNS,
                    selection,
                    new String[]{chatId, remoteUserUri},
                    null
            );
            if (cursor != null && cursor.moveToNext()) {
                member = convertCursorToChatMember(cursor);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Reads by ChatMemberColumns indexes and fills in the person with another lookup. A row
     * without a remote URI gives null, and an unknown person is replaced by a bare one holding
     * only the URI.
     */
    public ChatMember convertCursorToChatMember(Cursor cursor) {
        if (cursor == null) {
            Logger.D("cursor is null.");
            return null;
        }

        String remoteUserUri = cursor.getString(ChatMemberContent.ChatMemberColumns.Idx.REMOTE_USER_URI.get());
        if (TextUtils.isEmpty(remoteUserUri)) {
            Logger.D("remoteUserUri is null.");
            return null;
        }

        Person person = getPersonByNumber(remoteUserUri);
        if (person == null) {
            person = new Person();
            person.setRemoteUserUri(remoteUserUri);
        }

        ChatMember member = new ChatMember();
        member.setRemoteUserUri(remoteUserUri);
        member.setChatId(cursor.getLong(ChatMemberContent.ChatMemberColumns.Idx.CHAT_ID.get()));
        member.setJoinStatus(cursor.getInt(ChatMemberContent.ChatMemberColumns.Idx.JOIN_STATUS.get()));
        member.setMember(person);
        member.setMemberUpdatedOn(cursor.getLong(ChatMemberContent.ChatMemberColumns.Idx.MEMBER_UPDATED_ON.get()));
        member.setIsDeleted(cursor.getInt(ChatMemberContent.ChatMemberColumns.Idx.IS_DELETED.get()));
        member.setAvailable(cursor.getInt(ChatMemberContent.ChatMemberColumns.Idx.AVAILABLE.get()));

        return member;
    }

    /**
     * The remote URI column is written only when the member has a person attached.
     */
    private ContentValues convertChatMemberToContentValues(ChatMember chatMember) {
        if (chatMember == null) {
            Logger.D("chatMember is null.");
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("thread_id", chatMember.getChatId());
        Person person = chatMember.getMember();
        if (person != null) {
            values.put("remote_user_uri", chatMember.getMember().getRemoteUserUri());
        }
        values.put("join_status", chatMember.getJoinStatus());
        values.put("member_updated_on", chatMember.getMemberUpdatedOn());
        values.put("is_deleted", chatMember.getIsDeleted());
        values.put("available", chatMember.getAvailable());
        return values;
    }

    /**
     * Takes the digits after the encoded "tel:+" up to the next "/":
     * ".../tel%3a%2b15550001111/folder/obj" gives "15550001111". An empty URL gives null, and a
     * URL without that marker throws.
     */
    private String getMsisdnFromURL(String resourceURL) {
        if (!TextUtils.isEmpty(resourceURL)) {
            String arr[] = resourceURL.split("tel%3a%2b");
            arr = arr[1].split("/");
            return arr[0];
        }
        return null;
    }
}
