package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The device facts a behaviour log carries: IMEI, SDK level, model, operator and network type.
 * A new one starts from the defaults the app set at start-up.
 */
public class DeviceInfo2 {

    protected static String defaultImei = "";
    protected static int defaultSdk;
    protected static String defaultModel = "";
    protected static String defaultOperator = "";
    protected static int defaultNetType;

    public String imei = defaultImei;
    public int sdk = defaultSdk;
    public String model = defaultModel;
    public String operator = defaultOperator;
    public int netType = defaultNetType;

    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeUTF(imei == null ? "" : imei);
        data.writeInt(sdk);
        data.writeUTF(model == null ? "" : model);
        data.writeUTF(operator == null ? "" : operator);
        data.writeInt(netType);
    }

    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        imei = data.readUTF();
        sdk = data.readInt();
        model = data.readUTF();
        operator = data.readUTF();
        netType = data.readInt();
    }

    @Override
    public String toString() {
        return "imei:" + imei + " sdk:" + sdk + " model:" + model + " operator:" + operator + " net:" + netType;
    }
}
