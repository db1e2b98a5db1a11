/*
 * Binds rows of an outbox cursor to recycler item views. Each row becomes an OutboxItem and is
 * shown with its recipients, subject, last-try date, attachment icon, an optional avatar, and a
 * warning icon that opens the last error when sending failed. Selection is a set of row ids kept
 * in the adapter: toggleSelection, selectView and removeSelection change it and call
 * notifyDataSetChanged so the bound checkboxes refresh. Clicks are forwarded to the three listener
 * interfaces passed to the constructor, and binding turns swiping off on every row.
 */
package lv.inbox.mailapp.activity.outbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.inbox.InternetAddress;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.outbox.OutboxHelper;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

import ru.rambler.libs.swipe_layout.SwipeLayout;

/**
 * Outbox Cursor Adapter with multi selection.
 * The first column of the cursor must hold the unique id of each row.
 */

public class OutboxCursorAdapter extends CursorAdapter<OutboxCursorAdapter.OutboxItemHolder> {

    private static final String TAG = OutboxCursorAdapter.class.getName();

    /**
     * Looks up all child views once per inflated item so binding never searches the view tree
     * again.
     */
    public static class OutboxItemHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressIcon;
        public final View view;
        public final TextView subject;
        public final TextView to;
        public final TextView date;
        public final ImageView attach;
        public final CheckBox checkbox;
        public final ImageView flag;
        public final SwipeLayout swipeLayout;
        public final View deleteView;
        public final ImageView deleteButton;
        public ImageView lastError;
        public ImageView clickableZone;
        public final ImageView markView;
        public final ImageView unMarkView;
        public final TextView markText;
        public final View toggleView;
        public final View item;
        public ImageView overlay;
        public ImageView avatar;
        public final ViewGroup parent;

        public OutboxItemHolder(View view, ViewGroup parent) {
            super(view);
            this.view = view;
            this.subject = view.findViewById(R.id.textSubject);
            this.to = view.findViewById(R.id.textFrom);
            this.date = view.findViewById(R.id.testDate);
            this.attach = view.findViewById(R.id.message_list_item_attachemt);
            this.checkbox = view.findViewById(R.id.message_selected_checkbox);
            this.flag = view.findViewById(R.id.message_flag);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            deleteView = itemView.findViewById(R.id.right_view);
            deleteButton = itemView.findViewById(R.id.delete_button);
            lastError = itemView.findViewById(R.id.flag_important);
            clickableZone = itemView.findViewById(R.id.clickable_zone);
            markView = itemView.findViewById(R.id.mark_button);
            unMarkView = itemView.findViewById(R.id.unmark_button);
            markText = itemView.findViewById(R.id.mark_text);
            toggleView = itemView.findViewById(R.id.left_view);
            item = itemView.findViewById(R.id.message_list_item);
            try {
                // findViewById returns null for an id the layout lacks, so overlay and avatar can
                // be null, and binding checks both before use.
                this.overlay = view.findViewById(R.id.checkbox_overlay);
            } catch (Throwable ignore) {
            }
            try {
                this.avatar = view.findViewById(R.id.avatar);
            } catch (Throwable ignore) {
            }
            this.parent = parent;
        }


