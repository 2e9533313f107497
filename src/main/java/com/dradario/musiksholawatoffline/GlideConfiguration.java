/*
 * Configures Glide through its module hooks: applyOptions asks decoders to prefer 32-bit ARGB_8888
 * bitmaps over lower-memory formats, and registerComponents adds nothing.
 */
package com.dradario.musiksholawatoffline;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import android.content.Context;
import com.bumptech.glide.Glide;

@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images using ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
