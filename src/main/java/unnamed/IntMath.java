package unnamed;

public final class IntMath {

	public static int divide(int a, int b) {
		// A zero b throws ArithmeticException.
		return (a / b);
	}

	public static int remainder(int a, int b) {
		return (a % b);
	}

	public static int previousIndex(int i, int size) {
		// Wraps 0 to size - 1, for example i = 0 and size = 5 gives 4. This needs size > 0.
		return ((i + size - 1) % size);
	}

	public static int multiplyAdd(int a, int b, int c) {
		return ((a * c) + b);
	}

}
