/*
 * Shows a server-rendered page of wrong-answer data for a chosen number of days inside a WebView,
 * and lets the user change that day count. The count is read from this activity's private
 * preferences at start and shown in an edit field. Confirming a new count rebuilds the page URL
 * and saves the count back, so the next launch reuses it. A shared progress view and its frame
 * animation run whenever a load begins and stop when a page finishes. Links using the quesid:
 * scheme open a question screen instead of navigating, and JavaScript alerts become native dialogs
 * that hold the page until dismissed.
 */
package com.solnerel.kaoshi.kjzj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class Page_WebManage extends Activity {

    WebView webView;
    View progressBar;
    /**
     * Starts at "50", the same fallback used when no saved value exists.
     */
    String dayNum="50";

    private String privacyOpen="yinsiopen";
    private AnimationDrawable loadingAnimation;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_html);//使用布局文件

        ////强制竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 适配状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//取消设置透明
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.topbanner_night));//设置状态栏颜色
        }

        final EditText dayNumEdit=(EditText)findViewById(R.id.daynum);

        progressBar = findViewById(R.id.loading_progressBar);
        // The progress view's background must be an AnimationDrawable, or this cast fails at
        // startup.
        loadingAnimation = (AnimationDrawable) progressBar.getBackground();
        loadingAnimation.start();

        SharedPreferences preferences =getPreferences(MODE_PRIVATE);
        // Preferences from getPreferences belong to this activity, so other activities do not
        // share the saved count.
        dayNum=preferences.getString("daynum", "50");

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        dayNumEdit.setText(dayNum);

        //设置WebChromeClient，作用是弹窗
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Page_WebManage.this);
                // The dialog cannot be cancelled because result.confirm() is only called from OK,
                // and the page's script stays blocked until it runs.
                builder.setTitle("提示信息").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();

                // Returning true tells the WebView the alert is handled here, so it shows no
                // default dialog of its own.
                return true;
            }
        });

        webView.setWebViewClient(new ManageWebViewClient());
        webView.loadUrl(buildWrongDataUrl(dayNum));
        progressBar.setVisibility(View.VISIBLE);

        //返回按钮
        ImageButton btn_back=(ImageButton)findViewById(R.id.ImageButton_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back first steps through the WebView history, and the activity closes with a
                // slide animation only when there is no history left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Page_WebManage.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    Page_WebManage.this.finish();
                }
            }
        });

        Button btnOk=(Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input is ignored silently, so nothing reloads and nothing is saved.
                if (TextUtils.isEmpty(dayNumEdit.getText()))
                    return;
                else {
                    // Only the upper bound is checked. Entering 400 shows a toast and keeps the
                    // old page, while 30 reloads with day=30 and stores "30".
                    if(Integer.valueOf(dayNumEdit.getText().toString())>365){
                        Toast.makeText(Page_WebManage.this,"天数不得大于365天！",Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        loadingAnimation.start();
                        progressBar.setVisibility(View.VISIBLE);
                        webView.loadUrl(buildWrongDataUrl(dayNumEdit.getText().toString()));
                        SharedPreferences preferences=getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putString("daynum",dayNumEdit.getText().toString());
                        // commit writes synchronously, so the new count is persisted before the
                        // click handler returns.
                        editor.commit();
                    }
                }
            }
        });
    }

    private class ManageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingAnimation.stop();
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingAnimation.start();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            // The cache mode is reset to the default on every intercepted navigation.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // For example, "quesid:123" yields the key "123". replace removes every occurrence of
            // the prefix, not only the leading one.
            if (url.startsWith("quesid:")) {

                String quesid=url.replace("quesid:","");
                Intent intent = new Intent();
                intent.setClass(Page_WebManage.this, Page_Topic.class);
                Bundle bundle=new Bundle();

                bundle.putInt("mode", 9);
                bundle.putString("key",quesid);
                bundle.putString("name","查找ID");
                bundle.putInt("page", 0);

                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            } else {
                // Other URLs load in this same WebView, and returning true keeps them from being
                // handed elsewhere.
                view.loadUrl(url);
            }
            return true;
        }
    }

    private Handler restartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 shows the toast and restarts; any other code is ignored.
            if(msg.what == 1){
                Toast.makeText(Page_WebManage.this,"正在重启应用...",Toast.LENGTH_SHORT).show();
                restartApp();
            }
        }
    };

    private void restartApp(){
        // Kills this app's own process outright, so no further activity lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private String buildWrongDataUrl(String day){
        // The day value is appended as given. For example, "30" gives
        // wrongdata?user=staffuser&day=30&appid=28&mode=0&sort=1 after the server URL, with the
        // other parameters fixed.
        return AppGlobals.serverUrl+"BBSManage/wrongdata?user=staffuser&day="+day+"&appid=28&mode=0&sort=1";
    }
}
