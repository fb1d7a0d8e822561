/*
 * Remounts /system writable through Main's shared CommandLine on a worker thread, and does nothing
 * if that object has not been created yet.
 */
package com.talrolor.fontchangerlite.tasks;

import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Main;

public class SystemRWTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... unused) {
        // make /system/ available for read'n'write
        if (Main.mCommandLine != null) {
            Main.mCommandLine.systemRw();
            Main.mCommandLine.send();
        }

        return null;
    }

}
