package vdi.app.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog that cannot be dismissed with the back button
 */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Left empty so the back key never cancels or dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

    }
}
