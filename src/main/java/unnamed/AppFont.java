/*
 * Holds one shared instance per bundled font and turns each into an Android Typeface on first use.
 * getTypeface loads assets/fonts/<name>.ttf through the given context, or the application context
 * when none is given, and keeps the result in the instance so later calls skip the asset lookup.
 * When loading throws, a platform default face is chosen instead and cached the same way, so a
 * missing file is not retried.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.elderix.intandroid.ElderixApplication;

/**
 * Represents application font
 *
 */
public final class AppFont {

	public static final AppFont regular = new AppFont("OpenSans-Regular");
	public static final AppFont bold = new AppFont("OpenSans-Bold");
	public static final AppFont extraBold = new AppFont("OpenSans-ExtraBold");
	@SuppressWarnings("unused")
	public static final AppFont boldItalic = new AppFont("OpenSans-BoldItalic");
	@SuppressWarnings("unused")
	public static final AppFont italic = new AppFont("OpenSans-Italic");
	public static final AppFont light = new AppFont("OpenSans-Light");
	public static final AppFont lightItalic = new AppFont("OpenSans-LightItalic");
	
	public static final AppFont semibold = new AppFont("OpenSans-Semibold");
	@SuppressWarnings("unused")
	public static final AppFont semiboldItalic = new AppFont("OpenSans-SemiboldItalic");
	
	public static final AppFont ubuntuRegular = new AppFont("Ubuntu-R");
	@SuppressWarnings("unused")
	public static final AppFont ubuntuBold = new AppFont("Ubuntu-B");
	public static final AppFont ubuntuMedium = new AppFont("Ubuntu-M");
	
	private final String fontName;
	/**
	 * Null until the first getTypeface call; after that it holds either the loaded face or the
	 * fallback.
	 */
	private Typeface cachedTypeface;
	
	/**
	 * Creates a new instance of this font with specified
	 * font name.
	 */
	private AppFont(final String fontName) {
		this.fontName = fontName;
	}

	/**
	 * Returns this font as android Typeface.
	 */
	public final Typeface getTypeface(Context context) {	
		if(cachedTypeface != null) {
			return cachedTypeface;
		} 
		
		// typeface is not cached
		try {
			if(context == null) {
				
				// get application context,
				// not context of current activity.
				context = ElderixApplication.getAppContext();
			}

			final AssetManager assets = context.getAssets();
			cachedTypeface = Typeface.createFromAsset(assets, "fonts/" + fontName + ".ttf");
			return cachedTypeface;

		} catch (RuntimeException ex) {
			// Matches case-insensitively anywhere in the name, so semibold and extraBold also fall
			// back to the default bold face.
			if(fontName.toLowerCase().contains("bold")){
				cachedTypeface = Typeface.DEFAULT_BOLD;
			} else {
				cachedTypeface = Typeface.DEFAULT;
			}			
			return cachedTypeface;
		}
	}
}
