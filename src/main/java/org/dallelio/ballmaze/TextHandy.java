package org.dallelio.ballmaze;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/* We use this subclassed TextView to force all TextViews in this Application
   to use the same font (Snowball) without having to set it everytime.
 */

public class TextHandy extends TextView
{
    /**
     * Each constructor calls setFont, so TextViews inflated from layouts and those built in code
     * both get the font.
     */
    public TextHandy(Context context)
    {
        super(context);

        setFont();
    }

    public TextHandy(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setFont();
    }

    public TextHandy(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setFont();
    }

    private void setFont()
    {
        // If loading fails, tf stays null and the text keeps the default typeface.
        Typeface tf = null;

        try
        {
            tf = Typeface.createFromAsset(getContext().getAssets(), "snowball.otf");
        } catch(Exception ignored){}

        setTypeface(tf);
    }
}
