/*
 * Bridges a WebView page's JavaScript to native Android features. Page script calls nativeCall
 * with a text command, which is parsed into an AURL and dispatched on its type and op. The
 * handlers cover file download, location, navigation, key-value storage, pickers, camera capture,
 * upload, phone calls and badges. Most of them reply through callback, which runs the page's
 * nativeBack with an AResult tagged by the command's result id. Activity results reach the
 * handlers through VuePage result listeners, so each picker or capture registers its listener when
 * it starts the activity, and native-initiated events go the other way through webCall.
 */
package cloud.melvono.page.entity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cloud.melvono.api.app.BaseApplication;
import cloud.melvono.api.callback.OnResult;
import cloud.melvono.api.entity.AData;
import cloud.melvono.api.entity.AList;
import cloud.melvono.api.entity.AResult;
import cloud.melvono.api.entity.AURL;
import cloud.melvono.os.AndroidUtil;
import cloud.melvono.page.page.ScanPage;
import cloud.melvono.page.page.VuePage;
import cloud.melvono.page.page.WebPage;
import cloud.melvono.page.util.LocationUtil;
import cloud.melvono.page.util.PathUtil;
import cloud.melvono.page.video.VideoCompress;
import cloud.melvono.push.BadgeUtil;
import cloud.melvono.push.PushProxy;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Holds the page and WebView it reports to, plus a single location client. It also receives
 * location fixes as the AMap listener, so only one location request is tracked at a time, and
 * startLocation replaces the stored request.
 */
public class AppInterface implements AMapLocationListener {
    private VuePage page;
    private WebView webView;
    public AMapLocationClient mlocationClient  ;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Result id of the pending location request, copied in startLocation and stamped on each
     * location result.
     */
    private int mLocationResultId = 0 ;

    /**
     * Base folder for captured and compressed images, computed once per instance from the external
     * storage root; both capture and Luban write here.
     */
    private final String mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/cloudapps/";
    public AppInterface(VuePage page, WebView webView){
        this.page = page;
        this.webView = webView;
    }

