/*
 * Shows a cursor of mail envelopes as swipeable RecyclerView rows with selection, swipe-to-delete
 * and swipe-to-toggle-read. For each row, the cursor-based bind turns the current cursor row into
 * an Envelope, fills the holder's views and wires its click, check and swipe listeners with the
 * row id captured at bind time. Selection lives in a set of row ids that survives rebinds, and
 * each change triggers a full refresh so checkboxes match it. Only one row stays swiped open at a
 * time, tracked in a shared field. Delete and read actions are reported to the listeners passed in
 * by the owner.
 */
package lv.inbox.mailapp.activity.main;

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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

import ru.rambler.libs.swipe_layout.SwipeLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Holds the last row whose swipe began, so opening another row, or calling close(), can animate it
 * back.
 */
public class EnvelopeCursorRecyclerViewAdapter extends CursorAdapter<EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder> {
    private static final String TAG = "EnvelopeCursorRecyclerViewAdapter";
    private int layoutResourceId;
    private Context context;
    private final AvatarProvider avatarProvider;
    private final int iconAttachAttr;
    private final boolean isAvatarEnabled;
    private int lastPosition = -1;
    private SwipeLayout lastSwipeLayoutL;
    private volatile boolean swipeEnable = true;
    private String fullFolderName;
    private AppConf appConf;
    private final OnItemClickListener listener;
    private EnvelopeCursorAdapter.ItemCheckListener itemCheckListener;
    private final OnItemDelete deleteListener;
    private final OnItemMarkRead markReadListener;
    private final RXEnvelopeDataSource ds;
    private final OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        public void onItemClick(Envelope item, long position, long id, View view);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(long id, View view);
    }

    public interface OnItemDelete {
        public void onItemDelete(long id, View view);
    }

    public interface OnItemMarkRead {
        public void onItemMarkRead(long id, boolean unRead, View view);
    }



    /**
     * Reads the avatar preference once, so a change in prefs only shows in a newly built adapter.
     */
    public EnvelopeCursorRecyclerViewAdapter(
            int layoutResourceId, String fullFolderName,
            Context context,
            Cursor cursor,
            boolean autoRequery,
            AppConf appConf,
            AvatarProvider avatarProvider, Prefs prefs,
            OnItemClickListener listener, EnvelopeCursorAdapter.ItemCheckListener itemCheckListener,
            OnItemLongClickListener longClickListener, OnItemDelete deleteListener, OnItemMarkRead markReadListener,
            RXEnvelopeDataSource ds) {
        super(context, cursor, 2);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;
        // Resolves the theme's iconAttach attribute to a drawable resource id, falling back to
        // ic_action_attach when the theme does not set it; the TypedArray is recycled right after
        // the read.
        TypedArray iconAttachTypedArray = context
                .getTheme()
                .obtainStyledAttributes(new int[] { R.attr.iconAttach });
        iconAttachAttr = iconAttachTypedArray.getResourceId(0, R.drawable.ic_action_attach);
        iconAttachTypedArray.recycle();
        this.isAvatarEnabled = prefs.isAvatarsEnabled();
        this.listener = listener;
        this.itemCheckListener = itemCheckListener;
        this.longClickListener = longClickListener;
        this.deleteListener = deleteListener;
        this.markReadListener = markReadListener;
        this.ds = ds;
    }



    /**
     * Animates the last swiped-open row back to rest; does nothing if no row is open, including
     * after a swipe finished its action and cleared the field.
     */
    public void close(){
        if ( lastSwipeLayoutL != null ){
            lastSwipeLayoutL.animateReset();
        }
    }

    public void enableSwipe(boolean enable) {
        this.swipeEnable = enable;
    }

    /**
     * Ids of the selected rows, keyed by cursor column 0, so a selection follows the message
     * rather than its list position.
     */
    private Set<Long> mSelected = new HashSet<>();

    public void toggleSelection(long id) {
        selectView(id, !mSelected.contains(id));
    }

    /**
     * Adding an id already present or removing an absent one leaves the set unchanged, but the
     * whole list is still refreshed.
     */
    public void selectView(long id, boolean value) {
        if (value) mSelected.add(id);
        else mSelected.remove(id);
        notifyDataSetChanged();
    }
    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }
    public int getSelectedCount() {
        return mSelected.size();
    }
    /**
     * Returns the live set rather than a copy, so callers see later selection changes and changes
     * they make to it reach the adapter.
     */
    public Set<Long> getSelectedIds() {
        return mSelected;
    }


    @Override
    public EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new EnvelopeHolder(v, parent);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list instead of throwing.
        if (getCursor()!=null)
            return getCursor().getCount();
        else return 0;
    }

    /**
     * A recycled row would otherwise come back mid-animation or still swiped open.
     */
    @Override
    public void onViewDetachedFromWindow(EnvelopeHolder holder){
        holder.view.clearAnimation();
        holder.swipeLayout.reset();
    }


    /**
     * Superclass binding runs first, then the slide-in animation decides from the position whether
     * to play.
     */
    @Override
    public void onBindViewHolder(EnvelopeHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        setAnimation(holder.view, position);
    }

    /**
     * Caches the row's child views once per inflated layout so binding doesn't search the view
     * tree again.
     */
    public static class EnvelopeHolder extends RecyclerView.ViewHolder {
        public final View view;

        public final TextView subject;
        public ImageView overlay;
        public final TextView from;
        public final TextView date ;
        public final ImageView attach;
        public ImageView avatar;
        public final CheckBox checkbox;
        public final ImageView flag;
        public final ImageView isImportant;
        public final ViewGroup parent;
        public final SwipeLayout swipeLayout;

        public final View deleteView;
        public final ImageView deleteButton;
        public final ImageView markView;
        public final ImageView unMarkView;
        public final TextView markText;
        public final View toggleView;
        public final View item;

        public EnvelopeHolder(View view, ViewGroup parent) {
            super(view);
            this.view = view;
            subject = (TextView) view.findViewById(R.id.textSubject);
            from = (TextView) view.findViewById(R.id.textFrom);
            date = (TextView) view.findViewById(R.id.testDate);
            attach = (ImageView) view.findViewById(R.id.message_list_item_attachemt);
            checkbox = (CheckBox) view.findViewById(R.id.message_selected_checkbox);
            isImportant = (ImageView) view.findViewById(R.id.flag_important);
            flag = (ImageView) view.findViewById(R.id.message_flag);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);

            deleteView = itemView.findViewById(R.id.right_view);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_button);
            markView = (ImageView) itemView.findViewById(R.id.mark_button);

            unMarkView = (ImageView) itemView.findViewById(R.id.unmark_button);

            markText = (TextView) itemView.findViewById(R.id.mark_text);

            toggleView = itemView.findViewById(R.id.left_view);

            item = view.findViewById(R.id.message_list_item);

            // Overlay and avatar lookups are guarded: if the layout lacks the id the field is
            // null, and if the id belongs to a view that is not an ImageView the cast failure is
            // swallowed and the field stays null. Binding checks both for null for this reason.
            ImageView aOverlay=null;
            try {
                aOverlay = (ImageView) view.findViewById(R.id.checkbox_overlay);
            } catch (Throwable t){}
            overlay = aOverlay;

            ImageView aAvatar=null;
            try {
                aAvatar = (ImageView) view.findViewById(R.id.avatar);
            } catch (Throwable t){}
            avatar = aAvatar;
            this.parent = parent;
        }

        /**
         * An unread row offers "mark as read" with the unmark icon; a read row offers "mark as
         * unread" with the mark icon; exactly one of the two icons is visible.
         */
        public void setUnread(boolean unread) {
            if (unread) {
                markText.setText(R.string.mark_as_read);
                unMarkView.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
            } else {
                markText.setText(R.string.mark_as_unread);
                markView.setVisibility(View.VISIBLE);
                unMarkView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(EnvelopeHolder holder, Cursor cursor) {
        // Id and position are read here and captured by the listeners below, so each click reports
        // the row as it was when bound.
        final Envelope envelope = EnvelopeHelper.cursorToEnvelope(cursor,appConf);
        final long id = cursor.getLong(0);
        final int position = cursor.getPosition();
        final boolean isUnSeen = envelope.isUnseen();

        holder.view.setTag(id);
        holder.checkbox.setChecked(this.mSelected.contains(id));

        holder.item.setOnClickListener(v -> listener.onItemClick(envelope, position, id, v));
        holder.item.setOnLongClickListener(v -> {
            longClickListener.onItemLongClick(id, v);
            return true;
        });

        EmailAddress from = getFromByEnvelope(envelope);

        // With avatars enabled, tapping the avatar toggles selection instead of opening the
        // message; otherwise the avatar view, if present, is hidden.
        if (isAvatarEnabled&&holder.avatar!=null) {
            avatarProvider.loadInto(from, holder.avatar);
            holder.avatar.setOnClickListener(v -> this.itemCheckListener.onItemChecked(id));
        }
        else {
            if (holder.avatar!=null)
                holder.avatar.setVisibility(View.GONE);
        }

        String noSubject = "(" + context.getString(R.string.no_subject) + ")";

        holder.setUnread(envelope.isUnseen());
        holder.subject.setText(envelope.getSubjectWithDefault(noSubject));

        // Pre-ICS devices show the envelope's raw date value; newer ones format the received time
        // through DateUtil.
        if(AndroidUtils.isPreICS()) {
            holder.date.setText(envelope.getDateAsIs());
        }  else {
            holder.date.setText(DateUtil.dateToString(envelope.getRecievedDateTime(), context));
        }
        holder.from.setText(from.toString());

        Typeface typeface = envelope.isUnseen() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        holder.from.setTypeface(typeface);

        Drawable attachIcon = envelope.isHasAttachments() ? context.getDrawable(iconAttachAttr) : new ColorDrawable(android.R.color.transparent);
        holder.attach.setImageDrawable(attachIcon);
        if(envelope.isImportant()){
            holder.isImportant.setVisibility(View.VISIBLE);
            holder.isImportant.setMaxHeight(20);
            holder.isImportant.setMaxWidth(20);
        } else {
            holder.isImportant.setVisibility(View.GONE);
        }

        // Flag icon priority: answered beats forwarded, which beats unseen; with none of these the
        // flag is hidden.
        holder.flag.setVisibility(View.VISIBLE);
        if (envelope.isAnswered()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot_replied));
        }
        else if (envelope.isForwarded()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot_forwarded));
        }
        else if (envelope.isUnseen()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot));
            }
        else {
            holder.flag.setVisibility(View.GONE);
           }

        holder.checkbox.setChecked(this.mSelected.contains(id));
        holder.checkbox.setOnClickListener(
                v -> this.itemCheckListener.onItemChecked(id)
        );
        if (holder.overlay!=null){
            holder.overlay.bringToFront();
            holder.overlay.setClickable(true);
            holder.overlay.setOnClickListener(
                    v -> this.itemCheckListener.onItemChecked(id)
            );
        }

        // Swipe is re-enabled on every bind because reaching the delete clamp turns it off for
        // this layout, and the holder may be reused for another message.
        holder.swipeLayout.setSwipeEnabled(true);
        holder.swipeLayout.setLeftSwipeEnabled(true);
        holder.swipeLayout.setRightSwipeEnabled(true);

        holder.deleteButton.setOnClickListener(
                v -> doDelete(id, holder)
        );
        holder.deleteView.setOnClickListener(
                v -> doDelete(id, holder)
        );

        holder.markView.setOnClickListener(
                v -> toogleRead(holder, id, isUnSeen)
        );
        holder.unMarkView.setOnClickListener(
                v -> toogleRead(holder, id, isUnSeen)
        );
        holder.toggleView.setOnClickListener(
                v -> toogleRead(holder, id, isUnSeen)
        );


        // Each bind installs a fresh swipe listener closed over this row's id, holder and read
        // state.
        holder.swipeLayout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
            @Override
            public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {
                // When swiping is disabled the gesture is reset, but the layout is still recorded
                // as the last swiped row.
                if (!swipeEnable) {
                    swipeLayout.reset();
                }
                toogle(swipeLayout);
            }

            @Override
            public void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight) {
                // Swiping fully to the left disables further swipes on this row and deletes it;
                // swiping fully to the right toggles read state. Either way nothing is left open
                // to reset.
                if (!moveToRight){
                    swipeLayout.setSwipeEnabled(false);
                    doDelete(id, holder);
                } else {
                    toogleRead(holder, id, isUnSeen);
                }
                lastSwipeLayoutL = null;
            }

            @Override
            public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                Timber.tag(TAG).d("onLeftStickyEdge, moveToRight: " + moveToRight);
                // Only a rightward move at the left sticky edge counts as opening this row.
                if (!moveToRight){
                    return;
                }
                toogle(swipeLayout);
            }

            @Override
            public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                Timber.tag(TAG).d("onRightStickyEdge, moveToRight: " + moveToRight);
            }

            // Keeps only one row swiped open: resets the previously swiped row
            private void toogle(SwipeLayout swipeLayout) {
                if (lastSwipeLayoutL != null && lastSwipeLayoutL != swipeLayout) {
                    Timber.tag(TAG).d("doing reset");
                    lastSwipeLayoutL.animateReset();
                }
                lastSwipeLayoutL = swipeLayout;
            }
        });

    }

    /**
     * Passes the unread state captured at bind time; the listener decides the new state. The row
     * is then animated back to rest.
     */
    private void toogleRead(EnvelopeHolder holder, long id, boolean isUnSeen) {
        this.markReadListener.onItemMarkRead(id, isUnSeen, holder.view);
        holder.swipeLayout.animateReset();
    }

    /**
     * Sets the envelope state to 4 on the IO scheduler and logs on the main thread when it emits.
     * The delete listener is called right away, without waiting for that write.
     */
    private void doDelete(long id, EnvelopeHolder holder) {
        ds.setEnvelopeState(id, 4)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(v -> Timber.tag(TAG).d("Hidden: " + id));
        this.deleteListener.onItemDelete(id, holder.view);
    }


    /**
     * Overridden with an empty body, so this adapter takes no action on this callback.
     */
    @Override
    public void onContentChanged() {
        //NOOP
    }

    /**
     * In the draft and sent folders the first To address is shown, elsewhere the first From
     * address. An empty array gives a placeholder address with the localized "unknown" name.
     */
    private EmailAddress getFromByEnvelope(Envelope envelope) {
        EmailAddress[] recipients;
        if (Arrays.binarySearch(SPECIAL_FOLDERS, fullFolderName) < 0)
            recipients = envelope.getFroms();
        else
            recipients = envelope.getTo();
        EmailAddress from;
        if (recipients.length > 0) {
            from = recipients[0];
        } else {
            from = new EmailAddress(context.getString(R.string.unknown), "unknown@unknown");
        }

        return from;
    }

    /**
     * Arrays.binarySearch needs this array sorted: "INBOX/draft" sorts before "INBOX/sent", and
     * any added folder must keep the order or lookups can miss.
     */
    private static String[] SPECIAL_FOLDERS = {"INBOX/draft", "INBOX/sent"};

    /**
     * Only rows beyond the furthest position seen so far slide in. Example: starting at -1,
     * binding positions 0 to 5 animates each and leaves 5; scrolling back to position 3 plays
     * nothing, and position 6 animates next.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

}
