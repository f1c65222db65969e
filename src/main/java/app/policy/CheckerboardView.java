/*
 * A square test card for the screen filter. With two colours it is a 4x4 board (the face test
 * cards); with none it is the explicit-content test card, rows of 16 squares in TestCard's stripe
 * order, every other row reversed.
 */
package app.policy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dorrabex.dpc.ScreenFilterTestActivity;

public final class CheckerboardView extends View {
    private static final int[] palette = {Color.rgb(0, 0, 0), Color.rgb(255, 255, 255), Color.rgb(255, 0, 255), Color.rgb(0, 255, 255), Color.rgb(255, 255, 0)};
    private static final int[] signature = {0, 2, 1, 3, 0, 4, 2, 1, 3, 4, 0, 2, 4, 3, 1, 0};

    private final boolean testCard;
    private final int colorA;
    private final int colorB;
    private final Paint paint = new Paint();

    public CheckerboardView(Context context, int colorA, int colorB) {
        super(context);
        this.testCard = false;
        this.colorA = colorA;
        this.colorB = colorB;
    }

    public CheckerboardView(Context context) {
        super(context);
        this.testCard = true;
        this.colorA = 0;
        this.colorB = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        if (!testCard) {
            ScreenFilterTestActivity.drawCheckerboard(canvas, 0, 0, size, colorA, colorB);
            return;
        }
        float cell = size / signature.length;
        for (int row = 0; row < signature.length; row++) {
            for (int column = 0; column < signature.length; column++) {
                int index = row % 2 == 0 ? column : signature.length - 1 - column;
                paint.setColor(palette[signature[index]]);
                canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint);
            }
        }
    }
}
