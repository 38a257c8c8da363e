/*
 * Static helpers for screen measurement, bitmap shaping, service control and a donation dialog.
 * Navigation bar height comes from a fixed value for a few models, otherwise from the gap between
 * the display's real and usable metrics. toCircle masks a bitmap to a circle. startMainService
 * records a running flag in SettingsStore before it starts MainService. isServiceRunning and
 * getRealScreenSize query system services directly.
 */
package com.welvirel.tl.ss.music.edge.display;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.welvirel.tl.ss.music.edge.billing.ProVersionManager;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.ssms.slc.oneui3.R;

public class DisplayUtils {
    private static boolean cachedFlag = false;


    public static int getNavigationBarHeight(Activity activity) {

        String mModel = Build.MODEL;
        String mManuf = Build.MANUFACTURER;
        // The listed Samsung models get a fixed 50dp whatever their current metrics. MODEL is
        // matched by substring, so suffixed variants such as G973F also match.
        if (mManuf.equalsIgnoreCase("samsung")) {
            if (mModel.contains("G970") || mModel.contains("G973") || mModel.contains("G975"))
                return DisplayUtils.dpToPx(activity, 50);
        }

        int navBarHeight = 0;
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // getRealMetrics includes system decoration areas and getMetrics does not. For example, a
        // real height of 2280 and a usable height of 2148 gives 132 px. Height is tried before
        // width, which catches a bar placed at the side; the result is 0 when neither dimension
        // differs.
        if (realHeight - displayHeight > 0) {
            navBarHeight = realHeight - displayHeight;
        } else if (realWidth - displayWidth > 0) {
            navBarHeight = realWidth - displayWidth;
        }

        return navBarHeight;
    }




    /**
     * With a null context the value is used as pixels unchanged, so 16dp becomes 16.
     */
    public static int dpToPx(Context context, float valueInDp) {
        if (context == null) {
            return (int) valueInDp;
        }
        // The result is truncated, not rounded: 10dp at density 2.625 gives 26.25, which becomes
        // 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
    }

    /**
     * Maps a stored color name to a bar theme style. Null and unknown names fall back to BarLight,
     * the same as "LIGHT", because equals is called on the literal.
     */
    public static int getBarStyleRes(String colorName) {
        if ("DARK".equals(colorName)) {
            return R.style.BarDark;
        } else if ("LIGHT".equals(colorName)) {
            return R.style.BarLight;
        } else if ("DEEP_PURPLE".equals(colorName)) {
            return R.style.BarDeepPurple;
        } else if ("INDIGO".equals(colorName)) {
            return R.style.BarIndigo;
        } else if ("GREEN".equals(colorName)) {
            return R.style.BarGreen;
        } else if ("GREY".equals(colorName)) {
            return R.style.BarGrey;
        } else if ("RED".equals(colorName)) {
            return R.style.BarRed;
        } else if ("PINK".equals(colorName)) {
            return R.style.BarPink;
        } else if ("PURPLE".equals(colorName)) {
            return R.style.BarPurple;
        } else if ("BLUE".equals(colorName)) {
            return R.style.BarBlue;
        } else if ("LIGHT_BLUE".equals(colorName)) {
            return R.style.BarLightBlue;
        } else if ("CYAN".equals(colorName)) {
            return R.style.BarCyan;
        } else if ("TEAL".equals(colorName)) {
            return R.style.BarTeal;
        } else if ("LIGHT_GREEN".equals(colorName)) {
            return R.style.BarLightGreen;
        } else if ("LIME".equals(colorName)) {
            return R.style.BarLime;
        } else if ("YELLOW".equals(colorName)) {
            return R.style.BarYellow;
        } else if ("AMBER".equals(colorName)) {
            return R.style.BarAmber;
        } else if ("ORANGE".equals(colorName)) {
            return R.style.BarOrange;
        } else if ("DEEP_ORANGE".equals(colorName)) {
            return R.style.BarDeepOrange;
        } else if ("BLUE_GREY".equals(colorName)) {
            return R.style.BarBlueGrey;
        } else if ("BROWN".equals(colorName)) {
            return R.style.BarBrown;
        } else {
            return R.style.BarLight;
        }
    }

    /**
     * The target size is the source width, so a non-square bitmap is stretched to width by width.
     * A null source throws NullPointerException inside, is caught, and the null source is
     * returned.
     */
    public static Bitmap toCircle(Bitmap source)
    {
        try
        {
            return cropToCircle(source, source.getWidth());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return source;
    }

    private static Bitmap cropToCircle(Bitmap bitmap, int size)
    {
        // Scales without filtering, so a 200×100 bitmap becomes 200×200 before masking.
        if (bitmap.getWidth() != size || bitmap.getHeight() != size)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the canvas to fully transparent so that pixels outside the circle keep alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        // For a 200 px bitmap the centre is (100,100) and the radius 100.1, just past half the
        // width.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps bitmap pixels only where the opaque circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap decodeBitmap(byte[] bitmap)
    {
        try
        {
            // A null array throws NullPointerException, which is caught here so the method returns
            // null. Bytes that cannot be decoded make decodeByteArray itself return null.
            return  BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static void startMainService(Context context){
        //Service initialize
        Intent _iService = new Intent(context, MainService.class);
        // The flag is written before startService, so it reads "true" even if starting the service
        // then fails.
        SettingsStore.putString(context,"SERVICE_ON","true");
        context.startService(_iService);
    }


    /**
     * Inflates activity_donate into the dialog. Ok calls pvManager.donate with a fixed product id
     * and dismisses the dialog even when donate throws. Any failure while building the dialog is
     * printed and no dialog appears.
     */
    public static void showDonateDialog(final ProVersionManager pvManager, Context context)
    {

        try
        {
            View _view= View.inflate(context, R.layout.activity_donate,null);
            android.support.v7.app.AlertDialog.Builder _alertDailog = new android.support.v7.app.AlertDialog.Builder(context);
            _alertDailog.setView(_view);
            _alertDailog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface p1, int p2)
                {
                    p1.dismiss();
                }
            });
            _alertDailog.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface p1, int p2)
                {
                    try
                    {
                        pvManager.donate("welvirel_prover");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    p1.dismiss();

                }


            });
            _alertDailog.create();
            _alertDailog.show();


        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // check is this service alive
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service. Asking for
        // Integer.MAX_VALUE entries keeps the list from being cut short.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    static public Point getRealScreenSize(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();

        Point point = new Point();
        // getRealSize includes the status and navigation bar areas, unlike getSize.
        mDisplay.getRealSize(point);

        return point;
    }





}
