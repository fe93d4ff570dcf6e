package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.zaltator.android.appstore.json.JsonModel;
import com.zaltator.android.appstore.json.JsonSerializable;

public class LocationInfo extends JsonModel
{
  static LocationInfo DEFAULT = new LocationInfo();
  public static JsonSerializable.JsonTypeRef<LocationInfo> parser = new JsonSerializable.JsonTypeRef<LocationInfo>()
  {
  };
  public String address = "";
  public String city = "";
  public double latitude;
  public double longitude;

  /**
   * The JSON keys differ from the field names: address goes under addr.
   */
  public void fillJson(JSONObject json)
    throws JSONException
  {
    json.put("city", this.city);
    json.put("addr", this.address);
    json.put("longitude", this.longitude);
    json.put("latitude", this.latitude);
  }

  /**
   * The stream order is city, address, longitude, latitude, and read must use the same order. A
   * null city or address fails the write, and each string must encode to at most 65535 bytes.
   */
  public void write(OutputStream out)
    throws IOException
  {
    DataOutputStream dataOut = new DataOutputStream(out);
    dataOut.writeUTF(this.city);
    dataOut.writeUTF(this.address);
    dataOut.writeDouble(this.longitude);
    dataOut.writeDouble(this.latitude);
  }

  public void read(InputStream in)
    throws IOException
  {
    // Reads fields in write's order; a short stream throws EOFException and leaves the fields read
    // so far changed.
    DataInputStream dataIn = new DataInputStream(in);
    this.city = dataIn.readUTF();
    this.address = dataIn.readUTF();
    this.longitude = dataIn.readDouble();
    this.latitude = dataIn.readDouble();
  }
}
