/*
 * Loads each shipped screen-filter model through the app's own loaders and factories, and checks
 * that it scores a solid skin-toned bitmap above a threshold and a solid blue one below it. A
 * second test checks that BlazeFace boxes are taller than wide and that FaceTiles carries a known
 * box along with a page scrolled by a few pixels. A missing asset, or scoring that moves past
 * these thresholds, fails the tests.
 */
package com.dorrabex.screenfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy.BodyFinderLoader;
import app.policy.CandidateDetector;
import app.policy.EngineFactory;
import app.policy.FaceModelLoader;
import app.policy.FacelessFinderLoader;
import app.policy.HeadModelLoader;
import app.policy.ImageScorer;
import app.policy.ScreenClassifierAdapter;
import app.work.impl.DispatchLambda;
import com.dorrabex.dpc.ScreenFilterService;

/** Each model class loads its shipped asset and scores a picture: a skin-toned one high, a plain blue one low. */
@RunWith(RobolectricTestRunner.class)
public class ModelAssetsTest {

    /**
     * A 320×320 ARGB bitmap with every pixel set to the same colour.
     */
    private static Bitmap solid(int colour) {
        int[] pixels = new int[320 * 320];
        Arrays.fill(pixels, colour);
        return Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void eachModelLoadsItsAssetAndScoresAPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap skin = solid(Color.rgb(224, 170, 140)), plain = solid(Color.rgb(40, 90, 200));
        ScreenFilterService service = Robolectric.buildService(ScreenFilterService.class).create().get();

        ImageScorer explicit = (ImageScorer) new EngineFactory(service, 2).invoke();
        // The factory's result must be the classifier adapter; skin must score at least 0.8 and
        // blue under 0.1.
        assertTrue(explicit instanceof ScreenClassifierAdapter);
        assertTrue(explicit.explicitScore(skin) >= 0.8f);
        assertTrue(explicit.explicitScore(plain) < 0.1f);

        ScreenRegions regions = ScreenRegionEngine.INSTANCE.create(app);
        // Skin yields at least one face, whose first female score is above 0.5; blue yields none.
        List<FaceBox> faces = regions.faces(skin);
        assertFalse(faces.isEmpty());
        assertTrue(faces.get(0).getFemaleScore() > 0.5f);
        assertTrue(regions.faces(plain).isEmpty());

        // Each loader's model scores the same region of both pictures: skin above 0.5, blue below.
        assertTrue(HeadModelLoader.loadHeadModel(app).score(skin, 100, 100, 200, 200) > 0.5f);
        assertTrue(HeadModelLoader.loadHeadModel(app).score(plain, 100, 100, 200, 200) < 0.5f);
        assertTrue(FaceModelLoader.loadFaceModel(app).score(skin, 100, 100, 200, 200) > 0.5f);
        assertTrue(FaceModelLoader.loadFaceModel(app).score(plain, 100, 100, 200, 200) < 0.5f);
        assertTrue(BodyFinderLoader.load(app).detectRegion(skin, 140, 20, 180, 60).confidence > 0.5f);
        assertTrue(BodyFinderLoader.load(app).detectRegion(plain, 140, 20, 180, 60).confidence < 0.5f);

        CandidateDetector finder = FacelessFinderLoader.loadModels(app);
        assertTrue(finder.scoreCrop(skin, new Rect(100, 40, 200, 240)) > 0.8f);
        // Run through DispatchLambda, the finder must return candidates on skin and an empty list
        // on blue.
        assertFalse(((List<?>) new DispatchLambda(5, finder).invoke(skin)).isEmpty());
        assertEquals(0, ((List<?>) new DispatchLambda(5, finder).invoke(plain)).size());
    }

    /** A grey page with a dark mark at cell row 40, moved [down] px and brightened by [brighter], with a [patch] colour if not 0. */
    private static RgbImage page(int down, int brighter, int patch) {
        int[] pixels = new int[160 * 800];
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 160; x++) {
                // A pixel is dark only where (y - down) / 8 is 40, that is rows 320 + down to 327
                // + down, and only in the first 40 columns; for example, down 8 gives rows 328 to
                // 335. Every other pixel is 200 + brighter.
                int v = (y - down) / 8 == 40 && y >= down && x < 40 ? brighter : 200 + brighter;
                // A non-zero patch fills a 59×59 square centred on (80, 500); otherwise v *
                // 0x10101 copies v into red, green and blue with an opaque alpha, so 200 gives
                // 0xFFC8C8C8.
                pixels[y * 160 + x] = patch != 0 && Math.abs(y - 500) < 30 && Math.abs(x - 80) < 30 ? patch : 0xFF000000 | v * 0x10101;
            }
        }
        return new RgbImage(160, 800, pixels);
    }

    @Test
    public void faceBoxesKeepTheirShapeAndFollowAPageScrolledALittle() throws Exception {
        // Reads the model bytes from the asset named by BlazeFace.ASSET.
        byte[] model = kotlin.io.ByteStreamsKt.readBytes(RuntimeEnvironment.getApplication().getAssets().open(BlazeFace.ASSET));
        BlazeFace blaze = new BlazeFace(model);
        // The skin patch yields a face; its first box is checked for shape.
        BlazeFace.PixelBox face = blaze.detect(page(0, 0, Color.rgb(224, 170, 140))).get(0);
        assertTrue("the model's boxes are taller than wide", face.getBottom() - face.getTop() > face.getRight() - face.getLeft());

        FaceTiles tiles = new FaceTiles(blaze);
        // A first look at the unscrolled page, with no earlier boxes, gives FaceTiles its starting
        // view.
        tiles.look(page(0, 0, 0), Collections.emptyList());
        // The page is then moved 8 px down and brightened by 8, with a box given at top 400 from
        // before. Exactly one box comes back, its top at 408, so it moved the same 8 px as the
        // page.
        List<BlazeFace.PixelBox> carried = tiles.look(page(8, 8, 0),
                Collections.singletonList(new BlazeFace.PixelBox(20, 400, 60, 440, 0.9f)));
        assertEquals(1, carried.size());
        assertEquals(408, carried.get(0).getTop());
    }
}
