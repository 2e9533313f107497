package com.dradario.musiksholawatoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    /**
     * Only the decode format is set here; the other builder fields are left untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images using ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
