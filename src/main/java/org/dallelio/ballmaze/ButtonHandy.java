package org.dallelio.ballmaze;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/* We use this subclassed Button to force all Buttons in this Application
   to use the same font (Snowball) without having to set it everytime.
 */

public class ButtonHandy extends Button
{
    /**
     * Each constructor calls setFont, so Buttons inflated from layouts and those built in code
     * both get the font.
     */
    public ButtonHandy(Context context)
    {
        super(context);

        setFont();
    }

    public ButtonHandy(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setFont();
    }

    public ButtonHandy(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setFont();
    }

    private void setFont()
    {
        // If loading fails, tf stays null and the Button keeps the default typeface.
        Typeface tf = null;

        try
        {
            tf = Typeface.createFromAsset(getContext().getAssets(), "snowball.otf");
        } catch(Exception ignored){}

        setTypeface(tf);
    }
}
