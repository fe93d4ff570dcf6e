package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextBehavior extends BehaviorRecord
{
  String text;

  /**
   * BehaviorFactory uses this constructor; the empty text is replaced by read.
   */
  public TextBehavior()
  {
    this("");
  }

  public TextBehavior(String text)
  {
    super(0);
    this.text = text;
  }

  /**
   * The text goes after the base type and time, and read must take fields in this same order.
   */
  public void write(OutputStream out)
    throws IOException
  {
    super.write(out);
    new DataOutputStream(out).writeUTF(this.text);
  }

  public void read(InputStream in)
    throws IOException
  {
    super.read(in);
    this.text = new DataInputStream(in).readUTF();
  }

  public String toString()
  {
    return super.toString() + " data:" + this.text;
  }
}
