/*
 * Wraps a plain Dialog built from the view_alert_dialog layout, which has a title, a message and a
 * positive and a negative button. builder() inflates the layout, keeps its four views in fields
 * and creates the Dialog, so it must run before any other method. Every view field stays null
 * until then. Each setter writes its text and makes that part visible, and each returns this so
 * that calls can be chained. The button setters also replace that button's click handler.
 */
package com.talnetix.cardeditorplugin;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A reusable dialog with a title, a message and up to two buttons. Build it once with builder(),
 * then reconfigure it for each use: setGone() hides every part, and each setter shows its part
 * again. Either button closes the dialog after running its listener.
 */
public class AlertDialog {
    /**
     * Used only by builder(), both to inflate the layout and to create the Dialog.
     */
    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnPos;
    private Button btnNeg;

    /**
     * Builds no views; builder() must follow before any setter or show().
     */
    public AlertDialog(Context context) {
        this.context = context;
    }

    /**
     * The layout is inflated with no parent, and setContentView then gives it the dialog's window
     * as its parent. Calling builder() again would build a new Dialog and new views, and the
     * earlier dialog would be left out of reach.
     */
    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);
        txtTitle = view.findViewById(R.id.txt_title);
        txtMsg = view.findViewById(R.id.txt_msg);
        btnPos = view.findViewById(R.id.btn_pos);
        btnNeg = view.findViewById(R.id.btn_neg);
        dialog = new Dialog(context);
        dialog.setContentView(view);
        return this;
    }

    /**
     * Visibility persists on the views between uses, so a caller that reuses the dialog calls this
     * first. Otherwise a part set on an earlier use, such as a negative button, would still show.
     */
    public AlertDialog setGone() {
        txtTitle.setVisibility(View.GONE);
        txtMsg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);
        return this;
    }

    public AlertDialog setTitle(String title) {
        return showText(txtTitle, title);
    }

    public AlertDialog setMsg(String msg) {
        return showText(txtMsg, msg);
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return showButton(btnPos, text, listener);
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return showButton(btnNeg, text, listener);
    }

    public void show() {
        dialog.show();
    }

    /**
     * The buttons come through here too, since Button extends TextView.
     */
    private AlertDialog showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * setOnClickListener replaces the button's previous handler, so each call wires only the
     * newest listener. A null listener is allowed: the click then just closes the dialog.
     */
    private AlertDialog showButton(Button button, String text, View.OnClickListener listener) {
        showText(button, text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs after the caller's listener and whatever it does, so that every press of
                // either button closes the dialog.
                dialog.dismiss();
            }
        });
        return this;
    }
}
