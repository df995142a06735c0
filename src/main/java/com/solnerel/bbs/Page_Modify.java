/*
 * Lets a logged-in user change their user name and sex and, optionally, their password. The form
 * is filled from AppGlobals in onCreate, and bindListeners wires the sex toggle and the submit
 * button. On submit, isInputValid gates an AsyncTask: it shows a spinner, posts the form to the
 * UserModify endpoint off the UI thread, then parses the JSON reply on the UI thread. On success
 * it copies the saved values into AppGlobals and the "mylogin" preferences and closes the screen.
 * The sex field is shared by the toggle and the request body and is only written back to
 * AppGlobals from the server's reply.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerel.kaoshi.kjzj.AppGlobals;
import com.solnerel.kaoshi.kjzj.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_Modify extends Activity {
	private EditText firstPasswordInput;
	private EditText confirmPasswordInput;
	private EditText usernameInput;
	private Button submitButton;
	private ImageButton sexButton;
	private final String tag = Page_Modify.class.getSimpleName();

	/**
	 * Built once when the activity object is constructed, so it uses whatever AppGlobals.serverUrl
	 * holds at that moment.
	 */
	private String apiUrl = AppGlobals.serverUrl + "api/UserModify";
	private String statusCode = "301";

	/**
	 * Uses 0 for female and any other value for male, matching the icons chosen in onCreate. The
	 * default of 1 is replaced in onCreate before any click can read it.
	 */
	int sex=1;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must define the same view ids, because the findViewById calls below do not
		// branch on night mode.
		if(AppGlobals.nightMode) {setContentView(R.layout.page_bbsmodify_night);} else {
		setContentView(R.layout.page_bbsmodify);}
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
        // default status bar.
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
        	firstPasswordInput=(EditText)findViewById(R.id.password1);
		    confirmPasswordInput=(EditText)findViewById(R.id.password2);
		    submitButton = (Button) findViewById(R.id.btnregister);
		    sexButton=(ImageButton) findViewById(R.id.btn_sex);
		    usernameInput = (EditText) findViewById(R.id.uname);
		     usernameInput.setText(AppGlobals.username);
		     // Kept in a local copy so that toggling does not touch AppGlobals.sex until the
		     // server confirms the change.
		     sex=AppGlobals.sex;
		     if(AppGlobals.sex==0)   	sexButton.setImageResource(R.drawable.checkbox_female);
		     else   	sexButton.setImageResource(R.drawable.checkbox_male);
		       
		       bindListeners();
		       
		        ImageButton backButton = (ImageButton) findViewById(R.id.ImageButton_back);
				backButton.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) {
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
						// The transition is overridden before finish so the closing screen slides
						// out to the right.
						finish();
					}
				});
	}

	public void onPause() {
		  super.onPause();
		    b.d.b.d_2.a("Page_Modify");
		    b.d.b.d_2.e(this);
		    
	}
	 
	 public void onResume() {
		  super.onResume();
		    b.d.b.d_2.b("Page_Modify");
		    b.d.b.d_2.f(this);
		}

	/**
	 * Checks run in order, and the first failure shows a toast and returns false. An empty first
	 * password means "keep the current one", so the mismatch, length and character rules apply
	 * only when it is non-empty. For example, "abc12" typed twice passes the mismatch check but
	 * fails the 6 to 16 length rule.
	 */
	private boolean isInputValid() {
		if (firstPasswordInput.getText().length() != 0
				&& !firstPasswordInput.getText().toString()
						.equals(confirmPasswordInput.getText().toString())) {
			Toast.makeText(Page_Modify.this, "\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4!",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (usernameInput.getText().length() == 0) {
			Toast.makeText(Page_Modify.this, "\u8bf7\u8f93\u5165\u7528\u6237\u540d!", Toast.LENGTH_LONG)
					.show();
			return false;
		}
		// Uses display length, so two CJK characters count as 4 and pass, while a single "a"
		// counts as 1 and fails.
		if (getDisplayLength(usernameInput.getText().toString())<2
				|| getDisplayLength(usernameInput.getText().toString())>20) {
			Toast.makeText(Page_Modify.this, "\u7528\u6237\u540d\u957f\u5ea6\u4e0d\u5408\u6cd5!", Toast.LENGTH_LONG)
					.show();
			return false;
		}
		if (firstPasswordInput.getText().length() != 0) {
			if (firstPasswordInput.getText().length() < 6
					|| firstPasswordInput.getText().length() > 16) {
				Toast.makeText(Page_Modify.this, "\u5bc6\u7801\u957f\u5ea6\u8981\u6c426-16\u4f4d!",
						Toast.LENGTH_LONG).show();
				return false;
			}
		}

		// matches() requires the whole string to fit the pattern, so "abc_123" is rejected because
		// of the underscore.
		Pattern p = Pattern.compile("[0-9a-zA-Z]+");
		Matcher m = p.matcher(firstPasswordInput.getText().toString());
		if (firstPasswordInput.getText().length() != 0) {
			if (!m.matches()) {
				Toast.makeText(Page_Modify.this, "\u5bc6\u7801\u5fc5\u987b\u662f\u5b57\u6bcd\u6216\u6570\u5b57\u7684\u7ec4\u5408\uff01",
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}
	
    // Non-ASCII characters count as two.
    public static int getDisplayLength(String str)
    {
        // Counts UTF-16 chars, not code points: "ab中" gives 1 + 1 + 2 = 4, and a surrogate-pair
        // emoji adds 4.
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
 
 
    /**
     * A Java char is unsigned, so integer division by 128 is 0 exactly for 0 to 127. For example,
     * 65 / 128 = 0 is true and 200 / 128 = 1 is false.
     */
    public static boolean isAscii(char c)
    {
        if (c / 128 == 0)
            return true;
        else
            return false;

    }

	private void bindListeners() {
		sexButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            // Flips strictly between 0 and 1 and swaps the icon. A starting value such as 2 counts
            // as male and goes to 0.
            if(sex==0) {sexButton.setImageResource(R.drawable.checkbox_male);sex=1;} 
            else   {sexButton.setImageResource(R.drawable.checkbox_female);sex=0;}
			}
		});
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInputValid()) {
					return;
				} else {			

					// onPreExecute shows the spinner on the UI thread, doInBackground does the
					// blocking network call, and onPostExecute closes the spinner and handles the
					// reply back on the UI thread.
					new AsyncTask<Void, Void, String>() {
						// Held on the task so that onPostExecute stores exactly the name and
						// password that were sent.
						private String username,password;
						private ProgressDialog progressDialog;

						protected String doInBackground(Void... arg0) {
							String result = null;
							username=usernameInput.getText().toString();
							// an empty field keeps the current password; the server is sent "null" for it below
							if(firstPasswordInput.getText().length() == 0 ) password=AppGlobals.password;
							else password=firstPasswordInput.getText().toString();
							
							UserEncryptor encryptor = new UserEncryptor();
							Settings.System.getString(
									getContentResolver(),
									Settings.System.ANDROID_ID);
							AppGlobals.getDeviceToken(Page_Modify.this);
							try {
								// Only a non-empty new password goes through
								// UserEncryptor.encryptPassword. The user id and sex are sent as
								// decimal strings.
								FormBody body = 
										new FormBody.Builder()
										.add("userid", AppGlobals.userId+"")
										.add("password", firstPasswordInput.getText().length() == 0 ? "null" : encryptor.encryptPassword(password))
										.add("Uname", username)
										.add("sex", sex+"")
										.build();
								 Request request = new Request.Builder().url(apiUrl).post(body).build();
								 // execute() blocks until the response arrives, which is
								 // acceptable here only because this runs on the background
								 // thread. A new client is created for each submit.
								 Response response=new OkHttpClient().newCall(request).execute();
								 // If an IOException is thrown, result stays null, and
								 // onPostExecute reports it as a network failure.
								 result=response.body().string();
								 
								 
								 List<String> cookies = response.headers().values("Set-Cookie");
								 // Keeps only the first Set-Cookie header and only its name=value
								 // part, so "SID=abc; Path=/" becomes "SID=abc".
								 if(cookies.size()>0){ 
				    				AppGlobals.cookie = cookies.get(0).split(";")[0];
				    			
							    }
							} catch (IOException e1) {
							}
							return result;
						}

						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(Page_Modify.this);
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setTitle("\u6b63\u5728\u63d0\u4ea4\u8d44\u6599...");
							progressDialog.show();
						}

						protected void onPostExecute(String result) {
							// The dialog is closed before any early return, so it never stays on
							// screen.
							progressDialog.cancel();
							if(result==null)
							{
								Toast.makeText(Page_Modify.this, "\u4fee\u6539\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u7f51\u7edc\u91cd\u65b0\u63d0\u4ea4\uff01", Toast.LENGTH_SHORT)
								.show();
								return;
							}
							JSONObject jsonObject;
							String ret;
							boolean success;
							try {
								jsonObject = new JSONObject(result);
								// A missing key throws JSONException, which is only logged below:
								// no toast is shown and the screen stays open.
								ret = jsonObject.getString("Result");
								success = jsonObject.getBoolean("IsSuccess");
								if (success) {
									Toast.makeText(Page_Modify.this, ret, Toast.LENGTH_SHORT)
											.show();
									// The stored username and sex come from the server's reply
									// rather than the form. The stored password is the new one, or
									// the previous AppGlobals.password when the field was empty.
									AppGlobals.loggedIn=true;
									AppGlobals.password=password;
									AppGlobals.username=jsonObject.getString("username");
									AppGlobals.sex=jsonObject.getInt("Sex");
									SharedPreferences preferences = getSharedPreferences("mylogin",
											MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("password", AppGlobals.password);
									editor.putInt("sex", AppGlobals.sex);
									editor.putString("username", AppGlobals.username);
									// commit() writes synchronously, so the preferences are saved
									// before finish closes the screen.
									editor.commit();
									finish();
								} else {
									Toast.makeText(Page_Modify.this, ret, Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								Log.e(tag, e.toString());
							}
						}
					}.execute();
				}
			}
		});

	}

	/**
	 * Accepts exactly 11 digits that start with one of the listed two-digit prefixes, so
	 * "13812345678" matches and "12812345678" does not.
	 */
	public boolean isValidPhone(String phone) {
		String regex = "^(13|15|16|18|19|14|17)\\d{9}$";
		return Pattern.compile(regex).matcher(phone).matches();
	}

}
