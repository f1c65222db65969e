/*
 * Checks FaceRules.matches and FaceRules.coversImage together across the three blur settings. Each
 * case builds one FaceRecord from a few scores and flags and compares the joined one-character
 * verdicts with the expected string.
 */
package faces;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.policy.FaceRecord;

/**
 * Whose faces are blurred, per setting, for the boxes the pipeline, the stand-in and the test page
 * produce: "-" not blurred, "u" an unsure match (tight box, seen twice), "s" a sure one (whole picture).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRulesTest {

    private static FaceRecord face(float femaleScore, float faceCheck, boolean card, boolean faceless, Rect body, float bodyScore) {
        // The box (0, 0, 10, 10) and the two 0.5f arguments are fixed, so only the helper's
        // parameters differ between cases. The constructor takes body and bodyScore before
        // faceless, an order unlike the helper's.
        return new FaceRecord(0, 0, 10, 10, femaleScore, body, bodyScore, faceless, 0.5f, 0.5f, faceCheck, card);
    }

    private static String verdicts(FaceRecord face) {
        StringBuilder out = new StringBuilder();
        for (String mode : new String[] {"women", "men", "both"}) {
            // coversImage is asked only after matches succeeds. The string holds one character per
            // setting, in the order women, men, both: "-us" means no match for women, unsure for
            // men and sure for both.
            out.append(!FaceRules.matches(face, mode) ? "-" : FaceRules.coversImage(face, mode) ? "s" : "u");
        }
        return out.toString();
    }

    @Test
    public void eachSettingPicksItsFaces() {
        Rect body = new Rect(0, 0, 30, 60);
        // The value -1f fills the score a case does not use, as the "no face check" case shows.
        assertEquals("woman's card", "s-s", verdicts(face(1f, 0f, true, false, null, -1f)));
        assertEquals("man's card", "-ss", verdicts(face(0f, 1f, true, false, null, -1f)));
        assertEquals("clear woman's face", "s-s", verdicts(face(0.86f, -1f, false, false, null, -1f)));
        assertEquals("unsure woman's face", "u-u", verdicts(face(0.6f, -1f, false, false, null, -1f)));
        assertEquals("unsure face, her body is sure", "s-s", verdicts(face(0.6f, -1f, false, false, body, 0.9f)));
        // The same face gives "u" under men but "s" under both, so the setting changes how sure a
        // verdict is, not only whether it matches.
        assertEquals("face check says a person, head says no", "-us", verdicts(face(0.45f, 0.95f, false, false, null, -1f)));
        assertEquals("clear man's face", "-ss", verdicts(face(0.05f, 0.95f, false, false, null, -1f)));
        assertEquals("no face check, not a woman", "---", verdicts(face(0.05f, -1f, false, false, null, -1f)));
        assertEquals("a woman's figure without a face", "s-s", verdicts(face(0.9f, -1f, false, true, body, 0.9f)));
    }
}
