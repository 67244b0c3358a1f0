package com.zennotec.cp.app.sonos;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A favorite bound to a number: its position in the browse result (id), its title, its type
 * (1 stations, 2 shows, 3 Sonos favorites, 4 playlists) and the number it is played by. It is
 * kept in the DB as id, type, number and title.
 */
public class ConfiguredFavorite implements Externalizable {

    private int id;

    private String title;

    private int type;

    private int number;

    public ConfiguredFavorite() {
    }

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * The field order (id, type, number, title) must match readObject. A null title is written as
     * "", so it reads back as "", not null.
     */
    public void writeObject(OutputStream out) throws Exception {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(id);
        dout.writeInt(type);
        dout.writeInt(number);
        dout.writeUTF(title != null ? title : "");
        // The stream is flushed but not closed, so the caller can keep writing.
        dout.flush();
    }

    public void readObject(InputStream in) throws Exception {
        DataInputStream din = new DataInputStream(in);
        id = din.readInt();
        type = din.readInt();
        number = din.readInt();
        // writeUTF limits the title to 65535 encoded bytes; a longer title makes writeObject
        // throw.
        title = din.readUTF();
    }
}
