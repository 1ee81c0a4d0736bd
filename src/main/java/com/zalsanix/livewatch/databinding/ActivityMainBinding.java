/*
 * Binds the main screen's layout. inflate turns the activity_main layout into a view tree and
 * passes it to bind, which looks up each required child view by id. The views are kept in public
 * final fields next to the ScrollView root. A missing child makes bind throw before any binding
 * object exists, so every instance holds all six views non-null.
 */
package com.zalsanix.livewatch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.livewatch.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    public final Button btnAuto;

    @NonNull
    public final Button btnScan;

    @NonNull
    public final Button btnWatch;

    @NonNull
    public final EditText edtName;

    @NonNull
    public final EditText edtRoom;

    @NonNull
    public final TextView txtVersion;

    /**
     * Kept private and exposed only through getRoot, which returns it typed as ScrollView rather
     * than plain View.
     */
    @NonNull
    private final ScrollView rootView;

    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAuto, @NonNull Button btnScan, @NonNull Button btnWatch, @NonNull EditText edtName, @NonNull EditText edtRoom, @NonNull TextView txtVersion) {
        this.rootView = rootView;
        this.btnAuto = btnAuto;
        this.btnScan = btnScan;
        this.btnWatch = btnWatch;
        this.edtName = edtName;
        this.edtRoom = edtRoom;
        this.txtVersion = txtVersion;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToParent false so the parent can still supply layout parameters, then
     * adds the root itself when asked. With attachToParent true the parent must be non-null, or
     * addView fails.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks views up in field order, so the first one absent is the one named in the exception:
     * when edtName and edtRoom are both missing, edtName is reported. The root is cast to
     * ScrollView, so a root of another type throws ClassCastException instead.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The id of the lookup in progress names the missing view if one is not found.
        int id;
        missingId: {
            id = R.id.btnAuto;
            Button btnAuto = ViewBindings.findChildViewById(rootView, id);
            if (btnAuto == null) {
                break missingId;
            }

            id = R.id.btnScan;
            Button btnScan = ViewBindings.findChildViewById(rootView, id);
            if (btnScan == null) {
                break missingId;
            }

            id = R.id.btnWatch;
            Button btnWatch = ViewBindings.findChildViewById(rootView, id);
            if (btnWatch == null) {
                break missingId;
            }

            id = R.id.edtName;
            EditText edtName = ViewBindings.findChildViewById(rootView, id);
            if (edtName == null) {
                break missingId;
            }

            id = R.id.edtRoom;
            EditText edtRoom = ViewBindings.findChildViewById(rootView, id);
            if (edtRoom == null) {
                break missingId;
            }

            id = R.id.txtVersion;
            TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
            if (txtVersion == null) {
                break missingId;
            }

            return new ActivityMainBinding((ScrollView) rootView, btnAuto, btnScan, btnWatch, edtName, edtRoom,
                    txtVersion);
        }
        // Reached only by a break, with id still holding the lookup that failed; its resource name
        // makes the message readable instead of a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
