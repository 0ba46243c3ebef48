/*
 * Registers the Ucampus decode path with Glide: UcampusDecoder turns an InputStream into a
 * UcampusImageResource, and UcampusDrawableTranscoder turns that into a PictureDrawable. Manifest
 * parsing is disabled, so Glide does not look for modules declared in the manifest.
 */
package cl.lanrimex.ing.adi.ucursos.glide;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class UcursosGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.register(UcampusImageResource.class, PictureDrawable.class, new UcampusDrawableTranscoder())
                .append(InputStream.class, UcampusImageResource.class,new UcampusDecoder());
    }


    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

}
