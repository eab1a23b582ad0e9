package com.lanlevan.podcast;

import android.widget.Toast;

final class Radio257215ErrorToastRunnable implements Runnable {
    final Radio257215 this$0;

    Radio257215ErrorToastRunnable(Radio257215 r) {
        this$0 = r;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Only the dialog is removed; no track info dialog is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
