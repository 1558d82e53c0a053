/*
 * Builds a server notice from the dialog_message layout: the constructor sets the message and the
 * button's listener, and showMessage fills in title, site and sign before showing.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ktbtxs.kenzvhq.R;

/**
 * A notice from the server with one button.
 */
public class MessageDialog extends Dialog {

    private TextView messageView;
    private Button button;

    public MessageDialog(Context context, String msg, View.OnClickListener buttonListener) {
        super(context);
        setContentView(R.layout.dialog_message);
        messageView = findViewById(R.id.message_text);
        button = findViewById(R.id.message_button);
        messageView.setText(msg);
        button.setOnClickListener(buttonListener);
    }

    /**
     * The three extra views are looked up on each call rather than kept in fields, and msg
     * replaces the text given to the constructor.
     */
    public void showMessage(String title, String msg, String site, String sign, String buttonText) {
        ((TextView) findViewById(R.id.message_title)).setText(title);
        ((TextView) findViewById(R.id.message_site)).setText(site);
        ((TextView) findViewById(R.id.message_sign)).setText(sign);
        messageView.setText(msg);
        button.setText(buttonText);
        show();
    }
}
