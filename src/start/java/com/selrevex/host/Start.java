/*
 * Sets up the device with Host.setUp, starts the app the way a home screen would with Host.launch,
 * and reports what ended up in front. It prints the front activity's class name and each non-empty
 * shown text, including the texts of dialogs that are still showing. It then draws the window and
 * those dialogs into one bitmap and saves it as a PNG. The screen is drawn first and each dialog
 * after it, so the dialogs appear on top.
 */
package com.selrevex.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a phone's home screen does (Host.launch), then prints the
 * activity in front and its visible texts and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // This must run before launch so that the permissions, media info, accelerometer, contacts
        // provider and buddy service property exist when the first activity's setup runs.
        Host.setUp();
        Activity front = Host.launch().get();

        System.out.println("In front: " + front.getClass().getSimpleName());
        View screen = front.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        printTexts(screen);
        screen.draw(canvas);
        // The shown-dialogs list can hold dialogs that are no longer showing, so each one is
        // checked before it is printed and drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                printTexts(window);
                canvas.save();
                // The translation centres the dialog on the shot. For example, a 280 by 200 dialog
                // on a 320 by 470 shot is drawn at (20, 135). The save and restore calls stop one
                // dialog's offset from adding to the next one's.
                canvas.translate((shot.getWidth() - window.getWidth()) / 2f,
                        (shot.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, so if no target directory exists there,
        // FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        for (TextView text : Host.shownTexts(view)) {
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            }
        }
    }
}
