package com.alertdialogpro;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the AlertDialogPro library (Material dialogs below API 21): its builder is the
 * platform's AlertDialog.Builder with the given theme.
 */
public class AlertDialogPro {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
