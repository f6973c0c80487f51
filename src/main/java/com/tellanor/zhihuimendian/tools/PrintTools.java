/*
 * Sends a test page and receipts to a Bluetooth printer through BluetoothService. printms splits a
 * marked-up string on {br} into lines and picks alignment and size for each line from a marker
 * such as c|, r|, b|, 9| or q|. Each line's text goes out as GB2312 bytes from sendMessage,
 * followed by a newline. A q| line is drawn by createQRImage into a JPEG in the directory from
 * getExternalFilesDir, then sent with printBitmap. Every job starts with printReset and printLine
 * and ends with blank lines.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tellanor.zhihuimendian.bluetooth.BluetoothService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PrintTools {

    /**
     * Prints a fixed framed card at size 0; the box rows are 30 characters wide, and three blank
     * lines follow the card.
     */
    public static void printTest(BluetoothService mService) {
        mService.printReset();
        mService.printLine();
        mService.printSize(0);
        mService.write(sendMessage("******************************"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*    示例门店打印功能测试    *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("*                            *"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("******************************"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("\n"));
    }


    public static void printms(Context context, BluetoothService mService,String printString) {
        // Each {br} starts a new printed line; the braces are escaped because split takes a
        // regular expression.
        String[] arrays = printString.split("\\{br\\}");
        Log.e("JS", "打印的数据----------" + printString);
        mService.printReset();
        mService.printLine();
        for (int i = 0; i < arrays.length; i++) {
            // Markers are tested with contains, not startsWith, and in this order, so the first
            // match wins: a line such as "r|c|x" takes the centered branch.
            if (arrays[i].contains("c|")) {
                // Splitting on every | turns "c|店名" into ["c", "店名"], and only the second piece is
                // printed, so "c|a|b" prints just "a".
                String[] linearray = arrays[i].split("\\|");
                mService.printSize(1);
                mService.printCenter();
                if (linearray.length > 1){
                    mService.write(sendMessage(linearray[1]));
                    Log.e("JS", "居中打印的数据----------" + linearray[1]);
                }
            } else if (arrays[i].contains("r|")) {
                // The limit -1 keeps trailing empty strings, so "r|合计:10" splits into ["",
                // "合计:10"]; any text before the marker is dropped.
                String[] linearray = arrays[i].split("r\\|", -1);
                mService.printSize(0);
                mService.printRight();
                mService.write(sendMessage(linearray[1]));
            } else if (arrays[i].contains("b|")) {
                String[] linearray = arrays[i].split("b\\|", -1);
                mService.printSize(1);
                // printNormal follows the text, so the large mode covers this line only.
                mService.printLarge();
                mService.write(sendMessage(linearray[1]));
                mService.printNormal();
            } else if (arrays[i].equals("")) {
            } else if (arrays[i].contains("9|")) {
                String[] linearray = arrays[i].split("9\\|", -1);
                mService.printSize(0);
                mService.printLeft();
                mService.write(sendMessage(linearray[1]));
            } else if (arrays[i].contains("q|")) {
                String[] linearray = arrays[i].split("\\|");
                if (linearray.length > 1) {
                    mService.printCenter();
                    // Every q| line writes to the same file, so each QR image overwrites the one
                    // before it.
                    String file_path = getExternalFilesDir(context, "Temp") + "tmp_qr" + ".jpg";
                    // Nothing is printed for this line when createQRImage returns false.
                    if (createQRImage(linearray[1], 320, 320, file_path)) {
                        mService.printBitmap(file_path);
                    }
                    Log.e("QR print", linearray[1]);
                }
            } else {
                // Lines without a marker print left-aligned at size 0, with the text unchanged.
                mService.printSize(0);
                mService.printLeft();
                mService.write(sendMessage(arrays[i]));
                Log.e("JS", "打印的数据----------" + arrays[i]);
            }
            // Every segment gets this newline, including an empty one from two adjacent {br}.
            mService.write(sendMessage("\n"));
        }

        // Three blank lines end the job after the last segment.
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("\n"));
        mService.write(sendMessage("\n"));
    }

    /**
     * Returns null when the file is missing or decoding throws, and also when BitmapFactory cannot
     * decode the data.
     */
    private static Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {

        }
        return bitmap;
    }



    /**
     * Encodes url as a QR code of w_px by h_px and saves it as a JPEG at file_path. Returns true
     * only when compress reports success; null or empty text and any exception give false.
     */
    public static boolean createQRImage(String url, int w_px, int h_px,
                                        String file_path) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return false;
            }
            Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII text be encoded, and level H is ZXing's highest error
            // correction.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(url, BarcodeFormat.QR_CODE, w_px,
                    h_px, hst);
            int w = w_px;
            int h = h_px;
            // Pixels are stored row by row at index y * w + x; at 320 by 320 the array holds
            // 102,400 ints.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (bm.get(x, y)) {
                        pixels[y * w + x] = Color.BLACK;
                    } else
                        pixels[y * w + x] = Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            boolean status = false;
            if (bitmap != null) {
                // try-with-resources closes the stream even if compress throws, and the exception
                // then reaches the outer catch.
                try (FileOutputStream fos = new FileOutputStream(file_path)) {
                    status = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 优先取外部记忆卡中的文件夹，没有，就获取应用内部的文件夹
     */
    public static File getExternalFilesDir(Context context, String name) {
        // Context.getExternalFilesDir returns null when shared storage is unavailable; the
        // fallback is the internal files root and does not use name.
        File dir = context.getExternalFilesDir(name);
        if (dir != null) {
            return dir;
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Encodes in GB2312 so that Chinese text reaches the printer in that charset, falling back to
     * the platform default charset if GB2312 is unsupported. An empty string gives null.
     */
    private static byte[] sendMessage(String message) {
        byte[] send = null;
        if (message.length() > 0) {
            try {
                send = message.getBytes("GB2312");
            } catch (UnsupportedEncodingException exception) {
                send = message.getBytes();
            }
        }
        return send;
    }



}
