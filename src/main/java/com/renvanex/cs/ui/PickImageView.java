/*
 * Image view that draws a selected or unselected badge near its top-right corner, on top of the
 * normal image. The badge follows the view's selected state and is looked up by name and decoded
 * again on every draw.
 */
package com.renvanex.cs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.renvanex.cs.common.ResourceManger;

public class PickImageView extends AppCompatImageView {
    public PickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int resId = isSelected() ? ResourceManger.getId(getContext(),"R.drawable.bfcs_ic_pickphoto_selected")
                : ResourceManger.getId(getContext(),"R.drawable.bfcs_ic_pickphoto_unselected");

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Integer maths, left to right: a 48 px badge in a 300 px wide view sits at x = 300 -
        // 48*4/3 = 236, y = 48/3 = 16.
        canvas.drawBitmap(bitmap, getWidth() - bitmap.getWidth() * 4/3, bitmap.getHeight()/3, null);
    }
}
