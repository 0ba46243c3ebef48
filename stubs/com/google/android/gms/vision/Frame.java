/*
 * Stand-in for com.google.android.gms.vision.Frame (Google Play services vision API), which is not served here.
 * One camera image with its size, format and rotation.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * A camera image (NV21 or YV12 bytes, whose first width x height bytes are the luminance) with its metadata.
 */
public class Frame {

	private final ByteBuffer imageData;
	private final Metadata metadata;

	private Frame(ByteBuffer imageData, Metadata metadata) {
		this.imageData = imageData;
		this.metadata = metadata;
	}

	/**
	 * @return the image bytes, whose first width x height bytes are the luminance
	 */
	public ByteBuffer getGrayscaleImageData() {
		return imageData;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Size, format and rotation of a frame.
	 */
	public static class Metadata {
		private int width;
		private int height;
		private int format;
		private int rotation;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * @return the {@link android.graphics.ImageFormat} of the image bytes
		 */
		public int getFormat() {
			return format;
		}

		/**
		 * @return quarter turns (0 to 3) clockwise that make the image upright
		 */
		public int getRotation() {
			return rotation;
		}
	}

	public static class Builder {
		private ByteBuffer imageData;
		private final Metadata metadata = new Metadata();

		/**
		 * @param format an {@link android.graphics.ImageFormat}, NV21 or YV12
		 */
		public Builder setImageData(ByteBuffer data, int width, int height, int format) {
			this.imageData = data;
			metadata.width = width;
			metadata.height = height;
			metadata.format = format;
			return this;
		}

		/**
		 * @param rotation quarter turns (0 to 3) clockwise that make the image upright
		 */
		public Builder setRotation(int rotation) {
			metadata.rotation = rotation;
			return this;
		}

		public Frame build() {
			if (imageData == null)
				throw new IllegalStateException("Missing image data");
			return new Frame(imageData, metadata);
		}
	}
}
