/*
 * Parses a MIME message with mime4j, collects its plain-text and HTML parts into buffers, and
 * writes each attachment part as a file in a fixed directory. parseMessage must run first: it
 * resets all buffers and lists, and the getters only read what the last call left. Attachments are
 * gathered during the walk and written after it. Each file name and its content type go into two
 * parallel lists in the same order. Parse errors are caught inside parseMessage, so a failed parse
 * shows up as empty results rather than as an exception.
 */
package com.lge.lib.nms;

import android.webkit.MimeTypeMap;

import com.lge.lib.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.MessageBuilder;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.message.MessageServiceFactoryImpl;
import org.apache.james.mime4j.stream.Field;

public class NMSParser {

    private final File mAttachmentDirectory = new File(
            "/storage/emulated/0/LG_apps/Chat/.temp/");

    /**
     * Entities chosen as attachments; only the write loop at the end of parseMessage reads them.
     */
    private ArrayList<Entity> mAttachments;

    /**
     * Saved file names; index-aligned with mContentsType because writeAttachment adds to both
     * after each write.
     */
    private ArrayList<String> mFileNames;

    private ArrayList<String> mContentsType;

    private StringBuffer mTxtBody;

    private StringBuffer mHtmlBody;

    public void parseMessage(String mimeSource) {
        Logger.D("[parseMessage] start");
        Message mimeMsg = null;

        // Fresh state on every call keeps an earlier message's results from mixing in. A parse
        // failure still leaves the buffers and lists empty but non-null.
        mTxtBody = new StringBuffer();
        mHtmlBody = new StringBuffer();
        mAttachments = new ArrayList<Entity>();
        mFileNames = new ArrayList<String>();
        mContentsType = new ArrayList<String>();

        try {
            MessageServiceFactoryImpl factory = new MessageServiceFactoryImpl();
            MessageBuilder msgBuilder = factory.newMessageBuilder();

            try {
                // getBytes converts the source with the platform default charset.
                mimeMsg = msgBuilder.parseMessage(new ByteArrayInputStream(mimeSource
                        .getBytes()));
            } catch (Throwable e) {
                Logger.E("[parseMessage] Creat Parser error");
            }

            if (mimeMsg == null) {
                Logger.E("[parseMessage] could not read mime msg");
                return;
            }

            Logger.D("[parseMessage] To:=%s", mimeMsg.getTo());
            Logger.D("[parseMessage] From:=%s", mimeMsg.getFrom());

            Logger.D("[parseMessage] Subject:=%s", mimeMsg.getSubject());

            Field priorityFld = mimeMsg.getHeader().getField("X-Priority");
            if (priorityFld != null)
                Logger.D("[parseMessage] Priority:=%s", priorityFld.getBody());
            Logger.D("[parseMessage] isMultipart:=%s", mimeMsg.isMultipart() ? "true" : "false");

            // A multipart body is walked by parseBodyParts, while a single part is classified here
            // by its MIME type.
            if (mimeMsg.isMultipart()) {

                Multipart multipart = (Multipart) mimeMsg.getBody();
                Logger.D("[parseMessage] multipart %s", multipart == null ? "null" : "no null");
                parseBodyParts(multipart);

            } else {

                String mimeType = mimeMsg.getMimeType();
                Logger.D("[parseMessage] single part message mimeType = %s", mimeType);

                if (mimeType == null) {
                    String text = getTxtPart(mimeMsg);
                    if (text != null) {
                        mTxtBody.append(text);
                    } else {
                        mAttachments.add(mimeMsg);
                        Logger.D("[parseMessage] add attachments");
                    }
                } else if (mimeType.equals("text/plain")) {
                    String txt = getTxtPart(mimeMsg);
                    mTxtBody.append(txt);

                } else if (mimeType.equals("text/html")) {
                    String html = getTxtPart(mimeMsg);
                    mHtmlBody.append(html);

                } else { // application/octet-stream ... etc
                    mAttachments.add(mimeMsg);
                    Logger.D("[parseMessage] add attachments");
                }
            }

            Logger.D("[parseMessage] Text body:=%s%d", mTxtBody.toString(), mTxtBody.toString()
                    .length());
            Logger.D("[parseMessage] Html body:=%s%d", mHtmlBody.toString(), mHtmlBody.toString()
                    .length());

            // Writes start only after the whole tree is walked. An IOException on one attachment
            // jumps to the outer catch, and the remaining attachments are not written.
            for (Entity attach : mAttachments) {
                Logger.D("[parseMessage] Write attachment");
                writeAttachment(attach);

            }
        } catch (Exception ex) {
            Logger.E(ex);
        }
    }

