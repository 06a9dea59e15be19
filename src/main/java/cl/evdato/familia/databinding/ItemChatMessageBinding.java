/*
 * Binds one row of the item_chat_message layout: a LinearLayout named chatBubble and three
 * TextViews under a LinearLayout root. bind looks up these four children by ID and takes the row
 * root itself by cast. It throws a NullPointerException naming the first child it cannot find.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

public final class ItemChatMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chatBubble;

  /**
   * Same object as the root returned by getRoot, since bind assigns the cast root to both.
   */
  @NonNull
  public final LinearLayout chatRowRoot;

  @NonNull
  public final TextView tvBubbleBody;

  @NonNull
  public final TextView tvBubbleMeta;

  @NonNull
  public final TextView tvBubbleSender;

  private ItemChatMessageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chatBubble,
      @NonNull LinearLayout chatRowRoot, @NonNull TextView tvBubbleBody,
      @NonNull TextView tvBubbleMeta, @NonNull TextView tvBubbleSender) {
    this.rootView = rootView;
    this.chatBubble = chatBubble;
    this.chatRowRoot = chatRowRoot;
    this.tvBubbleBody = tvBubbleBody;
    this.tvBubbleMeta = tvBubbleMeta;
    this.tvBubbleSender = tvBubbleSender;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs the root's LayoutParams here; a null parent works as
    // long as attachToParent is false.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    if (attachToParent) {
      // Requires a non-null parent, otherwise this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chatBubble;
      LinearLayout chatBubble = ViewBindings.findChildViewById(rootView, id);
      if (chatBubble == null) {
        break missingId;
      }

      // chatRowRoot is the root view, so it needs no lookup or null check; a root that is not a
      // LinearLayout throws ClassCastException here, before the remaining lookups run.
      LinearLayout chatRowRoot = (LinearLayout) rootView;

      id = R.id.tvBubbleBody;
      TextView tvBubbleBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleBody == null) {
        break missingId;
      }

      id = R.id.tvBubbleMeta;
      TextView tvBubbleMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleMeta == null) {
        break missingId;
      }

      id = R.id.tvBubbleSender;
      TextView tvBubbleSender = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleSender == null) {
        break missingId;
      }

      return new ItemChatMessageBinding((LinearLayout) rootView, chatBubble, chatRowRoot,
          tvBubbleBody, tvBubbleMeta, tvBubbleSender);
    }
    // id still holds the ID assigned just before the failed lookup, so the message names exactly
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
