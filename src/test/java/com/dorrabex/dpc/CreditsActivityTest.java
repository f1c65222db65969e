/*
 * Exercises the photo-credits screen, which loads the photo-credits.txt asset after "Show the
 * list" is tapped and shows it a page at a time. The first test reads the asset itself and waits
 * until every line appears. Lines starting with "§ " must appear as separate headings smaller than
 * 20sp, and the whole list must fit one page. The second test writes a temporary APK with a
 * 1101-line asset and adds it to the AssetManager. It then pages forward and back across the
 * boundary between page 1 and page 2, and the saved assets are put back at the end. Views are
 * found by walking the window's decor view or the activity's root field recursively.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.dorrabex.dpc.TestSetup.waitFor;

import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowLooper;

/** The photo-credits screen pages the shipped asset. */
@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

    @Test
    public void showTheListDisplaysTheAssetsHeadingsAndLines() throws Exception {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // The button is found by its label across the whole window, since the list is not shown
        // yet.
        find(credits.getWindow().getDecorView(), v -> v instanceof Button && "Show the list".contentEquals(((Button) v).getText()))
                .performClick();
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                credits.getAssets().open("photo-credits.txt"), StandardCharsets.UTF_8))) {
            // The expectations come from the same asset the activity loads, so they follow
            // whatever file is shipped.
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
        }
        // The first line must be a heading, or allShown's heading branch would go unchecked.
        assertTrue(lines.get(0).startsWith("§ "));
        // Loading is asynchronous: the loop idles the main looper and retries every 20 ms, failing
        // once ten seconds have passed.
        long end = System.currentTimeMillis() + 10_000;
        while (!allShown(credits, lines)) {
            assertTrue("the asset's lines were not all shown", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<String> shown = texts(credits.root);
        assertFalse(shown.contains("Show the list"));
        // Once the list is shown, the start button is gone and the shipped asset fits on a single
        // page.
        assertTrue(shown.contains("Page 1 of 1"));
    }

    @Test
    public void nextAndPreviousPageThroughALongerListFiveHundredLinesAtATime() throws Exception {
        File apk = File.createTempFile("credits", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/photo-credits.txt"));
            StringBuilder text = new StringBuilder("\u00a7 Pictures\n");
            // One heading plus 1100 pictures makes 1101 lines. At 500 lines a page that is pages
            // of 500, 500 and 101, so "Page 1 of 3". Because the heading takes the first slot,
            // page 1 ends at Picture 499.
            for (int i = 1; i <= 1100; i++) text.append("Picture ").append(i).append(" by someone\n");
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The longer list stands over the shipped asset for this test only.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The current asset set is saved so the finally block can put it back for later tests.
        Object shipped = ReflectionHelpers.callInstanceMethod(assets, "getApkAssets");
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        try {
            CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
            tap(credits, "Show the list");
            // Waits for both the page label and the last line of page 1, so a half-rendered page
            // is not checked.
            waitFor(() -> texts(credits.root).contains("Page 1 of 3") && String.join("\n", texts(credits.root)).contains("Picture 499 by"));
            assertFalse(String.join("\n", texts(credits.root)).contains("Picture 500 by"));
            tap(credits, "Next");
            waitFor(() -> texts(credits.root).contains("Page 2 of 3") && String.join("\n", texts(credits.root)).contains("Picture 500 by"));
            // Page 2 must not still show page 1's lines, so paging replaces the shown lines rather
            // than adding to them.
            assertFalse(String.join("\n", texts(credits.root)).contains("Picture 499 by"));
            tap(credits, "Previous");
            waitFor(() -> texts(credits.root).contains("Page 1 of 3") && String.join("\n", texts(credits.root)).contains("Picture 499 by"));
        } finally {
            // Restores the saved asset set even when an assertion above failed.
            ReflectionHelpers.callInstanceMethod(assets, "setApkAssets",
                    ClassParameter.from(shipped.getClass(), shipped), ClassParameter.from(boolean.class, false));
        }
    }

    private static void tap(CreditsActivity credits, String label) {
        find(credits.getWindow().getDecorView(), v -> v instanceof Button && label.contentEquals(((Button) v).getText()))
                .performClick();
    }

    /** Each "§ " line as a smaller heading of its own, every other line within the text. */
    private static boolean allShown(CreditsActivity credits, List<String> lines) {
        String body = String.join("\n", texts(credits.root));
        // 20sp converted to pixels with scaledDensity. A heading counts as shown only if it sits
        // in a TextView drawn smaller than this, holding the text without the "§ " prefix.
        float limit = 20f * credits.getResources().getDisplayMetrics().scaledDensity;
        for (String line : lines) {
            // Other lines only need to appear somewhere in the joined text of all TextViews.
            boolean seen = line.startsWith("§ ")
                    ? find(credits.root, v -> v instanceof TextView && ((TextView) v).getTextSize() < limit
                            && line.substring(2).contentEquals(((TextView) v).getText())) != null
                    : body.contains(line);
            if (!seen) return false;
        }
        return true;
    }

    private static View find(View view, Predicate<View> wanted) {
        // Depth-first and pre-order, so the view itself is tested before its children. It returns
        // the first match, or null when none matches.
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), wanted);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Empty TextViews are skipped, so the list holds only visible text, in tree order.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