    private void writeAttachment(Entity attach) throws IOException {
        // mkdirs creates the directory tree on first use and does nothing when it already exists.
        mAttachmentDirectory.mkdirs();

        String attName = attach.getFilename();
        if (attName == null) {
            Logger.V("[writeAttachment]attachment has no file name using 'attachment"
                    + attach.hashCode());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(attach.getMimeType());

            // Without a file name, the name is built from the hash code and the extension looked
            // up for the MIME type. For example, hash 12345 with image/png gives
            // "attachment12345.png".
            attName = "attachment" + attach.hashCode() + "." + extension;
        } else {
            // keep only the last path component so the file stays in the attachment directory
            attName = new File(attName).getName();
        }

        // An existing file with the same name is truncated and overwritten.
        FileOutputStream fos = new FileOutputStream(new File(mAttachmentDirectory, attName));

        Logger.V("[writeAttachment]file name %s", attName);

        // finally closes the stream even when writing fails. The name and type are recorded only
        // when writeBody returns normally.
        try {
            writeBody(fos, attach.getBody());
        } finally {
            fos.close();
        }

        mFileNames.add(attName);
        mContentsType.add(attach.getMimeType());

    }

    /**
     * A single body is copied as it is, and an embedded message is unwrapped recursively to its
     * own body. Any other body, such as a multipart, writes nothing and leaves an empty file.
     */
    private void writeBody(FileOutputStream fos, Body body) throws IOException {
        if (body instanceof SingleBody) {
            ((SingleBody) body).writeTo(fos);
        } else if (body instanceof MessageImpl) {
            writeBody(fos, ((MessageImpl) body).getBody());
        } else {
            Logger.V("[writeBody]can't handle body of type " + body.getClass().getSimpleName());
        }
    }

    private void parseBodyParts(Multipart multipart) throws IOException {

        if (multipart == null) {
            return;
        }
        // Each part is sorted in one pass. Text and HTML parts are appended to their buffers. Any
        // other part becomes an attachment when it is the only part or when it has a non-empty
        // disposition type.
        for (Entity part : multipart.getBodyParts()) {

            String mimeType = part.getMimeType();

            Logger.D("[parseBodyParts] mimeType:=%s %s", mimeType, part.getDispositionType());

            if (mimeType.equals("text/plain")) {

                String txt = getTxtPart(part);
                mTxtBody.append(txt);

            } else if (mimeType.equals("text/html")) {

                String html = getTxtPart(part);
                mHtmlBody.append(html);

            } else if (multipart.getBodyParts().size() <= 1) {
                mAttachments.add(part);

            } else if (part.getDispositionType() != null && !part.getDispositionType().equals("")) {
                mAttachments.add(part);

            }

            // Nested multiparts are walked right after their parent part is checked, so their text
            // joins the same buffers in document order.
            if (part.isMultipart()) {

                parseBodyParts((Multipart) part.getBody());
            }

        }
    }

    private String getTxtPart(Entity part) throws IOException {
        // The cast assumes a text body; callers pass only parts typed text/plain or text/html, or
        // a single-part message.
        TextBody tb = (TextBody) part.getBody();
        return fromInputStream(tb.getInputStream());
    }

    public String fromInputStream(InputStream inputStream) throws IOException {

        // IOUtils.toString reads the stream to its end using the platform default charset.
        return IOUtils.toString(inputStream);
    }

    public String getTextBody() {
        // Line breaks are stripped only for this test. A body of only "\r\n" gives null, while a
        // non-empty result keeps its breaks.
        if (mTxtBody.toString().replace("\r", "").replace("\n", "").length() < 1)
            return null;

        return mTxtBody.toString();
    }

    public String getHtmlBody() {
        if (mHtmlBody.toString().replace("\r", "").replace("\n", "").length() < 1)
            return null;

        return mHtmlBody.toString();
    }

    /**
     * Returns the live list rather than a copy; it is null until parseMessage has run once.
     */
    public ArrayList<String> getAttachedFiles() {
        return mFileNames;
    }

    public ArrayList<String> getContentsType() {
        return mContentsType;
    }

}
