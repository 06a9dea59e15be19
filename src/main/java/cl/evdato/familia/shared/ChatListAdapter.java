/*
 * Binds each chat thread, held as a JSON object, to a row that shows the counterpart's name, a
 * context line, a preview of the last message, its time and an unread badge. Tapping a row opens
 * ChatThreadActivity with the thread id, and the name and context line built during binding become
 * its title and subtitle. The isTeacherView flag only changes which name key is read and which
 * label is used when no name is present. The list is read in place, so the caller changes it and
 * then notifies the adapter.
 */
package cl.evdato.familia.shared;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cl.evdato.familia.R;
import cl.evdato.familia.core.UiHelpers;

import java.util.List;

import org.json.JSONObject;

/**
 * Adapter minimalista para la lista de hilos del chat. La diferencia entre la
 * vista del apoderado y la del docente es sólo la etiqueta que muestra como
 * contraparte (docente / apoderado).
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.VH> {

    /**
     * This is the caller's list instance, not a copy, so after it changes the caller must call one
     * of the notify methods.
     */
    private final List<JSONObject> items;
    private final boolean isTeacherView;

    public ChatListAdapter(List<JSONObject> items, boolean isTeacherView) {
        this.items = items;
        this.isTeacherView = isTeacherView;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_thread, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        JSONObject item = items.get(position);
        // Candidates in priority order: for the teacher view they are contraparte_nombre,
        // apoderado_nombre, then "Apoderado"; for the parent view docente_nombre takes the middle
        // place and "Docente" is the last resort.
        String counterpart = UiHelpers.firstNonEmpty(
                item.optString("contraparte_nombre", ""),
                item.optString(isTeacherView ? "apoderado_nombre" : "docente_nombre", ""),
                isTeacherView ? "Apoderado" : "Docente"
        );
        holder.counterpart.setText(counterpart);

        String student = item.optString("estudiante_nombre", "");
        String course = item.optString("curso", "");
        String subject = item.optString("asignatura_nombre", "");
        // The flag is accepted both as the number 1 and as boolean true, because optInt does not
        // read a boolean and optBoolean does not read the number 1.
        boolean profesorJefe = item.optInt("es_profesor_jefe", 0) == 1 || item.optBoolean("es_profesor_jefe", false);
        // Example: student "Ana", course "3°B", subject "Historia", not head teacher gives "Ana
        // (3°B) · Historia". With an empty student, the line starts with " (" or " · ".
        StringBuilder contextLine = new StringBuilder();
        if (!student.isEmpty()) {
            contextLine.append(student);
        }
        if (!course.isEmpty()) {
            contextLine.append(" (").append(course).append(")");
        }
        // The head-teacher marker replaces the subject; both are never shown together.
        if (profesorJefe) {
            contextLine.append(" · Prof. Jefe");
        } else if (!subject.isEmpty()) {
            contextLine.append(" · ").append(subject);
        }
        holder.context.setText(contextLine.toString());

        String lastMsg = item.optString("ultimo_mensaje", "");
        holder.preview.setText(lastMsg.isEmpty() ? "Sin mensajes aún" : lastMsg);
        String lastAt = item.optString("ultimo_mensaje_en", "");
        holder.time.setText(UiHelpers.formatChatTime(lastAt));

        int unread = item.optInt("no_leidos", 0);
        // 1 gives "1 nuevo" and 3 gives "3 nuevos". GONE must be set for zero or less because a
        // recycled row may still show an earlier badge.
        if (unread > 0) {
            holder.unread.setText(unread + (unread == 1 ? " nuevo" : " nuevos"));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }

        // The lambda captures this bind's item, counterpart and contextLine, and each rebind
        // replaces it. A missing id is sent as 0, which ChatThreadActivity rejects unless it also
        // receives a string id.
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent i = new Intent(context, ChatThreadActivity.class);
            i.putExtra(ChatThreadActivity.EXTRA_CONV_ID, item.optInt("id", 0));
            i.putExtra(ChatThreadActivity.EXTRA_TITLE, counterpart);
            i.putExtra(ChatThreadActivity.EXTRA_SUBTITLE, contextLine.toString());
            context.startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the five TextViews, found once when a row is inflated and reused on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView counterpart;
        TextView context;
        TextView preview;
        TextView time;
        TextView unread;

        VH(@NonNull View v) {
            super(v);
            counterpart = v.findViewById(R.id.tvThreadCounterpart);
            context = v.findViewById(R.id.tvThreadContext);
            preview = v.findViewById(R.id.tvThreadPreview);
            time = v.findViewById(R.id.tvThreadTime);
            unread = v.findViewById(R.id.tvThreadUnread);
        }
    }
}
