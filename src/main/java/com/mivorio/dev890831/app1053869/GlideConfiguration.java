/*
 * Makes Glide prefer decoding images into 32-bit ARGB_8888 bitmaps, and adds no components of its
 * own.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/* Change some internal Glide settings */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide's default components stay as they are.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
