// Stand-in for de.vdheide.mp3.TagContent (see MP3File): the text of one tag.
package de.vdheide.mp3;

public class TagContent {

    private final String text;

    TagContent(String text) {
        this.text = text;
    }

    public String getTextContent() {
        return text;
    }
}
