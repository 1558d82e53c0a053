/*
 * Builds a dialog from the dialog_confirm layout and wires its two listeners once, in the
 * constructor. Callers then show it in one of two ways: as a forced prompt with the cancel button
 * hidden, or with their own title and button texts.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ktbtxs.kenzvhq.R;

/**
 * A question with a cancel and a confirm button. Without a cancel listener the cancel button
 * just dismisses the dialog.
 */
public class ConfirmDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button cancelButton;
    private Button okButton;

    public ConfirmDialog(Context context, String title, View.OnClickListener cancelListener, View.OnClickListener okListener) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        titleView = findViewById(R.id.confirm_title);
        messageView = findViewById(R.id.confirm_message);
        cancelButton = findViewById(R.id.confirm_cancel);
        okButton = findViewById(R.id.confirm_ok);
        titleView.setText(title);
        cancelButton.setOnClickListener(cancelListener != null ? cancelListener : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The listener is set as given, and the dialog never dismisses itself on confirm, so any
        // closing has to come from the listener.
        okButton.setOnClickListener(okListener);
    }

    /**
     * Shows the message with the confirm button alone.
     */
    public void showForced(String msg) {
        messageView.setText(msg);
        // Hidden with GONE, so the layout also drops the button's space; showWithButtons never
        // restores the visibility, so the button stays hidden on this dialog.
        cancelButton.setVisibility(View.GONE);
        show();
    }

    /**
     * Replaces the title set in the constructor and relabels both buttons before showing.
     */
    public void showWithButtons(String title, String cancelText, String okText, String msg) {
        titleView.setText(title);
        cancelButton.setText(cancelText);
        okButton.setText(okText);
        messageView.setText(msg);
        show();
    }
}
