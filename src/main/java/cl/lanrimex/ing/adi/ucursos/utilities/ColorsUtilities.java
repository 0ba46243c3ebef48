package cl.lanrimex.ing.adi.ucursos.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ColorsUtilities
{

	/**
	 * Gets a color brighter than gray, derived from the MD5 of the given position.
	 *
	 * @param position the position of the color.
	 * @param alpha    the alpha of the rgb_color.
	 * @return the rgb color.
	 */
	public static int getEventsColorByChannelPosition(int position, int alpha)
	{
		// Each channel uses two hex digits of MD5(position), so a given position always maps to
		// the same color.
		int red = getColorFromPosition(position, 0, 2) << 16;
		int green = getColorFromPosition(position, 2, 4) << 8;
		int blue = getColorFromPosition(position, 4, 6);
		// alpha must be 0–255; larger values spill past the top byte.
		return (alpha << 24 | red | green | blue);
	}

	/**
	 * Obtiene el color de un determinado canal
	 *
	 * @param position La posición utilizada como semilla del MD5
	 * @param index    Los rango de substring son (0 - 2) para el red; (2 - 4) para el green; (4 - 6) para
	 *                 el blue
	 * @param to       Fin del rango de substring
	 * @return El componente de color para el index especificado
	 */
	private static int getColorFromPosition(int position, int index, int to)
	{
		String md5 = "";
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(String.valueOf(position).getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			md5 = sb.toString();
			md5 = md5.substring(index, to);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Two hex digits give 0–255; modulo 100 plus 150 keeps each component in 150–249, brighter
		// than mid gray. For "ff": 255 % 100 = 55, plus 150 = 205.
		return Math.round(Integer.parseInt(md5, 16) % 100) + 150;
	}
}
