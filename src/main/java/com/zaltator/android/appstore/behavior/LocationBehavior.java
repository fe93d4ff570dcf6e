package com.zaltator.android.appstore.behavior;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocationBehavior extends BehaviorRecord
{
  public LocationInfo location;

  public LocationBehavior()
  {
    // BehaviorFactory uses this constructor; the fresh LocationInfo gives read an object to fill.
    this(new LocationInfo());
  }

  public LocationBehavior(LocationInfo location)
  {
    super(10);
    this.location = location;
  }

  public void write(OutputStream out)
    throws IOException
  {
    // The location fields follow the base type and time; read mirrors this order.
    super.write(out);
    this.location.write(out);
  }

  public void read(InputStream in)
    throws IOException
  {
    super.read(in);
    this.location.read(in);
  }

  public String toString()
  {
    return super.toString() + "locationInfo2:" + this.location;
  }
}