    /**
     * WebView calls JavaScript-interface methods on a background thread, so every reply to the
     * page goes through callback, which posts to the WebView. Commands are dispatched first on
     * type, then on op. An op that no branch matches inside a listed type returns with no reply,
     * while a type outside the listed ones gets a 301 reply naming the op.
     */
    @JavascriptInterface
    public void nativeCall(String text){
        Log.e("nativeCall", text);
        AURL aurl = new AURL(text);
        if(aurl.getType()== AURL.TYPE.FILE){
            // A FILE command with no URL is refused both as a toast and as a 301 reply, so script
            // sees the failure too.
            if(aurl.getUrl()==null){
                Toast.makeText(page,"文件地址为空",Toast.LENGTH_SHORT).show();
                callback(aurl,new AResult(301).setRemark("文件地址为空"));
            }else {
                // The download itself is delegated to the page with the op, key name and URL.
                page.download(aurl.getOp(),aurl.getKeyName(),aurl.getUrl());
                new AResult(200).setRemark("");
            }
        }else if (aurl.getType() == AURL.TYPE.LBS){
            // Location replies later through onLocationChanged; Navigate hands the whole command
            // to LocationUtil and sends no reply here.
            if (aurl.getOp().equals("Location")){
                startLocation(aurl);
            }else if (aurl.getOp().equals("Navigate")){
                LocationUtil.StartNav(page,aurl);
            }
        }else if (aurl.getType() == AURL.TYPE.BLE){
            handleBlueTooth(aurl);
        }else if (aurl.getType() == AURL.TYPE.PAY){

        }else if (aurl.getType() == AURL.TYPE.RTC){

        }
        else if (aurl.getType() == AURL.TYPE.APP){
            if(aurl.getOp().equals("Exit")){
                page.finish();
                // After finishing the activity the process is ended outright, so no later callback
                // runs.
                System.exit(0);
            }else if(aurl.getOp().equals("Open")) {
                // With a URL, the target opens in the in-app WebPage titled by the key name.
                // Without one, the key name is used as an intent action string, and a failure to
                // start it, such as no matching activity, is only printed.
                if (aurl.getUrl() != null) {
                    Intent intent = new Intent(page, WebPage.class);
                    intent.putExtra("title", aurl.getKeyName());
                    intent.putExtra("url", aurl.getUrl());
                    page.startActivity(intent);
                } else {
                    try {
                        Intent intent = new Intent(aurl.getKeyName());
                        page.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(aurl.getOp().equals("Play")){
                // Play is not handled
            } else if(aurl.getOp().equals("Scan")){
                Intent intent = new Intent(page, ScanPage.class);
                // The scanner's result arrives through this listener. A barcode extra becomes data
                // "code"; otherwise the int extra "code", or 100 if absent, becomes the result
                // code.
                page.startActivityForResult(intent,new VuePage.OnActivityResult(){
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String barcode =  data.getStringExtra("barcode");
                        AResult result = new AResult();
                        if(barcode!=null){
                            result.putData("code",barcode);
                        }else {
                            result.setCode(data.getIntExtra("code",100));
                        }
                        callback(aurl,result);
                    }
                });
            }else if(aurl.getOp().equals("Load")) {
                loadData(aurl);
            }else if(aurl.getOp().equals("Save")) {
                // Each param is stored as a string in the preferences file named by the key name,
                // committed one key at a time. loadData with the same key name reads them back.
                SharedPreferences sharedPreferences = page.getSharedPreferences(aurl.getKeyName(), page.MODE_PRIVATE);
                for (String key:aurl.getParams().getKeys()){
                    sharedPreferences.edit().putString(key,aurl.getParams().getString(key)).commit();
                }
                sharedPreferences.edit().commit();
                // Saving the "USER" file also re-runs push initialization.
                if ("USER".equals(aurl.getKeyName())){
                    PushProxy.InitMqtt();
                }
            }else if(aurl.getOp().equals("Picker")) {
                picker(aurl);
            }else if(aurl.getOp().equals("Call")) {
                callTel(aurl.getKeyName());
            }
            else if(aurl.getOp().equals("Badge")) {
                // The key name carries the badge count as decimal text; non-numeric text makes
                // parseInt throw NumberFormatException.
                BadgeUtil.SetBadge(page,Integer.parseInt(aurl.getKeyName()));
            }
        } else{
            callback(aurl,new AResult(301).setRemark("未知操作："+aurl.getOp()));
        }
    }

    /**
     * Stamps the command's result id on the result so the page can match the reply to its request,
     * then evaluates nativeBack with the result's string form as the argument. The post moves
     * loadUrl onto the WebView's thread.
     */
    private void callback(AURL aurl,AResult result){
        result.setResultId(aurl.getResultId());
        final String url = String.format("javascript:nativeBack(%s);", result.toString());
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Native-initiated counterpart of callback: evaluates the page's webCall with the data's
     * string form and attaches no result id.
     */
    public void webCall(AData data){
        final String url = String.format("javascript:webCall(%s);", data.toString());
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * The key name, compared without case, picks the picker. FILE goes through pickerImage, which
     * branches on FILE itself, and an unmatched kind does nothing.
     */
    private void picker(AURL aurl){
        String kind = aurl.getKeyName().toUpperCase();
        if (kind.equals("IMAGE")){
            pickerImage(aurl);
        }
        else if (kind.equals("VIDEO")){
            pickerVideo(aurl);
        }
        else if (kind.equals("AUDIO")){
            pickerAudio(aurl);
        }
        else if(kind.equals("FILE")){
            pickerImage(aurl);
        }
        else if( kind.equals("CONTACT")) {
            pickerContact(aurl);
        }
    }

    private void pickerImage(AURL aurl) {
        // Only the exact string "true" in the capture param chooses the camera; any other value,
        // or none, opens the gallery or document picker.
        if ("true".equals(aurl.getParams().getString("capture"))){
            capture(aurl);
        }else {
            // If either storage permission check reports false, the request ends here with no
            // reply to the page.
            if(!page.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                return;
            if(!page.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return;

            String kind = aurl.getKeyName().toUpperCase();
            if (kind.equals("IMAGE")){
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
                // Request codes 0 (image) and 1 (any file) let the shared listener below tell the
                // two flows apart.
                page.startActivityForResult(intent,0);
            }
            else if (kind.equals("FILE")){
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                page.startActivityForResult(intent,1);
            }
            // Images are compressed before upload, while other files are uploaded as they are. A
            // cancelled pick sends no reply.
            page.setOnActivityResult(new VuePage.OnActivityResult(){
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == 0) {
                            Uri uri = data.getData();
                            // PathUtil resolves the content URI to a filesystem path so a File can
                            // be built for the upload.
                            String path = PathUtil.getFilePathByUri(page, uri);
                            File file = new File(path);
                            compressPic(aurl,file);

                        }
                        else if (requestCode == 1) {
                            Uri uri = data.getData();
                            String path = PathUtil.getFilePathByUri(page, uri);
                            File file = new File(path);
                            handleFile(aurl, file);
                        }
                    }
                }
            });
        }
    }

    private void capture(AURL aurl) {
        if(!page.checkPermission(Manifest.permission.CAMERA))
            return;
        // The millisecond timestamp gives each capture its own name, and mkdirs creates the
        // cloudapps folder on first use.
        File mFile = new File(mAppPath + System.currentTimeMillis() + ".jpg");
        mFile.getParentFile().mkdirs();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through a FileProvider URI whose authority is the package name
        // plus ".FileProvider", so it must match the provider the app declares.
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(page, page.getApplicationContext().getPackageName() + ".FileProvider", mFile));

        page.startActivityForResult(i, new VuePage.OnActivityResult(){
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // The photo is already at mFile when the camera returns OK, so nothing is read
                    // from the result intent.
                    compressPic(aurl,mFile);
                }
            }
        });
    }

