package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.com.galnolix.resources.R;

/**
 * A TextView that applies the font named by the customFont attribute, loaded through
 * TypefaceCache.
 */
public class CustomTextView extends TextView
{
    /**
     * Instantiates a new custom text view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public CustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyCustomAttributes(context, attrs);
    }

    /**
     * Instantiates a new custom text view.
     * 
     * @param context
     *            the context
     */
    public CustomTextView(Context context)
    {
        // This constructor takes no attributes and sets no custom font. loadCustomFont can set one
        // later.
        super(context);
    }

    /**
     * Instantiates a new custom text view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyCustomAttributes(context, attrs);
    }

    private void applyCustomAttributes(Context context, AttributeSet attrs)
    {
        // Recycle the TypedArray once the attribute has been read. When customFont is absent,
        // fontPath is null.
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
