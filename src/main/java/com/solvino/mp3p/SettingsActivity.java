/*
 * Settings screen for the player. It binds a headset checkbox, a screen checkbox and a disc
 * rotation speed to the default SharedPreferences. It lets the user replace the disc image through
 * an album pick or a camera shot, each followed by a square crop. It also offers one-off donation
 * items through the Play Billing library. Billing is asynchronous: onCreate connects and loads
 * item details into skuDetailsList for the donate dialog, and both restored and new purchases go
 * through handlePurchase, which records, consumes, saves and redraws them.
 */
package com.solvino.mp3p;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * camera capture from the album pick.
     */
    private static final int PICK_FROM_CAMERA = 5000;
    private static final int PICK_FROM_ALBUM = 5001;
    private static final int CROP_FROM_CAMERA = 5002;
    private static String sku_upgrade = "upgrade_pro";
    private BillingClient billingClient;
    private List<SkuDetails> skuDetailsList;
    private Uri mImageCaptureUri;
    /**
     * Index into R.array.select_speed (0, 1 or 2) that the speed dialog preselects; setCDSpeedText
     * and the dialog keep it matched to rotateSpeed.
     */
    private int selectSpeedItemNo = 1;
    /**
     * Disc rotation value, which the speed dialog sets to 4500, 6000 or 8000; it is loaded from
     * and saved to the ROTATE_SPEED preference as a decimal string.
     */
    int rotateSpeed = 6000;
    /**
     * Purchased items stored as "sku,token" strings; because this is a set, a purchase reported
     * twice with the same token is kept once. toString is overridden to give the form saved under
     * MY_INAPP_ITEMS and read back in onCreate.
     */
    HashSet<String> purchasedItems = new HashSet<String>() {
        // Each entry is followed by one space, so two entries give "price2000,a price5000,b " in
        // the set's iteration order; splitting on spaces in onCreate recovers them.
        public String toString() {
            Iterator i = iterator();
            String retStr = "";
            while (i.hasNext()) {
                String s = (String) i.next();
                retStr += s + " ";
            }
            return retStr;
        }
    };

    /*
        Purchase
 */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the billing connection that onCreate opened with startConnection.
        billingClient.endConnection();
    }

    /**
     * Starts the purchase screen for one item from skuDetailsList. The outcome does not come back
     * here; it arrives in the PurchasesUpdatedListener set up in onCreate, which passes each
     * purchase to handlePurchase. A null item does nothing.
     */
    public void buy(SkuDetails skuDetails) {
        if (skuDetails == null)
            return;

        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        int responseCode = billingClient.launchBillingFlow(this, flowParams).getResponseCode();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);


        View rlAppInfo = findViewById(R.id.llappInfo);
        rlAppInfo.setOnClickListener(this);

        TextView tvVersion = findViewById(R.id.app_ver);
        try {
            // Shows the installed versionName; if the package lookup fails, the label keeps its
            // layout text.
            tvVersion.setText(getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        final CheckBox cbStopHeadsetOff = findViewById(R.id.cbStopHeadsetOff);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The headset setting defaults to on when it was never saved, and each toggle is written
        // at once with commit.
        cbStopHeadsetOff.setChecked(pref.getBoolean("STOP_HEADSET_PLUG_OFF", true));
        cbStopHeadsetOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("STOP_HEADSET_PLUG_OFF", isChecked).commit();
            }
        });

        final CheckBox cbScreenOn = findViewById(R.id.cbScreenOn);
        // Defaults to off when the key is absent and is saved on every toggle.
        cbScreenOn.setChecked(pref.getBoolean("SCREEN_ALWAYS_ON", false));
        cbScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean("SCREEN_ALWAYS_ON", isChecked).commit();
            }
        });

        findViewById(R.id.llCDSpeed).setOnClickListener(this);

        String speed = pref.getString("ROTATE_SPEED", "6000");
        // The preference holds the speed as text, so "8000" becomes 8000 here before
        // setCDSpeedText picks the matching label.
        rotateSpeed = Integer.parseInt(speed);
        setCDSpeedText();

        findViewById(R.id.llCDImage).setOnClickListener(this);
        ivCdImage = findViewById(R.id.ivCdImage);
        // Shows the current disc image from Mp3MainActivity's shared loader, which the reset
        // option calls again after deleting the saved file.
        ivCdImage.setImageBitmap(Mp3MainActivity.getDefaultAlbumImage(this));

        findViewById(R.id.llUpgrade).setOnClickListener(this);

        // Stays empty until the SKU details query returns; until then the donate row does nothing,
        // because onClick shows its dialog only when this list has entries.
        skuDetailsList = new ArrayList<>();

        final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Only an OK result that carries a purchase list is handled; cancels and errors
                // are ignored here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        // enablePendingPurchases must be called before build with this billing library; the
        // listener receives every purchase made through buy.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build();

        // Setup finishes asynchronously, so the detail and purchase queries run inside this
        // callback rather than straight after the call.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    List<String> skuList = new ArrayList<>();
                    // These five product IDs are the only ones offered; UpdateIconDisplay matches
                    // the same strings to choose each icon.
                    skuList.add("price1000");
                    skuList.add("price2000");
                    skuList.add("price3000");
                    skuList.add("price5000");
                    skuList.add("price10000");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);


                    // Details are appended in the order returned, and the donate dialog lists them
                    // in that order, so a dialog row index is also an index into skuDetailsList.
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {

                                    if (skuDetails != null && skuDetails.size() > 0) {

                                        skuDetailsList.addAll(skuDetails);
                                        for (SkuDetails skuDetail : skuDetails) {
                                            DLog.e("sku Title = " + skuDetail.getTitle());
                                            DLog.e("sku getPrice = " + skuDetail.getPrice());
                                            DLog.e("sku getDescription = " + skuDetail.getDescription());
                                        }
                                    }

                                }
                            });


                    // Returns purchases the store still counts as owned, such as ones never
                    // consumed; each goes to handlePurchase, which consumes it and adds it to the
                    // saved list.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                    if (purchases != null && purchases.size() > 0) {

                                        TextView tvPurchased = findViewById(R.id.purchased);
                                        for (int i = 0; i < purchases.size(); i++) {
                                            handlePurchase(purchases.get(i));
                                        }


                                    } else {
                                        DLog.d("Purchase item Not Exist");
                                    }

                                }
                            }
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Restore My PurchaseData from preference
        String previousPurchase = pref.getString("MY_INAPP_ITEMS", "");
        // Rebuilds the set from the space-joined string. When nothing was saved, split yields one
        // empty piece, which the check below skips.
        String[] arrPuratase = previousPurchase.split(" ");
        for (String s : arrPuratase) {
            if (s == null || s.length() <= 0) {
            } else {
                purchasedItems.add(s);
            }
        }

        // Draws the restored entries now; purchases found later by the billing callbacks are drawn
        // when handlePurchase's consume succeeds.
        UpdateIconDisplay();
    }

    /**
     * Row of icons for purchasedItems, looked up again and cleared on every UpdateIconDisplay
     * call.
     */
    ViewGroup wordsContainer;

    /**
     * Rebuilds the icon row from scratch, adding one buy_item view per entry. The SKU is the text
     * before the first comma ("price5000,tok" gives price5000), and it picks the drawable. Each
     * entry needs a comma, as the entries written by handlePurchase have. This must run on the UI
     * thread, which is why handlePurchase posts it with runOnUiThread.
     */
    void UpdateIconDisplay() {
        wordsContainer = findViewById(R.id.wordContainer);
        wordsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (String s : purchasedItems) {
            int modePos = s.indexOf(",");
            String sMode = s.substring(0, modePos);

            View usedWord;
            usedWord = inflater.inflate(R.layout.buy_item, null);
            ImageView ivItem = usedWord.findViewById(R.id.item);

            switch (sMode) {
                case "price1000":
                    break;
                case "price2000":
                    ivItem.setImageResource(R.drawable.price2000);
                    break;
                case "price3000":
                    ivItem.setImageResource(R.drawable.price3000);
                    break;
                case "price5000":
                    ivItem.setImageResource(R.drawable.price5000);
                    break;
                case "price10000":
                    ivItem.setImageResource(R.drawable.price10000);
                    break;
            }

            wordsContainer.addView(usedWord);
        }

    }

    /**
     * Records one purchase and consumes it so the same item can be bought again. The entry joins
     * the first SKU and the token, e.g. "price3000,abc". It enters the in-memory set at once, but
     * the set is written to MY_INAPP_ITEMS and the icons redrawn only after the consume comes back
     * OK. Called from both the purchase listener and the startup purchase query.
     */
    void handlePurchase(Purchase purchase) {
        DLog.d("InAppP : handlePurchase : " + purchase.getSkus() + purchase.getPurchaseToken());

        // Consume The item
        purchasedItems.add(purchase.getSkus().get(0) + "," + purchase.getPurchaseToken());

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The whole set is saved, so any entry added earlier whose consume did not succeed
                // is written too. View and toast work is posted with runOnUiThread so it runs on
                // the main thread whatever thread delivers this callback.
                DLog.d("InAppP onConsumeResponse Code=" + billingResult.getResponseCode() + ", token=" + purchaseToken);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    DLog.d("InAppP onConsumeResponse OK");
                    // Need to update PurhaseData on preference
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("MY_INAPP_ITEMS", purchasedItems.toString());
                    editor.commit();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateIconDisplay();
                            Toast.makeText(SettingsActivity.this, "Thank you.", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Any non-OK consume code shows the wait message; the entry stays in memory
                    // and reaches preferences only through a later successful save.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SettingsActivity.this, "A purchase is in progress. Please wait a moment", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };

        DLog.d("InAppP consumeAsync");
        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public void onClick(View v) {
        // Single handler for the four clickable rows registered in onCreate, told apart by view
        // ID.
        switch (v.getId()) {
            case R.id.llappInfo:
                // Opens the store listing for this package through an ACTION_VIEW URL built from
                // getPackageName.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                break;
            case R.id.llCDSpeed:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog preselects selectSpeedItemNo; choosing a row saves it at once and
                // closes the dialog, with no confirm button.
                builder.setTitle(R.string.rotate_speed)
                        .setSingleChoiceItems(R.array.select_speed, selectSpeedItemNo
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Row index maps to speed as 0 → 4500, 1 → 6000, 2 → 8000,
                                        // matching the thresholds in setCDSpeedText.
                                        switch (which) {
                                            case 0:
                                                selectSpeedItemNo = 0;
                                                rotateSpeed = 4500;
                                                break;

                                            case 1:
                                                selectSpeedItemNo = 1;
                                                rotateSpeed = 6000;
                                                break;

                                            case 2:
                                                selectSpeedItemNo = 2;
                                                rotateSpeed = 8000;
                                                break;
                                        }
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        // Saved as text, e.g. 4500 becomes "4500", because
                                        // onCreate reads ROTATE_SPEED with getString.
                                        pref.edit().putString("ROTATE_SPEED", rotateSpeed + "").commit();
                                        setCDSpeedText();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                builder.create().show();
                break;

            case R.id.llCDImage:
                // The order of these items fixes the cases below: 0 is the album, 1 the camera, 2
                // the default image.
                final String[] items = new String[]{getString(R.string.from_album), getString(R.string.from_camera), getString(R.string.use_defaultimg)};
                new AlertDialog.Builder(this).setTitle(getString(R.string.change_image)).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                doTakeAlbumAction();
                                break;
                            case 1:
                                // Camera capture runs only after the CAMERA permission is granted;
                                // a denial shows a toast listing the denied permissions.
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        doTakePhotoAction();
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                        Toast.makeText(SettingsActivity.this, getString(R.string.permission_denied) + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();

                                    }
                                };

                                new TedPermission(SettingsActivity.this).setPermissionListener(permissionlistener)
                                        .setRationaleMessage(getString(R.string.rationale_message_camera))
                                        .setDeniedMessage(getString(R.string.denied_message))
                                        .setGotoSettingButtonText(getString(R.string.setting))
                                        .setPermissions(Manifest.permission.CAMERA)
                                        .check();
                                break;
                            case 2:
                                // Resetting removes the saved private image file and clears the
                                // shared cached bitmap before asking getDefaultAlbumImage for the
                                // image to show.
                                deleteFile("default_album_img.png");
                                Mp3MainActivity.defaultAlbumBmp = null;
                                ivCdImage.setImageBitmap(Mp3MainActivity.getDefaultAlbumImage(SettingsActivity.this));
                                break;
                        }

                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();

                break;

            case R.id.llUpgrade:

                // The dialog is built only once SKU details have loaded; before that the click
                // does nothing.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    String[] nameList = new String[skuDetailsList.size()];
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        // Both listed app-name suffixes are stripped from the store titles, so
                        // only the item name shows in the list.
                        nameList[i] = skuDetailsList.get(i).getTitle()
                                .replace("(미플레이어 뮤직(MP3, MP4 Audio 플레이어))", "")
                                .replace("(MePlayer Music (MP3, MP4 Audio Player))", "")
                        ;

                    }
                    // Row 0 starts checked, so pressing OK without choosing buys the first item.
                    new AlertDialog.Builder(this).setTitle(R.string.donate)
                            .setSingleChoiceItems(nameList, 0, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the choice from the dialog's list view; the row
                                    // position doubles as the index into skuDetailsList because
                                    // nameList was built in the same order.
                                    ListView lw = ((AlertDialog) dialog).getListView();
                                    int checkedItem = lw.getCheckedItemPosition();
                                    buy(skuDetailsList.get(checkedItem));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                            .create().show();

                }


                break;

        }
    }

    /**
     * Content URI of the camera's output file, kept so onActivityResult can hand it to the crop
     * screen; the camera's result intent is not read for it.
     */
    Uri photoURI;

    /**
     * Sends the capture intent only if some app handles it and the output file was created;
     * otherwise nothing happens. The FileProvider URI, with read and write grants on the intent,
     * lets the camera write into this app's external files folder.
     */
    private void doTakePhotoAction() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(this,
                        "com.solvino.mp3p.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, PICK_FROM_CAMERA);
            }
        }
    }

    /**
     * Asks a picker for an image; its URI comes back as the intent data under PICK_FROM_ALBUM.
     */
    private void doTakeAlbumAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    String currentPhotoPath;
    ImageView ivCdImage;

    /**
     * Runs in two rounds: a camera or album result starts the square crop, and the crop result
     * then returns here under the crop library's request code to be shown and saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1001) return;

        // Any non-OK result returns here, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }


        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                // The crop result's URI is read as a file path and decoded, and the bitmap is then
                // both shown and saved.
                String filePath = result.getUri().getPath();
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                ivCdImage.setImageBitmap(bmp);
                try {
                    // MODE_PRIVATE overwrites the app's private default_album_img.png. The PNG
                    // quality argument is ignored because PNG is lossless.
                    FileOutputStream fileOutputStream = openFileOutput("default_album_img.png", MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                    // After the file is written, the shared cached bitmap is recycled and set to
                    // null, so that field no longer holds the previous image.
                    if (Mp3MainActivity.defaultAlbumBmp != null) {
                        Mp3MainActivity.defaultAlbumBmp.recycle();
                        Mp3MainActivity.defaultAlbumBmp = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Uri selectedImageUri = intent.getData();

                Bitmap selectedImageBmp = (Bitmap) intent.getExtras().get("data");
                DLog.d("aaaa");
            }

        } else if (requestCode == PICK_FROM_CAMERA) {
            // Camera and album picks both go through a 1:1 crop, which returns with
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(photoURI).setAspectRatio(1, 1).start(this);
        } else if (requestCode == PICK_FROM_ALBUM) {
            // Album picks crop the URI returned by the picker.
            CropImage.activity(intent.getData()).setAspectRatio(1, 1).start(this);
        }

    }

    public String getInappToken() {
        return "";
    }

    public boolean checkInappItem() {
        return true;
    }

    /**
     * Chooses the label and dialog index from rotateSpeed: 4500 or less gives row 0, exactly 6000
     * gives row 1, and above 6000 gives row 2. For example, 8000 shows items[2] and sets
     * selectSpeedItemNo to 2.
     */
    void setCDSpeedText() {
        TextView tvCDSpeed = findViewById(R.id.tvCDSpeed);
        Resources res = getResources();
        String[] items = res.getStringArray(R.array.select_speed);
        if (rotateSpeed <= 4500) {
            tvCDSpeed.setText(items[0]);
            selectSpeedItemNo = 0;
        } else if (rotateSpeed == 6000) {
            tvCDSpeed.setText(items[1]);
            selectSpeedItemNo = 1;
        }
        if (rotateSpeed > 6000) {
            tvCDSpeed.setText(items[2]);
            selectSpeedItemNo = 2;
        }
    }


    /**
     * Creates an empty .jpg in the app's external Pictures folder. createTempFile adds a generated
     * part after the JPEG_yyyyMMdd_HHmmss_ prefix, so two shots in the same second still get
     * separate files. An IOException here makes doTakePhotoAction skip the capture.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }




}
