/*
 * Converts a decoded UcampusImageResource into a PictureDrawable by rendering whichever image it
 * holds into a Picture; when neither an SVG nor a bitmap was decoded, it returns null instead of a
 * resource.
 */
package cl.lanrimex.ing.adi.ucursos.glide;

import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class UcampusDrawableTranscoder implements ResourceTranscoder<UcampusImageResource,PictureDrawable> {
    @Override
    public Resource<PictureDrawable> transcode(Resource<UcampusImageResource> toTranscode, Options options) {
        UcampusImageResource ucampusImageResource = toTranscode.get();
        return ucampusImageResource.hasImage() ?
            new SimpleResource<>(new PictureDrawable(ucampusImageResource.renderToPicture())) : null;
    }
}
