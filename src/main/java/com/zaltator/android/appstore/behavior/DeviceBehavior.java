package com.zaltator.android.appstore.behavior;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceBehavior extends BehaviorRecord
{
  public DeviceInfo2 deviceInfo;

  /**
   * BehaviorFactory uses this constructor; the fresh DeviceInfo2 gives read an object to fill.
   */
  public DeviceBehavior()
  {
    this(new DeviceInfo2());
  }

  public DeviceBehavior(DeviceInfo2 deviceInfo)
  {
    super(11);
    this.deviceInfo = deviceInfo;
  }

  public void write(OutputStream out)
    throws IOException
  {
    // The device fields follow the base type and time; read mirrors this order.
    super.write(out);
    this.deviceInfo.write(out);
  }

  public void read(InputStream in)
    throws IOException
  {
    super.read(in);
    this.deviceInfo.read(in);
  }

  public String toString()
  {
    return super.toString() + "deviceInfo2:" + this.deviceInfo;
  }
}
