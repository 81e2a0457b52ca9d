package ralvivex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.FilterApiStub;
import stubs.JpmManagerStub;
import stubs.WebsiteStub;

/**
 * The start (README): runs the app under Robolectric as Android does, JusprogApplication first,
 * then the launcher activity that the manifest names, with the stand-in servers of stubs/
 * running on this machine and the settings pointing at them. Renders the screen left on top to
 * start.png in the build folder and prints its visible texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Before the app is created: each stand-in's start() points its setting at itself.
     */
    @BeforeClass
    public static void startStubs() throws Exception {
        JpmManagerStub.start();
        FilterApiStub.start();
        WebsiteStub.start();
    }

    @Test
    public void start() throws Exception {
        Activity shown = TestSupport.launch();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("out", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", rendered to " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
