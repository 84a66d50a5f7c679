package com.brirenex.lagutherain;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 b) {
        // ARGB_8888 uses four bytes per pixel, and Glide treats it as a preference rather than a
        // guarantee.
        b.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
