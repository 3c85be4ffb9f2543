/*
 * Fills its whole bounds with one colour chosen by setLineState: 2 gives the online colour, 1 the
 * waiting colour, and any other value the offline colour, which the constructor starts with.
 */
package com.jaldanix.vtunnel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/** The line between this phone and the room: 0 offline, 1 waiting, 2 online. */
public class ConnectionLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ConnectionLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLineState(0);
    }

    public void setLineState(int state) {
        int color = state == 2 ? R.color.lan_online : state == 1 ? R.color.lan_waiting : R.color.lan_offline;
        paint.setColor(ContextCompat.getColor(getContext(), color));
        // Schedules onDraw so the new colour shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
