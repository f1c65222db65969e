/*
 * Whose faces the blur takes, from the scores the face pipeline gives each box, for the setting
 * "women", "men" or "both". s is the (blended) female score, c the face check, a card is a test
 * card and a faceless box is a woman's figure with no face showing. A match is blurred; a sure
 * match covers the whole picture at once, while one that is not sure gets a tight box and must be
 * seen twice.
 */
package faces;

import app.policy.FaceRecord;

public final class FaceRules {
    private FaceRules() {
    }

    private static boolean woman(FaceRecord face) {
        return face.femaleScore >= 0.5f;
    }

    private static boolean man(FaceRecord face) {
        return face.femaleScore < 0.5f && (face.card || face.faceCheck >= 0.5f);
    }

    public static boolean matches(FaceRecord face, String mode) {
        if (face.faceless) {
            return !"men".equals(mode);
        }
        if ("men".equals(mode)) {
            return man(face);
        }
        if ("both".equals(mode)) {
            return woman(face) || man(face);
        }
        return woman(face);
    }

    public static boolean coversImage(FaceRecord face, String mode) {
        if (!matches(face, mode)) {
            return false;
        }
        if (face.card || face.faceless || !needsConfirmation(face, mode)) {
            return true;
        }
        return face.body != null && woman(face) && face.bodyWomanScore >= 0.8f;
    }

    public static boolean needsConfirmation(FaceRecord face, String mode) {
        if (face.card || face.faceless) {
            return false;
        }
        boolean sureWoman = face.femaleScore >= 0.8f;
        boolean sureMan = face.femaleScore < 0.25f && face.faceCheck >= 0.8f;
        if ("men".equals(mode)) {
            return !sureMan;
        }
        if ("both".equals(mode)) {
            return !sureWoman && !sureMan && face.faceCheck < 0.8f;
        }
        return !sureWoman;
    }
}
