/*
 * Plain holder for one spoken sentence's result. The ints start at 0 and scoreData at null until
 * set. No value is derived from another here: score is stored on its own, not calculated from the
 * five part scores.
 */
package app.model;

/**
 * The score of one spoken sentence: its index, the retry count, the total and the five part
 * scores, and the grade.
 */
public class PlayerState {

    private int index;
    /**
     * Starts at 0; this class never increments it, so the caller sets each new count.
     */
    private int retryCount;
    private int score;
    /**
     * The five part scores are independent fields, with no range enforced here.
     */
    private int accent;
    private int accuracy;
    private int intonation;
    private int pronunciation;
    private int speed;
    /**
     * Free-form text stored as given.
     */
    private String scoreData;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getAccent() {
        return accent;
    }

    public void setAccent(int accent) {
        this.accent = accent;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getIntonation() {
        return intonation;
    }

    public void setIntonation(int intonation) {
        this.intonation = intonation;
    }

    public int getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(int pronunciation) {
        this.pronunciation = pronunciation;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getScoreData() {
        return scoreData;
    }

    public void setScoreData(String scoreData) {
        this.scoreData = scoreData;
    }
}
