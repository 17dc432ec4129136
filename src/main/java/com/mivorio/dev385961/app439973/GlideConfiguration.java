package com.mivorio.dev385961.app439973;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration  implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers four bytes per pixel, trading memory for full colour and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
