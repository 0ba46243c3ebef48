package cl.lanrimex.ing.adi.ucursos.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options of the app's Glide requests; {@link GlideRequests} keeps its default options
 * as this type.
 */
public final class GlideOptions extends RequestOptions {
}
