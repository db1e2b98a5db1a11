/*
 * Binds rows of an envelope Cursor to a ListView. newView inflates the given row layout, and
 * bindView turns the current cursor row into an Envelope and fills in the subject, the other
 * party, the date and, optionally, the avatar. The folder name decides whether the other party is
 * the sender or the first recipient. The avatar preference is read at bind time, so a change to it
 * shows on the next bind.
 */
package lv.inbox.mailapp.activity.main;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

/**
 * ListView adapter for envelope rows: subject, sender and date, plus the avatar where the row layout
 * has one and avatars are enabled.
 */
public class EnvelopeCursorAdapter extends CursorAdapter {

    /**
     * Reports a row whose selection was toggled, by row id.
     */
    public interface ItemCheckListener {
        void onItemChecked(long id);
    }

    /**
     * Row layout inflated by newView; it must hold textSubject, textFrom and testDate, while
     * avatar is optional.
     */
    private final int layoutResourceId;
    private final String fullFolderName;
    private final AppConf appConf;
    private final AvatarProvider avatarProvider;
    private final Prefs prefs;

    /**
     * autoRequery goes straight to CursorAdapter; fullFolderName is compared against the exact
     * strings INBOX/draft and INBOX/sent.
     */
    public EnvelopeCursorAdapter(int layoutResourceId, String fullFolderName, Context context, Cursor c,
                                 boolean autoRequery, AppConf appConf, AvatarProvider avatarProvider, Prefs prefs) {
        super(context, c, autoRequery);
        this.layoutResourceId = layoutResourceId;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;
        this.prefs = prefs;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Envelope envelope = EnvelopeHelper.cursorToEnvelope(cursor, appConf);
        // Drafts and sent mail show the first recipient, as in the RecyclerView list.
        EmailAddress[] addresses = "INBOX/draft".equals(fullFolderName) || "INBOX/sent".equals(fullFolderName)
                ? envelope.getTo() : envelope.getFroms();
        // An envelope with no addresses gets a placeholder, so from is never null below; its
        // toString shows the localized unknown name.
        EmailAddress from = addresses.length > 0 ? addresses[0]
                : new EmailAddress(context.getString(R.string.unknown), "unknown@unknown");

        ((TextView) view.findViewById(R.id.textSubject))
                .setText(envelope.getSubjectWithDefault("(" + context.getString(R.string.no_subject) + ")"));
        ((TextView) view.findViewById(R.id.textFrom)).setText(from.toString());
        ((TextView) view.findViewById(R.id.testDate))
                .setText(DateUtil.dateToString(envelope.getRecievedDateTime(), context));

        // findViewById returns null for layouts without an avatar view, which skips the load.
        ImageView avatar = view.findViewById(R.id.avatar);
        if (avatar != null && prefs.isAvatarsEnabled()) {
            avatarProvider.loadInto(from, avatar);
        }
    }
}
