package com.tencent.supernba2021;

import android.os.Bundle;

public class FileStreamNative extends com.unity3d.player.UnityPlayerActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * Entry point that hands the asset manager to the native library loaded below.
	 */
	public void SetNativeAssetManager(android.content.res.AssetManager assetManager)
    {
		FileStreamNativeHelper.SetAssetManager(assetManager);
	}

	static {
		// Runs at class load, so the native library is in place before any instance method is
		// called.
		System.loadLibrary("FileStreamNative");
	}
}
