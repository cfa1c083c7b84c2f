package com.cyrotor.secretary.ui.essay;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The share intent for exported review images, read through the app's file provider. */
final class EssayShareIntentFactory {
    private EssayShareIntentFactory() {
    }

    /** One image is sent alone, several together; receivers get read access to each. */
    static Intent create(Context context, List<File> files) {
        if (files == null || files.isEmpty()) throw new IllegalArgumentException("no images to share");
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("image/jpeg");
        // The clip data carries the grant to every uri, not just the first.
        ClipData clip = ClipData.newRawUri("", uris.get(0));
        for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
