package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import pl.com.galnolix.resources.R;

/**
 * A Button that applies the font named by the customFont attribute, loaded through TypefaceCache.
 */
public class CustomButton extends Button
{
    /**
     * Instantiates a new custom button.
     * 
     * @param context
     *            the context
     */
    public CustomButton(Context context)
    {
        // No attributes are given here, so no custom font is applied. Call loadCustomFont to set
        // one.
        super(context);
    }

    /**
     * Instantiates a new custom button.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyCustomAttributes(context, attrs);
    }

    /**
     * Instantiates a new custom button.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public CustomButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyCustomAttributes(context, attrs);
    }

    private void applyCustomAttributes(Context context, AttributeSet attrs)
    {
        // The TypedArray must be recycled after reading. If the customFont attribute is missing,
        // fontPath is null and is passed on as is.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomControl);
        String fontPath = array.getString(R.styleable.CustomControl_customFont);
        loadCustomFont(context, fontPath);
        array.recycle();
    }

    /**
     * Load custom font.
     * 
     * @param context
     *            the context
     * @param fontPath
     *            the font path
     */
    public boolean loadCustomFont(Context context, String fontPath) {
        Typeface tf = TypefaceCache.loadTypeface(context, fontPath);
        if (tf != null)
        {
            setTypeface(tf);
            return true;
        }
        return false;
    }
}
