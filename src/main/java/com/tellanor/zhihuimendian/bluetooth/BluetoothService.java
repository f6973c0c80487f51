/*
 * Keeps a single SPP socket to a printer and writes raw command bytes to it. connect() opens the
 * socket on a worker thread and reports progress through setState, which posts each state to the
 * Handler most recently given to getInstance. All print helpers go through write(), which drops
 * data while no stream is open, so callers should wait for state 3 before printing.
 */
package com.tellanor.zhihuimendian.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.tellanor.zhihuimendian.tools.Consts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// 蓝牙打印机连接(SPP)和ESC/POS指令; 状态: 0 无, 1 连接失败, 2 连接中, 3 已连接
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothService mService;
    private static BluetoothService instance;
    private Handler mHandler;
    private int mState = 0;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    public static synchronized BluetoothService getInstance(Handler handler) {
        if (instance == null) {
            instance = new BluetoothService();
        }
        // Each call replaces the stored Handler, so only the latest caller receives state
        // messages.
        instance.mHandler = handler;
        return instance;
    }

    private synchronized void setState(int state) {
        mState = state;
        if (mHandler != null) {
            // Messages use what 1 and carry the state in arg1.
            mHandler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void connect(final BluetoothDevice device) {
        // Any previous socket is closed first, so at most one connection is open at a time.
        closeSocket();
        setState(2);
        // socket.connect() blocks, so it runs off the caller's thread. The socket and its stream
        // are stored together under this object's lock, so write() never sees one without the
        // other.
        new Thread(() -> {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                synchronized (BluetoothService.this) {
                    mSocket = socket;
                    mOut = socket.getOutputStream();
                }
                // The address of the last connected printer is stored in the shared Consts.MAC
                // before state 3 is reported.
                Consts.MAC = device.getAddress();
                setState(3);
            } catch (IOException e) {
                e.printStackTrace();
                setState(1);
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        // Does nothing when not connected or when given null; a failed write is only logged and
        // leaves the state unchanged.
        if (mOut == null || data == null) {
            return;
        }
        try {
            mOut.write(data);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        closeSocket();
        setState(0);
    }

    /**
     * Called only from synchronized methods, so it relies on the caller already holding the lock.
     */
    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOut = null;
    }

    /**
     * Each helper sends its fixed bytes through write(), so all of them do nothing while no stream
     * is open.
     */
    public void printReset() {
        write(new byte[]{0x1B, 0x40});
    }

    public void printLine() {
        write(new byte[]{0x1B, 0x32});
    }

    public void printSize(int size) {
        write(new byte[]{0x1D, 0x21, (byte) size});
    }

    public void printLarge() {
        write(new byte[]{0x1D, 0x21, 0x11});
    }

    public void printNormal() {
        write(new byte[]{0x1D, 0x21, 0x00});
    }

    public void printLeft() {
        write(new byte[]{0x1B, 0x61, 0x00});
    }

    public void printCenter() {
        write(new byte[]{0x1B, 0x61, 0x01});
    }

    public void printRight() {
        write(new byte[]{0x1B, 0x61, 0x02});
    }

    // GS v 0 光栅位图: 每像素1位, 深色为黑
    public void printBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is packed into whole bytes, rounding up: a width of 384 gives 48 bytes, and a
        // width of 10 gives 2 bytes with the last 6 bits left blank.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // Header bytes 4 to 7 hold the row byte count and then the height, each with the low byte
        // first; for example, a height of 300 becomes 0x2C then 0x01.
        data[4] = (byte) (rowBytes & 0xFF);
        data[5] = (byte) ((rowBytes >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Weighted luma on a 0 to 255 scale: pure red gives 76, so it prints, while white
                // gives 255 and stays blank. A fully transparent pixel reads as 0, so it also
                // prints.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (gray < 128) {
                    // The leftmost pixel of each group of eight is the high bit; for example, x =
                    // 10 sets mask 0x20 in byte 1 of its row.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        write(data);
    }
}
