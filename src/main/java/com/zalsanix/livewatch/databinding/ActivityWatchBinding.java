/*
 * Binds the watch screen's layout, whose LinearLayout root holds a media3 PlayerView, a
 * RecyclerView for chat, a message field, send, talk and close buttons, and two text views.
 * inflate builds the activity_watch tree and hands it to bind, which fetches each of the eight
 * child views by id into a public final field. Any missing child aborts with an exception, so a
 * returned binding never holds a null view.
 */
package com.zalsanix.livewatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.livewatch.R;

public final class ActivityWatchBinding implements ViewBinding {
    @NonNull
    public final Button btnClose;

    @NonNull
    public final Button btnSend;

    @NonNull
    public final Button btnTalk;

    @NonNull
    public final RecyclerView chatList;

    @NonNull
    public final EditText edtMsg;

    @NonNull
    public final PlayerView playerView;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView txtRoom;

    /**
     * Private root; getRoot returns it typed as LinearLayout, the type bind casts it to.
     */
    @NonNull
    private final LinearLayout rootView;

    private ActivityWatchBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose, @NonNull Button btnSend, @NonNull Button btnTalk, @NonNull RecyclerView chatList, @NonNull EditText edtMsg, @NonNull PlayerView playerView, @NonNull TextView statusText, @NonNull TextView txtRoom) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnSend = btnSend;
        this.btnTalk = btnTalk;
        this.chatList = chatList;
        this.edtMsg = edtMsg;
        this.playerView = playerView;
        this.statusText = statusText;
        this.txtRoom = txtRoom;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Shortcut with no parent, so the root is inflated without parent layout parameters and is
     * never attached.
     */
    @NonNull
    public static ActivityWatchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is done here after inflating, not by the inflater, because the inflater returns
     * the parent rather than the new root when it attaches, and bind needs the new root. Passing
     * attachToParent true with a null parent throws from addView.
     */
    @NonNull
    public static ActivityWatchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_watch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup searches below rootView. The labeled block lets any failed lookup jump to one
     * shared error path, with id naming the missing view. For example, a layout that holds
     * chatList but lacks playerView reports playerView, because chatList is found first.
     */
    @NonNull
    public static ActivityWatchBinding bind(@NonNull View rootView) {
        // The id of the lookup in progress names the missing view if one is not found.
        int id;
        missingId: {
            id = R.id.btnClose;
            Button btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.btnSend;
            Button btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }

            id = R.id.btnTalk;
            Button btnTalk = ViewBindings.findChildViewById(rootView, id);
            if (btnTalk == null) {
                break missingId;
            }

            id = R.id.chatList;
            RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
            if (chatList == null) {
                break missingId;
            }

            id = R.id.edtMsg;
            EditText edtMsg = ViewBindings.findChildViewById(rootView, id);
            if (edtMsg == null) {
                break missingId;
            }

            id = R.id.playerView;
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.txtRoom;
            TextView txtRoom = ViewBindings.findChildViewById(rootView, id);
            if (txtRoom == null) {
                break missingId;
            }

            return new ActivityWatchBinding((LinearLayout) rootView, btnClose, btnSend, btnTalk, chatList, edtMsg,
                    playerView, statusText, txtRoom);
        }
        // Turns the id into its package:type/name resource name for the NullPointerException
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
