package com.zaltator.android.appstore.view;

import com.zaltator.android.appstore.model.AppInfo;

import java.text.DecimalFormat;

/**
 * Shared parts of the main list's app rows: the click listener every row, cell and adapter takes,
 * and the size text they show.
 */
public final class ListMainItemView {

    private ListMainItemView() {
    }

    public interface OnAppItemClickListener {
        void onAppItemClick(AppInfo appInfo);
    }

    /**
     * Turns a byte count such as "1536000" into "1.46MB". Text that is not a number (already
     * formatted, or empty) comes back as it is; null gives "".
     */
    public static String formatSize(String size) {
        if (size == null) {
            return "";
        }
        double bytes;
        try {
            bytes = Double.parseDouble(size.trim());
        } catch (NumberFormatException e) {
            return size;
        }
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(bytes) + units[unit];
    }
}
