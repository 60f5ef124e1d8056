/*
 * Checks that the manifest declares exactly one Glide module, GlideConfiguration, and that its
 * applyOptions asks for ARGB_8888 decoding, by capturing the format passed to a GlideBuilder
 * subclass.
 */
package com.mivorio.dev890831.app1053869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModuleAsksForArgb8888() {
		Context context = RuntimeEnvironment.getApplication();
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// A one-slot array lets the anonymous builder hand the captured format back, because a
		// local it captures must be effectively final.
		final DecodeFormat[] format = new DecodeFormat[1];
		modules.get(0).applyOptions(context, new GlideBuilder(context) {
			@Override
			public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
				format[0] = decodeFormat;
				return super.setDecodeFormat(decodeFormat);
			}
		});
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
	}
}
