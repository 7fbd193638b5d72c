/*
 * Checks under Robolectric that the manifest declares exactly one Glide module, a
 * GlideConfiguration, and that the Glide instance built for the application context prefers
 * ARGB_8888 decoding. The decode format has no public accessor used here, so it is read by
 * reflection from Glide's declared decodeFormat field.
 */
package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide.get builds the singleton on its first call and applies the parsed manifest module
        // then, so the field holds what that module configured.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
