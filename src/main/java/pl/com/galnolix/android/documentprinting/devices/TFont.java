package pl.com.galnolix.android.documentprinting.devices;

public class TFont {
	private String fntName;
	private int fntStyle;
	private int fntSize;
	public TFont(String name, int style, int size) {
		fntName=name;
		fntStyle=style;
		fntSize=size;
	}
	public String getName(){
		return fntName;
	}
	/**
	 * drawString prints style 2 as bold; any other value prints regular.
	 */
	public int getStyle(){
		return fntStyle;
	}
	public int getSize(){
		return fntSize;
	}

}
