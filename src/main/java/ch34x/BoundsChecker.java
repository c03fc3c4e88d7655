package ch34x;

public final class BoundsChecker {
    private BoundsChecker() {
    }

    /**
     * Fails with the pieces joined, e.g. "Left must be less than or equal to right, left: 5,
     * right: 1".
     */
    public static void reportInvalid(String message, int value, String message2, int value2) {
        throw new IllegalArgumentException(message + value + message2 + value2);
    }
}
