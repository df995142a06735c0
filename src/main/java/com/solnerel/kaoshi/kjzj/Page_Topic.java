package com.solnerel.kaoshi.kjzj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Shows one question; Page_WebManage opens it with mode 9 (by id), the id as key, and page 0.
public class Page_Topic extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("name"));
		TextView text = new TextView(this);
		text.setText("ID: " + bundle.getString("key"));
		setContentView(text);
	}
}
