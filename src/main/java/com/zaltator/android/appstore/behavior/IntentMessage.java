/*
 * A behavior record that carries one text payload, written after the base record's fields and read
 * back in that same order, so both methods must keep the super call first.
 */
package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentMessage extends BehaviorRecord{

    String content;

    public IntentMessage() {
        this("");
    }

    public IntentMessage(String content) {
        super(12);
        this.content = content;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.write(out);
        DataOutputStream dos = new DataOutputStream(out);
        // writeUTF emits a two-byte length and then modified UTF-8, so content must be non-null
        // and encode to at most 65535 bytes.
        dos.writeUTF(content);
    }

    @Override
    public void read(InputStream in) throws IOException {
        super.read(in);
        DataInputStream dis = new DataInputStream(in);
        content = dis.readUTF();
    }

    @Override
    public String toString() {
        return super.toString() + " intentContent:" + content;
    }
}
