/*
 * Plain holder for one lecture-list row. Every field is a String, null until set, and returned
 * unchanged. The row identifies its lecture by cateno, classno and lecno, and also carries display
 * text, a status and kormov.
 */
package app.model;

/**
 * A row of a lecture list.
 */
public class MediaInfo {

    /**
     * classno, cateno and lecno carry the same names as the slots of AppConfig.lectureListUrl and
     * lectureUrl.
     */
    private String classno;
    private String cateno;
    private String level;
    private String classTitle;
    private String lecno;
    private String thumbnail;
    private String title;
    private String type;
    private String description;
    /**
     * Raw text; nothing here turns it into a flag.
     */
    private String status;
    /**
     * Has the same name as the kormov parameter that AppConfig.altLectureUrl ends with, and is
     * kept as a raw string.
     */
    private String kormov;

    public String getClassno() {
        return classno;
    }

    public void setClassno(String classno) {
        this.classno = classno;
    }

    public String getCateno() {
        return cateno;
    }

    public void setCateno(String cateno) {
        this.cateno = cateno;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getClassTitle() {
        return classTitle;
    }

    public void setClassTitle(String classTitle) {
        this.classTitle = classTitle;
    }

    public String getLecno() {
        return lecno;
    }

    public void setLecno(String lecno) {
        this.lecno = lecno;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getKormov() {
        return kormov;
    }

    public void setKormov(String kormov) {
        this.kormov = kormov;
    }
}
