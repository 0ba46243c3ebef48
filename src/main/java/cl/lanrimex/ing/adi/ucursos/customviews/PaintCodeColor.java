package cl.lanrimex.ing.adi.ucursos.customviews;

import android.graphics.Color;

/**
 * Color extensions to ease mapping Paintcode to Java.
 * Note that returned colors are android.graphics.Color
 *
 * Most methods operate on an android.graphics.Color (int32)
 * A few additional methods operate on decomposed color parts
 */
class PaintCodeColor extends Color {

	/**
	 * Converts an android.graphics.Color to its HSV components using Android
	 *
	 * @param color source
	 * @return HSV array with components in native range:  hue 0-360, saturation and value 0-1
	 */
	private static float[] ColorToHSV(int color) {

		// Hue lands in 0-360, saturation and value in 0-1, as filled by Color.RGBToHSV.
		float[] hsvout = new float[3];

		Color.RGBToHSV(red(color), green(color), blue(color), hsvout);

		return hsvout;
	}

	/**
	 * Replaces the hue component of an android.graphics.Color with a new value.
	 * Returns a new android.graphics.Color.
	 *
	 * @param color
	 * @param newHue (range 0-360)
	 * @return modified color
	 */
	public static int colorByChangingHue(int color,  float newHue) {
		float[] hsv =  ColorToHSV(color);

		// Only the hue changes; saturation, value and the original alpha are kept.
		hsv[0] = newHue;

		return Color.HSVToColor( alpha(color), hsv);
	}

	/**
	 * Replaces the saturation component of an android.graphics.Color with a new value.
	 * Returns a new android.graphics.Color.
	 *
	 * @param color
	 * @param newSaturation (range 0-1)
	 * @return modified color
	 */
	public static int colorByChangingSaturation(int color,  float newSaturation) {
		float[] hsv =  ColorToHSV(color);

		hsv[1] = newSaturation;

		return Color.HSVToColor( alpha(color), hsv);
	}

	/**
	 * Replaces the value component of an android.graphics.Color with a new value.
	 * Returns a new android.graphics.Color.
	 *
	 * @param color
	 * @param newValue (range 0-1)
	 * @return modified color
	 */
	public static int colorByChangingValue(int color,  float newValue) {
		float[] hsv =  ColorToHSV(color);

		hsv[2] = newValue;

		return Color.HSVToColor( alpha(color), hsv);
	}


	/**
	 * Returns the hue component of an android.graphics.Color
	 *
	 * @param color
	 * @return hue (range 0-360)
	 */
	public static float hue(int color){

		return ColorToHSV(color)[0];
	}

	/**
	 * Returns the saturation component of an android.graphics.Color
	 *
	 * @param color
	 * @return saturation (range 0-1)
	 */
	public static float saturation(int color){

		return ColorToHSV(color)[1];
	}

	/**
	 * Returns the value/brightness component of an android.graphics.Color
	 *
	 * @param color
	 * @return value (range 0-1)
	 */
	public static float brightness(int color){

		return ColorToHSV(color)[2];
	}

	/**
	 * Replaces the alpha component of an android.graphics.Color with a new value
	 *
	 * @param color
	 * @param newAlpha
	 * @return modified color
	 */
	public static int colorByChangingAlpha(int color, int newAlpha) {

		// newAlpha is used as given; Color.argb expects 0-255.
		return Color.argb(newAlpha, red(color), green(color), blue(color));
	}

	/**
	 * Returns a color which is a weighted average of two android.graphics.Colors.
	 * Interpolation parameter 0 yields masterColor, while 1 returns slaveColor
	 *
	 * @param masterColor
	 * @param interpolationAlpha (range 0-1)
	 * @param slaveColor
	 * @return averaged color
	 */
	public static int colorByBlendingColors(int masterColor, float interpolationAlpha, int slaveColor) {

		// Weight of the master color; at interpolation 0.25 the master keeps 0.75 of each channel.
		float amalgamationAlpha = 1f - interpolationAlpha;

		// Each channel is cast to int, which truncates: blending red 200 and 100 at 0.5 gives 150,
		// and 201 with 100 gives 150 too.
		int result_alpha = (int) (alpha(masterColor) * amalgamationAlpha + alpha(slaveColor) * interpolationAlpha);
		int result_red = (int) (red(masterColor) * amalgamationAlpha + red(slaveColor) * interpolationAlpha);
		int result_green = (int) (green(masterColor) * amalgamationAlpha + green(slaveColor) * interpolationAlpha);
		int result_blue = (int) (blue(masterColor) * amalgamationAlpha + blue(slaveColor) * interpolationAlpha);

		return Color.argb(result_alpha,result_red,result_green,result_blue);
	}

	/**
	 * Returns a lightened shade of an android.graphics.Color by blending it with white
	 *
	 * @param color
	 * @param amount (range 0-1)
	 * @return lighter color
	 */
	public static int colorByApplyingHighlight(int color, float amount) {

		// White takes the input's alpha, so highlighting blends only RGB and alpha stays put.
		int weight_color = colorByChangingAlpha(Color.WHITE, alpha(color));

		// Amount 0 returns the color unchanged and 1 returns white with the same alpha.
		return colorByBlendingColors(color, amount, weight_color);
	}


	/**
	 * Returns a darkened shade of an android.graphics.Color by blending it with black
	 *
	 * @param masterColor
	 * @param amount (range 0-1)
	 * @return darker color
	 */
	public static int colorByApplyingShadow(int masterColor, float amount) {

		// Opaque black with the input's alpha, so a shadow never alters transparency.
		int weight_color = colorByChangingAlpha(Color.BLACK, alpha(masterColor));

		return colorByBlendingColors(masterColor, amount, weight_color);
	
	}
}
