package com.cylara.willcloud.athenasdk.module;

/**
 * A seat forced for testing ads on a device: set by the system property "athena.debug.seat".
 */
public class DebugMode {
    private final int seatId;

    private DebugMode(int seatId) {
        this.seatId = seatId;
    }

    /** null when no debug seat is set. */
    public static DebugMode getInstance() {
        String seat = readSeatProperty("athena.debug.seat");
        if (seat == null) return null;
        try {
            return new DebugMode(Integer.parseInt(seat.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readSeatProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object v = c.getMethod("get", String.class).invoke(null, key);
            if (v instanceof String && !((String) v).isEmpty()) return (String) v;
        } catch (Exception e) {
            // device properties not reachable here
        }
        return System.getProperty(key);
    }

    public boolean isEnabled() {
        return seatId > 0;
    }

    public int getSeatId() {
        return seatId;
    }
}
