package com.mivorio.dev137436.app343878;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Decode images with ARGB_8888.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
