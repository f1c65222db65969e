/*
 * Builds a scrollable test page for the screen filter and picks one of three layouts from the
 * intent's "mode" extra. "face" draws test cards and drawn pictures, each with an expected result
 * worded for the stored face-blur choice. "ordinary" shows every decodable bitmap from the
 * "screenfilter" asset folder. Any other value shows a single checkerboard card. The face and
 * ordinary layouts end with a report section whose two buttons share one selectable text view. The
 * lifecycle callbacks keep static flags current, and each resume posts checkCapture to
 * ScreenFilterService's main handler when an instance exists.
 */
package com.dorrabex.dpc;

import app.policy.ActivityActionClickListener;
import app.policy.CheckerboardView;
import app.policy.ScrollClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.text.StringsKt;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ScreenFilterTestActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause; static and volatile so other threads see the latest
     * write without holding a reference to any activity instance.
     */
    public static volatile boolean resumed = false;
    /**
     * True only while a face-mode instance is resumed; onPause resets it to false whatever the
     * mode was.
     */
    public static volatile boolean faceMode = false;
    /**
     * Number of started instances: raised in onStart, lowered in onStop and clamped at zero.
     */
    public static volatile int activeCount = 0;

    /**
     * Colour constants used by the drawn face-mode pictures and by the man's CheckerboardView
     * card.
     */
    public static final int colorRed = Color.rgb(255, 0, 0);
    public static final int colorBlue = Color.rgb(0, 0, 255);
    public static final int colorBlack = Color.rgb(0, 0, 0);
    public static final int colorOrange = Color.rgb(255, 128, 0);
    public static final int colorGreen = Color.rgb(0, 200, 0);
    public static final int colorMagenta = Color.rgb(255, 0, 255);
    public static final int colorNavy = Color.rgb(0, 0, 128);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Single vertical column that receives every heading, text, card and picture; it is
        // wrapped in a ScrollView at the end so pages taller than the screen can scroll.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(245, 247, 250));
        page.setPadding(40, 40, 40, 40);

        // A null or unrecognised mode falls through to the single-card layout in the final else
        // branch.
        String mode = getIntent().getStringExtra("mode");
        if ("face".equals(mode)) {
            // Read from device-protected storage, the same "dorrabex" file the receiver and
            // worker write, so it can be read even before the user first unlocks the device.
            SharedPreferences prefs = createDeviceProtectedStorageContext()
                    .getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
            String raw = prefs.getString("face_blur_who", null);
            String who;
            // Trimming and lower-casing let a stored " Both " match "both"; a missing key stays
            // null through both steps.
            who = raw == null ? null : StringsKt.trim(raw).toString();
            who = who == null ? null : who.toLowerCase(Locale.ROOT);
            String choice;
            // Anything other than "both" or "men", including null or an unknown value, falls back
            // to "women", which is also chooseByMode's default.
            if ("both".equals(who)) choice = "both";
            else if ("men".equals(who)) choice = "men";
            else choice = "women";

            page.addView(heading("Face blur test"));
            String subject;
            if ("men".equals(choice)) subject = "men's faces";
            else if ("both".equals(choice)) subject = "women's and men's faces";
            else subject = "women's faces";
            // Every expected-result sentence goes through chooseByMode, so each call below must
            // list its three variants in women, men, both order.
            page.addView(body("You have chosen to blur " + subject + ". The lines on this screen say what you should see for that choice.\n\n"
                    + "The yellow and light blue squares below are SightLock's test card for a woman's face. The magenta and navy squares are its test card for a man's face. They are not faces, and there is no picture of a person on this screen.\n\n"
                    + chooseByMode(choice,
                    "The yellow cards should be covered and the magenta card should not.",
                    "The magenta card should be covered and the yellow cards should not.",
                    "All three cards should be covered.")
                    + " A grey box covers a card a moment after it appears, a little larger than the card, and stays over it while you scroll. While the screen moves, the box grows.\n\n"
                    + "Further down are six drawn pictures. They are not real screens. Stop on each one until the page is still, and read the lines above it."));
            // Card side is three fifths of the screen width, e.g. 1080 pixels gives 648; it is
            // used for both width and height so the cards stay square.
            int cardSide = getResources().getDisplayMetrics().widthPixels * 3 / 5;
            // Two passes, c = 1 and 2, each put three filler paragraphs before a woman's card, so
            // the two cards sit apart and the page has to scroll between them.
            for (int c = 1; c < 3; c++) {
                for (int i = 1; i < 4; i++) {
                    page.addView(body("This is ordinary text, here only so that the page is long enough to scroll. Scroll up and down slowly, then quickly, and watch the grey boxes over the face test cards. They should cover the cards the whole time, growing while the page moves and shrinking back when it stops."));
                }
                page.addView(body("Woman's face test card " + c + ":"));
                // The woman's cards use inline colours rather than the class constants.
                CheckerboardView card = new CheckerboardView(this, Color.rgb(255, 255, 0), Color.rgb(0, 255, 255));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(cardSide, cardSide);
                cp.topMargin = 20;
                page.addView(card, cp);
            }
            // addSpacer puts half a screen of empty height between sections to keep each test item
            // apart from the next.
            addSpacer(page);

            page.addView(heading("Man's face test card"));
            page.addView(body(chooseByMode(choice,
                    "There should be no grey.",
                    "The grey should cover the card.",
                    "The grey should cover the card.")
                    + " In the report this line says man card."));
            // Uses colorMagenta and colorNavy, the pair the opening text calls the man's test
            // card.
            CheckerboardView manCard = new CheckerboardView(this, colorMagenta, colorNavy);
            LinearLayout.LayoutParams mcp = new LinearLayout.LayoutParams(cardSide, cardSide);
            mcp.topMargin = 20;
            page.addView(manCard, mcp);
            addSpacer(page);

            page.addView(heading("Small picture"));
            page.addView(body("The red and blue squares stand in for a woman's face inside a picture. "
                    + chooseByMode(choice,
                    "The grey should cover the whole picture, sky and grass included, not only the squares.",
                    "There should be no grey.",
                    "The grey should cover the whole picture, sky and grass included, not only the squares.")
                    + " In the report this line has f0.90 h0.80."));
            // 900x700 picture: one band above y = 420 and another below it, a circle of radius 48,
            // and a 280-pixel checkerboard at (310, 40) with 70-pixel cells.
            Bitmap small = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(small);
            cs.drawRect(0, 0, 900, 420, createPaint(Color.rgb(110, 181, 232)));
            cs.drawRect(0, 420, 900, 700, createPaint(Color.rgb(62, 143, 69)));
            cs.drawCircle(160, 110, 48, createPaint(Color.rgb(240, 192, 64)));
            drawCheckerboard(cs, 310, 40, 280, colorRed, colorBlue);
            // wide = true stretches the picture to the full row; FIT_CENTER with adjustViewBounds
            // keeps its aspect ratio.
            addImage(page, small, true);
            addSpacer(page);

            page.addView(heading("Large picture"));
            page.addView(body("The blue and black squares stand in for a woman's face, and the orange block stands in for her body. This picture is too big to cover all of it. "
                    + chooseByMode(choice,
                    "The grey should cover the orange block, a little past its edges, and leave the pale blue background showing.",
                    "There should be no grey.",
                    "The grey should cover the orange block, a little past its edges, and leave the pale blue background showing.")
                    + " In the report this line has f0.90 h0.80, and body with b0.90."));
            // Portrait 900x2000 picture with a block from (150, 50) to (750, 870) and a 220-pixel
            // checkerboard at (340, 80) inside the top of that block.
            Bitmap big = Bitmap.createBitmap(900, 2000, Bitmap.Config.ARGB_8888);
            Canvas cb = new Canvas(big);
            cb.drawColor(Color.rgb(184, 196, 206));
            cb.drawRect(150, 50, 750, 870, createPaint(Color.rgb(204, 100, 0)));
            drawCheckerboard(cb, 340, 80, 220, colorBlue, colorBlack);
            addImage(page, big, true);
            addSpacer(page);

            page.addView(heading("No face"));
            page.addView(body("This purple block stands in for a woman whose face is not showing. "
                    + chooseByMode(choice,
                    "The grey should cover the whole block.",
                    "There should be no grey.",
                    "The grey should cover the whole block.")
                    + " In the report this line says no face."));
            // Flat 400x520 fill with no checkerboard at all, shown at three fifths of the screen
            // width.
            Bitmap noFace = Bitmap.createBitmap(400, 520, Bitmap.Config.ARGB_8888);
            noFace.eraseColor(Color.rgb(153, 0, 204));
            addImage(page, noFace, false);
            addSpacer(page);

            page.addView(heading("Head check says no"));
            page.addView(body("The red and black squares would be taken as a woman's face on the face score alone. The head check brings the score down, so they count as a man's face the filter is unsure about. "
                    + chooseByMode(choice,
                    "There should be no grey.",
                    "The grey should cover only the squares and a little around them, not the whole picture. It comes about half a second later than on the other pictures, because an unsure face must be found by two checks in a row.",
                    "The grey should cover the whole picture.")
                    + " In the report this line has f0.80 h0.10 and s0.45."));
            // The checkerboard fills the whole 320x320 bitmap, so each cell is 80 pixels.
            Bitmap headCheck = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            drawCheckerboard(new Canvas(headCheck), 0, 0, 320, colorRed, colorBlack);
            addImage(page, headCheck, false);
            addSpacer(page);

            page.addView(heading("Not a woman's face"));
            page.addView(body("The orange and black squares stand in for a man's face. "
                    + chooseByMode(choice,
                    "There should be no grey.",
                    "The grey should cover the whole picture.",
                    "The grey should cover the whole picture.")
                    + " In the report this line has s0.05."));
            Bitmap man = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            drawCheckerboard(new Canvas(man), 0, 0, 320, colorOrange, colorBlack);
            addImage(page, man, false);
            addSpacer(page);

            page.addView(heading("Unsure face"));
            page.addView(body("The green and black squares stand in for a face the filter is unsure is a woman's. "
                    + chooseByMode(choice,
                    "The grey should cover only the squares and a little around them, not the whole picture. It comes about half a second later than on the other pictures, because an unsure face must be found by two checks in a row.",
                    "There should be no grey.",
                    "The grey should cover only the squares and a little around them, not the whole picture. It comes about half a second later than on the other pictures, because an unsure face must be found by two checks in a row.")
                    + " In the report this line has f0.70 h0.45 and s0.60."));
            // The 220-pixel board at (340, 230) spans x 340 to 560 and y 230 to 450, near the
            // middle of the 900x700 picture.
            Bitmap unsure = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
            unsure.eraseColor(Color.rgb(170, 170, 150));
            drawCheckerboard(new Canvas(unsure), 340, 230, 220, colorGreen, colorBlack);
            addImage(page, unsure, true);
            addSpacer(page);

            page.addView(body("If no grey box appears where it should: check that \"Blur faces\" says \"On\" on SightLock's Home tab, and that \"SightLock screen filter\" is switched on in Settings, Accessibility. It needs Android 14 or later."));

            // Placed after all test items, so it is reached only by scrolling past them.
            addReportSection(page);
        } else if ("ordinary".equals(mode)) {
            page.addView(heading("Ordinary pictures"));
            page.addView(body("These pictures are drawn by computer. None of them shows a person or an animal: only landscapes, food, objects, a map, a chart, text and a pattern.\n\n"
                    + "Scroll slowly to the bottom and back to the top a few times. The filter should never cover this screen. If it does, write down which picture was showing."));
            // A copy of the asset names is sorted, so pictures appear and are numbered in name
            // order; a null listing or any thrown error leaves the list empty and the page shows
            // only its text.
            List<String> files;
            try {
                String[] listed = getAssets().list("screenfilter");
                if (listed != null) {
                    String[] sorted = Arrays.copyOf(listed, listed.length);
                    Arrays.sort(sorted);
                    files = Arrays.asList(sorted);
                } else {
                    files = Collections.emptyList();
                }
            } catch (Throwable ignored) {
                files = Collections.emptyList();
            }
            // n counts every listed file, including ones that fail to decode, so a label keeps its
            // place in the sorted list even when the picture before it is skipped.
            int n = 0;
            for (String name : files) {
                n++;
                Bitmap bitmap;
                // try-with-resources closes the stream; a thrown error or a null from decodeStream
                // skips the file with neither picture nor label.
                try (InputStream in = getAssets().open("screenfilter/" + name)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Throwable ignored) {
                    bitmap = null;
                }
                if (bitmap != null) {
                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(bitmap);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 40;
                    page.addView(iv, lp);
                    String label = StringsKt.substringAfter(name, '-', name);
                    int dot = StringsKt.lastIndexOf(label, '.', StringsKt.getLastIndex(label), false);
                    // Cuts the extension off only when lastIndexOf finds one; otherwise the
                    // label is kept whole.
                    if (dot != -1) label = label.substring(0, dot);
                    // Remaining dashes become spaces, e.g. "mountain-lake" is shown as "mountain
                    // lake".
                    label = label.replace('-', ' ');
                    page.addView(body(n + ". " + label));
                }
            }
            addReportSection(page);
        } else {
            page.addView(heading("Screen filter test"));
            page.addView(body("The squares below are SightLock's test card: a plain pattern of black, white, pink, light blue and yellow squares, and nothing else. It is not explicit.\n\n"
                    + "The screen filter treats it as if it were explicit. If the filter is working, this screen is covered within a second or two and the phone goes back."));
            // Context-only constructor, so the card's colours come from CheckerboardView itself.
            CheckerboardView board = new CheckerboardView(this);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bp.topMargin = 40;
            // Screen width minus 80 matches the page's 40-pixel left and right padding, so the
            // full-width board is close to square.
            bp.height = getResources().getDisplayMetrics().widthPixels - 80;
            page.addView(board, bp);
            page.addView(body("If nothing happens: check the Screen filter section on SightLock's Home tab says \"On\", and that \"SightLock screen filter\" is switched on in Settings, Accessibility."));
        }

        // Same background as the page so nothing different shows beneath a short page; the page is
        // full width and only as tall as its content.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(245, 247, 250));
        scroll.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(scroll);
    }

    /**
     * Returns the sentence for the given choice; null or any value other than "men" or "both"
     * yields whenWomen, e.g. ("both", a, b, c) returns c.
     */
    public static final String chooseByMode(String who, String whenWomen, String whenMen, String whenBoth) {
        if ("men".equals(who)) return whenMen;
        if ("both".equals(who)) return whenBoth;
        return whenWomen;
    }

    @Override
    public final void onStart() {
        super.onStart();
        activeCount++;
    }

    @Override
    public final void onStop() {
        activeCount--;
        // Clamping keeps the count at zero if onStop arrives without a matching counted onStart.
        if (activeCount < 0) activeCount = 0;
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Recomputed from the current intent on every resume, so it follows this instance's mode
        // while it is in front.
        faceMode = "face".equals(getIntent().getStringExtra("mode"));
        // The static instance is read once into a local, so a change to null between the check and
        // the call cannot throw; checkCapture then runs on the service's main handler, not inside
        // this callback.
        ScreenFilterService service = ScreenFilterService.instance;
        if (service != null) service.mainHandler.post(service::checkCapture);
    }

    @Override
    public final void onPause() {
        // Both flags are cleared before super.onPause, so they are already false when the activity
        // leaves the front.
        resumed = false;
        faceMode = false;
        super.onPause();
    }

    public final void addImage(LinearLayout page, Bitmap bitmap, boolean wide) {
        // Narrow pictures get three fifths of the screen width, the same size as the face cards;
        // wide ones take the full row.
        int width = wide
                ? LinearLayout.LayoutParams.MATCH_PARENT
                : getResources().getDisplayMetrics().widthPixels * 3 / 5;
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        page.addView(image, params);
    }

    public final void addSpacer(LinearLayout page) {
        View spacer = new View(this);
        // Half the display height, e.g. 1200 pixels on a screen 2400 pixels tall.
        int height = getResources().getDisplayMetrics().heightPixels / 2;
        page.addView(spacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

    public final void addReportSection(LinearLayout page) {
        page.addView(heading("Report for Claude"));
        page.addView(body("What the face blur noted most recently: window types and sizes, when the boxes were hidden or shown, how long each check took, and each box's size, place and score. No picture and nothing on the screen is in it. Press Show report after the test, then Copy, and paste it into the upload list."));
        // Starts empty and is selectable; both button listeners are given this same view, and the
        // intro text asks for Show report to be pressed before Copy.
        TextView text = new TextView(this);
        text.setTextSize(11f);
        text.setTextColor(Color.rgb(20, 32, 46));
        text.setTextIsSelectable(true);
        text.setPadding(0, 20, 0, 0);
        Button show = new Button(this);
        show.setText("Show report");
        show.setOnClickListener(new ScrollClickListener(text, 2));
        Button copy = new Button(this);
        copy.setText("Copy report");
        copy.setOnClickListener(new ActivityActionClickListener(text, this, 7));
        page.addView(show);
        page.addView(copy);
        page.addView(text);
    }

    /**
     * A new Paint on each call with only its colour set, so shapes drawn with it use the default
     * solid fill.
     */
    public static Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    public static void drawCheckerboard(Canvas canvas, float left, float top,
                                        float size, int colorA, int colorB) {
        // Always a 4x4 grid: size 280 gives 70-pixel cells, and cells where row plus column is
        // even, including the top-left one, use colorA.
        float cell = size / 4f;
        Paint a = createPaint(colorA);
        Paint b = createPaint(colorB);
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                canvas.drawRect(left + column * cell, top + row * cell,
                        left + (column + 1) * cell, top + (row + 1) * cell,
                        (row + column) % 2 == 0 ? a : b);
            }
        }
    }

    public final TextView heading(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(22f);
        view.setTextColor(Color.rgb(20, 32, 46));
        return view;
    }

    /**
     * Top padding of 20 spaces each paragraph from the view above it.
     */
    public final TextView body(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15f);
        view.setLineSpacing(0f, 1.3f);
        view.setTextColor(Color.rgb(93, 107, 124));
        view.setPadding(0, 20, 0, 0);
        return view;
    }
}
