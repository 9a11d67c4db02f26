package com.dalnevo.childstory;

/**
 * One audio story as the web service lists it (id, title, audio, thumbnail) and as the database
 * stores it (cachedThumbnail, download). playing and bigger are only kept in memory for the list.
 */
public class Audio {
    private int id;
    private String title;
    private String audio;
    private String thumbnail;
    private String cachedThumbnail;
    private boolean download;
    private boolean playing;
    private boolean bigger;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCachedThumbnail() {
        return cachedThumbnail;
    }

    public void setCachedThumbnail(String cachedThumbnail) {
        this.cachedThumbnail = cachedThumbnail;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isBigger() {
        return bigger;
    }

    public void setBigger(boolean bigger) {
        this.bigger = bigger;
    }
}
