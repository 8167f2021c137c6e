package com.torvalio.fitxatges_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fitxatges.ServidorFitxatges;

/**
 * Starts the app, as the device would, under Robolectric: the stand-in web service comes up
 * unless fitxatges.url is given, ActivitySplash is launched, each activity it starts is followed,
 * and a screenshot of every screen reached is written into target/screens/.
 * Not a test: run it with mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // A given fitxatges.url is used as it is. Otherwise the address of a local
        // ServidorFitxatges is set for the app to read.
        if (System.getProperty("fitxatges.url") == null)
            System.setProperty("fitxatges.url", new ServidorFitxatges().start(0));
        System.out.println("Web service: " + System.getProperty("fitxatges.url"));
        File carpeta = new File("target/screens");
        carpeta.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class);
        // Follows at most 10 screens, and stops as soon as a screen starts nothing.
        for (int n = 1; intent != null && n <= 10; n++) {
            Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activitat = Robolectric.buildActivity(classe, intent).setup().get();
            // The wait's result is not checked, so a screen that starts nothing is still captured
            // once the wait ends.
            Entorn.esperar(() -> shadowOf(activitat).peekNextStartedActivity() != null);
            View arrel = activitat.getWindow().getDecorView();
            // createBitmap refuses a zero size, so the decor view must already have a width and a
            // height here.
            Bitmap captura = Bitmap.createBitmap(arrel.getWidth(), arrel.getHeight(), Bitmap.Config.ARGB_8888);
            arrel.draw(new Canvas(captura));
            // Files are numbered by step and named by class, e.g. 1-ActivitySplash.png.
            File fitxer = new File(carpeta, n + "-" + classe.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(fitxer)) {
                captura.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + fitxer);
            // getNextStartedActivity consumes the intent; null ends the loop.
            intent = shadowOf(activitat).getNextStartedActivity();
        }
    }
}
