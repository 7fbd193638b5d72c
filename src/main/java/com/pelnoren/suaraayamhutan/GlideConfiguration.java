/*
 * A Glide module that asks Glide to prefer ARGB_8888 decoding and adds no components of its own.
 */
package com.pelnoren.suaraayamhutan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images at full colour quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default registered components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
