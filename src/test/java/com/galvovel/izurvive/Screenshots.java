/*
 * Renders an activity's decor view, or any other view, through TestHost.draw and writes it as a
 * PNG named after the step under target/screenshots. It returns the written file.
 */
package com.galvovel.izurvive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what an activity shows as a PNG under target/screenshots (tests run with native graphics).
 */
public final class Screenshots {

    private Screenshots() {
    }

    public static File save(Activity activity, String name) throws IOException {
        return save(activity.getWindow().getDecorView(), name);
    }

    /** What a view (e.g. a dialog's window) shows. */
    public static File save(View view, String name) throws IOException {
        // The view must already be laid out: a zero width or height makes Bitmap.createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = TestHost.draw(view);
        // This path is relative to the working directory, so the build tool's project directory
        // decides where the files land. An existing file of the same name is overwritten.
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
