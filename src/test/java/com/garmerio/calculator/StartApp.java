/*
 * Starts the launcher activity the same way the calculator screen tests do, lets the main looper
 * run for a second, then draws the window's decor view into a bitmap and writes it as a PNG.
 * Native graphics mode makes Robolectric draw real pixels. The test then prints the text of the
 * expression field and the screenshot's absolute path.
 */
package com.garmerio.calculator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, as the launcher does, and saves a screenshot of
 * its window: mvn -q test -Dtest=StartApp. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final Activity activity = Robolectric.buildActivity(
        (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    final View window = activity.getWindow().getDecorView();
    // createBitmap throws if the width or height is 0, so the window must already be laid out by
    // setup and the idle before it.
    final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so under Maven it lands in the module's
    // target folder, which must already exist.
    final File screenshot = new File("target/start.png").getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(screenshot)) {
      // PNG is lossless, so the quality value of 100 is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Expression field: " + ((EditText) activity.findViewById(R.id.current_operation)).getText());
    System.out.println("Screenshot: " + screenshot);
  }
}
