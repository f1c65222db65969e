/*
 * Robolectric tests that open ScreenFilterTestActivity with an optional "mode" extra and read back
 * the view tree it builds. The helpers walk the activity's content view depth-first, then reduce
 * it to joined text, a count of CheckerboardView instances, or a button found by its exact label.
 * The first test writes the face-blur choice into preferences before the face-mode page opens,
 * because the page reads it on start. The static ScreenFilterTestActivity.faceMode is checked
 * right after each open, so each launch must set it again. The second test logs two lines before
 * opening so that the report buttons have something to show and copy.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.policy.CheckerboardView;
import app.policy.DebugLog;

/** The screen filter's test page in its three modes, and its report buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFilterTestActivityTest {

    /**
     * A null mode adds no extra at all, which gives the plain test-card page. setup() runs the
     * activity through create, start and resume, so its views exist when this returns.
     */
    private static Activity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenFilterTestActivity.class);
        if (mode != null) intent.putExtra("mode", mode);
        return Robolectric.buildActivity(ScreenFilterTestActivity.class, intent).setup().get();
    }

    /**
     * Walks in pre-order and adds the root view itself, so a tree of a single view yields a list
     * of one.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        // Starting at android.R.id.content limits the walk to the activity's own layout and leaves
        // out the window decor.
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    private static String text(Activity activity) {
        StringBuilder all = new StringBuilder();
        // Buttons and EditTexts count as TextViews, so their labels are part of the text. Each
        // piece ends with a newline, but a contains() check can still match across two adjacent
        // pieces.
        for (View v : views(activity)) if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        return all.toString();
    }

    private static long cards(Activity activity) {
        return views(activity).stream().filter(v -> v instanceof CheckerboardView).count();
    }

    private static Button button(Activity activity, String label) {
        // contentEquals compares against whatever CharSequence getText returns, including a styled
        // one. The first match wins, and null means no such button, which lets tests assert that a
        // button is absent.
        for (View v : views(activity)) if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        return null;
    }

    @Test
    public void opensInEachMode() {
        // The value has padding and a capital letter, yet the face page is expected to say "men's
        // faces". commit() writes synchronously, so the value is stored before the activity reads
        // it.
        RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("dorrabex", Context.MODE_PRIVATE).edit().putString("face_blur_who", " Men ").commit();

        Activity face = open("face");
        assertTrue(text(face).contains("You have chosen to blur men's faces."));
        assertEquals("two woman's cards and a man's card", 3, cards(face));
        assertTrue(ScreenFilterTestActivity.faceMode);
        assertTrue(button(face, "Show report") != null && button(face, "Copy report") != null);

        Activity ordinary = open("ordinary");
        // The earlier face-mode open left the static set to true, so this checks that opening in
        // ordinary mode clears it.
        assertFalse(ScreenFilterTestActivity.faceMode);
        assertEquals(0, cards(ordinary));
        assertTrue(button(ordinary, "Show report") != null);

        Activity card = open(null);
        assertTrue(text(card).contains("Screen filter test"));
        assertEquals("the explicit test card alone", 1, cards(card));
        assertNull(button(card, "Show report"));
    }

    @Test
    public void reportButtonsShowAndCopyTheRecentLog() {
        // Both lines are logged before the activity opens, and both are expected in the report,
        // including the one logged with the extra true argument.
        DebugLog.log("check 12 ms, 1 face(s) [test line]", true);
        DebugLog.log("picture refused, code 3");
        Activity face = open("face");

        // The text is read again after the click because the report appears on the same screen.
        button(face, "Show report").performClick();
        String shown = text(face);
        assertTrue(shown, shown.contains("1 face(s) [test line]") && shown.contains("picture refused, code 3"));

        button(face, "Copy report").performClick();
        ClipboardManager clipboard = face.getSystemService(ClipboardManager.class);
        // The report is expected in the first item of the primary clip.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("[test line]"));
        assertEquals("Report copied", ShadowToast.getTextOfLatestToast());
    }
}
