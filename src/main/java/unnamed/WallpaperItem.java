/*
 * Plain holder of a wallpaper's name and path for the wallpaper list.
 */
package unnamed;

public class WallpaperItem{
	public WallpaperItem() {
		
	};
	
	public WallpaperItem(byte os) {
		
		this();
	};
	
    public String name;
    public String path;
}
