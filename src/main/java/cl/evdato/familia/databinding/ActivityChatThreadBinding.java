/*
 * Binds the chat-thread layout and holds its root LinearLayout as final fields, along with a back
 * button, a send button, a header row, a text input, a progress bar, a message RecyclerView and
 * three text views. inflate creates the view tree and hands its root to bind, and bind can also
 * wrap a tree inflated elsewhere. bind resolves the nine children in a fixed order and throws on
 * the first absent id. It constructs the binding only when every one was found.
 */
package cl.evdato.familia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.evdato.familia.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * ViewBinding para activity_chat_thread.xml.
 */
public final class ActivityChatThreadBinding implements ViewBinding {

    /**
     * The top-level LinearLayout of the layout, distinct from chatHeader, which is a LinearLayout
     * found inside it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnChatBack;

    @NonNull
    public final FloatingActionButton btnChatSend;

    @NonNull
    public final LinearLayout chatHeader;

    @NonNull
    public final EditText etChatInput;

    @NonNull
    public final ProgressBar pbChatLoad;

    @NonNull
    public final RecyclerView rvChatMessages;

    @NonNull
    public final TextView tvChatEmpty;

    @NonNull
    public final TextView tvChatSubtitle;

    @NonNull
    public final TextView tvChatTitle;

    /**
     * Only bind calls this, so every argument has already been checked for null.
     */
    private ActivityChatThreadBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnChatBack,
            @NonNull FloatingActionButton btnChatSend,
            @NonNull LinearLayout chatHeader,
            @NonNull EditText etChatInput,
            @NonNull ProgressBar pbChatLoad,
            @NonNull RecyclerView rvChatMessages,
            @NonNull TextView tvChatEmpty,
            @NonNull TextView tvChatSubtitle,
            @NonNull TextView tvChatTitle) {
        this.rootView = rootView;
        this.btnChatBack = btnChatBack;
        this.btnChatSend = btnChatSend;
        this.chatHeader = chatHeader;
        this.etChatInput = etChatInput;
        this.pbChatLoad = pbChatLoad;
        this.rvChatMessages = rvChatMessages;
        this.tvChatEmpty = tvChatEmpty;
        this.tvChatSubtitle = tvChatSubtitle;
        this.tvChatTitle = tvChatTitle;
    }

    /**
     * Returns the root typed as LinearLayout, a narrower type than the View declared by
     * ViewBinding.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChatThreadBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching; the caller decides where the returned root
        // goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChatThreadBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates unattached so the inflater returns the layout root, then attaches by
        // hand. Passing attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_chat_thread, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChatThreadBinding bind(@NonNull View rootView) {
        // One local id is reassigned before each lookup, so whichever check fails passes the id it
        // just searched for to the exception builder.
        int id = R.id.btnChatBack;
        ImageButton btnChatBack = ViewBindings.findChildViewById(rootView, id);
        if (btnChatBack == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.btnChatSend;
        // Declared as FloatingActionButton. Because the generic lookup casts on assignment, a view
        // of another type under this id throws ClassCastException.
        FloatingActionButton btnChatSend = ViewBindings.findChildViewById(rootView, id);
        if (btnChatSend == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.chatHeader;
        LinearLayout chatHeader = ViewBindings.findChildViewById(rootView, id);
        if (chatHeader == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.etChatInput;
        EditText etChatInput = ViewBindings.findChildViewById(rootView, id);
        if (etChatInput == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.pbChatLoad;
        ProgressBar pbChatLoad = ViewBindings.findChildViewById(rootView, id);
        if (pbChatLoad == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.rvChatMessages;
        // If this id is absent, bind throws here and the three text views below are never looked
        // up.
        RecyclerView rvChatMessages = ViewBindings.findChildViewById(rootView, id);
        if (rvChatMessages == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvChatEmpty;
        TextView tvChatEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvChatEmpty == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvChatSubtitle;
        TextView tvChatSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvChatSubtitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        id = R.id.tvChatTitle;
        TextView tvChatTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvChatTitle == null) {
            throw buildNullPointerException(rootView, id);
        }

        // The root cast succeeds only if the layout's top-level element is a LinearLayout;
        // otherwise ClassCastException is thrown after all nine lookups.
        return new ActivityChatThreadBinding(
                (LinearLayout) rootView,
                btnChatBack,
                btnChatSend,
                chatHeader,
                etChatInput,
                pbChatLoad,
                rvChatMessages,
                tvChatEmpty,
                tvChatSubtitle,
                tvChatTitle);
    }

    /**
     * getResourceName returns "package:type/name", e.g. "cl.evdato.familia:id/tvChatEmpty", which
     * is appended to the message.
     */
    private static NullPointerException buildNullPointerException(View rootView, int viewId) {
        String missingId = rootView.getResources().getResourceName(viewId);
        return new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
