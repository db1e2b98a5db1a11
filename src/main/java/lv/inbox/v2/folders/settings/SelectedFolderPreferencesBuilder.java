/*
 * Carries the two required arguments of a SelectedFolderPreferences fragment, an Account and a
 * folder name, in a Bundle under the keys "account" and "folderName". build attaches that Bundle
 * to a new fragment, and injectArguments later reads it back and passes both values to the
 * fragment's setters, throwing when the Bundle or either key is absent.
 */
package lv.inbox.v2.folders.settings;

import android.accounts.Account;
import android.os.Bundle;

import androidx.annotation.NonNull;

public final class SelectedFolderPreferencesBuilder {
  public final Bundle mArguments = new Bundle();

  public SelectedFolderPreferencesBuilder(@NonNull Account account, @NonNull String folderName) {
    mArguments.putParcelable("account", account);
    mArguments.putString("folderName", folderName);
  }

  public static @NonNull SelectedFolderPreferences newSelectedFolderPreferences(
      @NonNull Account account, @NonNull String folderName) {
    return new SelectedFolderPreferencesBuilder( account,  folderName).build();
  }

  public @NonNull Bundle buildBundle() {
    // Returns a copy, so adding or removing keys on the result leaves mArguments untouched.
    return new Bundle(this.mArguments);
  }

  public static final void injectArguments(@NonNull SelectedFolderPreferences fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
    } else {
      // folderName is checked before account, so a Bundle lacking both reports folderName.
      if (!args.containsKey("folderName")) {
        throw new IllegalStateException("required argument folderName is not set");
      } else {
        fragment.setFolderName(args.getString("folderName"));
      }

      if (!args.containsKey("account")) {
        throw new IllegalStateException("required argument account is not set");
      } else {
        fragment.setAccount((Account)args.getParcelable("account"));
      }
    }
  }

  public @NonNull SelectedFolderPreferences build() {
    SelectedFolderPreferences fragment = new SelectedFolderPreferences();
    // The builder's own Bundle is attached, not a copy.
    fragment.setArguments(this.mArguments);
    return fragment;
  }
}
