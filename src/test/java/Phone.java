/*
 * Drives one activity of the app under Robolectric from a line-based script on standard input, and
 * prints a text dump of the screen after each line. main hands the activity's short name to the
 * JUnit run through a system property, and run resolves it against the manifest. Install lines are
 * handled while no screen is open, and the screen opens on the first other line. Each action is
 * followed by a main-looper drain and a print of new toasts and the visible view tree.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's phone (see README): opens the app's activity that ends in the given name, then
 * follows the lines of standard input and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  public static void main(String[] args) {
    // JUnitCore constructs the test itself, so the name travels through a system property that run
    // reads back.
    System.setProperty("phone.screen", args[0]);
    Result result = JUnitCore.runClasses(Phone.class);
    // Failure traces go to standard error, which keeps standard output for the transcript; exit
    // code 1 means a failure.
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private Class<? extends Activity> screen;
  private ActivityController<? extends Activity> controller;
  private int toasts;

  @Test
  public void run() throws Exception {
    PackageInfo info = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
    for (ActivityInfo activity : info.activities) {
      // This is a suffix match after a dot, so "Main" matches com.x.Main but not com.x.OtherMain.
      // When several activities match, the last one listed wins.
      if (activity.name.endsWith("." + System.getProperty("phone.screen"))) {
        screen = Class.forName(activity.name).asSubclass(Activity.class);
      }
    }
    if (screen == null) throw new IllegalArgumentException("no such activity in the manifest");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      // A line splits into at most three words, and the third keeps inner spaces: "type edtSearch
      // a b" gives {type, edtSearch, a b}. A blank line leaves one empty word and is skipped.
      String[] words = line.trim().split(" +", 3);
      if (words[0].isEmpty()) continue;
      System.out.println("> " + line.trim());
      // install only works while no screen is open, so the fake app is registered before the
      // activity starts; a later install line reaches act and prints as unknown. Without a label,
      // the package name is used.
      if (words[0].equals("install") && controller == null) {
        install(words[1], words.length > 2 ? words[2] : words[1]);
        continue;
      }
      if (controller == null) open();
      act(words, line);
      idle(0);
      print();
    }
    if (controller == null) {
      open();
      print();
    }
    controller.pause().stop().destroy();
  }

  private void act(String[] words, String line) throws Exception {
    Activity activity = controller.get();
    switch (words[0]) {
      case "tap":
        // A numeric third word is a row position, and anything else joins a two-word name: "tap
        // rvApps 2" taps row 2, while "tap Select all" searches for "Select all".
        View view = find(words.length > 2 && !words[2].matches("\\d+") ? words[1] + " " + words[2] : words[1]);
        if (view instanceof RecyclerView && words.length > 2 && words[2].matches("\\d+")) {
          // Idling first lays out pending adapter changes; a position without a bound holder gives
          // null here.
          idle(0);
          view = ((RecyclerView) view).findViewHolderForAdapterPosition(Integer.parseInt(words[2])).itemView;
        }
        view.performClick();
        break;
      // The text is the raw rest of the line after the id and one space: "type edtSearch  a b"
      // sets " a b", and "type edtSearch" alone clears the field.
      case "type":
        ((TextView) find(words[1])).setText(line.replaceFirst("^\\s*type\\s+\\S+ ?", ""));
        break;
      case "wait":
        idle((long) (Double.parseDouble(words[1]) * 1000));
        break;
      case "back":
        activity.onBackPressed();
        break;
      case "restart":
        controller.pause().stop().destroy();
        open();
        break;
      case "shot":
        View decor = activity.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size and written as a full-quality PNG to the
        // given path.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(words[1])) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        break;
      case "screen":
        break;
      default:
        System.out.println("unknown line: " + words[0]);
    }
  }

  private void install(String packageName, String label) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    packageManager.installPackage(info);
    ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
    packageManager.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.addIntentFilterForActivity(launcher, filter);
  }

  private void open() {
    controller = Robolectric.buildActivity(screen).setup();
    // A phone shows the window; Robolectric leaves it hidden, and Lottie plays only when shown.
    controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    idle(0);
  }

  /** Lets real time and the main thread's clock pass together, so that other threads go on too. */
  private void idle(long millis) {
    // Time passes in 50 ms steps, each a real sleep followed by the same advance of the looper
    // clock: 120 ms runs three steps, 150 ms in all. The final idle runs the tasks due now, and
    // for 0 it is all that happens.
    for (long done = 0; done < millis; done += 50) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A view by its id name, or else by its content description. */
  private View find(String name) {
    View content = controller.get().findViewById(android.R.id.content);
    int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
    View view = id != 0 ? content.findViewById(id) : null;
    if (view == null) {
      ArrayList<View> found = new ArrayList<>();
      // A description matches when it contains the name, ignoring case; the first match in tree
      // order is used.
      content.findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      if (found.isEmpty()) throw new IllegalArgumentException("no view " + name);
      view = found.get(0);
    }
    return view;
  }

  private void print() {
    // Moves toasts up to the shadow's total, so each toast shown since the last print gets one
    // line.
    for (; toasts < ShadowToast.shownToastCount(); toasts++) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    Activity activity = controller.get();
    if (activity.isFinishing()) {
      System.out.println("(the screen is closed)");
    } else {
      print(activity.findViewById(android.R.id.content), 0);
    }
  }

  private void print(View view, int depth) {
    // A hidden view is skipped along with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    StringBuilder line = new StringBuilder("  ".repeat(depth));
    // Views without an id have NO_ID, which is -1, and print by class only.
    if (view.getId() > 0) {
      try {
        line.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
      } catch (android.content.res.Resources.NotFoundException ignored) {
        // a view id made at run time has no name
      }
    }
    line.append(view.getClass().getSimpleName());
    // Text views show their text, other views their content description, and checkable views their
    // state, so a check box might print cbSelected CheckBox "" checked.
    if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
    else if (view.getContentDescription() != null) line.append(" [").append(view.getContentDescription()).append(']');
    if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
    System.out.println(line);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
    }
  }
}
