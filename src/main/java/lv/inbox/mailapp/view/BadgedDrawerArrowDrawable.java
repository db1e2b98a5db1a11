/*
 * Draws the normal DrawerArrowDrawable first and then a red anti-aliased circle, so the dot sits
 * on top of the bars or arrow.
 */
package lv.inbox.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle icon with a dot in its top right corner, shown while there is recent mail.
 */
public class BadgedDrawerArrowDrawable extends DrawerArrowDrawable {

    private final Paint badgePaint;

    public BadgedDrawerArrowDrawable(Context context) {
        super(context);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The radius is an eighth of the width, so the dot spans a quarter of it: a 48 px wide
        // icon gets a 6 px radius.
        float radius = bounds.width() / 8f;
        // Setting the centre one radius in from the right and top edges keeps the whole circle
        // inside the bounds.
        canvas.drawCircle(bounds.right - radius, bounds.top + radius, radius, badgePaint);
    }
}
