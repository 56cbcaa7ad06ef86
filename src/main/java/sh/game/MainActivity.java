/*
 * Hosts the Egret game runtime and connects it to the channel SDK for login, payment, role
 * reporting, support chat, account cancellation and exit. During startup it shows an update screen
 * driven by numbered UI messages. When the update completes, it switches to the Egret root layout
 * and covers it with a tappable loading overlay. JavaScript sends JSON commands through the
 * jsToNative interface, and the activity turns each one into an SDK call. SDK results come back
 * through the listener registered in initSdk, which stores uid, token and channel name and passes
 * them to JavaScript as a js_login message on nativeToJs. Lifecycle, permission, touch and
 * activity-start callbacks are forwarded to the SDK context.
 */
package sh.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shjuhe.sdk.ChannelSdk;
import com.shjuhe.sdk.ChannelSdkContext;
import com.shjuhe.sdk.ChannelSdkListener;
import com.shjuhe.sdk.SdkFunction;
import com.shjuhe.sdk.callback.ExitListener;
import com.shjuhe.xieyi.FirstActivityBase;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Loading overlay view; null means no overlay is shown, which is how showLoadingView and
     * hideLoadingView avoid adding or removing it twice.
     */
    private ImageView imageView = null;
    public static String TAG = "MainActivity";

    /**
     * Set true by the SDK logout callback (code 7) and reset to false each time sdkLogin starts a
     * fresh SDK login.
     */
    private boolean isLogout = false;
    private boolean showLoginSDK = false;
    /**
     * True only between a successful login callback and a logout; it lets sdkLogin reuse the
     * stored credentials and stops overlay taps from starting another login.
     */
    private boolean showLogin = false;
    /**
     * Token and uid stay empty until the SDK reports login success; sdkLogin treats an empty value
     * as "not logged in".
     */
    private String token = "";
    private String uid = "";
    private String qudaoName = "";
    private boolean isregister;
    private int age_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK context is initialised before initMainActivity, and the views are looked up
        // before initialize(), so the fields checkUIMsg dereferences already exist when base-class
        // startup begins.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initSdk();
        ChannelSdk.getInstance().initMainActivity(this);
        initView();
        initialize();
    }

    @Override
    protected void onUpdateCompleted() {//加载js代码
        super.onUpdateCompleted();
        // The game scripts load only after the update step reports completion.
        loadJSScript();
    }

    @Override
    protected void checkUIMsg(Message msg) {
        // Message codes drive the update screen: 1 shows the widgets and starts the spinner, 2
        // shows download progress, 3 shows both versions, 4 hides the tip and spinner, 5 and 6
        // report unpacking; unknown codes are ignored.
        switch (msg.what) {
            case 1:
                txt_version.setVisibility(View.VISIBLE);
                txt_tip.setVisibility(View.VISIBLE);
                iv_bar.setVisibility(View.VISIBLE);
                txt_version.setText("当前版本:" + localVersion);
                txt_tip.setText("正在检测版本信息");
                startAni();
                break;
            case 2:
                Bundle data = msg.getData();
                // The cast makes this a float division, so total=512 and contentLength=2048 give
                // 0.25*100 = 25.00%.
                float progress = (float) data.getInt("total") / data.getInt("contentLength") * 100;
                txt_tip.setText("正在下载中(" + String.format("%.2f", progress) + "%)");
                break;

            case 3:
                txt_version.setText("当前版本:" + localVersion + "\n" + "最新版本:" + remoteVersion);
                break;

            case 4:
                txt_tip.setVisibility(View.INVISIBLE);
                iv_bar.setVisibility(View.INVISIBLE);
                // Stops the infinite rotation started by startAni, which would otherwise keep
                // running on the hidden bar.
                iv_bar.clearAnimation();//退出动画
                txt_version.setText("当前版本:" + localVersion);
                break;
            case 5:
                txt_tip.setText("正在解压资源包！");
                break;
            case 6:
                txt_tip.setText("解压失败，请重启再试！");
                break;
            default:
                break;
        }
    }

    /**
     * Asks the JavaScript side to reload itself by sending a js_reload command; this is used on
     * both the JS-initiated and the SDK-initiated logout paths.
     */
    protected void refreshJSScript() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmd", "js_reload");
            nativeAndroid.callExternalInterface("nativeToJs", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadJSScript() {
        // Keeps the display awake while the game runs.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(nativeAndroid.getRootFrameLayout()); // 将Egret实例的主容器设为内容视图
        // The overlay is added after the content view is replaced; otherwise setContentView would
        // discard it. It stays until gotoGame hides it.
        showLoadingView();
    }

    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();
        // Handles every JavaScript-to-native command. A command not listed here is silently
        // ignored. Malformed JSON, or a missing cmd or body field, is logged, and the command is
        // dropped.
        nativeAndroid.setExternalInterface("jsToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject msgObj = new JSONObject(message);
                    String cmd = msgObj.getString("cmd");
                    Log.e("jsToNative", msgObj.toString());
                    switch (cmd) {
                        case "js_onload"://登录
                            showLoadingView();
                            // The overlay is shown again before logging in so that the game stays
                            // covered until js_login is sent.
                            sdkLogin();
                            break;
                        case "js_pay":
                            sdkPay(msgObj.getJSONObject("body"));
                            break;
                        case "js_exit":
                            sdkExit();
                            break;
                        case "js_report":
                            sdkReport(msgObj.getJSONObject("body"));
                            break;
                        case "js_logout":
                            // Triggers the script reload and clears the login flag before the SDK
                            // logout, so the next js_onload goes through a full SDK login instead
                            // of replaying the stored credentials.
                            refreshJSScript();
                            showLogin = false;
                            SdkFunction.logout();
                            break;
                        case "js_disagreePrivacy":
                            SDKCancelPrivacy();
                            break;
                        case "js_sdkLogout": // 打开注销页面
                            SDKOpenCancellation(msgObj.getJSONObject("body"));
                            break;
                        case "js_openKF":
                            SDKOpenKF(msgObj.getJSONObject("body"));
                            break;

                    }
                } catch (JSONException e) {
                    Log.e(TAG, " onState message failed to analyze");
                }
            }
        });
    }

    /**
     * Maps the JS role data onto the SDK's role-upload keys. Currency type, currency name, gender
     * and profession are fixed values and are not taken from the body. A missing field throws
     * before anything is uploaded.
     */
    private void sdkReport(JSONObject body) throws JSONException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", body.getString("dataType"));
        params.put("server_id", body.getInt("serverID"));
        params.put("server_name", body.getString("serverName"));
        params.put("role_id", body.getString("roleID"));
        params.put("role_name", body.getString("roleName"));
        params.put("level", body.getString("roleLevel"));
        params.put("balanceid", 2);//货币类型
        params.put("balancename","灵符");//货币名称
        params.put("balancenum",body.getString("moneyNum"));//余额
        params.put("power",body.getString("power"));//战力
        params.put("gender","男");//角色性别
        params.put("professionid","1");//角色职业
        params.put("profession","战士");//角色职业名称
        SdkFunction.uploadRole(params);
    }


    /*SDK初始化及结果回调*/
    private void initSdk() {
        ChannelSdkContext.init(this, new ChannelSdkListener() {

            @Override
            public void onResult(int statusCode, String msg, HashMap<String, Object> orders) {
                switch (statusCode) {
                    case 0://登录成功
                        // Credentials are read from the SDK's login data rather than from the
                        // callback arguments; the channel name is sent to JavaScript along with
                        // them.
                        uid = (String) SdkFunction.getLoginData().get("uid");
                        token = (String) SdkFunction.getLoginData().get("token");
                        qudaoName = SdkFunction.getChannelName();//内部渠道标识
                        gotoGame();
                        Log.w(TAG, "登录成功,userid = " + uid);
                        // The flag is set after gotoGame, so it is true from then on until a
                        // logout.
                        showLogin = true;
                        break;
                    case 1://登录失败
                        Log.w(TAG, "登录失败：" + msg);
                        break;
                    case 2://登录取消
                        Log.w(TAG, "登录取消");
                        break;
                    case 3: //支付成功
                        Log.w(TAG, "支付成功");
                        break;
                    case 4://支付失败
                        Log.w(TAG, "支付失败");
                        break;
                    case 5: // 支付取消
                        Log.w(TAG, "支付取消");
                        break;
                    case 7:    // 登出
                        Log.w(TAG, "登出成功");
                        // A logout reported by the SDK also clears the login flag and reloads the
                        // scripts, matching the JS-initiated js_logout path.
                        isLogout = true;
                        showLogin = false;
                        refreshJSScript();
                        break;
                    case 10: // 登出
                        Log.w(TAG, "登出成功" + msg);
                        break;
                    case 998: // 注销, 回应消息， 未满15天
                        Log.w(TAG, "未满15天登录，本次注销取消！");
                        Toast.makeText(MainActivity.this, "未满15天登录，本次注销操作已取消！", Toast.LENGTH_LONG).show();
                        break;

                    case 999:    // 注销, 回应消息， 账号已注销
                        Log.w(TAG, "账号已注销");
                        Toast.makeText(MainActivity.this, "该账号在此游戏内数据已注销！", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * If a login already succeeded and both uid and token are non-empty, the stored credentials
     * are re-sent to JavaScript without opening the SDK login again; otherwise the SDK login UI is
     * opened and the result arrives in the listener's status 0.
     */
    private void sdkLogin() {
        showLoginSDK = true;
        if (showLogin && !"".equals(uid) && !"".equals(token)) {
            gotoGame();
        } else {
            SdkFunction.login(this);
            isLogout = false;
        }
    }

    /**
     * Builds {cmd:"js_login", body:{isregister, age_status, uid, token, qudaoName}} and sends it
     * on nativeToJs; isregister and age_status are sent with whatever values the fields currently
     * hold. The loading overlay is removed only after a successful send.
     */
    private void gotoGame() {//登录结果通知js
        JSONObject data = new JSONObject();
        try {
            data.put("isregister", isregister);
            data.put("age_status", age_status);
            data.put("uid", uid);
            data.put("token", token);
            data.put("qudaoName", qudaoName);//内部判断标识

            JSONObject json = new JSONObject();
            json.put("cmd", "js_login");//登录回调
            json.put("body", data);
            nativeAndroid.callExternalInterface("nativeToJs", json.toString());
            hideLoadingView();
            Log.e(TAG, "loginSuccess");
        } catch (JSONException e) {
            Log.e(TAG, " onState message failed to analyze");
        }
    }

    /*更新页面*/
    public TextView txt_version;
    public TextView txt_tip;
    public ImageView iv_bar;

    /**
     * The update widgets start invisible; checkUIMsg code 1 reveals them.
     */
    private void initView() {
        txt_version = findViewById(R.id.txt_version);
        txt_tip = findViewById(R.id.txt_tip);
        iv_bar = findViewById(R.id.iv_bar);
        txt_version.setVisibility(View.INVISIBLE);
        txt_tip.setVisibility(View.INVISIBLE);
        iv_bar.setVisibility(View.INVISIBLE);
    }

    private void startAni() {
        //动画
        RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(10000);//设置动画执行的时间
        anim.setRepeatMode(Animation.RESTART);         //设置动画重复模式
        anim.setRepeatCount(Animation.INFINITE);       //设置动画重复次数

        anim.setInterpolator(new LinearInterpolator());
        iv_bar.startAnimation(anim);//给image控件添加动画

    }

    /*支付*/
    private void sdkPay(JSONObject body) throws JSONException {
        Map<String, Object> payParams = new HashMap<>();
        payParams.put("role_id", body.getString("role_id"));
        payParams.put("server_id", body.getString("server_id"));
        payParams.put("order", body.getString("trade_no"));
        payParams.put("amount", body.getString("price"));
        // The channel name is appended to the pass-through value, so extParams "abc" on channel
        // "xyz" becomes "abc_xyz".
        payParams.put("extend", body.getString("extParams") + "_" + SdkFunction.getChannelName());
        payParams.put("role_name", body.getString("role_name"));
        payParams.put("server_name", body.getString("server_name"));
        payParams.put("product_name", body.getString("goods_desc"));
        payParams.put("product_id", body.getString("platform2cp"));
        // The callback address ends with GameVars.platform, so each platform receives its own
        // notification path.
        payParams.put("notify_url", "http://pay.game.example/pay/" + GameVars.platform);
        SdkFunction.pay(payParams);
    }

    /*退出*/
    public void sdkExit() {
        // The process ends only when the user confirms in the SDK dialog; cancelling leaves the
        // game running.
        SdkFunction.exit(new ExitListener() {
            @Override
            public void onConfirm() {
                finish();
                System.exit(0);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If the channel supplies its own exit dialog, Back shows that dialog; otherwise Back
        // finishes the activity and ends the process at once.
        if (SdkFunction.isChannelExit()) {
            SdkFunction.exit(new ExitListener() {
                @Override
                public void onConfirm() {
                    finish();
                    System.exit(0);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            finish();
            System.exit(0);
        }
    }

    /*不同意协议*/
    public void SDKCancelPrivacy() {
        // Records the refusal with the agreement module, then waits 300 ms before the activity is
        // finished and the process is ended.
        FirstActivityBase.cancelPrivacy(this);
        new Handler().postDelayed(() -> {
            finish();
            System.exit(0);
            if (nativeAndroid != null)
                nativeAndroid.exitGame();
        }, 300);
    }

    /*打开客服*/
    private void SDKOpenKF(JSONObject body) {
        // Sends fixed game name, level, VIP and server as a JSON string, together with the stored
        // uid and role name, to the SDK support chat. A missing field skips opening the chat.
        try {
            JSONObject extras = new JSONObject();
            extras.put("game_name", "猎魔无双");
            extras.put("level", body.getString("level"));
            extras.put("vip", body.getString("vip"));
            extras.put("server_name", body.getString("server_name"));
            SdkFunction.startChatWeb(this, extras.toString(), uid, body.getString("role_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*注销账号*/
    private void SDKOpenCancellation(JSONObject cancellation) {

        // If a body field is missing, filling stops at that key, but the cancellation page still
        // opens with whatever was put before it; extend is always empty.
        JSONObject cancellationInfo = new JSONObject();
        try {
            cancellationInfo.put("uid", uid);
            cancellationInfo.put("role_name", cancellation.getString("role_name"));
            cancellationInfo.put("server_id", cancellation.getString("server_id"));
            cancellationInfo.put("server_name", cancellation.getString("server_name"));
            cancellationInfo.put("level", cancellation.getString("level"));
            cancellationInfo.put("extend", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkFunction.openCancellation(MainActivity.this, cancellationInfo);
    }

    private void showLoadingView() {
        // Adds a full-screen, stretched loading image on top of the current content once only; it
        // is clickable so that taps reach clickListener instead of the game underneath.
        if (imageView == null) {
            imageView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(R.drawable.bg_loading_01);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addContentView(imageView, layoutParams);
            imageView.setClickable(true);
            imageView.setOnClickListener(clickListener);
        }
    }

    private void hideLoadingView() {
        // Detaches the drawable's callback and the click listener before dropping the reference,
        // so the view no longer holds the activity and can be collected; null afterwards lets
        // showLoadingView create it again.
        if (imageView != null) {
            nativeAndroid.getRootFrameLayout().removeView(imageView);
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            drawable.setCallback(null);
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
            imageView = null;
        }
    }

    /**
     * A tap on the loading overlay retries the login while no login has succeeded, for example
     * after the user cancelled the SDK login.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!showLogin)
                sdkLogin();
        }
    };


    /*SDK生命周期*/
    @Override
    protected void onResume() {
        // Each lifecycle override runs the framework method first and then forwards the same event
        // to the SDK context.
        super.onResume();
        ChannelSdkContext.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChannelSdkContext.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelSdkContext.onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelSdkContext.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelSdkContext.onStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelSdkContext.onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelSdkContext.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ChannelSdkContext.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChannelSdkContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        ChannelSdkContext.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle bundle) {
        super.startActivityForResult(intent, requestCode, bundle);
        ChannelSdkContext.startActivityForResult(this, intent, requestCode, bundle);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        ChannelSdkContext.startActivity(this, intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        ChannelSdkContext.startActivity(this, intent, options);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChannelSdkContext.onDestroy(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelSdkContext.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events are passed to the SDK before normal dispatch, and the result of normal
        // dispatch is returned unchanged.
        ChannelSdkContext.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
