package com.pelnoren.suaraayamhutan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Changes only the decode format on the builder it is given.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images at full colour quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
