/*
 * Binds one chat thread entry from the item_chat_thread layout: five TextViews under a
 * MaterialCardView root. inflate builds the tree and passes its root to bind. bind finds each
 * TextView by ID and either returns a binding holding all five or throws a NullPointerException
 * naming the first missing one.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.card.MaterialCardView;

/**
 * Every reference is final, so an instance stays tied to the single card it was bound to.
 */
public final class ItemChatThreadBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvThreadContext;

  @NonNull
  public final TextView tvThreadCounterpart;

  @NonNull
  public final TextView tvThreadPreview;

  @NonNull
  public final TextView tvThreadTime;

  @NonNull
  public final TextView tvThreadUnread;

  private ItemChatThreadBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvThreadContext, @NonNull TextView tvThreadCounterpart,
      @NonNull TextView tvThreadPreview, @NonNull TextView tvThreadTime,
      @NonNull TextView tvThreadUnread) {
    this.rootView = rootView;
    this.tvThreadContext = tvThreadContext;
    this.tvThreadCounterpart = tvThreadCounterpart;
    this.tvThreadPreview = tvThreadPreview;
    this.tvThreadTime = tvThreadTime;
    this.tvThreadUnread = tvThreadUnread;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the call return the card itself, not the parent, which is
    // the view bind must receive.
    View root = inflater.inflate(R.layout.item_chat_thread, parent, false);
    // attachToParent true with a null parent makes this call throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatThreadBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, and id is set before each one, so the first absent view, not a
    // later one, is the one reported.
    missingId: {
      id = R.id.tvThreadContext;
      TextView tvThreadContext = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadContext == null) {
        break missingId;
      }

      id = R.id.tvThreadCounterpart;
      TextView tvThreadCounterpart = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadCounterpart == null) {
        break missingId;
      }

      id = R.id.tvThreadPreview;
      TextView tvThreadPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadPreview == null) {
        break missingId;
      }

      id = R.id.tvThreadTime;
      TextView tvThreadTime = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadTime == null) {
        break missingId;
      }

      id = R.id.tvThreadUnread;
      TextView tvThreadUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadUnread == null) {
        break missingId;
      }

      // Reached only after all five lookups succeeded; the root must be a MaterialCardView or the
      // cast throws ClassCastException.
      return new ItemChatThreadBinding((MaterialCardView) rootView, tvThreadContext,
          tvThreadCounterpart, tvThreadPreview, tvThreadTime, tvThreadUnread);
    }
    // getResourceName converts the numeric ID into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
