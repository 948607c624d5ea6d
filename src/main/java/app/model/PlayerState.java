package app.model;

/**
 * The score of one spoken sentence: its index, the retry count, the total and the five part
 * scores, and the grade.
 */
public class PlayerState {

    private int width;
    private int legacyOffset;
    private int height;
    private int volume;
    private int duration;
    private int position;
    private int bitrate;
    private int speed;
    private String source;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getLegacyOffset() {
        return legacyOffset;
    }

    public void setLegacyOffset(int legacyOffset) {
        this.legacyOffset = legacyOffset;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
