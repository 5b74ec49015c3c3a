/*
 * Caches Typefaces loaded from assets by asset name in one static map shared by all callers; a
 * failed load returns null and is not cached, so the next call tries again.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

final class TFontContainer {
	private static final HashMap<String, Typeface> tfMap = 
									new HashMap<String, Typeface>();
	
	static Typeface getFont(Context context, String fontName){
		Typeface res = tfMap.get(fontName);
		if (res==null){
			try{
			res = Typeface.createFromAsset(
					context.getAssets(), fontName);
			}catch(Exception e){
				//nie udało się utworzyć fonta
				res = null;
			}
			if (res!=null)
				tfMap.put(fontName, res);
		}
		return res;
	}
}
