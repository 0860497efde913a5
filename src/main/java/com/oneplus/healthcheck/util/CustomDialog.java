/*
 * A thin wrapper around a platform AlertDialog. The nested Builder passes each setter to an
 * AlertDialog.Builder and returns itself for chaining. create() wraps the built dialog, and from
 * then on show, isShowing and dismiss go straight to it. A subclass's builder reaches the inner
 * builder through the protected field, so its create() can return the subclass type.
 */
package main.java.com.oneplus.healthcheck.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button dialog: an AlertDialog built through {@link Builder}, with a title, a message, a
 * positive and a negative button.
 */
public class CustomDialog {

    private final AlertDialog mDialog;

    /**
     * Protected: instances come from a Builder's create(), including a subclass's builder.
     */
    protected CustomDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {

        /**
         * Shared with subclass builders, so they build the same configured dialog but wrap it in
         * their own type.
         */
        protected final AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * With false, the back key and touches outside the dialog do not close it, so only a
         * button or dismiss() does.
         */
        public Builder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        /**
         * Each call builds a new AlertDialog from the current settings, so two calls give two
         * separate dialogs.
         */
        public CustomDialog create() {
            return new CustomDialog(mBuilder.create());
        }
    }
}
