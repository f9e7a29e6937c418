package com.calvirix.root;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldevel.sdk.SurveyTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.survey.SurveyServer;

/**
 * The start (mvn -B test -Dtest=GameStart): Robolectric does Android's part. The survey server
 * stand-in is started and the survey SDK pointed at it, root is launched as the launcher does, and
 * what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		SurveyServer server = SurveyTestSupport.startServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		root game = Robolectric.buildActivity(root.class, launch).setup().get();
		System.out.println("Survey server at " + server.url() + "; the screen shows:");
		print(game.getWindow().getDecorView(), "");
		server.stop();
	}

	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
