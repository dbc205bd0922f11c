/*
 * Loads the four sizes of an icon set once per name and keeps them in a static map. Each later
 * call for that name returns the same cached list.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.images.PDFCLogoProvider;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconCache 
{
	private static Map<String, List<Image>> cache = new HashMap();
	
	public IconCache() {
	}
	
	public static List<Image> loadIcons(String subDir){
		// Only these five names are accepted. Any other name, including null, throws.
		if("restart".equals(subDir) || "ring".equals(subDir) || "stop".equals(subDir) || "start".equals(subDir) || "logo".equals(subDir)) {
			
		}else {
			throw new IllegalArgumentException("key is illegal" + subDir);
		}
		
		if(!cache.containsKey(subDir)) {
			List<Image> icons = new ArrayList<Image>();
			for(int i = 1; i <= 4; i++) {
				// The sizes are 16 times 1, 2 and 3, then 16 times 8: that gives 16, 32, 48 and
				// 128 pixels.
				int iconSize = 16 * (i < 4 ? i : 8);
				if("logo".equals(subDir)) {
					// The logo set is rendered at each size instead of being read from a PNG file.
					icons.add(new PDFCLogoProvider().provideLogo("", iconSize, true, false));
				}else {
					String directory = "icons/" + subDir + "/";
					String fileName = subDir + "_" + iconSize + ".png";
					icons.add(GUIUtils.getImageIcon(directory + fileName).getImage());
				}
			}
			cache.put(subDir, icons);
		}
		
		return cache.get(subDir);
	}

}
