/*
 * Shows one conversation and sends new messages in it. The id comes from an int extra, or from a
 * string extra set by the push service; if both are missing or not positive, the screen closes.
 * The first load shows a loader. While the screen is resumed, messages are fetched again every 6
 * seconds and whenever a chat push broadcast arrives for this conversation or for no specific
 * conversation; onPause stops both. Once a message id is known, fetches pass after_id so only
 * newer messages come back. messageIds keeps fetched and just-sent messages from being added twice
 * to the list that the bubble adapter shares.
 */
package cl.evdato.familia.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.evdato.familia.R;
import cl.evdato.familia.core.ApiClient;
import cl.evdato.familia.core.SchoolTenant;
import cl.evdato.familia.core.ThemeManager;
import cl.evdato.familia.core.UiHelpers;
import cl.evdato.familia.databinding.ActivityChatThreadBinding;
import cl.evdato.familia.push.EvdaToFirebaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatThreadActivity extends AppCompatActivity {

    public static final String EXTRA_CONV_ID = "extra_conv_id";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SUBTITLE = "extra_subtitle";

    private ActivityChatThreadBinding binding;
    private ApiClient api;
    private int conversacionId;
    /**
     * This must be set before the adapter is created, because it decides both the counterpart
     * label and which bubbles are drawn as the user's own.
     */
    private String mySenderType = "apoderado"; // se ajusta si el usuario actual es staff
    /**
     * Highest message id fetched so far. It only grows, and once above 0 it makes fetches
     * incremental through `after_id`.
     */
    private int lastMessageId = 0;

    /**
     * This is the same instance the adapter reads; messageIds mirrors its ids, and both only grow.
     * A message with no id counts as 0, so only the first one of those is kept.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private final Set<Integer> messageIds = new HashSet<>();
    private ChatMessagesAdapter adapter;

    // Sondeo periódico de mensajes nuevos mientras la pantalla está visible.
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again after 6000 ms, which makes a loop; onResume starts it and
     * onPause removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            fetchMessages(false);
            pollHandler.postDelayed(this, 6000);
        }
    };

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cid = intent.getStringExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID);
            // A broadcast with no conversation id counts as matching, so any chat push without an
            // id refreshes this screen.
            if (cid == null || cid.equals(String.valueOf(conversacionId))) {
                fetchMessages(false);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChatThreadBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        api = ApiClient.getInstance(this);
        SchoolTenant tenant = api.getSession().getTenant();
        ThemeManager.applyStatusBarAndHeader(this, binding.chatHeader, tenant);
        binding.btnChatSend.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.parsePrimaryColor(tenant)));
        binding.btnChatBack.setOnClickListener(v -> finish());

        JSONObject profile = api.getSession().getProfile();
        // The profile type is compared ignoring case; any type other than staff keeps the parent
        // role.
        if (profile != null && "staff".equalsIgnoreCase(profile.optString("type", ""))) {
            mySenderType = "docente";
        }

        conversacionId = getIntent().getIntExtra(EXTRA_CONV_ID, 0);
        if (conversacionId <= 0) {
            // fallback: id recibido como String extra
            String cid = getIntent().getStringExtra(EvdaToFirebaseService.EXTRA_CONVERSACION_ID);
            if (cid != null && !cid.isEmpty()) {
                try {
                    conversacionId = Integer.parseInt(cid);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // This checks again after both sources have been tried; return stops the setup so no
        // adapter or fetch is started.
        if (conversacionId <= 0) {
            UiHelpers.toast(this, "Conversación no válida.");
            finish();
            return;
        }

        // The extras fill in the header before the first response arrives; the server's
        // conversacion object later overwrites them.
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
        if (title != null && !title.isEmpty()) {
            binding.tvChatTitle.setText(title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            binding.tvChatSubtitle.setText(subtitle);
        }

        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation anchored at the bottom, as chats
        // usually are.
        lm.setStackFromEnd(true);
        binding.rvChatMessages.setLayoutManager(lm);
        adapter = new ChatMessagesAdapter(messages, mySenderType);
        binding.rvChatMessages.setAdapter(adapter);

        binding.btnChatSend.setOnClickListener(v -> sendMessage());

        fetchMessages(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 13 and later accept the exported flag when registering at runtime, and
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver.
        IntentFilter filter = new IntentFilter(EvdaToFirebaseService.ACTION_CHAT_PUSH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
        // Removing the callback before posting keeps a single pending poll, even if onResume runs
        // more than once.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, 6000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pollHandler.removeCallbacks(pollRunnable);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * showLoader is true only for the first load; it controls the spinner and the error toast, so
     * failed polls and push refreshes stay silent.
     */
    private void fetchMessages(boolean showLoader) {
        if (showLoader) {
            binding.pbChatLoad.setVisibility(View.VISIBLE);
        }
        String path = "/api/movil/chat/" + conversacionId + "/mensajes";
        // Example: with lastMessageId 42 the path becomes
        // /api/movil/chat/<id>/mensajes?after_id=42.
        if (lastMessageId > 0) {
            path += "?after_id=" + lastMessageId;
        }
        api.get(path, (status, body, error) -> {
            // The response may arrive after the screen has closed; returning here avoids touching
            // a view that is gone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            binding.pbChatLoad.setVisibility(View.GONE);
            if (status >= 400 || body == null || !body.optBoolean("success", false)) {
                if (showLoader) {
                    UiHelpers.toast(this, error == null ? "No se pudieron cargar los mensajes." : error);
                }
                return;
            }

            JSONObject convo = body.optJSONObject("conversacion");
            // The subtitle order here is different from the list row. Subject "Historia", student
            // "Ana", course "3°B" gives "Historia · Ana (3°B)". It is applied only when not empty,
            // so the subtitle from the intent stays otherwise.
            if (convo != null) {
                String counterpart = "docente".equals(mySenderType)
                        ? UiHelpers.firstNonEmpty(convo.optString("apoderado_nombre", ""), "Apoderado")
                        : UiHelpers.firstNonEmpty(convo.optString("docente_nombre", ""), "Docente");
                binding.tvChatTitle.setText(counterpart);
                String student = convo.optString("estudiante_nombre", "");
                String course = convo.optString("curso", "");
                String subject = convo.optString("asignatura_nombre", "");
                boolean profesorJefe = convo.optInt("es_profesor_jefe", 0) == 1 || convo.optBoolean("es_profesor_jefe", false);
                StringBuilder sub = new StringBuilder();
                if (profesorJefe) {
                    sub.append("Prof. Jefe · ");
                } else if (!subject.isEmpty()) {
                    sub.append(subject).append(" · ");
                }
                if (!student.isEmpty()) {
                    sub.append(student);
                }
                if (!course.isEmpty()) {
                    sub.append(" (").append(course).append(")");
                }
                if (sub.length() > 0) {
                    binding.tvChatSubtitle.setText(sub.toString());
                }
            }

            JSONArray arr = body.optJSONArray("mensajes");
            boolean changed = false;
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    if (m == null) continue;
                    int mid = m.optInt("id", 0);
                    // Ids already held, whether from an earlier fetch or from a send, are not
                    // added again.
                    if (!messageIds.contains(mid)) {
                        messageIds.add(mid);
                        messages.add(m);
                        changed = true;
                    }
                    // Also for a message that a send already added.
                    if (mid > lastMessageId) {
                        lastMessageId = mid;
                    }
                }
                // The list is refreshed and scrolled only when something new arrived; the empty
                // state below is updated on every successful response.
                if (changed) {
                    adapter.notifyDataSetChanged();
                    if (!messages.isEmpty()) {
                        binding.rvChatMessages.scrollToPosition(messages.size() - 1);
                    }
                }
            }
            UiHelpers.setEmptyState(binding.rvChatMessages, binding.tvChatEmpty, messages.isEmpty(), null);
        });
    }

    private void sendMessage() {
        // Surrounding whitespace is removed, and blank input sends nothing.
        String text = binding.etChatInput.getText() == null ? "" : binding.etChatInput.getText().toString().trim();
        if (text.isEmpty()) return;
        // The button stays disabled until the callback runs or building the payload fails, which
        // prevents a double send; both paths enable it again.
        binding.btnChatSend.setEnabled(false);
        try {
            JSONObject payload = new JSONObject();
            payload.put("cuerpo", text);
            api.postJson("/api/movil/chat/" + conversacionId + "/enviar", payload, (status, body, error) -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                binding.btnChatSend.setEnabled(true);
                if (status >= 400 || body == null || !body.optBoolean("success", false)) {
                    UiHelpers.toast(this, error == null ? "No se pudo enviar el mensaje." : error);
                    return;
                }
                // The input is cleared only on success, so a failed message stays in the box and
                // can be sent again.
                binding.etChatInput.setText("");
                // The server's copy of the sent message is shown at once; the id check skips it
                // when a poll has already delivered it.
                JSONObject m = body.optJSONObject("mensaje");
                if (m != null) {
                    int mid = m.optInt("id", 0);
                    if (!messageIds.contains(mid)) {
                        // lastMessageId is left to the fetches: the counterpart may have written
                        // since the last one, and after_id must not skip that message.
                        messageIds.add(mid);
                        messages.add(m);
                        adapter.notifyDataSetChanged();
                        binding.rvChatMessages.scrollToPosition(messages.size() - 1);
                        // The empty state is forced off because the list now holds at least this
                        // message.
                        UiHelpers.setEmptyState(binding.rvChatMessages, binding.tvChatEmpty, false, null);
                    }
                } else {
                    // si el servidor no devolvió el mensaje en el body, recargar igual
                    fetchMessages(false);
                }
            });
        } catch (Exception ex) {
            // This catches a JSONException from building the payload and enables the button again,
            // since no request went out.
            binding.btnChatSend.setEnabled(true);
        }
    }

    /**
     * Draws the bubbles from the activity's message list in place; myType is fixed when the
     * adapter is created.
     */
    private static class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.VH> {
        private final List<JSONObject> items;
        private final String myType;

        ChatMessagesAdapter(List<JSONObject> items, String myType) {
            this.items = items;
            this.myType = myType;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            JSONObject m = items.get(position);
            String senderType = m.optString("remitente_tipo", "");
            // The sender is compared ignoring case. Example: as docente, a message with
            // remitente_tipo "DOCENTE" is right-aligned, uses the own-bubble background and hides
            // the sender name.
            boolean isMine = myType.equalsIgnoreCase(senderType);

            holder.root.setGravity(isMine ? android.view.Gravity.END : android.view.Gravity.START);
            holder.bubble.setBackgroundResource(isMine ? R.drawable.bg_chat_bubble_mine : R.drawable.bg_chat_bubble_other);

            // Visibility is set in both branches because holders are recycled between own messages
            // and messages from others.
            if (isMine) {
                holder.sender.setVisibility(View.GONE);
            } else {
                holder.sender.setVisibility(View.VISIBLE);
                holder.sender.setText(m.optString("remitente_nombre", "Contacto"));
            }

            holder.body.setText(m.optString("cuerpo", ""));

            String time = UiHelpers.formatChatTime(m.optString("created_at", ""));
            String tail = "";
            if (isMine) {
                // The isNull check is needed because an explicit JSON null would otherwise come
                // back as the text "null" and the message would be shown as read.
                String readAt = m.isNull("leido_en") ? "" : m.optString("leido_en", "");
                tail = !readAt.isEmpty() ? " · Leído ✓✓" : " · Enviado ✓";
            }
            // Other people's messages show only the time; own messages add a sent or read mark.
            holder.meta.setText(time + tail);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            LinearLayout root;
            LinearLayout bubble;
            TextView sender;
            TextView body;
            TextView meta;

            VH(@NonNull View v) {
                super(v);
                root = v.findViewById(R.id.chatRowRoot);
                bubble = v.findViewById(R.id.chatBubble);
                sender = v.findViewById(R.id.tvBubbleSender);
                body = v.findViewById(R.id.tvBubbleBody);
                meta = v.findViewById(R.id.tvBubbleMeta);
            }
        }
    }
}
