/*
 * Holds the metadata of one shared file and its optional thumbnail, and moves it between Android
 * components as a Parcelable. writeToParcel and readFromParcel share one fixed field order, which
 * the Parcel constructor and CREATOR rely on. setFileInfo copies another instance field by field.
 * The instance hash getter computes a colon-separated hex digest of the file at filePath through
 * the static getHashValue and caches it. Static getFileName strips long numeric underscore
 * suffixes from names, and a chat id can be set from text through convertStr2Long.
 */
package com.lge.lib.nms.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * [File share Message Info]
 *
 */
public class FileInfo implements Parcelable {

    /**
     * Generic binary MIME type for files whose real content type is not known.
     */
    public static final String FILE_CONTENT_TYPE_UNKNWON = "application/octet-stream";
    /**
     * Passed to MessageDigest.getInstance by the instance getHashValue(); MessageDigest matches
     * algorithm names case-insensitively, so the lowercase spelling resolves to SHA-1.
     */
    public static final String HASH_ALGORITHM = "sha-1";

    // Logtags
    private static final String TAG = "FileInfo";

    //Declare Chat Id
    private Long mChatId = -1L;
    /**
     * Directory path that is kept through getFileDir/setFileDir and carried in the parcel.
     */
    private String mFileDir;
    /**
     * Cached digest of the file at filePath, filled lazily by getHashValue() or set directly; once
     * non-empty it is returned without reading the file again.
     */
    private String mHashValue;
    /**
     * Digest name that goes with mHashValue; getHashValue() sets it to HASH_ALGORITHM before
     * computing.
     */
    private String mHashAlgorithm;
    private String mFileId;

    private String messageId;
    private String fileName;
    private String fileContentType;
    private String fileType;
    private String filePath;
    private String fileUrl;
    private String fileXmlPath;
    private String fileXmlString;

    private long fileSize;
    private long fileTransferredSize;
    private long fileExpireTime;
    /**
     * A new instance starts at 15; readFromParcel and setFileInfo overwrite it with the source
     * value.
     */
    private int fileStatus = 15;
    private String fileLink;
    /**
     * ishttpProtocol() is true only when this equals 1; the default 0 makes it false.
     */
    private int ftProtocol = 0;
    private long until;
    private int displayNotification;
    private int deferredMessages;
    private String fileContentUri;

    // thumbnail
    private String thumbnailFileContentType;

    private String thumbnailFileType;
    private String thumbnailFilePath;
    private String thumbnailFileUrl;

    private long thumbnailFileSize;
    private long thumbnailFileExpireTime;

    /**
     * Statement of File Sharing - Target of response is Thumbnail
     */
    private boolean targetIsThumbnail;

    /**
     * Written to the parcel without getStr, so a null value survives a round trip as null.
     */
    private String payloadContent;
    private long lineId;

    /**
     * Default Constructor.
     */
    public FileInfo() {
        // Only the no-argument constructor sets this to -1; the other constructors take it from
        // the parcel or the source instance, while the other long fields of a new instance start
        // at 0.
        this.thumbnailFileExpireTime = -1;
    }

    /**
     * Constructor.
     *
     * @param in
     */
    public FileInfo(Parcel in) {
        // Reads every field in the order writeToParcel wrote them, so field initializers such as
        // fileStatus 15 and mChatId -1 are overwritten.
        readFromParcel(in);
    }

    /**
     * FileInfo
     *
     * @param file source
     */
    public FileInfo(FileInfo file) {
        // Delegates to setFileInfo, so a null file throws NullPointerException on the first field
        // access.
        setFileInfo(file);
    }

    /**
     * Get unique message ID for file.
     *
     * @return Message Id of file.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set unique message ID for file.
     *
     * @param messageId Message Id of file.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Get line Id of file to be delivered to UI.
     *
     * @return line Id of file.
     */
    public long getLineId() {
        return lineId;
    }

    /**
     * Set line Id of file to be delivered to UI.
     *
     * @param lineId line Id of file.
     */
    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    /**
     * Optional information of file to be delivered to UI.
     *
     * @return Optional information for delivering file to UI.
     */
    public String getPayloadContent() {
        return payloadContent;
    }

