/*
 * Picks the local file an attachment is saved into and reports its MIME type. getDownloadFile
 * makes sure the save directory from Prefs exists, then hands the attachment's file name to
 * getFileUniq. getFileUniq tries the plain name first and then numbered variants until it finds a
 * path that does not exist yet.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.content.Context;

import java.io.File;

import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.util.Filename;
import lv.inbox.mailapp.util.Prefs;

public class AttachmentHandler {
    private static final String TAG = AttachmentHandler.class.getSimpleName();
    private final Attachment attachment;
    private final Context context;
    private final Prefs prefs;
    private final String accountName;
    private final String folderName;
    private final long msguid;

    public AttachmentHandler(Attachment attachment,
                             Context context,
                             Prefs prefs,
                             String accountName,
                             String folderName,
                             long msguid) {
        this.accountName = accountName;
        this.folderName = folderName;
        this.msguid = msguid;
        this.attachment = attachment;
        this.context = context;
        this.prefs = prefs;
    }

    public String getMime() {
        return this.attachment.mime.toLowerCase();
    }

    /**
     * The directory comes from Prefs and is created along with any missing parents. The returned
     * File is only a free path: nothing is created at that path.
     */
    public File getDownloadFile() {
        File file = new File(prefs.getSaveAttachmentPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        return getFileUniq(new File(file, this.attachment.getNameFs()), 0);
    }

    /**
     * Index 0 keeps the name as it is. Each higher index inserts "(index)" before the extension.
     * Every recursive call splits the original file again, not the last candidate, so suffixes
     * never pile up. For example, if report.pdf and report(1).pdf exist, the result is
     * report(2).pdf. Each existing copy adds one level of recursion.
     */
    private File getFileUniq(File file, long index) {
        Filename filename = new Filename(file.toString(), '/', '.');
        String ext = filename.extension();
        // When there is no extension, no dot is added, so "notes" becomes "notes(1)".
        ext = (ext != null) ? "." + ext : "";
        String newFName;
        if (index == 0) {
            newFName = filename.path() + "/" + filename.filename() + ext;
        } else {
            newFName = filename.path() + "/" + filename.filename() + "(" + index + ")" + ext;
        }
        File uniqFile = new File(newFName);
        if (uniqFile.exists()) {
            return this.getFileUniq(file, index + 1);
        } else {
            return uniqFile;
        }
    }
}
