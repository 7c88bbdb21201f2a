/*
 * Shows errors to the user on the activity returned by AppData. The options are a plain alert, a
 * toast, a blocking alert through showErrorHelper, and a non-cancellable fatal dialog whose
 * calling thread waits until Retry is tapped. The static isFatalDialogShowing and fatalDialogText
 * are shared: the flag stops a second fatal dialog and drives the waiting, and the text lets
 * moveErrorDialogs show the dialog again on a newer activity. UI work is posted with
 * runOnUiThread, so callers may be on any thread.
 */
package com.eldarix.ae.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eldarix.ae.R;
import com.eldarix.ae.models.AppData;

public class ErrorsHandler {

    /**
     * Set when the fatal dialog is built and cleared when it is dismissed.
     */
    private static String fatalDialogText = null;
    /**
     * Package-visible. It is true from the moment a fatal dialog is requested until Retry is
     * tapped or moveErrorDialogs resets it.
     */
    static boolean isFatalDialogShowing = false;

    /**
     * A non-cancellable alert whose ok button only closes it. Without a current activity, the
     * message is only logged.
     */
    public static void showSimpleMessage(final String title, final String description) {
        Logger.e("aetrace", title+":"+description);
        final Activity currentActivity = AppData.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(currentActivity)
                            .setTitle(title)
                            .setMessage(description)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Always shows a toast; onClose runs right after the toast is shown, on the UI thread.
     */
    public static void showError(String title, String description, Runnable onClose) {
        Logger.e("aetrace", title+":"+description);
        if (AppData.getCurrentActivity() != null) {
            showErrorHelper(AppData.getCurrentActivity(), title, description, false, onClose);
        }
    }

    /**
     * requiresClick picks a blocking alert over a toast; no close callback is passed.
     */
    public static void showError(String title, String description, boolean requiresClick) {
        Logger.e("aetrace", title+":"+description);
        if (AppData.getCurrentActivity() != null) {
            showErrorHelper(AppData.getCurrentActivity(), title, description, requiresClick, null);
        }
    }

    /**
     * shows a dialog for license errors. The dialog cannot be cancelled
     */
    public static void showFatalErrorAndWait(final String description) {

        // Without a current activity, it returns before logging or showing anything.
        final Activity activity = AppData.getCurrentActivity();
        if (activity == null) {
            return;
        }

        Logger.e("ae.ui","showFatalErrorAndWait");
        //if some other thread has succeeded in starting the dialog before we managed to,
        //we just want to wait till it's hidden
        if (!isFatalDialogShowing) {
            //dialog not yet started, so we start it
            isFatalDialogShowing = true;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(activity);
                    // The text is stored when the dialog is built, so moveErrorDialogs can rebuild
                    // it later.
                    fatalDialogText = description;

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.license_error_dialog);
                    TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
                    Button btnRetry = (Button) dialog.findViewById(R.id.btnRetry);
                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the flag before dismissing releases the threads waiting in
                            // the loop below.
                            isFatalDialogShowing = false;
                            dialog.dismiss();
                        }
                    });
                    Button sendLogButton = (Button) dialog.findViewById(R.id.btnCloseApp);
                    sendLogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Finishing the activity leaves isFatalDialogShowing as it is.
                            activity.finish();
                        }
                    });
                    tvDescription.setText(description);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Logger.e("ae.ui","dialog dismissed");
                            fatalDialogText = null;
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Logger.e("ae.ui","dialog cancelled");
                        }
                    });
                    try {
                        dialog.show();
                    }catch (Exception e) {
                        //this might fail if the activity is no longer there
                    }

                }
            });
        }

        // Background callers poll every 50 ms until Retry clears the flag. On the main thread it
        // returns at once, because the dialog needs that thread to be shown and dismissed.
        while (isFatalDialogShowing) {
            //wait until the dialog is hidden
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                //never block the main thread, it has to show and dismiss the dialog
                break;
            } else {
                //waiting in some other thread
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skipped when the activity is finishing, and onClose then does not run. The toast shows the
     * title alone for a null or empty message, otherwise "title: message".
     */
    public static void showErrorHelper(final Activity cxt, final String title, final String message, final boolean requiresClick, final Runnable onClose) {
        cxt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cxt.isFinishing()) {
                    return;
                }
                if (requiresClick) {
                    // stays until its button is tapped
                    new AlertDialog.Builder(cxt)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onClose != null) {
                                        onClose.run();
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                    // goes away by itself
                    Toast.makeText(cxt, message == null || message.isEmpty() ? title : title + ": " + message,
                            Toast.LENGTH_LONG).show();
                    if (onClose != null) {
                        onClose.run();
                    }
                }
            }
        });
    }

    /**
     * When a fatal dialog is showing with known text, resets the flag and shows the dialog again
     * on the current activity. The old dialog is not dismissed here. From a background thread this
     * call blocks until Retry; from the main thread it returns at once.
     */
    public static void moveErrorDialogs() {

        final Activity activity = AppData.getCurrentActivity();
        if (activity != null && fatalDialogText != null && isFatalDialogShowing) {
            isFatalDialogShowing = false; //lets showFatalErrorAndWait show the dialog again
            showFatalErrorAndWait(fatalDialogText);
        }
    }
}
