/*
 * Shows a non-cancelable two-button AlertDialog and runs a stored Runnable when a button is
 * tapped. The actions live in static fields that the listeners read at click time, so each call
 * replaces the actions of any dialog still open.
 */
package com.renvinia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ConfirmDialog {
    /**
     * Reset to null by every showConfirmDialog call, so the negative button runs something only if
     * a caller assigns this after that call and before the tap.
     */
    public static Runnable negativeAction = null;
    public static Runnable positiveAction = null;    

    public static boolean showConfirmDialog(Activity context, 
    		String title,
    		String message,
    		String negativeButton,
    		String positiveButton,
    		Runnable positiveAction){

    	ConfirmDialog.positiveAction = positiveAction;
    	ConfirmDialog.negativeAction = null;
    	
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The back key cannot dismiss the dialog, so the user has to pick one of the two buttons.
        alertDialog.setCancelable(false);
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ConfirmDialog.positiveAction != null)
                	ConfirmDialog.positiveAction.run();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ConfirmDialog.negativeAction != null)
		        	ConfirmDialog.negativeAction.run();
			}        	
		});
        
        alertDialog.show();
     
        // Always true, whatever the user later chooses.
        return true;
    }
    
}
