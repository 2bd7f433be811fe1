/*
 * A RelativeLayout whose height is derived from its measured width at a fixed 1071 to 1256 ratio,
 * with every child then moved to the centre. Measuring first runs the RelativeLayout rules and
 * keeps their width, replacing only the height. Layout likewise lets the parent place the children
 * before moving them.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BackGroundDotHandle extends RelativeLayout {
    public BackGroundDotHandle(Context context) {
        super(context);
    }

    public BackGroundDotHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackGroundDotHandle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackGroundDotHandle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // default measurement of the RelativeLayout
        int width = getMeasuredWidth(); // get width
        // The height ignores heightMeasureSpec: a width of 540 gives 540 / 1071 * 1256 = 633.27,
        // which the cast cuts to 633.
        int height = (int) ((width / 1071.0f) * 1256.0f); // height = (width/origin image width ) * origin image height


        //set new measure of BackgroundDots Layout
        setMeasuredDimension(width , height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);


        // center every child inside the layout
        for (int i = 0 ; i < getChildCount() ; i++){
            View v = getChildAt(i);

            // Integer division rounds down, so an odd leftover pixel goes below or to the right. A
            // child larger than the layout gets a negative offset and overflows both sides
            // equally.
            int left = (getWidth() - v.getMeasuredWidth()) / 2;
            int top = (getHeight() - v.getMeasuredHeight()) / 2;
            int right = left + v.getMeasuredWidth();
            int bottom = top + v.getMeasuredHeight();

            v.layout(left , top , right , bottom);

        }




    }
}
