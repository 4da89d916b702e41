/*
 * Hosts a WebView block editor and runs the block programs it exports on a worker thread. The
 * start button asks the page for its XML, which reaches runSmart through the Toaster bridge.
 * runSmart converts the XML to JSON and starts a worker that walks the blocks with smartControl,
 * defControl and nextBlock, sending motion commands through inherited helpers and playing sound
 * assets. Loop state lives in the forever fields, and the worker loop in runSmart starts each pass
 * that nextBlock leaves in foreverPass. Saving also goes through the page: the XML is stored
 * Base64-encoded in smartInfo, and onPageFinished decodes it and loads it back into the editor.
 */
package com.lorlarel.smartcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorlarel.smartcontrol.model.SmartInfo;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the block program edited in the WebView page. The page sends the program as XML through the
 * "Toaster" bridge. Each block is then executed on a worker thread by recursing through
 * smartControl, defControl and nextBlock. Each further pass of a loop is started by the worker
 * itself, after the previous pass has returned, so passes do not nest.
 */
public class SmartActivity extends BaseActivity {

    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.backbtn)
    ImageView backbtn;
    @BindView(R.id.saveView)
    LinearLayout saveView;
    @BindView(R.id.nameedit)
    EditText nameedit;
    @BindView(R.id.savebtn)
    TextView savebtn;
    @BindView(R.id.cancelbtn)
    TextView cancelbtn;
    @BindView(R.id.showsavebtn)
    ImageView showsavebtn;
    @BindView(R.id.blebtn)
    ImageView blebtn;
    @BindView(R.id.startbtn)
    ImageView startbtn;
    @BindView(R.id.loadview)
    RelativeLayout loadview;

    /**
     * saveMessage encodes the UTF-8 bytes of the XML with this encoder, and onPageFinished
     * reverses that with the decoder before handing the text back to the page.
     */
    Base64.Decoder decoder = Base64.getDecoder();
    Base64.Encoder encoder = Base64.getEncoder();
    /**
     * The program being edited. It comes from the "smartInfo" intent extra, or is created in
     * onCreate with a new id and the name "Smart".
     */
    SmartInfo smartInfo;
    /**
     * Checked before every block. stopSmart and onStop set it, and runSmart sets it to end a run
     * that is still going and clears it when the new run starts.
     */
    volatile boolean isStop = false;
    boolean isBack = false;
    /**
     * Loop state for one level only. foreverObject is the active repeat/forever block, and
     * foreverTime is the number of extra passes left (-1 means endless). foreverNext is the block
     * to run after the loop, and foreverPass the next pass for the worker to start. An inner loop
     * overwrites the outer loop's values.
     */
    JSONObject foreverObject = null;
    int foreverTime = 0;
    JSONObject foreverNext = null;
    JSONObject foreverPass = null;
    /**
     * The most recent worker. runSmart interrupts and joins it before it starts another, so only
     * one worker runs blocks at a time.
     */
    Thread smartThread;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart);
        ButterKnife.bind(this);
        // One player serves the whole activity. playMusic resets and reloads it for each sound
        // block, and onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        // Starts at 3, the same value a wedo_motorspeed block with "fast" sets.
        speed = 3;
        saveView.setVisibility(View.GONE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showsavebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveView.setVisibility(View.VISIBLE);
            }
        });

        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toXml runs inside the page. JSInterface.postMessage is the Java entry that
                // receives program XML and passes it to runSmart.
                webView.loadUrl("javascript:toXml('false')");
            }
        });

        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name is required because saveMessage stores the EditText text as the program
                // name.
                if (nameedit.getText() == null || nameedit.getText().toString().equals("")) {
                    Tools.showAlert3(_context, getResources().getString(R.string.name_cannot_be_empty));
                    return;
                }
                // The saved XML arrives through JSInterface.saveMessage, which stores it and
                // closes the activity.
                webView.loadUrl("javascript:saveXml('false')");
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveView.setVisibility(View.GONE);
            }
        });

        blebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null devId means a device is bound. Tapping then unbinds it; otherwise a
                // search starts and the loadview overlay stays up until MsgReceiver reports a
                // result or the user taps the overlay.
                if (devInfo.getDevId() != null) {
                    //取消绑定
                    devInfo.setDevId(null);
                    stopSearchBle();
                    changeIcon();
                } else {
                    //绑定
                    searchBle();
                    loadview.setVisibility(View.VISIBLE);
                }

            }
        });

        // Tapping the overlay cancels the running search.
        loadview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadview.setVisibility(View.GONE);
                stopSearchBle();
            }
        });
        // onPageFinished reads smartInfo. It runs on the main thread after onCreate returns, and
        // by then the lines below have set smartInfo.
        initView();

        smartInfo = (SmartInfo) getIntent().getSerializableExtra("smartInfo");
        if (smartInfo == null) {
            smartInfo = new SmartInfo();
            smartInfo.setSid(Tools.getIdentity());
            smartInfo.setSmartName("Smart");
        } else {
            nameedit.setText(smartInfo.getSmartName());
        }

        // MsgReceiver turns the connection result into either bindBle or an error alert.
        msgReceiver = new MsgReceiver();
        // The filter matches only the action com.lorlarel.smartcontrol.blemsg.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorlarel.smartcontrol.blemsg");

    }

    /**
     * Runs after a successful connection. It stops any motion, shows the bound icon, hides the
     * search overlay, reports success, and sends the bind message.
     */
    public void bindBle() {
        stopmove();
        changeIcon();
        loadview.setVisibility(View.GONE);
        Tools.showAlert3(_context, getResources().getString(R.string.device_connected_successfully));
        sendBindMsg();
    }


    /**
     * The icon depends only on whether devId is set, so every bind or unbind path calls this
     * afterwards.
     */
    public void changeIcon() {
        if (devInfo.getDevId() != null) {
            //绑定
            blebtn.setImageResource(R.mipmap.smart06);
        } else {
            //取消绑定
            blebtn.setImageResource(R.mipmap.smart01);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The left and right change values are reloaded from Tools each time the activity starts.
        devInfo.setChangeL(Tools.getleftchange99(_context));
        devInfo.setChangeR(Tools.getrightchange99(_context));
        changeIcon();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Setting isStop makes the worker stop at its next block check, which calls stopSmart; any
        // sound still playing is stopped here.
        isStop = true;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Waits for a playMusic call still under way, so the worker never uses a released player.
        synchronized (this) {
            mediaPlayer.release();
        }
    }

    /**
     * Disables caching, enables JavaScript and DOM storage, exposes the bridge, then loads the
     * bundled editor page.
     */
    private void initView() {
        //设置不用缓存，时时刷新
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings webSettings = webView.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Page scripts reach JSInterface under the name "Toaster". WebView calls its methods on a
        // background thread, not the main thread.
        webView.addJavascriptInterface(new JSInterface(), "Toaster");
        webView.loadUrl("file:///android_asset/html/index.html");
        webView.setWebViewClient(new MyWebViewClient());

    }

    //接收返回值
    private final class JSInterface {
        @JavascriptInterface
        public void postMessage(String xml) {
            // runSmart runs on the bridge thread, so waiting for an earlier worker to finish
            // happens here and not on the main thread.
            runSmart(xml);
            Log.i("TTTT", xml);
        }

        @JavascriptInterface
        public void saveMessage(String xml) {
            try {
                // The name is taken from the EditText at save time, and the program is stored
                // together with the current device type.
                String data = encoder.encodeToString(xml.getBytes("UTF-8"));
                smartInfo.setSmartName(nameedit.getText().toString());
                smartInfo.setMsg(data);
                Tools.saveSmart(_context, smartInfo, devInfo.getDevType());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // UTF-8 is always available in Java, so the catch above is not reached in practice and
            // this alert follows every save.
            Tools.showAlert3(_context, getResources().getString(R.string.success));
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a stored program is restored; a new one leaves the page as it loaded.
            if (smartInfo.getMsg() != null) {
                try {
                    String data = new String(decoder.decode(smartInfo.getMsg()), "UTF-8");
                    // escape for a single-quoted JavaScript string literal
                    String escaped = data.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // The escaping keeps the XML inside the quotes, so for example it's is passed
                    // as it\'s.
                    webView.loadUrl("javascript:fromXml('" + escaped + "')");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any result ends the search. Only a blecon value of 1 counts as connected; a missing
            // extra reads as -1 and is reported as a failure.
            stopSearchBle();
            int blecon = intent.getIntExtra("blecon", -1);
            if (blecon == 1) {
                bindBle();
            } else {
                loadview.setVisibility(View.GONE);
                Tools.showAlert3(_context, getResources().getString(R.string.device_connected_error));
            }
        }
    }

    public void runSmart(String msg) {
        // XmlToJson maps the root <xml> element to the key "xml" and its child <block> to "block",
        // with attributes such as type becoming keys.
        JSONObject jsonObject = new XmlToJson.Builder(msg).build().toJson();

        try {
            JSONObject xmlobject = jsonObject.getJSONObject("xml");
            if (!xmlobject.has("block")) {
                Log.i("xxx", "没有代码块");
                return;
            }

            // Several top-level blocks turn "block" into a JSONArray, and such a program is not
            // run; only a single stack under the start block runs.
            if (xmlobject.get("block").getClass().toString().equals(JSONArray.class.toString())) {
                Log.i("xxx", "多个代码块不执行");
            } else {
                if (smartThread != null) {
                    // A run still going is stopped first, and its worker waited for.
                    isStop = true;
                    smartThread.interrupt();
                    try {
                        smartThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Loop state and speed are reset so that nothing from the previous run carries
                // into this one.
                foreverObject = null;
                foreverTime = 0;
                foreverPass = null;
                // isStop is cleared only after the old worker has exited, so that worker cannot
                // miss its stop.
                isStop = false;
                speed = 3;
                smartThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The top-level stack runs first. When a chain ends inside a loop,
                        // nextBlock only stores the next pass in foreverPass and returns, so the
                        // call stack unwinds; this loop then starts that pass at shallow depth. A
                        // forever loop therefore repeats here without the stack growing, and the
                        // worker ends once a pass finishes without queueing another.
                        smartControl(xmlobject);
                        while (foreverPass != null) {
                            JSONObject pass = foreverPass;
                            foreverPass = null;
                            smartControl(pass);
                        }
                    }
                });
                smartThread.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("xxx", jsonObject.toString());
    }

    /**
     * Takes a wrapper object whose "block" key holds the block: the xml root, a statement or a
     * next element. It dispatches on the block type, and any type not matched here goes to
     * defControl. A JSONException is logged and ends that chain.
     */
    public void smartControl(JSONObject object) {
        if (isStop) {
            stopSmart();
            return;
        }
        try {
            // From here on, object is the block itself, so the catch logs the block, or the
            // wrapper when "block" is missing.
            object = object.getJSONObject("block");
            String type = object.getString("type");
            if (type.equals("event_whenflagclicked")) {
                // 直接执行下一个块
                nextBlock(object);
            } else if (type.equals("control_repeat")) {
                //执行 statement 的语句 value重复执行的次数
                if (object.has("statement")) {
                    //有语句执行
                    int repeattime = object.getJSONObject("value").getJSONObject("shadow").getJSONObject("field").getInt("content");
                    // A count of 3 gives foreverTime 2: the first pass runs now, and nextBlock
                    // queues two more, so the body runs 3 times. A count of 0 leaves foreverTime
                    // at 0, and the body still runs once. Without a statement, nothing runs here,
                    // not even the next block.
                    foreverTime = repeattime;
                    if (repeattime > 0) {
                        foreverTime = foreverTime - 1;
                    }
                    if (object.has("next")) {
                        //有下一个块就保留下
                        foreverNext = object.getJSONObject("next");
                    } else {
                        foreverNext = null;
                    }
                    foreverObject = object;
                    // The statement is itself a wrapper; the recursive call unwraps its "block".
                    smartControl(object.getJSONObject("statement"));
                }
            } else if (type.equals("control_forever")) {
                //执行 statement 的语句forever序列，没有设置time
                if (object.has("statement")) {
                    //有语句执行
                    foreverTime = -1;
                    foreverObject = object;
                    smartControl(object.getJSONObject("statement"));
                }

            } else if (type.equals("control_wait")) {
                //暂停执行
                stopmove();
                // Motion was stopped just above, so the device is still during the wait. Content
                // is in seconds: 2 gives 2000 ms.
                long sleeptime = object.getJSONObject("value").getJSONObject("shadow").getJSONObject("field").getInt("content") * 1000L;
                try {
                    // An interrupt from runSmart cuts the sleep short; nextBlock then sees isStop
                    // and stops the run.
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                nextBlock(object);
            } else if (type.equals("control_stop")) {
                //停止执行
                stopSmart();
            } else if (type.equals("wedo_motorspeed")) {
                //设置运动速度 1 慢 2 中等 3 快速
                String setSpeed = object.getJSONObject("value").getJSONObject("shadow").getJSONObject("field").getString("content");
                // Any value other than "fast" or "medium" selects speed 1.
                if (setSpeed.equals("fast")) {
                    //快速
                    speed = 3;
                } else if (setSpeed.equals("medium")) {
                    //中等
                    speed = 2;
                } else {
                    //慢速
                    speed = 1;
                }
                nextBlock(object);
                Log.i("xxxx", setSpeed);
            } else if (type.equals("car_bt")) {
                // Each car_ and animal_ block plays the asset named after its type,
                // html/media/music/<type>.mp3. MediaPlayer.start does not block, so the sound
                // keeps playing while the following blocks run.
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("car_cc")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("car_fd")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("car_mingdi")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("car_sc")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("car_zw")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_bird")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_cattle")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_chicken")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_dog")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_elephant")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_giraffe")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_horse")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_lion")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_monkey")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_pig")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_rhinoceros")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_tiger")) {
                playMusic(type);
                nextBlock(object);
            } else if (type.equals("animal_walrus")) {
                playMusic(type);
                nextBlock(object);
            } else {
                //其他的控制
                defControl(object);
            }
        } catch (JSONException e) {
            Log.i("xx", object.toString());
            e.printStackTrace();
        }
    }

    /**
     * For device type "99", this calls the inherited control_ methods. For "98", it gets a command
     * string from devInfo and sends it with sendValue98. Any other device type sends nothing but
     * still waits. Afterwards the thread sleeps for the block's duration with the command in
     * effect, then continues with nextBlock.
     */
    public void defControl(JSONObject object) {
        if (isStop) {
            stopSmart();
            return;
        }
        try {
            String type = object.getString("type");
            if (devInfo.getDevType().equals("99")) {

                if (type.equals("control_forward")) {
                    control_forward();
                } else if (type.equals("control_backward")) {
                    control_backward();
                } else if (type.equals("control_left")) {
                    control_left();
                } else if (type.equals("control_right")) {
                    control_right();
                } else if (type.equals("control_turn_right")) {
                    control_turn_right();
                } else if (type.equals("control_turn_left")) {
                    control_turn_left();
                } else if (type.equals("control_back_right")) {
                    control_back_right();
                } else if (type.equals("control_back_left")) {
                    control_back_left();
                }

            } else if (devInfo.getDevType().equals("98")) {
                String value = "";
                if (type.equals("control_forward")) {
                    value = devInfo.control_forward();
                } else if (type.equals("control_backward")) {
                    value = devInfo.control_backward();
                } else if (type.equals("control_left")) {
                    value = devInfo.control_left();
                } else if (type.equals("control_right")) {
                    value = devInfo.control_right();
                } else if (type.equals("control_turn_right")) {
                    // For device type 98, the turn blocks reuse the plain right and left commands.
                    value = devInfo.control_right();
                } else if (type.equals("control_turn_left")) {
                    value = devInfo.control_left();
                } else if (type.equals("control_back_right")) {
                    value = devInfo.control_back_right();
                } else if (type.equals("control_back_left")) {
                    value = devInfo.control_back_left();
                }
                sendValue98(value);
            }

            // A content of 2 keeps the command in effect for 2000 ms before the next block. A
            // block without a value throws JSONException here, so its chain ends.
            long sleeptime = object.getJSONObject("value").getJSONObject("shadow").getJSONObject("field").getInt("content") * 1000L;
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nextBlock(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A "next" block always wins. Only at the end of a chain does the active loop leave its next
     * pass to the worker, hand over to foreverNext, or stop the program.
     */
    public void nextBlock(JSONObject currentBlock) {
        if (isStop) {
            stopSmart();
            return;
        }
        if (currentBlock.has("next")) {
            try {
                smartControl(currentBlock.getJSONObject("next"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (foreverObject != null) {
                // An endless loop queues another pass; runSmart's worker loop starts it once this
                // call chain has returned.
                if (foreverTime == -1) {
                    try {
                        foreverPass = foreverObject.getJSONObject("statement");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (foreverTime > 0) {
                    try {
                        JSONObject object = foreverObject.getJSONObject("statement");
                        foreverTime = foreverTime - 1;
                        foreverPass = object;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (foreverNext != null) {
                        // Clearing foreverObject first means that when the chain after the loop
                        // ends, the program stops instead of looping again.
                        foreverObject = null;
                        smartControl(foreverNext);
                        return;
                    } else {
                        stopSmart();
                    }
                }
            } else {
                // With no loop active and no next block, the program is finished.
                stopSmart();
            }

        }
    }

    /**
     * Called when a run ends normally, on a control_stop block, and at every isStop check, so it
     * can run more than once for the same stop. It sends the stop command that matches the device
     * type.
     */
    public void stopSmart() {
        isStop = true;
        foreverObject = null;
        foreverTime = 0;
        if (devInfo.getDevType().equals("99")) {
            stopmove();
        } else if (devInfo.getDevType().equals("98")) {
            sendValue98(devInfo.stopmove());
        }
    }

    /**
     * Holds the activity lock, which onDestroy also takes before it releases the player. When a
     * sound is already playing, the device is stopped and the worker waits 1000 ms before
     * switching sounds. A missing asset throws an IOException, which is logged, and the block
     * chain goes on.
     */
    public synchronized void playMusic(String type) {
        Log.i("xxx", type);
        try {
            if (mediaPlayer.isPlaying()) {
                stopmove();
                try {
                    Thread.sleep(1000);//毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
                AssetFileDescriptor assetFileDescriptor =
                        getAssets().openFd("html/media/music/"+type+".mp3");
                mediaPlayer.setDataSource(assetFileDescriptor);
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                assetFileDescriptor.close();
                // prepare blocks until the file is ready; this happens on the worker thread, not
                // the main thread.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else {
                mediaPlayer.reset();
                AssetFileDescriptor assetFileDescriptor =
                        getAssets().openFd("html/media/music/"+type+".mp3");
                mediaPlayer.setDataSource(assetFileDescriptor);
                assetFileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
