/*
 * Offers a single-choice list of text sizes and saves the picked one to the "i_font_size"
 * preference. show builds the list and highlights the stored size. A click writes the preference
 * and posts message 7341056 to the given handler; MainActivity's handler rebuilds its list on that
 * message. It then updates an optional TextView and closes the dialog.
 */
package com.cyvirel.sutrastory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FontSizeDialog {
    private static ArrayAdapter<Integer> createFontSizeAdapter(Activity activity) {
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice);

        // Fifteen sizes from 16 to 44 in steps of 2; the dialog's "which" index refers to
        // positions in this order.
        adapter.add(16);
        adapter.add(18);
        adapter.add(20);
        adapter.add(22);
        adapter.add(24);
        adapter.add(26);
        adapter.add(28);
        adapter.add(30);
        adapter.add(32);
        adapter.add(34);
        adapter.add(36);
        adapter.add(38);
        adapter.add(40);
        adapter.add(42);
        adapter.add(44);
        return adapter;
    }

    /**
     * Returns the index of the matching size, or 0 (size 16) when the stored size is not in the
     * list; with the default 22 the result is 3.
     */
    private static int findSelectedPosition(ArrayAdapter<Integer> adapter, int selectedSize) {
        int selectedPosition = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == selectedSize) {
                selectedPosition = i;
            }
        }
        return selectedPosition;
    }

    static void show(final Activity activity, final TextView textView, final Handler handler) {
        final ArrayAdapter<Integer> adapter = createFontSizeAdapter(activity);

        int fontSize = AppUtils.getPrefInt(activity, "i_font_size", 22);
        final int selected = findSelectedPosition(adapter, fontSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.str_font_size);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(adapter, selected, null);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int size = adapter.getItem(which);

                AppUtils.putPrefInt(activity, "i_font_size", size);

                // The handler may be null, in which case the size is only stored.
                if (handler != null) {
                    // ask the list to reload
                    Message msg = new Message();
                    msg.what=7341056;
                    handler.sendMessage(msg);
                }

                // MainActivity.textSize changes here only when a TextView is given; MainActivity
                // passes null and rereads the preference in setupList instead.
                if (textView != null) {
                    textView.setTextSize(size);
                    MainActivity.textSize = size;
                }

                dialog.dismiss();
            } });

        builder.show();
    }
}
