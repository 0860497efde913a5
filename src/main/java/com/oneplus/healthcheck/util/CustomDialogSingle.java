package main.java.com.oneplus.healthcheck.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A one-button dialog: a {@link CustomDialog} whose callers give a title and a single (positive)
 * button.
 */
public class CustomDialogSingle extends CustomDialog {

    private CustomDialogSingle(AlertDialog dialog) {
        super(dialog);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /**
         * The setters return CustomDialog.Builder, so create() after a chain is typed
         * CustomDialog, though it still builds a CustomDialogSingle.
         */
        @Override
        public CustomDialogSingle create() {
            return new CustomDialogSingle(mBuilder.create());
        }
    }
}
