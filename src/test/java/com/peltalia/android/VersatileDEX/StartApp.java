/*
 * Starts the app in Robolectric as a launcher or a share would, and reports what appears rather
 * than checking it. start builds the intent, lets the sound loads start the app and prints the
 * window's text. When the latest dialog is showing, it prints that dialog's text too. It then
 * renders the window and that dialog into a PNG. printTexts walks only shown views, so text from
 * hidden parts of the screen stays out.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric: creates APP and launches MDex with ACTION_MAIN, or with
 * SEND carrying the route file named by -Droute=FILE; prints what the screen shows and writes
 * target/screen.png. Run: mvn -q test -Dtest=StartApp [-Droute=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String route = System.getProperty("route");
        // An unset or empty route property launches with ACTION_MAIN.
        if (route != null && !route.isEmpty()) {
            // The whole file, read as UTF-8, becomes the route text.
            intent = new Intent(Intent.ACTION_SEND).setType("text/dex_route_data")
                    .putExtra(Intent.EXTRA_TEXT, new String(Files.readAllBytes(new File(route).toPath()), StandardCharsets.UTF_8));
        }
        intent.setClassName("com.peltalia.android.VersatileDEX", MDex.class.getName());
        ActivityController<MDex> controller = Robolectric.buildActivity(MDex.class, intent).setup();
        MDex mdex = controller.get();
        // the sound pool reports its loads as a device does; that starts the app (MDex.onSoundsReady)
        for (int id : mdex.soundManager.soundIds) {
            Shadows.shadowOf(mdex.soundManager.pool).notifyResourceLoaded(id, true);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(mdex.getWindow().getDecorView());
        System.out.println("title: " + mdex.getTitle());
        View root = mdex.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
            // root now names the dialog's view tree, which is drawn over the window below.
            root = dialog.getWindow().getDecorView();
        }
        try {
            View decor = mdex.getWindow().getDecorView();
            // Android refuses a bitmap with a zero side, so an unmeasured window still gets a 1 by
            // 1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            if (dialog != null && dialog.isShowing()) {
                // The dialog is drawn onto the same bitmap from its top left corner, over the
                // screen.
                root.draw(new Canvas(bitmap));
            }
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } catch (Throwable t) {
            System.out.println("no screenshot: " + t);
        }
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button labels print in brackets, so a button "Ok" prints as "  [Ok]" and a plain
            // label "Ok" as "  Ok".
            System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
