package com.mivorio.dev890831.app1053869;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/* Change some internal Glide settings */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	@Override
	public final void a(f_2 builder) {
		// Prefer full 32-bit ARGB_8888 bitmaps, which keep alpha and colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
