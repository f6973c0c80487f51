/*
 * Builds intents to pick a gallery image or take a photo, and finds the file path of the image a
 * result points to. The camera intent carries its own target path in an extra, so retrievePath
 * returns that path when it is given the same intent. Any other result is resolved from its data
 * URI through ContentUtil.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.tellanor.zhihuimendian.app.App;

import java.io.File;

public class ImageUtil {
    private static final String EXTRA_PATH = "imagePath";

    public static Intent choosePicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static Intent takeBigPicture() {
        // A millisecond time stamp gives each photo file a distinct name.
        File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(App.getInstance(), "com.tellanor.zhihuimendian", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // retrievePath reads this back from the source intent, so the camera result doesn't have
        // to carry the path.
        intent.putExtra(EXTRA_PATH, file.getPath());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static String retrievePath(Context context, Intent source, Intent data) {
        if (source != null && source.hasExtra(EXTRA_PATH)) {
            return source.getStringExtra(EXTRA_PATH);
        }
        return ContentUtil.getPath(context, data.getData());
    }
}
