package cl.lanrimex.ing.adi.ucursos.enums;

/**
 * Enum that describes the possible scroll state of other view
 */
public enum ScrollState {
	/**
	 * Only these three states exist; STOP means no scrolling in progress.
	 */
	STOP, UP, DOWN;
}
