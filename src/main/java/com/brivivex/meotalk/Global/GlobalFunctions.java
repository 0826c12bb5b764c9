package com.brivivex.meotalk.Global;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GlobalFunctions {

    private static final String TAG = "GlobalFunctions";

    /**
     * Dates as the server sends them (sentDate, updateDate, lastOnline) and as local comments are
     * stamped, in the device's time zone.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Dates as the lists and chat bubbles show them. */
    private static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private static Context sContext = null;

    public static void initContext(Context appContext) {
        sContext = appContext;
    }

    /** The Base64 SHA-1 of the app's signing certificate, as Facebook asks for; null on failure. */
    public static String printKeyHash(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "printKeyHash: " + e);
        }
        return null;
    }

    /** Null when the file cannot be decoded. */
    public static Bitmap getBitmapFromFilePath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** A copy whose longer edge is size pixels, keeping the aspect ratio. */
    public static Bitmap getResizedBitmap(Bitmap src, int size) {
        float scale = (float) size / Math.max(src.getWidth(), src.getHeight());
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    public static int getProgressPercentage(long currentMs, long totalMs) {
        if (totalMs <= 0) return 0;
        return (int) (currentMs * 100 / totalMs);
    }

    public static int progressToTimer(int progressPercent, int totalMs) {
        return (int) ((long) progressPercent * totalMs / 100);
    }

    /** Group member ids as one comma-separated column value; "" for null. */
    public static String getStringFromList(List<String> list) {
        if (list == null) return "";
        return TextUtils.join(",", list);
    }

    /** The inverse of getStringFromList; an empty list for null or "". */
    public static List<String> getListFromString(String s) {
        if (s == null || s.equals("")) return new ArrayList<String>();
        return new ArrayList<String>(Arrays.asList(s.split(",")));
    }

    public static String getTimeStringFromMilliseconds(long ms) {
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(new Date(ms));
    }

    /** A server date in display form: "" for null, the input itself when it does not parse. */
    public static String getTimeStringFromDateString(String date) {
        if (date == null) return "";
        Date parsed = parseServerDate(date);
        return parsed == null ? date : getTimeStringFromMilliseconds(parsed.getTime());
    }

    /** Epoch milliseconds of a server date, or 0 when it does not parse. */
    public static long getMillisecondsFrom(String date) {
        Date parsed = parseServerDate(date);
        return parsed == null ? 0 : parsed.getTime();
    }

    public static Date getCurrentDateFromMillis(long ms) {
        return new Date(ms);
    }

    public static long getCurrentTimeMilliseconds() {
        return System.currentTimeMillis();
    }

    /** Now, in the server's date format. */
    public static String getCurrentTimeToFlatString() {
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date());
    }

    private static Date parseServerDate(String date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** {external storage}/{package}/{subDir}/{name}{ext}; creates the folders, not the file. */
    public static String getTemporaryFilePath(String subDir, String name, String ext) {
        String packageName = sContext != null ? sContext.getPackageName() : "com.brivivex.meotalk";
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + packageName + "/" + subDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/" + name + ext;
    }

    /** Writes a JPEG copy of srcPath at most size pixels wide to dstPath; never upscales. */
    public static void scaleBitmapFile(String srcPath, String dstPath, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int width = options.outWidth;
        int desiredWidth = Math.min(size, width);
        int inSampleSize = 1;
        while (width / 2 > desiredWidth) {
            width /= 2;
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap sampled = BitmapFactory.decodeFile(srcPath, options);
        if (sampled == null) return;

        float scale = (float) desiredWidth / sampled.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, desiredWidth, Math.max(1, Math.round(sampled.getHeight() * scale)), true);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            scaled.compress(Bitmap.CompressFormat.JPEG, GlobalConstants.kIMG_COMPRESSION, out);
        } catch (IOException e) {
            Log.e(TAG, "scaleBitmapFile: " + e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file path (MediaStore DATA column) of a gallery content Uri; when its provider gives none
     * (cloud, documents), the path of a copy of its content.
     */
    public static String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return copyToTemporaryFile(uri, activity);
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String path = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            return path != null ? path : copyToTemporaryFile(uri, activity);
        } finally {
            cursor.close();
        }
    }

    /** Copies the content of a Uri through the ContentResolver into a temporary file; its path, or null when unreadable. */
    public static String copyToTemporaryFile(Uri uri, Context context) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        String path = getTemporaryFilePath("MeoTalk/Picked", "picked_" + getCurrentTimeMilliseconds(), ext == null ? "" : "." + ext);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return path;
        } catch (Exception e) {
            Log.e(TAG, "copyToTemporaryFile: " + e);
            return null;
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** url?k1=v1&k2=v2 with UTF-8 encoded values, a null value sent as "null", as NetManager does. */
    public static String getEncodedUrlFrom(String url, Map<String, String> params) {
        StringBuilder result = new StringBuilder(url);
        String separator = "?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue() == null ? "null" : entry.getValue();
            try {
                result.append(separator).append(entry.getKey()).append("=").append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            separator = "&";
        }
        return result.toString();
    }
}
