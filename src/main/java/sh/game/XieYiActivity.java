/*
 * Agreement screen: on jumpMain it opens SplashActivity and finishes, so Back cannot return here.
 */
package sh.game;

import android.content.Intent;

import com.shjuhe.xieyi.FirstActivityBase;

public class XieYiActivity extends FirstActivityBase {

    @Override
    public void jumpMain() {
        startActivity(new Intent(getApplicationContext(),
                SplashActivity.class));
        finish();
    }
}
