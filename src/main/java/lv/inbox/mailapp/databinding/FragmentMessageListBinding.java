/*
 * Typed view holder for the fragment_message_list layout. It exposes the layout's empty-state
 * text, floating action button, frame, recycler list and swipe-refresh container as final fields.
 * The inflate overloads create the layout through ViewDataBinding.inflateInternal. The bind
 * overloads attach to a view that is already inflated. The shorter overloads pass
 * DataBindingUtil's default component. FragmentMessageListBindingImpl supplies the actual views to
 * the constructor.
 */
package lv.inbox.mailapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lv.inbox.mailapp.R;

public abstract class FragmentMessageListBinding extends ViewDataBinding {

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  /**
   * Only stores the view references; the superclass receives the binding component, the root view
   * and the number of observed local fields.
   */
  public FragmentMessageListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView emptyText, FloatingActionButton fab, FrameLayout frameLayout,
      RecyclerView messageList, SwipeRefreshLayout swipeToRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyText = emptyText;
    this.fab = fab;
    this.frameLayout = frameLayout;
    this.messageList = messageList;
    this.swipeToRefresh = swipeToRefresh;
  }

  /**
   * The root, when given, supplies layout parameters and, if attachToRoot is true, becomes the
   * parent of the inflated view.
   */
  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<FragmentMessageListBinding>inflateInternal(inflater, R.layout.fragment_message_list, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return ViewDataBinding.<FragmentMessageListBinding>inflateInternal(inflater, R.layout.fragment_message_list, null, false, bindingComponent);
  }

  /**
   * Use for a view that was already inflated from fragment_message_list; the result is cast to
   * this binding type.
   */
  public static FragmentMessageListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMessageListBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    return (FragmentMessageListBinding)bind(bindingComponent, view, R.layout.fragment_message_list);
  }
}
