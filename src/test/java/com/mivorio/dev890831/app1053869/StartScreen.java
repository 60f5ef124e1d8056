package com.mivorio.dev890831.app1053869;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev890831.app1053869.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start command (not part of the test suite): starts the stand-in server on port 8765 over
 * stubs/www, launches a screen through the manifest's launcher intent, writes a screenshot to
 * target/screen-NAME.png and prints the texts on screen.
 *
 *     mvn -B -q test -Dtest=StartScreen -Drobolectric.graphicsMode=NATIVE [-Dscreen=Audio611807]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio611797");
		StandInServer server = new StandInServer(new File("stubs/www"), 8765);
		server.start();
		try {
			Activity activity = new AppHost().launch(screen).get();
			View decor = activity.getWindow().getDecorView();

			// Only Robolectric's native graphics draw pixels; they ship for x86_64.
			File png = new File("target/screen-" + screen + ".png");
			boolean drawn = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
			if (drawn) {
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(bitmap));
				png.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}

			StringBuilder texts = new StringBuilder();
			texts.append("Screen ").append(screen).append(": ")
					.append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
			collectTexts(decor, texts, "  ");
			texts.append("Screenshot: ").append(drawn ? png.getAbsolutePath() : "none (no native graphics)").append('\n');
			System.out.print(texts);
		}
		finally {
			server.stop();
		}
	}

	/** Every shown text, one line each; a list's rows one line each. */
	private static void collectTexts(View view, StringBuilder texts, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.append(indent).append(text.toString().replace('\n', ' ')).append('\n');
			}
		}
		else if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				collectTexts(list.getChildAt(i), row, "");
				texts.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		}
		else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts, indent);
			}
		}
	}
}
