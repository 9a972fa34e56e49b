/*
 * Each of the three constructors lets the superclass build the view first and then calls setFont,
 * so the same asset typeface is applied whether the view is created in code or inflated from a
 * layout.
 */
package org.dallelio.ballmaze;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/* A TextView subclass that displays its text using the Elrotex font.
 */

public class TextScores extends TextView
{
    public TextScores(Context context)
    {
        super(context);

        setFont();
    }

    public TextScores(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setFont();
    }

    public TextScores(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setFont();
    }

    private void setFont()
    {
        Typeface tf = null;

        // Any exception while loading the asset is swallowed, so tf stays null and setTypeface is
        // called with null rather than construction failing.
        try
        {
            tf = Typeface.createFromAsset(getContext().getAssets(), "elrotex.otf");
        } catch(Exception ignored){}

        setTypeface(tf);
    }
}
