/*
 * Binds one chat row of the item_chat layout. bind takes the row's LinearLayout root, finds the
 * bubble container and the name and body text views inside it, and stores them with the root in
 * public final fields. A missing child throws before any binding is built.
 */
package com.zalsanix.livewatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.livewatch.R;

public final class ItemChatBinding implements ViewBinding {
    @NonNull
    public final LinearLayout bubble;

    @NonNull
    public final LinearLayout rowRoot;

    @NonNull
    public final TextView txtBody;

    @NonNull
    public final TextView txtName;

    @NonNull
    private final LinearLayout rootView;

    /**
     * rowRoot and rootView receive the same object from bind.
     */
    private ItemChatBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bubble, @NonNull LinearLayout rowRoot, @NonNull TextView txtBody, @NonNull TextView txtName) {
        this.rootView = rootView;
        this.bubble = bubble;
        this.rowRoot = rowRoot;
        this.txtBody = txtBody;
        this.txtName = txtName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, so the returned root is the row itself. It then adds the row to
     * parent only when attachToParent is true, which needs a non-null parent.
     */
    @NonNull
    public static ItemChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemChatBinding bind(@NonNull View rootView) {
        // The id of the lookup in progress names the missing view if one is not found.
        int id;
        missingId: {
            id = R.id.bubble;
            LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
            if (bubble == null) {
                break missingId;
            }

            // rowRoot is the root view, which the child lookups do not search, so it is taken by a
            // cast instead. A root that is not a LinearLayout throws ClassCastException here.
            LinearLayout rowRoot = (LinearLayout) rootView;

            id = R.id.txtBody;
            TextView txtBody = ViewBindings.findChildViewById(rootView, id);
            if (txtBody == null) {
                break missingId;
            }

            id = R.id.txtName;
            TextView txtName = ViewBindings.findChildViewById(rootView, id);
            if (txtName == null) {
                break missingId;
            }

            return new ItemChatBinding((LinearLayout) rootView, bubble, rowRoot, txtBody, txtName);
        }
        // id still holds the lookup that failed, never one for rowRoot, since rowRoot is not
        // looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
