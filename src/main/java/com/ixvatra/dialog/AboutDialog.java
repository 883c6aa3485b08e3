/*
 * Shows a dialog titled with the "about" menu string, with the version and release date set into
 * the msg_fmt_about template and a single OK button.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.ixvatra.pai.R;

public class AboutDialog {
    public static void show(Context context) {
        String version = "1.6正式版";
        String release_date = "2011.10.28";
        // The format string must take two string arguments, the version first and the release date
        // second.
        String msg = String.format(context.getString(R.string.msg_fmt_about), version, release_date);
        AlertDialog.Builder bld = new AlertDialog.Builder(context)
            .setTitle(R.string.menu_about)
            .setMessage(msg)
            .setNegativeButton(R.string.btn_ok, null);
        bld.show();
    }
}
