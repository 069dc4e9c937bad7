package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.engine.AccessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README "Start": runs the app in its host, Robolectric. Not part of the normal test run (its
 * name is none that surefire picks); run it with `mvn -B -ntp -q test -Dtest=StartApp`. It starts
 * the operator server stand-in on a free port with stubs/server/data, points the app's setting at
 * it, starts AccessionService, launches the launcher's activity as the launcher does, follows the
 * screens it starts and prints the one it lands on with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    EngineTestSupport support = EngineTestSupport.start();
    try
    {
      System.out.println("Operator server stand-in on " + support.server.baseUrl());
      // Screens that bind to the engine get its binder, as on a phone
      support.bindService();

      Intent intent = support.app.getPackageManager().getLaunchIntentForPackage(support.app.getPackageName());
      Activity screen = null;
      for (int hops = 0; intent != null && intent.getComponent() != null && hops < 10; hops++)
      {
        Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Screen: " + type.getName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        support.idle();
        intent = shadowOf(support.app).getNextStartedActivity();
      }

      System.out.println("Landed on " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
      printTexts(screen.getWindow().getDecorView());
    }
    finally
    {
      support.stop();
    }
  }

  private static void printTexts(View view)
  {
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
    {
      System.out.println("  \"" + ((TextView) view).getText() + "\"");
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
