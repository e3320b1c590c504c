package net.ixlerel.dev423122.app651274;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.d.a {
    public GlideConfiguration() {
    }

    @Override
    public final void a(final f_2 builder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
