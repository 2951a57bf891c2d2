/*
 * Shows the pictures in the motion-detector folder under the public DCIM directory in a scrolling
 * gallery. The folder is listed and each name is turned into a file URI, in the reverse of the
 * order that directory.list() returns. Each URI is wrapped in FileImage and then b.a, and the
 * results are passed to the ScrollGalleryView through a chain of a(...) calls. If there are no
 * files, only a toast is shown.
 */
package com.raldetia;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.Logger;
import com.raldetia.scrollgalleryview.ScrollGalleryView;
import com.raldetia.scrollgalleryview.b;
import com.raldetia.scrollgalleryview.a.a_2;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ActivityRaldetia extends FragmentActivity {

    private ScrollGalleryView galleryView;

    /**
     * Static, so one list is shared by every instance of the activity and outlives any single
     * onCreate.
     */
    private static final ArrayList<String> imagePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_raldetia);

        String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                            File.separator +
                            "motion-detector";

        Logger.info("ActivityRaldetia", "folderPath: " + folderPath);
        File directory = new File(folderPath);
        // list() returns null when the path is not a readable directory; the check below treats
        // that the same as an empty folder.
        String[] all_files = directory.list();
        Logger.info("ActivityRaldetia", "all_files: " + all_files);
        if (all_files == null || all_files.length <= 0) {
            Toast.makeText(getBaseContext(), R.string.no_pictures_available, Toast.LENGTH_SHORT).show();
        } else {
            Logger.info("ActivityRaldetia", "all_files.length: " + all_files.length);
            List<String> strings = new ArrayList<>();
            for (String this_file : all_files) {
                Logger.info("ActivityRaldetia", "all_file: " + this_file);
                strings.add(folderPath + File.separator + this_file);
            }

            // the list is static, so drop entries from an earlier onCreate
            imagePaths.clear();
            // Walks the names from last to first, so the gallery order is the reverse of the
            // listing.
            for (int i = all_files.length - 1; i >= 0; --i) {
                URI uri = new File(strings.get(i)).toURI();
                imagePaths.add(uri.toString());
            }

            List<b> galleryItems = new ArrayList<>(imagePaths.size());
            for (String path : imagePaths) {
                galleryItems.add(b.a(new FileImage(path)));
            }

            // ========= Initializing gallery view
            galleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery_view);
            galleryView
                    .a(100)
                    .a(true)
                    .a(getSupportFragmentManager())
                    .a(galleryItems)
                    .a(b.a(new a_2(R.drawable.ic_launcher)));
        }
    }
}
