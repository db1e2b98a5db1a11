/*
 * Base fragment lifecycle: onAttach keeps the application context, onCreate makes a new
 * subscription group, and onDestroy unsubscribes it, so subscriptions added between onCreate and
 * onDestroy end with the fragment. prefs, appConf and authenticationHelper are plain public fields
 * and stay null until a subclass injects. The helpers cover runtime permissions, error toasts and
 * the theme's background colour, and those that call getActivity or getContext need the fragment
 * attached.
 */
package lv.inbox.mailapp.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import rx.subscriptions.CompositeSubscription;

/**
 * Base fragment, the fragment-side twin of AppStateFragmentActivity. The fields are set by
 * InboxFragment_MembersInjector from each subclass's own inject call, so this class injects nothing
 * itself.
 */
public class InboxFragment extends Fragment {

    @Inject
    public Prefs prefs;
    @Inject
    public AppConf appConf;
    @Inject
    public AuthenticationHelper authenticationHelper;
    /**
     * Created in onCreate, so subclasses may add to it right after super.onCreate; unsubscribed in
     * onDestroy.
     */
    public CompositeSubscription subscriptions;
    /**
     * Application context kept from onAttach. Toasts from late callbacks still have a context after
     * the fragment is detached, and do not hold on to the activity.
     */
    private Context appContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unsubscribe, an RxJava 1 CompositeSubscription unsubscribes anything later added
        // to it at once, so a late add does not keep running.
        subscriptions.unsubscribe();
    }

    public AppCompatActivity getSupportActivity() {
        // Returns null while detached, and throws ClassCastException if the host is not an
        // AppCompatActivity.
        return (AppCompatActivity) getActivity();
    }

    /**
     * Runs the callback at once when the permission is already held. Otherwise the system asks the
     * user, and the subclass's onRequestPermissionsResult calls the callback on a grant.
     */
    public void askPermissionOn(int requestCode, String permission, PermissionGranted callback) {
        if (hasPermissions(new String[]{permission})) {
            callback.onPermissionGranted(requestCode);
        } else {
            // The fragment's own requestPermissions delivers the answer, with the same
            // requestCode, to this fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public boolean hasPermissions(String[] permissions) {
        // Every permission must be granted: the first missing one returns false, and an empty
        // array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void showExceptionToast(Throwable throwable) {
        Toast.makeText(appContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public int getThemedBackground() {
        TypedValue typedValue = new TypedValue();
        // Resolved against the activity's theme, which AppStateFragmentActivity set from prefs.
        getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        // When the attribute resolves to a plain colour, data holds it as an ARGB int.
        return typedValue.data;
    }
}
