/*
 * Builds and shows dialogs with the Material Dialogs library. One is a single-choice list of two
 * providers with OK and CANCEL buttons. The other two show a message with one OK button, using the
 * app's colour resources for text, background and button. Each method builds its dialog and shows
 * it at once, so nothing needs to be kept or shown afterwards.
 */
package com.melletia.toppy.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melletia.toppy.R;

public class AlertDialogManager {

    public static void buyAirtimeDialog(){
    }

    /**
     * Buy Airtime Dialog
     */
    public static void buyAirtimeDialog(Context context, String number){

       String[] networks = {"Safaricom", "Airtel"};

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Select Provider")
                .items(networks)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the index into networks: 0 for Safaricom, 1 for Airtel.
                        switch (which){
                            case 0:

                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                break;

                        }

                        // Returning true lets the tapped item become the checked choice.
                        return true;
                    }
                }).positiveText("OK").negativeText("CANCEL");

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Information Dialog
     * @param text - text to display
     */
    public static void informationDialog(Context context, String text){

        // OK closes the dialog through dismiss; the text colour, background and OK colour come
        // from resources so they follow the app theme.
        new MaterialDialog.Builder(context)
                .content(text)
                        .contentColor(ContextCompat.getColor(context, R.color.soft_charcoal))
                        .backgroundColor(ContextCompat.getColor(context, R.color.white))
                        .positiveText("OK")
                        .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                            }
                        })
                        .show();
    }

    /**
     * Help Dialog
     */
    public static void helpDialog(Context context){

        // The help text comes from the help_msg string resource. The dialog uses the same styling
        // and OK handling as informationDialog.
        String text = context.getString(R.string.help_msg);

        new MaterialDialog.Builder(context)
                .content(text)
                .contentColor(ContextCompat.getColor(context, R.color.soft_charcoal))
                .backgroundColor(ContextCompat.getColor(context, R.color.white))
                .positiveText("OK")
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
