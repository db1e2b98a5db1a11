/*
 * Backs a pager of MessageFragment pages with the rows of an envelope cursor. getItem reads the
 * cursor row at a page position, turns it into an Envelope and packs it with the account and row
 * id into fragment arguments. getCount and getPageTitle both read the cursor's count, so setCursor
 * must be called before the pager asks for pages. Once setCurrentItem has given a non-negative
 * value, setPrimaryItem records the shown fragment, writes its row id into the activity's intent,
 * sends an "N of M" title to the listener and has the activity mark an unseen envelope read.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = MessagePagerAdapter.class.getCanonicalName();

    private final MessageActivity activity;

    /**
     * Page positions map one-to-one to cursor positions; getItem moves this cursor as a side
     * effect.
     */
    private Cursor cursor;

    private final Account account;

    /**
     * Last fragment accepted by setPrimaryItem; stays null until a current item is set.
     */
    private MessageFragment currentFragment;

    private TitleUpdateListener titleUpdateListener;

    private AppConf appConf;

    /**
     * A negative value means no item chosen yet, and setPrimaryItem returns early while it stays
     * negative.
     */
    private int currentItem = -1;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void setTitleUpdateListener(TitleUpdateListener titleUpdateListener) {
        this.titleUpdateListener = titleUpdateListener;
    }

    public MessagePagerAdapter(MessageActivity activity, FragmentManager manager,
            AppConf appConf, Account account) {
        super(manager);
        this.activity = activity;
        this.appConf = appConf;
        this.account = account;
    }

    public MessageFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Only the sign matters here: any value of 0 or more lets setPrimaryItem start tracking pages.
     */
    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Ignore calls until a current item has been set
        if (currentItem < 0) {
            return;
        }
        currentFragment = (MessageFragment) object;
        if(currentFragment==null){
          Log.e(TAG, "Current fragment is null");
          return;
        }
        Bundle arguments = currentFragment.getArguments();
        if (arguments == null) {
            Log.e(TAG, "Recieved null arguments");
            return;
        }
        // The row id goes into the activity's intent extras, so the intent always carries the id
        // of the page last made primary.
        long rowid = arguments.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
        Envelope e = (Envelope)currentFragment.getArguments()
                .getSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE);
        activity.getIntent().putExtra(EnvelopeListFragment.ENVELOPE_ROWID, rowid);
        CharSequence title = getPageTitle(position);
        if (titleUpdateListener != null) {
            titleUpdateListener.onTitleUpdate(title);
        }
        // Marks read only when the envelope is unseen and the fragment is both attached and
        // visible.
        if (e.isUnseen() && currentFragment.isAdded() && currentFragment.isVisible()) {
            activity.setAsRead(rowid);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The return value is not checked, so position must lie in 0..getCount()-1, as the pager
        // supplies.
        cursor.moveToPosition(position);
        Envelope mMsg = EnvelopeHelper.cursorToEnvelope(cursor, appConf);
        // Row id comes from the "_id" column of the same row the envelope was read from.
        long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
        // Whether the activity was started from the main activity
        boolean isFromMainActivity =
                activity.getIntent().getBooleanExtra("FROM_MAIN_ACTIVITY", false);
        FragmentArgs.ArgBuilder argbuilder = FragmentArgs.ArgBuilder.newInstance();
        argbuilder.setAccount(account)
                .setEnvelope(mMsg)
                .setEnvelopeRowId(rowid)
                .setFolder(mMsg.getFolder())
                .setMsgUID(mMsg.getMsguid())
                .setIsFromMainActivity(isFromMainActivity);
        return MessageFragment.newInstance(argbuilder);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return (position + 1) + " " + activity.getResources().getString(R.string.of) + " "
                + getCount();
    }

    /**
     * Called with the primary page's title each time setPrimaryItem gets past its checks.
     */
    public interface TitleUpdateListener {

        void onTitleUpdate(CharSequence title);
    }

}
