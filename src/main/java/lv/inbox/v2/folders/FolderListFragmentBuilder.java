/*
 * Builds a FolderListFragment whose arguments bundle holds the account under the "account" key,
 * and reads that key back into the fragment. build attaches mArguments itself, while buildBundle
 * hands out a copy. injectArguments works only after the arguments have been set on the fragment.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class FolderListFragmentBuilder {
  public final Bundle mArguments = new Bundle();

  public FolderListFragmentBuilder(@NonNull Account account) {
    mArguments.putParcelable("account", account);
  }

  public static @NonNull FolderListFragment newFolderListFragment(@NonNull Account account) {
    return new FolderListFragmentBuilder(account).build();
  }

  public @NonNull Bundle buildBundle() {
    return new Bundle(this.mArguments);
  }

  /**
   * Throws IllegalStateException when the fragment has no bundle or the bundle has no "account"
   * key. A key that is present but holds null is still passed to setAccount.
   */
  public static final void injectArguments(@NonNull FolderListFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
    } else {
      if (!args.containsKey("account")) {
        throw new IllegalStateException("required argument account is not set");
      } else {
        // account is a Kotlin property, so it is set through its setter.
        fragment.setAccount((Account)args.getParcelable("account"));
      }
    }
  }

  public @NonNull FolderListFragment build() {
    FolderListFragment fragment = new FolderListFragment();
    fragment.setArguments(this.mArguments);
    return fragment;
  }
}
