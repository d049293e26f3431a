// Turns the engine's key indices into the bit flags the game tests.
public final class FlagHelper {

	// key index of each bit: UP, DOWN, LEFT, RIGHT, FIRE, clear, left soft, right soft, '0'..'9', '*', '#', back
	private static final byte[] bitKeys = {1, 6, 2, 5, 8, 15, 27, 29, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 10, 3, 4};

	/**
	 * @param mode 0 = keys hit this frame, 1 = keys held
	 */
	public static int computeFlags(BrainGameCanvas canvas, byte mode) {
		int flags = 0;
		for (int bit = 0; bit < bitKeys.length; bit++) {
			// Bit n stands for key bitKeys[n]; in the held mode a key hit this frame also counts.
			if (mode == 0 ? canvas.wasKeyHit(bitKeys[bit]) : canvas.isKeyHeld(bitKeys[bit]))
				flags |= 1 << bit;
		}
		return flags;
	}

	/** The digit 0..9 of the lowest digit bit set, else -1. */
	public static int lowestDigit(int mask) {
		for (int digit = 0; digit < 10; digit++) {
			// '0' is bit 8, so digit d tests 0x100 << d; '3' is 0x800.
			if ((mask & (0x100 << digit)) != 0)
				return digit;
		}
		return -1;
	}
}
