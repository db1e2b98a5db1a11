/*
 * Builds FolderSettingsListFragment instances whose argument Bundle carries the Account under
 * "account", and reads it back on the fragment side. The constructor fills the Bundle and build()
 * attaches it to a new fragment. injectArguments must run once the fragment has its arguments; it
 * sets the fragment's account property from them and throws IllegalStateException when the Bundle
 * or the key is missing.
 */
package lv.inbox.v2.folders.settings;

import android.accounts.Account;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class FolderSettingsListFragmentBuilder {
  public final Bundle mArguments = new Bundle();

  public FolderSettingsListFragmentBuilder(@NonNull Account account) {
    mArguments.putParcelable("account", account);
  }

  public static @NonNull FolderSettingsListFragment newFolderSettingsListFragment(@NonNull Account account) {
    return new FolderSettingsListFragmentBuilder(account).build();
  }

  public @NonNull Bundle buildBundle() {
    return new Bundle(this.mArguments);
  }

  public static final void injectArguments(@NonNull FolderSettingsListFragment fragment) {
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

  public @NonNull FolderSettingsListFragment build() {
    FolderSettingsListFragment fragment = new FolderSettingsListFragment();
    // Hands over the builder's own Bundle, not the copy buildBundle makes.
    fragment.setArguments(this.mArguments);
    return fragment;
  }
}
