/*
 * Loads an app's high-resolution icon from the .tablend/.icons folder on external storage, decoded
 * as ARGB_8888. It returns null when the file is absent, is a directory or cannot be decoded, so
 * callers must handle null.
 */
package cz.draviria.tablendlauncher.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Helper factory.
 */
public class IconFactory {


	protected static Bitmap getHiIconBitmap(String appPackageIconName) {
		Bitmap iconBitmap = null;
		String absFilePath = Environment.getExternalStorageDirectory().getPath()
				+ "/.tablend/.icons/" + appPackageIconName;
		
		File docFile = new File(absFilePath);
        if (docFile.exists() && docFile.isFile()) {
            try {
            	BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for data it cannot decode, so null also covers an
                // unreadable image.
                iconBitmap = BitmapFactory.decodeFile(absFilePath, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
		return iconBitmap;
	}
	
}
