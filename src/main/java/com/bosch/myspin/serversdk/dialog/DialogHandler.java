/*
 * Resizes and tracks dialogs shown while connected, and registers their windows with the
 * ServiceClient. addDialog makes this handler the dialog's show and dismiss listener. onShow then
 * transforms the window through a WindowTransformer, registers its decor view and appends the
 * dialog to the list. onDismiss unregisters the view and drops the dialog from the list. Because
 * the list keeps show order, dismissDialog closes the most recently shown dialog that is still
 * open.
 */
package com.bosch.myspin.serversdk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import com.bosch.myspin.serversdk.service.client.ServiceClient;
import com.bosch.myspin.serversdk.window2.WindowTransformer;

import java.util.ArrayList;

public class DialogHandler implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private WindowTransformer windowTransformer;
    private DialogWindowTransformation windowTransformation;

    /**
     * myspin service client instance.
     */
    private ServiceClient serviceClient;

    /**
     * Reference to dialogs.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<>();

    /**
     * The same DialogWindowTransformation instance is given to the WindowTransformer, so later
     * size changes through setPreferredWindowSize reach the transformer without rebuilding it.
     */
    public DialogHandler(int width, int height) {
        serviceClient = ServiceClient.getInstance();
        windowTransformation = new DialogWindowTransformation(width, height);
        windowTransformer = new WindowTransformer(windowTransformation);
    }

    /**
     * Writes into the shared transformation; the new size is applied the next time
     * onWindowTransform runs for a window.
     */
    public void setPreferredWindowSize(int windowWidth, int windowHeight) {
        windowTransformation.width = windowWidth;
        windowTransformation.height = windowHeight;
    }

    public void addDialog(Dialog dialog) {
        Log.v("MySpin:DialogHandler", "addDialog");
        prepareDialog(dialog);
    }

    /**
     * The dialogs list is left unchanged, so hasDialogs and dismissDialog still see these dialogs
     * afterwards.
     */
    public void clearViews() {
        windowTransformer.restoreAllWindows();
    }

    /**
     * Dismiss the latest dialog.
     */
    public void dismissDialog() {
        Log.v("MySpin:DialogHandler", "dismissDialog, dialogs left [size:" + dialogs.size() + "]");
        // On an empty list nothing happens. The dismissed dialog is removed from the list later,
        // in onDismiss, not here.
        if (dialogs.size() > 0) {
            dialogs.get(dialogs.size() - 1).dismiss();
        }
    }

    public boolean hasDialogs() {
        return dialogs.size() > 0;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // A dialog may be shown several times. Transform and view registration run on every show,
        // while the contains check keeps each dialog in the list only once.
        if (dialogInterface != null && dialogInterface instanceof Dialog) {
            addDialogToWindowTransformer((Dialog) dialogInterface);
            if (!dialogs.contains(dialogInterface)) {
                dialogs.add((Dialog) dialogInterface);
            }
        }
    }

    /**
     * Adding dialog to the window transformer. This also registers the dialog's decor view with the {@link ServiceClient}.
     */
    private void addDialogToWindowTransformer(Dialog dialog) {
        Log.v("MySpin:DialogHandler", "addDialogToWindowTransformer: Dialog#" + dialog.hashCode());
        if (dialog != null) {
            windowTransformer.transformWindow(dialog.getWindow());
            serviceClient.addView(dialog.getWindow().getDecorView());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialogInterface != null && dialogInterface instanceof Dialog) {
            Log.v("MySpin:DialogHandler", "onDismissDialog");

            Dialog dialog = (Dialog) dialogInterface;
            // Unregisters the decor view's root view.
            serviceClient.removeView(dialog.getWindow().getDecorView().getRootView());
            dialogs.remove(dialog);
        }
    }

    /**
     * Prepares a dialog so that it is handled when it is shown and dismissed.
     */
    private void prepareDialog(Dialog dialog) {
        Log.v("MySpin:DialogHandler", "onPrepareDialog: " + dialog.hashCode());
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
        dialog.setOnShowListener(this);
        dialog.setOnDismissListener(this);
        // A dialog already recorded as shown is transformed and registered at once, instead of
        // waiting for its next onShow.
        if (dialogs.contains(dialog)) { addDialogToWindowTransformer(dialog); }
    }
}