        /**
         * Shows the unmark button and the "mark as read" label for unread items, and the opposite
         * pair otherwise.
         */
        public void setUnread(boolean isUnread) {

            if (isUnread) {
                markText.setText(R.string.mark_as_read);
                unMarkView.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
            } else {
                markText.setText(R.string.mark_as_unread);
                unMarkView.setVisibility(View.GONE);
                markView.setVisibility(View.VISIBLE);
            }

        }

    }

    private static String[] SPECIAL_FOLDERS = new String[]{"INBOX/draft", "INBOX/sent"};
    /**
     * Ids of the selected rows, taken from cursor column 0; a set, so selecting the same id twice
     * leaves one entry.
     */
    private Set<Long> mSelected = new HashSet<>();

    private Context context;
    private int layoutResourceId;
    private String fullFolderName;

    private AppConf appConf;
    private final AvatarProvider avatarProvider;

    /**
     * Highest position animated so far; it starts at -1 so position 0 is the first to slide in.
     */
    private int lastPosition = -1;

    private volatile boolean swipeEnable = true;
    private final int iconAttachAttr;
    private final boolean isAvatarEnabled;
    private final OnItemClickListener listener;
    private ItemCheckListener itemCheckListener;
    private final OnItemLongClickListener longClickListener;
    private final RXOutboxDataSource ds;
    private Prefs prefs;

    public OutboxCursorAdapter(int viewResourceId, String fullFolderName, Context context, Cursor c, boolean autoRequery,
                               AppConf appConf,
                               AvatarProvider avatarProvider,
                               Prefs prefs,
                               OnItemClickListener onItemClickListener,
                               ItemCheckListener iListener,
                               OnItemLongClickListener longClickListener, RXOutboxDataSource ds) {

        super(context, c, 2);
        this.layoutResourceId = viewResourceId;
        this.context = context;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;

        // Resolves the theme's iconAttach attribute to a drawable id, falling back to
        // ic_action_attach when the theme does not define it; the TypedArray is recycled right
        // after.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconAttach});
        this.iconAttachAttr = a.getResourceId(0, R.drawable.ic_action_attach);
        a.recycle();

        // The avatar preference is read once here, so a later change takes effect only in a newly
        // built adapter.
        this.isAvatarEnabled = prefs.isAvatarsEnabled();

        this.listener = onItemClickListener;
        this.itemCheckListener = iListener;
        this.longClickListener = longClickListener;
        this.ds = ds;
        this.prefs = prefs;
    }

    public void enableSwipe(boolean enable) {
        this.swipeEnable = enable;
    }

    public void toggleSelection(long id) {
        // Flips membership: with id 7 absent it is added, and a second call removes it again.
        selectView(id, !mSelected.contains(id));
    }

    public void selectView(long id, boolean value) {
        if (value) {
            mSelected.add(id);
        } else {
            mSelected.remove(id);
        }
        // Rebinds every row so each checkbox, set from mSelected during binding, shows the new
        // state.
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    public Set<Long> getSelectedIds() {
        // Returns the live set rather than a copy, so changing it alters the selection without
        // refreshing the list.
        return mSelected;
    }


    @Override
    public OutboxItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutResourceId, parent, false);

        return new OutboxItemHolder(itemView, parent);
    }

    @Override
    public int getItemCount() {
        // With no cursor the list is empty instead of failing.
        if (getCursor() != null) {
            return getCursor().getCount();
        }
        return 0;
    }

    @Override
    public void onViewDetachedFromWindow(OutboxItemHolder holder) {
        // A recycled view must not keep a half-run slide animation or an opened swipe layout.
        holder.view.clearAnimation();
        holder.swipeLayout.reset();
    }

    @Override
    public void onBindViewHolder(final OutboxItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The slide-in animation is started only after the superclass has bound the row.
        setAnimation(holder.view, position);
    }

    private void toogleRead(OutboxItemHolder holder, long id) {
        holder.swipeLayout.animateReset();
    }

    @Override
    public void onBindViewHolder(final OutboxItemHolder holder, Cursor cursor) {

        final OutboxItem item = OutboxHelper.cursorToItem(cursor, new Gson());
        // Column 0 holds the row id, which keys selection, the view tag and all the listener
        // callbacks.
        final long id = cursor.getLong(0);
        final String lastError = item.getLastError();
        final int position = cursor.getPosition();
        StringBuilder to = new StringBuilder();
        final InternetAddress[] tos = item.getTos();
        // Every address is followed by ", ", so recipients a@x and b@y show as "a@x, b@y, ", and
        // an empty array gives an empty line.
        for (InternetAddress address : tos) {
            to.append(address.toUnicodeString());
            to.append(", ");
        }

        holder.to.setText(to.toString());
        // A null or empty subject is shown as the no_subject string in parentheses.
        holder.subject.setText((item.getSubject() == null || item.getSubject().equals("")
                ? "(" + context.getString(R.string.no_subject) + ")"
                : item.getSubject()));

        holder.date.setText(DateUtil.dateToString(item.getLastTry(), context));

        holder.view.setTag(id);
        holder.lastError.setImageResource(R.drawable.warning_icon);

        // The listener captures this row's lastError and opens it in a dialog; it can fire only
        // when the clickable zone is enabled below.
        holder.clickableZone.setOnClickListener(el->{
            showLastError(lastError);
        });

        // status 3 marks an item whose last send attempt failed
        boolean failed = item.getStatus() == OutboxItem.STATUS_FAILED;
        // The warning icon and its tap zone are shown and enabled only for STATUS_FAILED items.
        holder.lastError.setVisibility(failed ? View.VISIBLE : View.GONE);
        holder.lastError.setEnabled(failed);
        holder.clickableZone.setEnabled(failed);

        if ( prefs.isListInCompactMode() ) {
            // In compact list mode the warning icon's layout size is set to twice the dimension
            // resources.
            holder.lastError.getLayoutParams().height = (int)context.getResources().getDimension(R.dimen.warning_icon_height) * 2;
            holder.lastError.getLayoutParams().width = (int)context.getResources().getDimension(R.dimen.warning_icon_width) * 2;
        }

        holder.checkbox.setChecked(mSelected.contains(id));

        // The position passed to the click listener is the cursor position at bind time.
        holder.item.setOnClickListener(v -> listener.onItemClick(position, id, v));

        // Returning true consumes the long press, so no plain click follows it.
        holder.item.setOnLongClickListener(v -> {
            longClickListener.onItemLongClick(id, holder.item);
            return true;
        });


        // The avatar is looked up by the first recipient's address, or by "unknown@unknown" when
        // the item has no recipients.
        EmailAddress addr = new EmailAddress(null,
                Arrays.stream(item.getTos())
                        .findFirst()
                        .isPresent() ? Arrays.stream(item.getTos())
                .findFirst().get()
                .getAddress() : "unknown@unknown");

        // When avatars are on, tapping the avatar reports a selection change for this row, as the
        // checkbox and overlay do.
        if (this.isAvatarEnabled && holder.avatar != null) {
            avatarProvider.loadInto(addr, holder.avatar);
            holder.avatar.setOnClickListener(v -> this.itemCheckListener.onItemChecked(id));
        } else if (holder.avatar != null) {
            holder.avatar.setVisibility(View.GONE);
        }

        holder.to.setTypeface(Typeface.DEFAULT);
        // Items with attachments get the drawable resolved from the theme attribute; all others
        // get a transparent placeholder so no stale icon stays on a recycled view.
        Drawable drawable = item.hasAttachment() ? context.getResources().getDrawable(
                iconAttachAttr)
                : new ColorDrawable(android.R.color.transparent);
        holder.attach.setImageDrawable(drawable);

        holder.flag.setVisibility(View.VISIBLE);
        holder.checkbox.setChecked(mSelected.contains(id));
        // The checkbox only notifies the listener, and mSelected changes only when one of the
        // adapter's selection methods is called.
        holder.checkbox.setOnClickListener(view -> itemCheckListener.onItemChecked(id));
        if (holder.overlay != null) {
            // The overlay is raised and made clickable so taps over the checkbox area reach it.
            holder.overlay.bringToFront();
            holder.overlay.setClickable(true);
            holder.overlay.setOnClickListener(v -> itemCheckListener.onItemChecked(id));
        }

        //SWIPES
        holder.swipeLayout.setSwipeEnabled(false);

        // All three swipe actions only animate the swipe layout back to its resting state through
        // toogleRead.
        holder.markView.setOnClickListener(view -> toogleRead(holder, id));
        holder.unMarkView.setOnClickListener(view -> toogleRead(holder, id));
        holder.toggleView.setOnClickListener(view -> toogleRead(holder, id));

    }

    private void showLastError(String lastError) {

        // Builds a dialog titled with the error string, shows the stored last error as its
        // message, and closes on OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(lastError);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }


    /**
     * Animates the view depending the given position
     *
     * @param viewToAnimate view to animate
     * @param position      position of the view
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Only positions beyond the highest one already animated slide in: after binding 0, 1
            // and 2, rebinding 1 shows no animation, and notifyDataSetChanged does not reset this.
            Animation animation = AnimationUtils.loadAnimation(context,
                    android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }


    private SimpleDateFormat getDateFormat() {

        // Each call builds a new formatter with the pattern year-month-day hour:minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }


    public interface OnItemLongClickListener {
        void onItemLongClick(long id, View view);
    }

    public interface OnItemClickListener {
        /**
         * Receives the row's cursor position, its id from column 0, and the tapped view.
         */
        void onItemClick(long pos, long id, View view);
    }


    public interface ItemCheckListener {
        /**
         * Called with the row id whenever the checkbox, overlay or avatar is tapped.
         */
        void onItemChecked(long id);
    }

    /**
     * Left empty, so a content-change callback reaching this adapter causes no requery or refresh.
     */
    @Override
    public void onContentChanged() {
    }
}
