/*
 * Activity whose onCreate calls super, then passes itself to Eula.showReadMeText as context.
 */
package com.gartenex.cpenservice;

import android.app.Activity;
import android.os.Bundle;

public class ShowReadMeText extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Eula.showReadMeText(this);
	}

}
