/*
 * Carries the arguments of a MoveToDialogFragment in a Bundle. The constructor stores the account,
 * the message ids and the folder name to skip under fixed keys, build attaches that Bundle to a
 * new fragment, and injectArguments later reads the same keys back into the fragment's fields. The
 * key strings must stay identical in both places.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class MoveToDialogFragmentBuilder {
  public final Bundle mArguments = new Bundle();

  public MoveToDialogFragmentBuilder(@NonNull final Account account, @NonNull final long[] ids,
      @NonNull final String skipFolderName) {
    mArguments.putParcelable("account", account);
    mArguments.putLongArray("ids", ids);
    mArguments.putString("skipFolderName", skipFolderName);
  }

  @NonNull
  public static MoveToDialogFragment newMoveToDialogFragment(
      @NonNull final Account account, @NonNull final long[] ids,
      @NonNull final String skipFolderName) {
    return new MoveToDialogFragmentBuilder(account, ids, skipFolderName).build();
  }

  /**
   * Returns a new Bundle which contains the arguments as set by the builder.
   */
  @NonNull
  public Bundle buildBundle() {
    return new Bundle(mArguments);
  }

  public static final void injectArguments(@NonNull final MoveToDialogFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you set up this Fragment with the "
          + "corresponding FragmentArgs Builder? ");
    }
    // Each key is checked with containsKey, so a key stored with a null value passes. The checks
    // run in the order ids, skipFolderName, account, and fields read before a failing check keep
    // the values already assigned.
    if (!args.containsKey("ids")) {
      throw new IllegalStateException("required argument ids is not set");
    }
    fragment.ids = args.getLongArray("ids");
    if (!args.containsKey("skipFolderName")) {
      throw new IllegalStateException("required argument skipFolderName is not set");
    }
    fragment.skipFolderName = args.getString("skipFolderName");
    if (!args.containsKey("account")) {
      throw new IllegalStateException("required argument account is not set");
    }
    fragment.account = (Account) args.getParcelable("account");
  }

  @NonNull
  public MoveToDialogFragment build() {
    MoveToDialogFragment fragment = new MoveToDialogFragment();
    // The builder's own Bundle is attached, not a copy, so two fragments built from one builder
    // share it.
    fragment.setArguments(mArguments);
    return fragment;
  }
}
