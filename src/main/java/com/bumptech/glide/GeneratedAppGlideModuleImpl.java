package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import cl.lanrimex.ing.adi.ucursos.glide.UcursosGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Registration of {@link UcursosGlideModule}, written by hand in place of the one Glide's
 * annotation processor would generate (the processor is not run). Glide finds this class by name
 * and builds it through its constructor taking a Context.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Every Glide call below is forwarded to this single instance.
   */
  private final UcursosGlideModule appGlideModule;

  /**
   * The context is not used here; the constructor only has to match the signature Glide looks up.
   */
  GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new UcursosGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // No manifest or library module is excluded.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // The factory keeps no state, so a fresh one per call is enough.
    return new GeneratedRequestManagerFactory();
  }
}