    private void pickerVideo(AURL aurl) {
        // With capture "true" only the camera permission is needed; otherwise camera and both
        // storage permissions must be granted. Both paths record a new video rather than picking
        // an existing one.
        if ("true".equals(aurl.getParams().getString("capture"))){
            Log.e("TAG", "pickerVideo: 11111");
            if(page.checkPermission(Manifest.permission.CAMERA))
                recordVideo(aurl);
        }else {
            Log.e("TAG", "pickerVideo: 33333");
            if(!page.checkPermission(Manifest.permission.CAMERA))
                return;
            if(!page.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                return;
            if(!page.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return;
            recordVideo(aurl);
        }
    }

    /**
     * Records video in both branches, as pickerVideo does; the camera check applies only when
     * capture is "true".
     */
    private void pickerAudio(AURL aurl) {
        Log.e("TAG", "pickerVideo: 22222");
        if ("true".equals(aurl.getParams().getString("capture"))){
            if(page.checkPermission(Manifest.permission.CAMERA))
                recordVideo(aurl);
        }else {
            recordVideo(aurl);
        }
    }

    /**
     * Records into the DCIM path from getOutputMediaFile, compresses the clip into Downloads, and
     * uploads the compressed copy. A cancelled recording or an unmounted SD card sends no reply.
     */
    private void recordVideo(final AURL aurl) {
        final File mediaFile = getOutputMediaFile();
        if (mediaFile == null)
            return;
        Uri fileUri = FileProvider.getUriForFile(page, page.getApplicationContext().getPackageName() + ".FileProvider", mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);//设置输出文件
        // The duration limit is in seconds, so recording stops at one minute.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);//设置录制视频的长度
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);//0:低 1:高
        intent.putExtra(MediaStore.EXTRA_FULL_SCREEN, false);//不全屏
        page.startActivityForResult(intent, new VuePage.OnActivityResult() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {

                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // The progress indicator covers compression and is hidden on both success and
                // failure, before the upload or the error reply.
                page.showProgress();
                // The name is "out_VID_" plus a timestamp in the pattern yyyyMMdd_HHmmss,
                // formatted with the device's primary locale, so it has one-second resolution.
                final String outPutPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + File.separator + "out_" + "VID_"
                        + new SimpleDateFormat("yyyyMMdd_HHmmss", getLocale()).format(new Date()) + ".mp4";
                VideoCompress.compressVideoLow(mediaFile.getAbsolutePath(), outPutPath, new VideoCompress.CompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        page.hideProgress();
                        handleFile(aurl, new File(outPutPath));
                        Log.e("TAG", "getPath: "+outPutPath );                    }

                    @Override
                    public void onFail() {
                        page.hideProgress();
                        callback(aurl,new AResult(301).setRemark("压缩失败"));
                    }

                    @Override
                    public void onProgress(float percent) {

                    }
                });

            }
        });
    }

    /**
     * Shows a toast and returns null when external storage isn't mounted, and the caller treats
     * null as a stop. The name holds only the day, so every recording made on the same day maps to
     * the same path.
     */
    private File getOutputMediaFile() {
        // Check that the SDCard is mounted before using it
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
           Toast.makeText(page,"请检查SDCard！", Toast.LENGTH_SHORT).show();
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File mediaFile;

        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");


        return mediaFile;
    }

    /**
     * Picks the primary locale: API 24 and up read the first entry of the locale list, and older
     * releases read the single deprecated locale field.
     */
    private Locale getLocale() {
        Configuration config = page.getResources().getConfiguration();
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getSystemLocale(config);
        } else {
            sysLocale = getSystemLocaleLegacy(config);
        }
        return sysLocale;
    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    /**
     * Bounds used by handleImage's sample-size calculation.
     */
    private final int maxHeight =1200;  // 设置宽高，达到缩小图片的效果
    private final int maxWidth =900;
    /**
     * Reads the file of the same name under the cloudapps folder, not srcFile's own path. The
     * first decode, with inJustDecodeBounds set, only fills outWidth and outHeight, so the sample
     * size can be chosen before any pixels load.
     */
    private void handleImage(AURL aurl,File srcFile) {
        File file = new File(mAppPath + srcFile.getName());
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        option.inJustDecodeBounds = false;
        int inSampleSize =1;
        int nativeWidth = option.outWidth;
        int nativeHeight = option.outHeight;

        // Only the longer side is compared with its bound, and the quotient is truncated. For
        // example, 1800x1000 gives 1800/900 = 2, 1000x1500 gives (int) 1.25 = 1, and a square
        // image keeps 1.
        if ((nativeWidth > nativeHeight) && (nativeWidth > maxWidth)) {
            inSampleSize = (int) (option.outWidth / (float) maxWidth);

        } else if ((nativeWidth < nativeHeight) && (nativeHeight > maxHeight)) {
            inSampleSize = (int) (option.outHeight / (float) maxHeight);

        }
// 设置缩放比例
        option.inSampleSize = (inSampleSize > 0 ? inSampleSize : 1);

        // 在内存中创建bitmap对象，这个对象按照缩放大小创建的
        Log.e("TAG", "getAbsolutePath2: " + file.getAbsolutePath());
        // With inSampleSize 2 the decoder keeps every second pixel per side, so a 1800x1000 image
        // decodes to 900x500.
        Bitmap bit= BitmapFactory.decodeFile(file.getAbsolutePath(),option);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        try {
            new FileOutputStream(file).close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bit.recycle();

        handleFile(aurl,file);
    }



    /**
     * Luban compresses on its own schedule and reports through the listener. On success the
     * compressed file from the cloudapps folder is uploaded; on failure a 301 reply is sent.
     */
    private void compressPic(AURL aurl,File srcFile) {
        Luban.with(page.getPage())
                .load(srcFile)
                .ignoreBy(50)
                .setTargetDir(mAppPath)
                .setCompressListener(new OnCompressListener(){
                    @Override
                    public void onStart() {
                        // 压缩开始前调用，可以在方法内启动 loading UI
                    }

                    @Override
                    public void onSuccess(File file) {
                        handleFile(aurl,file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("TAG", "onError: "+e.getMessage() );
                        callback(aurl,new AResult(301).setRemark("压缩失败"));
                    }
                }).launch();
    }


    /**
     * Uploads to the command's own URL with its params, adding original_name to the command's
     * params object before the upload. A 200 reply gains the local file's length and name, and any
     * other reply is passed back unchanged.
     */
    private void handleFile(final AURL aurl,final File file) {
        String url = aurl.getUrl();
        AData params = aurl.getParams();
        params.put("original_name",file.getName());
        page.upload(url, params,file, new OnResult() {
            @Override
            public void onResult(AResult result) {
                Integer code = result.getInteger("code");
                if(code==200){
                    result.putData("length",file.length());
                    result.putData("file_name",file.getName());
                     callback(aurl,result);
                }else {
                    callback(aurl,result);
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }


    /**
     * Every Bluetooth op, listed or not, ends with no action and no reply.
     */
    private void handleBlueTooth(final AURL aurl) {
        String op = aurl.getOp();
        switch (op){
            case "Connect":

                break;
            case "Disconnect":

                break;
            case "Search":
                break;
            case "Write":
                break;
            case "Read":
                break;
            case "Notify":
                break;
            case "Toast":
                break;
            default:

                break;
        }



    }

    /**
     * The key name "CLIENT" returns device info: OS name, SDK level, push id and app version. Any
     * other name returns every entry of the preferences file of that name, each converted with
     * toString, so an empty or missing file yields an empty data set.
     */
    private void loadData(AURL aurl) {
        String keyName = aurl.getKeyName();
        AResult result = new AResult();
        if (keyName.equals("CLIENT")) {
            result.putData("os","Android");
            result.putData("sdk",android.os.Build.VERSION.SDK_INT);
            result.putData("pushid", BaseApplication.App.getPushid());
            result.putData("version",AndroidUtil.getVersionName(page));
        }else{
            SharedPreferences sharedPreferences = page.getSharedPreferences(keyName, page.MODE_PRIVATE);
            Map<String, ?> allData = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entryData:allData.entrySet()) {
                result.putData(entryData.getKey(),entryData.getValue().toString());
            }
        }
        callback(aurl,result);
    }

    /**
     * Reads the picked contact's display name, phone flag and id from the first cursor row. When
     * the flag is "1", it collects every number for that id from the phone table. Reply data holds
     * key_name and a phones list of {number} objects; a cancelled pick or an empty cursor sends
     * nothing.
     */
    private void pickerContact(final AURL aurl){
        if(!page.checkPermission(Manifest.permission.READ_CONTACTS))
            return;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        page.startActivityForResult(intent, new VuePage.OnActivityResult(){
            @Override
            public void onResult(int requestCode, int resultCode, Intent contactData) {
                if (resultCode != Activity.RESULT_OK)
                    return;
                Uri contactUri = contactData.getData();
                Cursor cursor = page.getContentResolver()
                        .query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    AResult result = new AResult();
                    result.setResultId(aurl.getResultId());
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    AList numbers = new AList();
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // Selecting by CONTACT_ID with a bound argument returns one row per stored
                        // number.
                        Cursor phones = page.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            String number =  phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            AData dataNumber = new AData();
                            dataNumber.put("number",number);
                            numbers.put(dataNumber);
                        }
                        phones.close();
                    }
                    AData dataItem = new AData();
                    dataItem.put("key_name",name);
                    dataItem.put("phones",numbers);
                    result.setData(dataItem);
                    callback(aurl,result);
                }
                cursor.close();
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL, which needs CALL_PHONE; without that permission
     * the method returns and the page gets no reply.
     */
    private void callTel(String tel) {
        //检测是否授权
        if(!page.checkPermission(Manifest.permission.CALL_PHONE)){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ tel));
        page.startActivity(intent);
    }

    private AURL locAurl;
    /**
     * Destroys any previous client first, so only one listener stays active. A new request
     * replaces the stored command, so an earlier pending request gets no reply of its own.
     */
    public  void startLocation(AURL aurl) {
        this.locAurl = aurl;
        mLocationResultId = aurl.getResultId();
        if (mlocationClient != null)
            mlocationClient.onDestroy();
        mlocationClient = new AMapLocationClient(page);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //返回地址信息
        mLocationOption.setNeedAddress(true);

        // Options must be applied before startLocation so the first fix uses high accuracy and
        // includes an address.
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位，收到结果后在onLocationChanged中停止
        mlocationClient.startLocation();

    }

    /**
     * Replies once per fix and then stops the client, so the 2000 ms interval matters only until
     * the first result arrives. On an error code the reply keeps the same shape, with latitude and
     * longitude 0 and the error text in address.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            AResult result = new AResult();
            result.setResultId(mLocationResultId);
            if (amapLocation.getErrorCode() == 0) {
                amapLocation.getLocationType();//获取当前定位结果来源
                amapLocation.getLatitude();//获取纬度
                amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息
                 result.putData("latitude",amapLocation.getLatitude());
                result.putData("longitude",amapLocation.getLongitude());
                result.putData("address",amapLocation.getAddress());
            } else {
//定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息。
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                result.putData("latitude",0);
                result.putData("longitude",0);
                result.putData("address","定位失败："+amapLocation.getErrorInfo());
            }
            callback(locAurl,result);
        }
        mlocationClient.stopLocation();
    }

    /**
     * Sends the page a back event as {type: "APP", op: "Back"} through webCall, leaving the page
     * to decide how to handle it.
     */
    public void onBack() {
        AData data  = new AData();
        data.put("type","APP");
        data.put("op","Back");
        sendAUrl(data);
    }

    /**
     * Public pass-through so other native code can push any data object into the page's webCall.
     */
    public void sendAUrl(AData param){
        webCall(param);
    }


}
