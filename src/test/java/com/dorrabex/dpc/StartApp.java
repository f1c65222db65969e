/*
 * The README's start: runs the app as Android would under Robolectric, the Application from the
 * manifest and then the launcher activity, and prints what its screen shows.
 */
package com.dorrabex.dpc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Runs the single test outside a build tool: JUnitCore runs it, prints the trace of any
     * failure, and exits with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setup() takes the launcher activity through resume, which is when it may hand off to
        // another screen.
        Activity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        Activity shown = activity;
        // If StatusActivity started another activity while opening, as it does for adult or
        // unregistered phones, that activity is built from the same intent and printed instead.
        android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println(activity.getClass().getSimpleName() + " hands off to " + next.getComponent().getShortClassName());
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(target, next).setup().get();
            } catch (ClassNotFoundException e) {
                // The class name came from an intent the app built, so a missing class is reported
                // as an unchecked failure.
                throw new IllegalStateException(e);
            }
        }
        System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
        // Printing from the decor view covers the whole window, not just the content layout.
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the recursion drops a hidden view and all of its children, so only what
        // the user would see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons are shown in brackets and other text is indented by two spaces. Views
                // with empty text print nothing.
                System.out.println((view instanceof android.widget.Button ? "[ " + text + " ]" : "  " + text));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
