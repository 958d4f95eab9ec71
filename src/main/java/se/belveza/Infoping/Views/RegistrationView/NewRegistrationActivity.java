package se.belveza.Infoping.Views.RegistrationView;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;

import se.belveza.Infoping.Extensions.BackgroundDrawable;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragmentActivity;

/**
 * This class is the main view for the new registration process.
 */
public class NewRegistrationActivity extends InfopingFragmentActivity {

    FrameLayout contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_registration);

        // The frame to place the step fragments
        contentContainer = (FrameLayout) findViewById(R.id.new_registration_activity_content_frame);

        // Set the backgrund object to this Activity
        BackgroundDrawable backgroundDrawable = new BackgroundDrawable(this, R.drawable.bg_watermark);
        // The watermark is tinted green and placed on the decor view, so it sits behind every step
        // fragment.
        backgroundDrawable.setColor(ContextCompat.getColor(this, R.color.IPGreen));
        getWindow().getDecorView().setBackground(backgroundDrawable);

        // goto step 1
        stepVerifyNumber();
    }

    /**
     * The first step of the registration. this will display a view so the user can type and verify its phone number.
     */
    public void stepVerifyNumber() {

        // create the fragment
        NewVerifyNumberFragment newVerifyNumberFragment = new NewVerifyNumberFragment();

        // Add arguments
        Bundle newVerifyNumberFragmentArguments = new Bundle();
        // Starts empty. Later steps write "phone_number" and "user_name" into this same Bundle and
        // hand it forward.
        newVerifyNumberFragment.setArguments(newVerifyNumberFragmentArguments);

        // Start transaction
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.new_registration_activity_content_frame, newVerifyNumberFragment, "newVerifyNumberFragment")
                .commit();

    }

    /**
     * The second step of the registration. this will display a view so the user can type inn his/her name.
     * @param bundle This will have to be the bundle given on the last step. it is no problem paste it in thru again.
     */
    public void stepVerifyName(Bundle bundle) {
        // hide keyboard
        RandomHelper.hideSoftKeyboard(this);

        // create the fragment
        NewVerifyNameFragment newVerifyNameFragment = new NewVerifyNameFragment();
        // The Bundle from the previous step is passed on as is, so values one fragment writes
        // reach the next. Adding to the back stack lets Back return to the number step.
        newVerifyNameFragment.setArguments(bundle);

        // Start transaction, added to the back button stack
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(newVerifyNameFragment.getClass().getSimpleName())
                .replace(R.id.new_registration_activity_content_frame, newVerifyNameFragment, "newVerifyNameFragment")
                .commit();
    }

    /**
     * The third step of the registration. this will display a view so the user can type inn the PIN code hen got via SMS.
     * @param bundle bundle will have to be the bundle given on the last step. it is no problem paste it in thru again.
     */
    public void stepVerifyPin(Bundle bundle) {
        // hide keyboard
        RandomHelper.hideSoftKeyboard(this);

        // create the fragment
        NewVerifyPinFragment newVerifyPinFragment = new NewVerifyPinFragment();
        // The pin step gets a Bundle that already holds "phone_number" and "user_name".
        newVerifyPinFragment.setArguments(bundle);

        // Start transaction, added to the back button stack
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(newVerifyPinFragment.getClass().getSimpleName())
                .replace(R.id.new_registration_activity_content_frame, newVerifyPinFragment, "newVerifyPinFragment")
                .commit();
    }

    /**
     * The last step. this will show a complete view for the user when all the verify steps are done.
     * @param bundle The bundle given on the last step; it carries the user name.
     */
    public void stepCompletion(Bundle bundle) {
        // create the fragment
        NewRegistrationCompleteFragment newRegistrationCompleteFragment = new NewRegistrationCompleteFragment();
        // NewRegistrationCompleteFragment reads "user_name" from this Bundle. Unlike the verify
        // steps, this replace is not added to the back stack.
        newRegistrationCompleteFragment.setArguments(bundle);
        // Start transaction
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.new_registration_activity_content_frame, newRegistrationCompleteFragment, "newRegistrationCompleteFragment")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before popping, so it does not stay open over the previous step.
        RandomHelper.hideSoftKeyboard(this);
        super.onBackPressed();
    }
}
