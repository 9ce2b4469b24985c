/*
 * One test walks from the entry screen through the agreement dialog to the main menu, handing each
 * started intent to the next Robolectric activity by hand. snap renders any view, including a
 * dialog's window, into a PNG file.
 */
package com.caltetro.myheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, in Robolectric: the launcher intent, the permissions
 * granted, storage mounted, the agreement accepted; it runs until the main menu shows and saves a
 * picture of each screen it reaches under target/screens/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage and granted permissions skip the permission request, so the agreement
        // dialog appears as soon as the entry screen is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(ScreenSupport.PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity entry = Robolectric.buildActivity(ECGClientActivity.class, launch).setup().get();
        snap(entry.getWindow().getDecorView(), "1-entry");
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        snap(agreement.getWindow().getDecorView(), "2-agreement");
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to 10000 ms for the intent the agreement leads to and builds the main menu from
        // it, since Robolectric only records started activities.
        Intent next = ScreenSupport.awaitStarted(10000);
        Activity main = Robolectric.buildActivity(MainTableActivity.class, next).setup().get();
        snap(main.getWindow().getDecorView(), "3-main-menu");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is still the agreement unless the main menu opened a new one, so
        // update notes are captured only when shown.
        if (notes != agreement) {
            snap(notes.getWindow().getDecorView(), "4-update-notes");
            notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    static void snap(View view, String name) throws Exception {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // A dialog's decor view may not be laid out yet; it is then measured with at most the
        // screen size, 720x1280 pixels for 360x640 dp at xhdpi, and laid out at its measured size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing onto a Canvas backed by the bitmap renders the whole view tree into it.
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which does no harm here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
