// Stand-in for de.vdheide.mp3.MP3File (an MP3 tag library that no registry serves): an MP3 file's ID3 tags and its
// playing time, read through the served mp3agic; the ID3v2 tag is taken where the file has one, else the ID3v1 tag.
package de.vdheide.mp3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

public class MP3File {

    private final Mp3File file;
    private final ID3v1 tag;

    public MP3File(String path) throws Exception {
        file = new Mp3File(path);
        tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
    }

    public TagContent getAlbum() {
        return new TagContent(tag == null ? null : tag.getAlbum());
    }

    public TagContent getArtist() {
        return new TagContent(tag == null ? null : tag.getArtist());
    }

    public TagContent getGenre() {
        return new TagContent(tag == null ? null : tag.getGenreDescription());
    }

    public TagContent getTitle() {
        return new TagContent(tag == null ? null : tag.getTitle());
    }

    /** The playing time in seconds. */
    public long getLength() {
        return file.getLengthInSeconds();
    }
}
