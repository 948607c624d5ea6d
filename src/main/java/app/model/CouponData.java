/*
 * Plain holder for one level-list row. Every field is a String, stored and returned exactly as
 * set, and null until its setter runs.
 */
package app.model;

/**
 * A row of the level list.
 */
public class CouponData {

    private String cateno;
    private String thumbnail;
    private String title;
    private String level;
    private String description;
    /**
     * Kept as raw text; nothing here parses it into a number or a flag.
     */
    private String status;
    /**
     * Also kept as raw text rather than a boolean, so callers compare the string themselves.
     */
    private String lock;

    public String getCateno() {
        return cateno;
    }

    public void setCateno(String cateno) {
        this.cateno = cateno;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
