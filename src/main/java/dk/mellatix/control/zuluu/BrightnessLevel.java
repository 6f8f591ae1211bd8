/*
 * Hands out brightness values from one shared instance, sweeping between min and max.
 */
package dk.mellatix.control.zuluu;

public class BrightnessLevel {
	private static BrightnessLevel singleton = new BrightnessLevel();
	private int min = 0;
	private int max = 100;
	private int curVal = 0;
	private boolean isForward = true;
	private int increment = 10;

	private BrightnessLevel() {
	}

	public static BrightnessLevel getInstance() {
		return singleton;
	}

	/**
	 * Starting from 0 the values are 10, 20 … 100. The next step would be 110, past max, so it
	 * turns back and returns 90. It then falls to 0 and turns again at -10, returning 10.
	 */
	public int getNextBrightness() {
		if(isForward) {
			curVal += increment;
			if(curVal > max) {
				isForward = false;
				curVal -= increment*2;
			}
		} else {
			curVal -= increment;
			if(curVal < min) {
				isForward = true;
				curVal += increment*2;
			}
		}
		return curVal;
	}
}
