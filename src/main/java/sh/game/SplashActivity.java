/*
 * Shows the channel splash; when it finishes, opens MainActivity and closes itself.
 */
package sh.game;

import android.content.Intent;

import com.jhchannel.JHSplashActivity;

public class SplashActivity extends JHSplashActivity {

	@Override
	public void onJHSplashFinish() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));


		finish();
	}

}
