/*
 * Shows a swipeable gallery of nail art images, opened either from favorites ("fav") or from the
 * design list ("des"). onCreate reads the image lists, start position and network mode from the
 * launching intent. MyPagesAdapter maps each pager position to a list index offset by that start
 * position, then loads the image with Picasso into a zoomable view. In "des" mode a page button
 * saves the current image into DCIM/NailArt, either decoding a bundled drawable at once or
 * downloading a URL on a background thread. A banner ad loads once, and an interstitial is
 * reloaded as the user pages.
 */
package com.dallevia.nailart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class imgview extends AppCompatActivity {
    ViewPager vp;
    LayoutInflater inflater;
    /**
     * pos is the start position from the intent; count splits the "full" list, with entries below
     * it being URLs and entries at or past it being drawable names.
     */
    int pos,count;
    /**
     * In "fav" mode net is never read from the intent, so it stays 0 and getCount sizes the pager
     * from img. In "des" mode size is only assigned in getCount, so a net other than 0 or 1 leaves
     * it 0.
     */
    int psn,net,size;
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    PhotoViewAttacher photo;
    /**
     * local holds drawable resource names, full holds URLs or drawable names split by count, and
     * img holds file paths for favorites.
     */
    ArrayList<String> full,local,img;
    String actName;
    private InterstitialAd interstitialAd;
    private AdView adView;
    ProgressDialog progressDialog;
    Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgview);
        Intent intent=getIntent();
        actName=intent.getStringExtra("Act");
        // The "Act" extra must be present, as must "position" (and "count" outside fav mode),
        // since the Integer casts unbox and would throw on a missing value.
        if(actName.equals("fav"))
        {
            size=intent.getIntExtra("Size",0);
            pos=(Integer)intent.getExtras().get("position");
            img=intent.getStringArrayListExtra("image");
        }
        else
        {
            pos=(Integer) intent.getExtras().get("position");
            local=intent.getStringArrayListExtra("local");
            full=intent.getStringArrayListExtra("full");
            net=intent.getIntExtra("NetWork",3);
            count=(Integer) intent.getExtras().get("count");
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_layout);
        TextView t = findViewById(R.id.action_bar_title);
        t.setText("Nail Art");
        // psn keeps the start index for the wrap-around math in instantiateItem and in the save
        // button.
        psn=pos;
        vp=findViewById(R.id.pager);
        // The adapter inflates pages with the activity's own getLayoutInflater, so it does not
        // depend on the inflater field assigned on the next line.
        vp.setAdapter(new MyPagesAdapter(this));
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each ad() call destroys and replaces this instance, and onDestroy releases the current
        // one.
        interstitialAd=new InterstitialAd(imgview.this,"INTERSTITIAL_PLACEMENT_ID");
        LoadFBBannerAds();
    }

    /**
     * Adds a new 50-high banner to banner_container and starts loading it; only onCreate calls
     * this.
     */
    void LoadFBBannerAds() {
        adView = new AdView(this, "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named sourceName into DCIM/NailArt and has the media
     * scanner index it. For example, a drawable named x is saved as x.jpg.
     */
    private void SaveImage(Bitmap finalBitmap, String sourceName) {
        File storage = new File(Environment.getExternalStoragePublicDirectory(Environment. DIRECTORY_DCIM),"NailArt");
        if(!storage.exists()){
            storage.mkdir();
        }
        // myDir is the same path as storage; mkdirs also creates missing parent folders, which the
        // mkdir call above does not.
        File myDir = new File(storage+"");
        myDir.mkdirs();
        Log.i("value",""+sourceName);
        File file = new File(myDir, sourceName);

        // The file name is the duplicate check, so saving the same image twice only shows a toast.
        if (file.exists())
            Toast.makeText(getApplicationContext(),"Already Added!", Toast.LENGTH_LONG).show();
        else {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    // Closing in finally releases the stream even when compress or flush throws;
                    // the exception then reaches the outer catch.
                    out.close();
                }
                scanMedia(file+"");
                Toast.makeText(getApplicationContext(),"Added Successfully!",Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // A file left half written would count as already added.
                file.delete();
                Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasting the scan request lets gallery apps list the new file.
     */
    private void scanMedia(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Drops the previous interstitial and starts loading a new one. Only onAdLoaded acts: it shows
     * a cancelable dialog for 2000 ms and then the ad. Load errors are ignored, so in that case
     * neither a dialog nor an ad appears.
     */
    void ad()
    {
        interstitialAd.destroy();
        interstitialAd=new InterstitialAd(imgview.this,"INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                progressDialog = new ProgressDialog(imgview.this);
                progressDialog.setTitle("Processing...");
                progressDialog.setMessage("Ads Showing...");
                progressDialog.setCancelable(true);
                progressDialog.show();
                // Posted on the activity's handler so onDestroy can remove it before it fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        interstitialAd.show();
                    }
                },2000);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }


        });
        interstitialAd.loadAd();
    }

    /**
     * Builds one view per page and removes it in destroyItem; isViewFromObject works because
     * instantiateItem returns that view as the page key.
     */
    class MyPagesAdapter extends PagerAdapter{
        Context context;

        public MyPagesAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            if(net==0)
            {
                if(actName.equals("fav"))
                    size=img.size();
                else
                    size=local.size();
            }
            if(net==1)
                size=full.size();
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated without a parent and then added to the container by hand further down.
            View view = ((Activity) context).getLayoutInflater()
                    .inflate(R.layout.view_pager_layout, null);

            final Button btn=view.findViewById(R.id.fav);
            if(actName.equals("fav"))
                btn.setVisibility(View.GONE);
            else
                btn.setText("Add Favorite");
            // Pages start at the selected image and wrap around past the end
            int pos_temp;
            // With size 10 and psn 7, positions 0 to 2 map to 7 to 9, and position 3 maps to
            // 7+3-10 = 0.
            if(psn+position<size)
                pos_temp = psn+position;
            else
                pos_temp = psn+position-size;

            // Show an interstitial on every 20th page
            int currentItem=vp.getCurrentItem();
            // This tests the pager's current item, not the position being built, so ad() runs
            // whenever a page is built while the current item is 20, 40 and so on.
            if(currentItem%20==0&currentItem!=0){

                ad();
            }

            container.addView(view, 0);
            final ImageView imageView = view.findViewById(R.id.imageView2);
            int margin=context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            imageView.setPadding(margin, margin, margin, margin);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The second call wins, so MATRIX is the scale type in effect when Picasso sets the
            // image.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // The attacher is created only after a successful load, so zoom acts on the
                    // loaded image; the photo field holds only the most recently loaded page's
                    // attacher.
                    photo = new PhotoViewAttacher(imageView);
                    photo.update();
                }

                @Override
                public void onError() {

                }
            };
            // In "des" mode without network, each local entry is a drawable name resolved through
            // getIdentifier.
            if(net==0&actName.equals("des"))
            {
                Picasso.with(context).load(context.getResources().getIdentifier(local.get(pos_temp), "drawable", context.getPackageName())).placeholder(R.drawable.lode1).into(imageView,callback);
            }
            else {
                // Entries at or past "count" are bundled drawables, earlier ones are URLs
                boolean png=false;
                // With count 30, index 29 loads full.get(29) as a URL, and index 30 loads it as a
                // drawable.
                if(pos_temp<count)
                    png=false;
                else
                    png=true;
                if(actName.equals("des")&png) {
                    Picasso.with(context).load(context.getResources().getIdentifier(full.get(pos_temp), "drawable", context.getPackageName())).placeholder(R.drawable.lode1).into(imageView, callback);
                }
                else if(actName.equals("fav")){
                    // Favorites are loaded from disk by file path.
                    Picasso.with(context).load(new File(img.get(pos_temp))).placeholder(R.drawable.lode1).into(imageView,callback);
                }
                else
                    Picasso.with(context).load(full.get(pos_temp)).placeholder(R.drawable.lode1).into(imageView,callback);
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only "des" mode saves; in "fav" mode the button is hidden.
                    if(actName.equals("des")) {
                        // When a permission is missing it is requested and this tap does nothing,
                        // so the user must tap again after granting it.
                        if (!checkAndRequestPermissions())
                            return;
                        Bitmap b;
                        int psns,posn;
                        // This uses the same wrap-around as the page index: with size 10, psn 7
                        // and current item 4, posn is 7+4-10 = 1.
                        psns=vp.getCurrentItem();
                        if (psn + psns < size)
                            posn = psn + psns;
                        else
                            posn = psns + psn - size;
                        if (net == 0) {
                            b = BitmapFactory.decodeResource(getResources(), getApplicationContext().getResources().getIdentifier(local.get(posn), "drawable", getApplicationContext().getPackageName()));
                            SaveImage(b, local.get(posn) + ".jpg");
                        } else {
                            // At or past count the entry is a drawable name, so it is decoded
                            // locally and saved as name.jpg.
                            if (posn >= count) {
                                b = BitmapFactory.decodeResource(getResources(), getApplicationContext().getResources().getIdentifier(full.get(posn), "drawable", getApplicationContext().getPackageName()));
                                SaveImage(b, full.get(posn) + ".jpg");
                            } else {
                                // The download runs on its own thread, and the save back on the
                                // main one.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap b = null;
                                        String[] separated = null;
                                        try {
                                            // A blocking network read, which is why it runs off
                                            // the main thread; an IOException leaves b null.
                                            b = BitmapFactory.decodeStream(new URL(full.get(posn).toString()).openConnection().getInputStream());
                                            separated = full.get(posn).split("/");
                                            for (int i = 0; i < separated.length; i++) {
                                                System.out.println(separated[i]);
                                                Log.i("value", "" + separated[i]);
                                            }
                                        } catch (IOException e) {
                                            System.out.println(e);
                                        }
                                        // Copied into final locals so the anonymous Runnable below
                                        // can capture them.
                                        final Bitmap bitmap = b;
                                        final String[] parts = separated;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the download throws, separated stays null,
                                                // nothing is saved, and a toast tells so.
                                                if (parts != null)
                                                    SaveImage(bitmap, parts[5]);
                                                else
                                                    Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }
                }
            });


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page view built in instantiateItem once the pager drops that position.
            container.removeView((View) object);

        }



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts another activity, and the method then always returns super's result.
        switch (item.getItemId()) {

            case R.id.Privacy_Policy:
                Intent i = new Intent(imgview.this, privacy.class);
                startActivity(i);
                break;
            case R.id.Share_app:
                // Shares a plain-text message holding the app's store address, built from its
                // package name, through a chooser.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "*Use below app for awesome Nail Art collection :*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "*Use below app for awesome Nail Art collection :* \n\n https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share With.."));
                break;

            case R.id.Rate_app:
                // Opens the app's own store page, found by package name.
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(rateIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when both storage permissions are already granted. Otherwise it requests
     * just the missing ones under request code 1 and returns false.
     */
    private boolean checkAndRequestPermissions() {
        int permissionWriteStorage = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        int permissionReadStorage = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if(interstitialAd!=null)
            interstitialAd.destroy();
        // The delayed show must not run once the window is gone.
        handler.removeCallbacksAndMessages(null);
        // The dialog can still be showing if an ad loaded less than 2000 ms ago, so it is
        // dismissed here to keep its window from outliving the activity.
        if(progressDialog!=null)
            progressDialog.dismiss();
        super.onDestroy();
    }
}
