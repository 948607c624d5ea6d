/*
 * Maps each practice kind to a fixed int; getValue returns it, so SPEAK gives 3 and KOREA gives 4.
 */
package app.core;

/**
 * The lesson's practice kinds. The lesson passes LEARN, QUIZ and SPEAK as the literals 1, 2 and 3.
 */
public enum ContentType {
    LEARN(1), QUIZ(2), SPEAK(3), KOREA(4);

    private final int value;

    ContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
