/*
 * Shows accounts in a list, one account_item row per Account with only its name filled in. getView
 * inflates a row only when no recycled view is given and keeps its TextView in an AccountHolder
 * stored as the view's tag, so reused rows skip findViewById.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.inbox.mailapp.R;

public class AccountArrayAdapter extends ArrayAdapter<Account> {
    public Context context;

    public AccountArrayAdapter(Context context) {
        super(context, R.layout.account_item);
        getClass().getName();
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountHolder holder = null;

        if (convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws
            // ClassCastException; AuthenticationHelper passes its activity here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.account_item, parent, false);

            holder = new AccountHolder();
            holder.name = (TextView) convertView.findViewById(R.id.account_name);

            convertView.setTag(holder);
        } else {
            holder = (AccountHolder) convertView.getTag();
        }

        final Account account = getItem(position);
        holder.name.setText(account.name);

        return convertView;
    }


    @Override
    public void addAll(Account[] accounts) {
        // Adds the accounts in array order through add; a null array throws NullPointerException.
        for (Account account : accounts) {
            add(account);
        }
    }

    /**
     * Row cache kept in the row view's tag so a recycled row finds its name view directly.
     */
    public class AccountHolder {
        public TextView name;

        private AccountHolder() {}
    }
}
