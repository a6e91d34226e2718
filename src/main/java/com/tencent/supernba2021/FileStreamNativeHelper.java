/*
 * Declares a static native method that passes an AssetManager into native code.
 */
package com.tencent.supernba2021;

public class FileStreamNativeHelper {

	public FileStreamNativeHelper()
    {
    }
	
	public static native void SetAssetManager(android.content.res.AssetManager assetManager);
}
