/*
 * Turns an image stream into a UcampusImageResource for Glide, trying SVG first and falling back
 * to a bitmap. The stream is read fully into memory once, so the same bytes can feed both
 * attempts. An SVG is sized to the requested target box. Either field of the result may stay null;
 * the transcoder checks hasImage before drawing.
 */
package cl.lanrimex.ing.adi.ucursos.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Primero se intenta interpretar el recurso entregado por Ucampus como un SVG; si no se
 * puede leer como SVG, se intenta leer el recurso como un BitMap desde un arreglo de bytes
 */


public class UcampusDecoder implements ResourceDecoder<InputStream, UcampusImageResource> {

    @Override
    public Resource<UcampusImageResource> decode(InputStream source, int width, int height, Options options)
            throws IOException {
        UcampusImageResource ucampusImageResource = new UcampusImageResource();
        // Two separate streams over one copy are needed because the SVG parser may consume part of
        // the first one before it fails.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        IOUtils.copy(source, byteArrayOutputStream);
        ByteArrayInputStream byteArrayInputStream =
                new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        ByteArrayInputStream byteArrayInputStream2 =
                new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        try {
            SVG svg = SVG.getFromInputStream(byteArrayInputStream);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            // STRETCH scales the SVG to fill width by height exactly, ignoring its own aspect
            // ratio.
            svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
            ucampusImageResource.setSvg(svg);
        } catch (SVGParseException e) {
            // Only a parse failure reaches here; if the bytes are not a bitmap either,
            // decodeStream returns null and the result holds no image.
            Bitmap bm = BitmapFactory.decodeStream(byteArrayInputStream2);
            ucampusImageResource.setBm(bm);
        }
        return new SimpleResource<>(ucampusImageResource);
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream, so this decoder is tried for any InputStream loaded as this
        // resource.
        return true;
    }
}
