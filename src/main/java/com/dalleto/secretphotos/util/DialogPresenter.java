/*
 * Shows an AlertDialog and then styles it: the window gets a rounded-corner background and each
 * button the dialog has is recoloured, with the palette chosen by fromFab.
 */
package com.dalleto.secretphotos.util;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.dalleto.secretphotos.R;

public class DialogPresenter {

    /**
     * A dialog with only some of the three buttons is fine: getButton returns null for the missing
     * ones, and the checks below skip them.
     */
    public void applyDialogTheme(AlertDialog d, Context context, boolean fromFab) {
        // Callers only create the dialog; it is shown here, before its buttons exist to colour.
        d.show();

        int background;
        int textColor;

        // fromFab true pairs the fab-style background with white text; otherwise the plain
        // background goes with the dialog button colour.
        if (fromFab) {
            background = R.drawable.background_round_corners_for_buttons_from_fab;
            textColor = R.color.colorWhite;
        } else {
            background = R.drawable.background_round_corners_for_buttons;
            textColor = R.color.colorAlertDialogButton;
        }

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(background);
        }

        Button nbutton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (nbutton != null) {
            nbutton.setTextColor(context.getResources().getColor(textColor));
        }

        nbutton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (nbutton != null) {
            nbutton.setTextColor(context.getResources().getColor(textColor));
        }

        nbutton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (nbutton != null) {
            nbutton.setTextColor(context.getResources().getColor(textColor));
        }
    }
}