    /**
     * Set optional information of file to be delivered to UI.
     *
     * @param content Optional information for delivering file to UI.
     */
    public void setPayloadContent(String content) {
        this.payloadContent = content;
    }

    /**
     * Get name of file to be shared.
     *
     * @return Name of file
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set name of file to be shared.
     *
     * @param fileName Name of file
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get content type of file.
     *
     * @return type Content type of file.
     */
    public String getFileContentType() {
        return fileContentType;
    }

    /**
     * Set content type of file.
     *
     * @param contentType type Content type of file.
     */
    public void setFileContentType(String contentType) {
        this.fileContentType = contentType;
    }

    /**
     * Get type of file(image, video, audio, pdf of vcf)
     *
     * @return Type of file
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Set type of file(image, video, audio, pdf of vcf)
     *
     * @param fileType Type of file
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Get file path.
     *
     * @return file path
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Set file path.
     *
     * @param filePath file path
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Get URL of file to be Shared
     *
     * @return the fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Set URL of file to be Shared
     *
     * @param fileUrl the fileUrl to set
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Get size of file
     *
     * @return the filesize
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Set size of file
     *
     * @param fileSize the filesize to set
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Get transferred size of file
     *
     * @return the fileTransferredSize
     */
    public long getFileTransferredSize() {
        return fileTransferredSize;
    }

    /**
     * Set transferred size of file
     *
     * @param fileTransferredSize the fileTransferredSize to set
     */
    public void setFileTransferredSize(long fileTransferredSize) {
        this.fileTransferredSize = fileTransferredSize;
    }

    /**
     * Get Status of file(cancel/fail)
     *
     * @return the fileStatus
     */
    public int getFileStatus() {
        return fileStatus;
    }

    /**
     * Set Status of file(cancel/fail)
     *
     * @param result the fileStatus to set
     */
    public void setFileStatus(int result) {
        this.fileStatus = result;
    }

    /**
     * Get content type of thumbnail path
     *
     * @return the thumbnailContentType
     */
    public String getThumbnailFileContentType() {
        return thumbnailFileContentType;
    }

    /**
     * Set content type of thumbnail path
     *
     * @param thumbnailContentType the thumbnailContentType to set
     */
    public void setThumbnailFileContentType(String thumbnailContentType) {
        this.thumbnailFileContentType = thumbnailContentType;
    }

    /**
     * Get type of thumbnail
     *
     * @return the thumbnailType
     */
    public String getThumbnailFileType() {
        return thumbnailFileType;
    }

    /**
     * Set type of thumbnail
     *
     * @param thumbnailType the thumbnailType to set
     */
    public void setThumbnailFileType(String thumbnailType) {
        this.thumbnailFileType = thumbnailType;
    }

    /**
     * Get thumbnail path
     *
     * @return the thumbnailPath
     */
    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    /**
     * Set thumbnail path
     *
     * @param thumbnailPath the thumbnailPath to set
     */
    public void setThumbnailFilePath(String thumbnailPath) {
        this.thumbnailFilePath = thumbnailPath;
    }

    /**
     * Get URL of thumbnail
     *
     * @return the thumbnailUrl
     */
    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    /**
     * Set URL of thumbnail
     *
     * @param thumbnailUrl the thumbnailUrl to set
     */
    public void setThumbnailFileUrl(String thumbnailUrl) {
        this.thumbnailFileUrl = thumbnailUrl;
    }

    /**
     * Get size of thumbnail
     *
     * @return the thumbnailSize
     */
    public long getThumbnailFileSize() {
        return thumbnailFileSize;
    }

    /**
     * Set size of thumbnail
     *
     * @param thumbnailSize the thumbnailSize to set
     */
    public void setThumbnailFileSize(long thumbnailSize) {
        this.thumbnailFileSize = thumbnailSize;
    }

    /**
     * Get Link of file.
     *
     * @return Link of file.
     */
    public String getFileLink() {
        return fileLink;
    }

