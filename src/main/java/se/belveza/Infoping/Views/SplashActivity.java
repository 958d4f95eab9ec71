/*
 * Splash screen that spins a loading icon at constant speed. When it is launched with the
 * "check_stack" extra set to true, it requests "not_answered" messages. If any come back, it
 * starts StackActivity with them and the count. Either way, the splash closes when the request
 * answers.
 */
package se.belveza.Infoping.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.StackView.StackActivity;

public class SplashActivity extends InfopingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageView loadingSymbol = (ImageView) findViewById(R.id.splash_activity_loading_indicator);

        // Pivots at 0.5 of the view's own width and height spin the icon about its centre, one
        // full turn every 1500 ms, repeating forever.
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1500);
        loadingSymbol.startAnimation(rotate);

        if (getIntent().getExtras().getBoolean("check_stack")){
            checkStack();
        }
    }


    public void checkStack() {
        // Requests with page argument 1, an empty string, and StackActivity.PAGE_LIMIT as the
        // limit. An empty or null message list skips the stack screen.
        Request.getMessages(this, "not_answered", 1, "", StackActivity.PAGE_LIMIT, (requestFailed, requestStatus, messages, count, answer) -> {
            if(messages != null && messages.size() > 0){
                showStack(messages, count);
            }
            finish();
        });
    }

    public void showStack(ArrayList<Message> messages, int count){
        Intent intent = new Intent(this, StackActivity.class);
        intent.putExtra("messages", messages);
        intent.putExtra("count", count);
        startActivityForResult(intent, StackActivity.REQUEST_CODE);
    }
}
