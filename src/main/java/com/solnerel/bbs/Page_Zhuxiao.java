/*
 * Lets a logged-in user cancel their account after proving they own AppGlobals.phone with a
 * six-digit code. The code is generated on the device and sent, together with the phone and a
 * timestamp, encrypted by ContentEncryptor, in a multipart POST to SendSMSZhuxiao. Submit compares
 * the typed text with verificationCode, and only on a match posts the phone and the encrypted user
 * id to UserZhuxiao. A successful reply clears the "mylogin" preferences and resets AppGlobals to
 * a logged-out anonymous state. The verificationCode field is shared by the send and submit paths,
 * and CodeCountDownTimer locks the get-code button for 120 seconds after each tap.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjzj.AppGlobals;
import com.solnerel.kaoshi.kjzj.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_Zhuxiao extends Activity {
	private Button getCodeButton;
	private TextView phoneText;
	private EditText verificationCodeInput;
	private Button submitButton;
	private CodeCountDownTimer countDownTimer;
	
	private final String tag = Page_Zhuxiao.class.getSimpleName();

	/**
	 * Built at construction from AppGlobals.serverUrl, like the other request URLs in this
	 * package.
	 */
	private String unregisterUrl = AppGlobals.serverUrl + "api/UserZhuxiao";
	private String statusCode = "301";
	/**
	 * Replaced in onCreate before any listener is bound, so the submit check never compares
	 * against this initial text.
	 */
	String verificationCode = "xxxxxx";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppGlobals.nightMode) {setContentView(R.layout.page_zhuxiao_night);} else {
		setContentView(R.layout.page_zhuxiao);}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if(AppGlobals.nightMode) {
            window.setStatusBarColor(getResources().getColor(R.color.topbanner_night));
            }else {
            window.setStatusBarColor(getResources().getColor(
                    R.color.topbanner));}
        }
		
		phoneText = (TextView) findViewById(R.id.phone);
		phoneText.setText(AppGlobals.phone);
		verificationCodeInput = (EditText) findViewById(R.id.yanzhengcode);
		submitButton = (Button) findViewById(R.id.btnregister);

		// Runs for 120000 ms and ticks every 1000 ms, so the button counts down from about 119
		// seconds.
		countDownTimer = new CodeCountDownTimer(120000, 1000);
		getCodeButton = (Button) findViewById(R.id.btn_getcode);
		// Generated here so that a code exists even before get-code is tapped. Each get-code tap
		// replaces it.
		verificationCode = generateVerificationCode();
		bindListeners();
		
		 ImageButton backButton = (ImageButton) findViewById(R.id.ImageButton_back);
			backButton.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					finish();
				}
			});
	}
	
	public void onPause() {
		  super.onPause();
		    b.d.b.d_2.a("Page_TruePhone");
		    b.d.b.d_2.e(this);
	}
	 
	 public void onResume() {
		  super.onResume();
		    b.d.b.d_2.b("Page_TruePhone");
		    b.d.b.d_2.f(this);
		}

 // Non-ASCII characters count as two.
 public static int getDisplayLength(String str)
  {
      // Counts each non-ASCII UTF-16 char as two and returns 0 for null, so "a中" gives 3.
      if(str==null) return 0;
      char[] chars=str.toCharArray();
      int len=0;
      for (int j = 0; j < chars.length; j++)
      {
          len++;
          if (!isAscii(chars[j]))
          {
              len++;
          }
      }
      return len;
  }
    public boolean containsChinese(String strName)  
    {  
        // find() succeeds if any character falls in U+4E00 to U+9FA5, so "ab中" is true and "abc"
        // is false. Passing null would throw.
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(strName)  
        .find();  
    }  
  
    public static boolean isAscii(char c)  
    {  
        // Because char is unsigned, the quotient is 0 only for values 0 to 127.
        if (c / 128 == 0)  
            return true;  
        else  
            return false;  
  
    }  
	private void bindListeners() {
		
		getCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh code is made before the request so the value sent by SMS and the value
				// the submit check expects are the same.
				verificationCode = generateVerificationCode();
				new AsyncTask<Void, Void, String>() {
					protected String doInBackground(Void... arg0) {

						// The same timestamp goes into the encrypted content and the TimeMillis
						// header.
						long currentTimeMillis = System.currentTimeMillis();
						com.solnerel.pay.ContentEncryptor contentEncryptor=new com.solnerel.pay.ContentEncryptor();
						// The plaintext has the form phone|code|millis, for example
						// "13800000000|042517|123456", before encryption.
						String content=contentEncryptor.encrypt(AppGlobals.phone
								+"|"+verificationCode+"|"+currentTimeMillis);
						String result = null;
						try {							
						      URL url = new URL(AppGlobals.serverUrl+"/api/SendSMSZhuxiao");

				                HttpURLConnection httpURLConnection = (HttpURLConnection) url
				                        .openConnection();

				                httpURLConnection.setDoInput(true);
				                httpURLConnection.setDoOutput(true);
				                httpURLConnection.setUseCaches(false);

				                httpURLConnection.setRequestMethod("POST");
				                httpURLConnection.setRequestProperty("Connection",
				                        "Keep-Alive");
				                httpURLConnection.setRequestProperty("Charset", "UTF-8");
				                httpURLConnection.setRequestProperty("TimeMillis", currentTimeMillis+"");

				                // The body is a single part named "content", followed by the
				                // closing delimiter "--*****--".
				                String BOUNDARY = "*****";
				                String PREFIX = "--", LINE_END = "\r\n";
				                String CONTENT_TYPE = "multipart/form-data";

				                httpURLConnection.setRequestProperty("Content-Type",
				                        CONTENT_TYPE + ";boundary=" + BOUNDARY);

				                DataOutputStream dos = new DataOutputStream(
				                        httpURLConnection.getOutputStream());

				                dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
				                // The part's Content-Type text sits on the same header line as
				                // Content-Disposition, after a semicolon, followed by the blank
				                // line that ends the part headers.
				                dos.writeBytes("Content-Disposition: form-data; " + "name=\"content\";"
				                                + "Content-Type:application/octet-stream" + LINE_END
				                                + LINE_END);
				                // The encrypted text is URL-encoded so it travels as plain ASCII
				                // inside the part.
				                dos.writeBytes(URLEncoder.encode(content, "utf-8")
				                        + LINE_END);
				                dos.flush();

				                dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
				                dos.flush();

				                // This call sends the request and waits. An error HTTP status
				                // throws here and ends in a null result.
				                InputStream is = httpURLConnection.getInputStream();

				                StringBuffer reply = new StringBuffer();
				                BufferedReader br = new BufferedReader(new InputStreamReader(is));

				                String line = null;

				                // readLine drops line breaks, so a multi-line reply is joined into
				                // one string.
				                while ((line = br.readLine()) != null) {
				                    reply.append(line);
				                }

				                dos.close();
				                br.close();
				                httpURLConnection.disconnect();
				                return reply.toString();
						} catch (Exception e) {
						}
						// Any exception in the block above is caught silently and leads here with
						// null.
						return result;
					}

					protected void onPostExecute(String result) {
						// On a null result the countdown keeps running, so the button stays locked
						// until it ends.
						if (result == null) {
							Toast.makeText(Page_Zhuxiao.this, "\u7f51\u7edc\u7aef\u65e0\u54cd\u5e94\uff01",
									Toast.LENGTH_SHORT).show();
							return;
						}
						String ret;
						boolean success;
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							success = jsonObject.getBoolean("IsSuccess");
							if (success) {
								ret = jsonObject.getString("Result");
								Toast.makeText(Page_Zhuxiao.this, ret, Toast.LENGTH_SHORT)
										.show();
							} else {
								ret = jsonObject.getString("Result");
								Toast.makeText(Page_Zhuxiao.this, ret, Toast.LENGTH_SHORT)
										.show();
								// cancel() stops the ticks, and onFinish is then called directly
								// so the button is re-enabled immediately instead of after 120
								// seconds.
								countDownTimer.cancel();
								countDownTimer.onFinish();
							}
						} catch (JSONException e) {
							Toast.makeText(Page_Zhuxiao.this, "\u7f51\u7edc\u7aef\u65e0\u54cd\u5e94\uff01",
									Toast.LENGTH_SHORT).show();
							countDownTimer.cancel();
							countDownTimer.onFinish();
						}
					}
				}.execute();
				// The timer starts on the UI thread as soon as the task is queued, without waiting
				// for the reply.
				countDownTimer.start();
			}
		});

		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Exact string comparison, so stray spaces or a code from an earlier tap fail the
				// check.
				if (!verificationCode.equals(verificationCodeInput.getText().toString())) {
					Toast.makeText(Page_Zhuxiao.this, "\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!", Toast.LENGTH_LONG)
							.show();
					return;
				}

				new AsyncTask<Void, Void, String>() {
					private ProgressDialog progressDialog;

					protected String doInBackground(Void... arg0) {
						String result = null;
						
						UserEncryptor encryptor = new UserEncryptor();
						
						try {
							 FormBody body = 
									new FormBody.Builder()
									.add("phone", AppGlobals.phone)
									.add("userid", encryptor.encrypt(AppGlobals.userId+""))
									.build();
							 Request request = new Request.Builder().url(unregisterUrl).post(body).build();
							 Response response=new OkHttpClient().newCall(request).execute();
							 // Any exception leaves result null, which onPostExecute reports as a
							 // network failure.
							 result=response.body().string();

						} catch (Exception e1) {
						}

						return result;
					}

					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(Page_Zhuxiao.this);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("\u63d0\u4ea4\u4e2d...");
						progressDialog.show();

					}

					protected void onPostExecute(String result) {
						// The dialog is closed first so that every path below leaves no spinner
						// behind.
						progressDialog.cancel();
						if (result == null) {
							Toast.makeText(Page_Zhuxiao.this, "\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u7f51\u7edc\uff01",
									Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject jsonObject;
						String ret;
						boolean success;
						try {
							jsonObject = new JSONObject(result);
							ret = jsonObject.getString("Result");
							success = jsonObject.getBoolean("IsSuccess");
							if (success) {
								Toast.makeText(Page_Zhuxiao.this, ret, Toast.LENGTH_SHORT)
										.show();
								SharedPreferences mysharedPreferences = getSharedPreferences(
										"mylogin", MODE_PRIVATE);
								SharedPreferences.Editor editor = mysharedPreferences.edit();
								// Removes every key in "mylogin", and commit() writes it
								// synchronously before the screen finishes.
								editor.clear();
								editor.commit();
								// Resets the in-memory session to logged-out defaults so other
								// screens see an anonymous user.
								AppGlobals.cookie = null;
								AppGlobals.username = "\u533f\u540d\u7528\u6237";
								AppGlobals.password = "qian";
								AppGlobals.loggedIn = false;
								AppGlobals.userLevel = 0;
								AppGlobals.userPoints=0;
								
								AppGlobals.phone=null;
								AppGlobals.userId=0;
								finish();
							} else {
								Toast.makeText(Page_Zhuxiao.this, ret, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							// A malformed reply is only logged, and the screen stays open.
							Log.e(tag, e.toString());
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Six digits, each drawn from a new SecureRandom. Because the result is a string, leading
	 * zeros survive, as in "004913".
	 */
	public String generateVerificationCode() {
		final int NUMBER_OF_CODE = 6;
		StringBuilder code = new StringBuilder(NUMBER_OF_CODE);
		for (int i = 0; i < NUMBER_OF_CODE; ++i) {
			final String digits = "0123456789";
			code.append(digits.charAt(new SecureRandom().nextInt(digits.length())));
		}
		return code.toString();
	}

	/**
	 * An inner class so it can reach getCodeButton. It must only be started from the UI thread,
	 * because its callbacks change the view.
	 */
	class CodeCountDownTimer extends CountDownTimer {
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCodeButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
			// Restores the label and makes the button clickable again. It runs either when the
			// timer ends or when called directly after a failed send.
			getCodeButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Locks the button on every tick and shows whole seconds left, so 119999 ms shows as
			// 119.
			getCodeButton.setClickable(false);
			getCodeButton.setText("(" + millisUntilFinished / 1000
					+ ") \u79d2\u540e\u91cd\u53d1");
		}
	}

}
