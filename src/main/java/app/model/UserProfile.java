/*
 * Plain holder for one class-list row. Every field is a String, null until set and returned
 * unchanged.
 */
package app.model;

/**
 * A row of the class list.
 */
public class UserProfile {

    /**
     * cateno and classno carry the same names as two of the slots in AppConfig.lectureListUrl.
     */
    private String cateno;
    private String classno;
    private String thumbnail;
    /**
     * Raw text; no parsing happens here.
     */
    private String status;
    private String description;
    private String title;
    private String level;

    public String getCateno() {
        return cateno;
    }

    public void setCateno(String cateno) {
        this.cateno = cateno;
    }

    public String getClassno() {
        return classno;
    }

    public void setClassno(String classno) {
        this.classno = classno;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
