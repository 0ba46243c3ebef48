package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import cl.lanrimex.ing.adi.ucursos.glide.GlideRequests;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Makes Glide hand out {@link GlideRequests} as its request managers; written by hand in place of
 * the generated factory.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  @NonNull
  public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    // Every request manager Glide builds is a GlideRequests, so the managers it hands out can be
    // cast to that type.
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