    /**
     * Set Link of file.
     *
     * @param fileLink Link of file.
     */
    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }

    /**
     * Get File Transfer Protocol
     *
     * @return FT Protocol
     */
    public int getFtProtocol() {
        return this.ftProtocol;
    }

    /**
     * @return true if protocol equal to HTTP
     */
    public boolean ishttpProtocol() {
        // Compares with the literal 1, so every other value, including the default 0, returns
        // false.
        return this.ftProtocol == 1;
    }

    /**
     * Set File Transfer Protocol
     *
     * @param protocol FT Protocol
     */
    public void setFtProtocol(int protocol) {
        this.ftProtocol = protocol;
    }

    /**
     * Get expired date of file.
     *
     * @return expired date of file.
     */
    public long getUntil() {
        return until;
    }

    /**
     * Set expired date of file.
     *
     * @param until expired date of file.
     */
    public void setUntil(long until) {
        this.until = until;
    }

    /**
     * Get display notification of file.
     *
     * @return display notification of file.
     */
    public int getDisplayNotification() {
        return displayNotification;
    }

    /**
     * Set display notification of file.
     *
     * @param displayNotification display notification of file.
     */
    public void setDisplayNotification(int displayNotification) {
        this.displayNotification = displayNotification;
    }

    /**
     * Get deferred Message of file.
     *
     * @return deferred Message of file.
     */
    public int getDeferredMessages() {
        return deferredMessages;
    }

    /**
     * Set deferred Message of file.
     *
     * @param deferredMessages deferred Message of file.
     */
    public void setDeferredMessages(int deferredMessages) {
        this.deferredMessages = deferredMessages;
    }

    /**
     * Get contentUri of File for NMS usage.
     *
     * @return contentUri of File for NMS usage.
     */
    public String getFileContentUri() {
        return fileContentUri;
    }

    /**
     * Set contentUri of File for NMS usage.
     *
     * @param fileContentUri contentUri of File for NMS usage.
     */
    public void setFileContentUri(String fileContentUri) {
        this.fileContentUri = fileContentUri;
    }

    /**
     * Formats one "key = value" pair; StringBuffer.append writes a null value as the text null, so
     * unset fields print as key = null.
     */
    private StringBuffer log(String key, Object value) {
        return new StringBuffer(key).append(" = ").append(value);
    }

    /**
     * Builds a multi-line dump that starts with tag, e.g. "FileInfo = {" from toString(). It lists
     * message state, then file fields, then thumbnail fields, and leaves out the hash fields and
     * mFileDir.
     */
    public String toString(String tag) {
        StringBuffer sb = new StringBuffer(tag);
        sb.append(" = {");
        sb.append("\n");
        sb.append(log("chatId", mChatId));
        sb.append(", ");
        sb.append(log("messageId", messageId));
        sb.append(", ");
        sb.append(log("fileId", mFileId));
        sb.append("\n");
        sb.append(log("status", fileStatus));
        sb.append(", ");
        sb.append(log("fileLink", fileLink));
        sb.append(", ");
        sb.append(log("ftProtocol", ftProtocol));
        sb.append(", ");
        sb.append(log("until", until));
        sb.append(", ");
        sb.append(log("displayNotification", displayNotification));
        sb.append(", ");
        sb.append(log("deferredMessages", deferredMessages));
        sb.append("\n");
        sb.append(log("targetIsThumbNail", targetIsThumbnail));
        sb.append("\n");
        sb.append(log("lineId", lineId));
        sb.append("\n");
        sb.append(log("payloadContent", payloadContent));
        sb.append("\n");
        sb.append("file : ");
        sb.append(log("name", fileName));
        sb.append(", ");
        sb.append(log("contentType", fileContentType));
        sb.append(", ");
        sb.append(log("type", fileType));
        sb.append(", ");
        sb.append(log("contentUri", fileContentUri));
        sb.append(", ");
        sb.append(log("path", filePath));
        sb.append(", ");
        sb.append(log("url", fileUrl));
        sb.append(", ");
        sb.append(log("size", fileSize));
        sb.append(", ");
        sb.append(log("transferredSize", fileTransferredSize));
        sb.append(", ");
        sb.append(log("expireTime", fileExpireTime));
        sb.append("\n");
        sb.append("thumbnail : ");
        sb.append(log("contentType", thumbnailFileContentType));
        sb.append(", ");
        sb.append(log("type", thumbnailFileType));
        sb.append(", ");
        sb.append(log("path", thumbnailFilePath));
        sb.append(", ");
        sb.append(log("size", thumbnailFileSize));
        sb.append(", ");
        sb.append(log("url", thumbnailFileUrl));
        sb.append(", ");
        sb.append(log("expireTime", thumbnailFileExpireTime));
        sb.append("\n");
        sb.append("}");

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(TAG);
    }

    /**
     * Set File Info.
     *
     * @param info
     */
    public void setFileInfo(FileInfo info) {
        // Plain assignments copy each value; Strings and the boxed chat id end up shared, but
        // since they are immutable the two instances still change independently afterwards.
        this.messageId = info.messageId;
        this.fileName = info.fileName;
        this.fileContentType = info.fileContentType;
        this.fileType = info.fileType;
        this.fileContentUri = info.fileContentUri;
        this.filePath = info.filePath;
        this.fileUrl = info.fileUrl;
        this.fileXmlPath = info.fileXmlPath;
        this.fileSize = info.fileSize;
        this.fileTransferredSize = info.fileTransferredSize;
        this.fileExpireTime = info.fileExpireTime;
        this.fileStatus = info.fileStatus;

        this.thumbnailFileContentType = info.thumbnailFileContentType;
        this.thumbnailFileType = info.thumbnailFileType;
        this.thumbnailFilePath = info.thumbnailFilePath;
        this.thumbnailFileUrl = info.thumbnailFileUrl;
        this.thumbnailFileSize = info.thumbnailFileSize;
        this.thumbnailFileExpireTime = info.thumbnailFileExpireTime;

        this.fileLink = info.fileLink;
        this.ftProtocol = info.ftProtocol;
        this.until = info.until;
        this.displayNotification = info.displayNotification;
        this.deferredMessages = info.deferredMessages;

        this.payloadContent = info.payloadContent;
        this.lineId = info.lineId;

        this.targetIsThumbnail = info.targetIsThumbnail;

        this.mChatId = info.mChatId;
        this.fileXmlString = info.fileXmlString;
        this.mFileDir = info.mFileDir;
        this.mHashValue = info.mHashValue;
        this.mHashAlgorithm = info.mHashAlgorithm;
        this.mFileId = info.mFileId;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel goes through the
     * Parcel constructor and so through readFromParcel.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: readFromParcel must read the same types in the same
        // order, so a field added or moved here must be added or moved there too. getStr writes
        // null strings as empty, so after a round trip these fields come back as "" rather than
        // null.
        dest.writeString(getStr(messageId));
        dest.writeString(getStr(fileName));
        dest.writeString(getStr(fileContentType));
        dest.writeString(getStr(fileType));
        dest.writeString(getStr(fileContentUri));
        dest.writeString(getStr(filePath));
        dest.writeString(getStr(fileUrl));
        dest.writeString(getStr(fileXmlPath));
        dest.writeLong(fileExpireTime);
        dest.writeLong(fileSize);
        dest.writeLong(fileTransferredSize);
        dest.writeInt(fileStatus);

        dest.writeString(getStr(thumbnailFileContentType));
        dest.writeString(getStr(thumbnailFileType));
        dest.writeString(getStr(thumbnailFilePath));
        dest.writeString(getStr(thumbnailFileUrl));
        dest.writeLong(thumbnailFileSize);
        dest.writeLong(thumbnailFileExpireTime);

        dest.writeString(getStr(fileLink));
        dest.writeInt(ftProtocol);
        dest.writeLong(until);
        dest.writeInt(displayNotification);
        dest.writeInt(deferredMessages);

        dest.writeLong(lineId);
        dest.writeString(payloadContent);
        // The boolean travels as an int, and readFromParcel treats only 1 as true.
        dest.writeInt(targetIsThumbnail ? 1 : 0);
        dest.writeLong(mChatId == null ? -1L : mChatId);

        dest.writeString(fileXmlString);
        dest.writeString(mFileDir);
        dest.writeString(mHashValue);
        dest.writeString(mHashAlgorithm);
        dest.writeString(mFileId);
    }

    /**
     * Read from parcel.
     *
     * @param in source parcel.
     */
    public void readFromParcel(Parcel in) {
        // Must mirror writeToParcel exactly, because reading a long where an int was written would
        // shift every later field.
        messageId = in.readString();
        fileName = in.readString();
        fileContentType = in.readString();
        fileType = in.readString();
        fileContentUri = in.readString();
        filePath = in.readString();
        fileUrl = in.readString();
        fileXmlPath = in.readString();
        fileExpireTime = in.readLong();
        fileSize = in.readLong();
        fileTransferredSize = in.readLong();
        fileStatus = in.readInt();

        thumbnailFileContentType = in.readString();
        thumbnailFileType = in.readString();
        thumbnailFilePath = in.readString();
        thumbnailFileUrl = in.readString();
        thumbnailFileSize = in.readLong();
        thumbnailFileExpireTime = in.readLong();

        fileLink = in.readString();
        ftProtocol = in.readInt();
        until = in.readLong();
        displayNotification = in.readInt();
        deferredMessages = in.readInt();

        lineId = in.readLong();
        payloadContent = in.readString();
        targetIsThumbnail = in.readInt() == 1;
        // readLong yields a primitive that is boxed, so after unparcelling mChatId is never null.
        mChatId = in.readLong();

        fileXmlString = in.readString();
        mFileDir = in.readString();
        mHashValue = in.readString();
        mHashAlgorithm = in.readString();
        mFileId = in.readString();
    }

    /**
     * Removing duplication number from file name.
     *
     * @param filename
     * @return Filename after duplication number removed.
     */
    public static String getFileName(String filename) {
        // Null or empty names are returned as they are. Otherwise every underscore followed by
        // seven or more digits is removed, e.g. "photo_1234567.jpg" becomes "photo.jpg", while
        // "photo_123456.jpg" keeps its six-digit suffix. The pattern is not anchored, so such a
        // run in the middle of a name is removed as well.
        if (TextUtils.isEmpty(filename)) {
            return filename;
        }

        // rule is like this "_12345678"
        return filename.replaceAll("_\\d{7,}", "");
    }

    /**
     * Get Introduce xml file path.
     *
     * @return Introduce xml file path.
     */
    public String getFileXmlPath() {
        return fileXmlPath;
    }

    /**
     * Set Introduce xml file path.
     *
     * @param fileXmlPath Introduce xml file path.
     */
    public void setFileXmlPath(String fileXmlPath) {
        this.fileXmlPath = fileXmlPath;
    }

    /**
     * Get Introduce xml string.
     *
     * @return Introduce xml string.
     */
    public String getFileXmlString() {
        return fileXmlString;
    }

    /**
     * Set Introduce xml string.
     *
     * @param fileXmlString Introduce xml string.
     */
    public void setFileXmlString(String fileXmlString) {
        this.fileXmlString = fileXmlString;
    }

    /**
     * @return the targetIsThumbnail
     */
    public boolean isTargetIsThumbnail() {
        return targetIsThumbnail;
    }

    /**
     * @param targetIsThumbnail the targetIsThumbnail to set
     */
    public void setTargetIsThumbnail(boolean targetIsThumbnail) {
        this.targetIsThumbnail = targetIsThumbnail;
    }

    /**
     * @return the fileExpireTime
     */
    public long getFileExpireTime() {
        return fileExpireTime;
    }

    /**
     * @param fileExpireTime the fileExpireTime to set
     */
    public void setFileExpireTime(long fileExpireTime) {
        this.fileExpireTime = fileExpireTime;
    }

    /**
     * @return the thumbnailExpireTime
     */
    public long getThumbnailFileExpireTime() {
        return thumbnailFileExpireTime;
    }

    /**
     * @param thumbnailExpireTime the thumbnailExpireTime to set
     */
    public void setThumbnailFileExpireTime(long thumbnailExpireTime) {
        this.thumbnailFileExpireTime = thumbnailExpireTime;
    }

    /**
     * Return chatId related to file.
     *
     * @return
     */
    public Long getChatId() {
        return mChatId;
    }

    /**
     * Set chatId related to file.
     *
     * @param mChatId
     */
    public void setChatId(Long mChatId) {
        this.mChatId = mChatId;
    }

    /**
     * Set chatId related to file.
     *
     * @param mChatId
     */
    public void setChatId(String mChatId) {

        // Goes through convertStr2Long, e.g. "42" gives 42, and null or "abc" give -1.
        this.mChatId = convertStr2Long(mChatId);
    }

    /**
     * Get mChatId as String.
     *
     * @return
     */
    @Deprecated
    public String getChatIdStr() {
        // A null id and ids of 0 or below, including the default -1, are treated as no chat and
        // give null.
        if (mChatId == null || mChatId <= 0) {
            return null;
        }
        return String.valueOf(mChatId);
    }

    /**
     * Get servicedata path.
     *
     * @return
     */
    public String getFileDir() {
        return mFileDir;
    }

    /**
     * Set servicedata path.
     *
     * @param mFileDir
     */
    public void setFileDir(String mFileDir) {
        this.mFileDir = mFileDir;
    }

    /**
     * @return the mHashValue
     */
    public String getHashValue() {
        // A cached or externally set value wins, so the file is read at most once per successful
        // computation.
        if (!TextUtils.isEmpty(mHashValue)) {
            return mHashValue;
        }
        // With no path there is nothing to hash, and mHashAlgorithm is left unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        // The algorithm is recorded before hashing, so it stays set even when hashing fails and
        // mHashValue stays null. A later call then retries, because the cache is still empty.
        this.mHashAlgorithm = FileInfo.HASH_ALGORITHM;
        try {
            this.mHashValue = FileInfo.getHashValue(filePath, this.mHashAlgorithm);
        } catch (IOException e) {
        }
        return this.mHashValue;

    }

    /**
     * Streams the file in 2048-byte chunks into the digest and returns the bytes as uppercase hex
     * pairs joined by colons; a 20-byte SHA-1 digest gives 59 characters. An unknown algorithm or
     * an open or read error is caught inside and gives null.
     */
    public static String getHashValue(String filename, String algorithm) throws IOException {

        MessageDigest digest = null;
        InputStream in = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(filename);
            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }

            byte[] fileHash = digest.digest();
            StringBuffer sb = new StringBuffer();

            // colon-separated uppercase hex bytes
            for (int i = 0; i < fileHash.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511, "1ff",
                // then "ff".
                sb.append(Integer.toString((fileHash[i] & 0xff) + 0x100, 16).substring(1)).append(":");
            }

            // Locale.ENGLISH keeps the uppercasing of the hex letters independent of the device
            // locale.
            String ret = sb.toString().toUpperCase(Locale.ENGLISH);

            // Drops the colon appended after the final byte, e.g. "0A:FF:" becomes "0A:FF".
            return ret.substring(0, ret.length() - 1);
        } catch (Exception e) {
        } finally {
            // Runs on every path, including after the successful return, so the stream is closed
            // whether or not hashing succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * @return the mHashAlgorithm
     */
    public String getHashAlgorithm() {
        return mHashAlgorithm;
    }

    /**
     * @param mHashValue the mHashValue to set
     */
    public void setHashValue(String mHashValue) {
        // A value set here is returned by getHashValue() without hashing the file, even if it was
        // computed for another path.
        this.mHashValue = mHashValue;
    }

    /**
     * @param mHashAlgorithm the mHashAlgorithm to set
     */
    public void setHashAlgorithm(String mHashAlgorithm) {
        this.mHashAlgorithm = mHashAlgorithm;
    }

    private String getStr(String str) {
        // Maps null to "" so that writeToParcel writes an empty string instead of null for the
        // fields it wraps.
        return ((str == null) ? "" : str);
    }

    private Long convertStr2Long(String mChatId) {

        // Starts at -1L, the same value as the mChatId default, and keeps it for null or
        // unparsable input; a parse error is only logged.
        Long ret = -1L;
        if (null != mChatId) {
            try {
                ret = Long.parseLong(mChatId);
            } catch (NumberFormatException nfe) {
                Log.e("RCS-BB", nfe.getMessage());
            }
        }
        return ret;
    }

}
