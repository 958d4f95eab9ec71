/*
 * Builds and shows the app's dialogs and toasts, filling titles and button labels with localized
 * strings looked up by section and key through LanguageStringSQLManager. Most methods inflate a
 * custom layout into a title-less Dialog with a transparent window background, find views by id,
 * wire buttons that dismiss the dialog, and show it. showErrorDialog feeds localized strings into
 * showDialog. Only showPopupDialog uses the shared static dialog field, so it shows one popup at a
 * time; the other builders create a new local dialog on each call. The image picker routes the
 * choice through a runtime permission request before opening the camera or gallery.
 */
package se.belveza.Infoping.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.Popup;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class DialogUtils {
    /**
     * Holds only the dialog created by showPopupDialog, so a later call can see whether that popup
     * is still showing; the other methods declare local dialogs that shadow this field.
     */
    private static Dialog dialog;
    
    /**
     * Looks up the title and OK label in the v3_popup section and the message under the caller's
     * section and stringId, then shows them with the close cross visible.
     */
    public static void showErrorDialog(Context context, @NonNull String section, @NonNull String stringId) {
        LanguageStringSQLManager sqlManager = new LanguageStringSQLManager(context);
        showDialog(context, sqlManager.getLanguageString("v3_popup", "lbl_errortitle").getSelectedString(), sqlManager.getLanguageString(section, stringId).getSelectedString(), sqlManager.getLanguageString("v3_popup", "btn_ok").getSelectedString(), true);
        
    }
    
    /**
     * Shows a one-button message dialog whose button only dismisses it. A null headerText or
     * contentText hides that view instead of leaving empty space, and showCross false hides the
     * cross character.
     */
    public static void showDialog(Context context, String headerText, String contentText, String buttonText, boolean showCross) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background be the visible frame
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog);
        
        TextView header = (TextView) dialog.findViewById(R.id.custom_dialog_header_text);
        TextView content = (TextView) dialog.findViewById(R.id.custom_dialog_content_text);
        Button btn = (Button) dialog.findViewById(R.id.custom_dialog_button);
        TextView cross = (TextView) dialog.findViewById(R.id.custom_dialog_cross_character);
        
        if (!showCross)
            cross.setVisibility(View.GONE);
        
        // Lets long content scroll inside the TextView instead of being cut off.
        content.setMovementMethod(new ScrollingMovementMethod());
        
        // setText still runs on a hidden view; the null only decides visibility.
        if (headerText == null)
            header.setVisibility(View.GONE);
        header.setText(headerText);
        
        if (contentText == null)
            content.setVisibility(View.GONE);
        content.setText(contentText);
        
        btn.setText(buttonText);
        btn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
    
    /**
     * Asks a yes/no question with localized labels: the green right button means yes and the red
     * left button means cancel. Each button dismisses first and then runs its runnable, and either
     * runnable may be null.
     */
    public static void showYesNoDialog(Context context, String text, Runnable yesButtonRunnable, Runnable cancelButtonRunnable) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_yes_no_dialog);
        
        TextView content = (TextView) dialog.findViewById(R.id.custom_dialog_content_text);
        Button left = (Button) dialog.findViewById(R.id.custom_dialog_red_button);
        Button right = (Button) dialog.findViewById(R.id.custom_dialog_green_button);
        
        LanguageStringSQLManager sqlManager = new LanguageStringSQLManager(context);
        
        content.setText(text);
        right.setText(sqlManager.getLanguageString("v1_msg", "btn_yes").getSelectedString());
        left.setText(sqlManager.getLanguageString("v3_general", "btn_avbryt").getSelectedString());
        
        left.setOnClickListener(v -> {
            dialog.dismiss();
            if (cancelButtonRunnable != null) cancelButtonRunnable.run();
        });
    
        right.setOnClickListener(v -> {
            dialog.dismiss();
            if (yesButtonRunnable != null) yesButtonRunnable.run();
        });
		
		dialog.show();
	}
    
    /**
     * Confirmation variant that expects positionText to hold at least five entries: index 0 is the
     * header, and the body pairs 1 with 3 and 2 with 4 on two lines. For example
     * {"H","A","B","C","D"} gives header H and body "A C" then "B D". The right button shows the
     * localized send label and runs yesButtonRunnable.
     */
    public static void showYesNoDialog(Context context, String[] positionText, Runnable yesButtonRunnable, Runnable cancelButtonRunnable) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_yes_no_dialog_message);
        // Stretches the window to fill the screen in both directions; the other dialogs here do
        // not set a window size.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        
        TextView header = (TextView) dialog.findViewById(R.id.custom_dialog_header_text);
        TextView content = (TextView) dialog.findViewById(R.id.custom_dialog_content_text);
        Button left = (Button) dialog.findViewById(R.id.custom_dialog_red_button);
        Button right = (Button) dialog.findViewById(R.id.custom_dialog_green_button);
        
        LanguageStringSQLManager sqlManager = new LanguageStringSQLManager(context);
        
        header.setText(positionText[0]);
        content.setText(positionText[1] + " " + positionText[3] + "\n" + positionText[2] + " " + positionText[4]);
        right.setText(sqlManager.getLanguageString("new_message__view", "btn_send").getSelectedString());
        left.setText(sqlManager.getLanguageString("v3_general", "btn_avbryt").getSelectedString());
        
        left.setOnClickListener(v -> {
            dialog.dismiss();
            if (cancelButtonRunnable != null) cancelButtonRunnable.run();
        });
    
        right.setOnClickListener(v -> {
            dialog.dismiss();
            if (yesButtonRunnable != null) yesButtonRunnable.run();
        });
        
        dialog.show();
    }
    
    /**
     * Asks for a name and hands it to onClickListener through the OK button's tag, so the listener
     * reads the text with getTag() on the view it receives.
     */
    public static void showNameInputDialog(Context context, String headerText, @NonNull View.OnClickListener onClickListener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_input_dialog);
        
        TextView headerView = dialog.findViewById(R.id.input_dialog_header);
        EditText nameEditText = dialog.findViewById(R.id.input_dialog_name);
        Button cancelButton = dialog.findViewById(R.id.input_dialog_cancel_button);
        Button okButton = dialog.findViewById(R.id.input_dialog_ok_button);
        
        LanguageStringSQLManager sqlManager = new LanguageStringSQLManager(context);
        headerView.setText(headerText);
        cancelButton.setText(sqlManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
        okButton.setText(sqlManager.getLanguageString("v1_reg", "btn_ok").getSelectedString());
        
        cancelButton.setOnClickListener((click) -> {
            dialog.dismiss();
        });
        okButton.setOnClickListener((click) -> {
            // Empty input is ignored and the dialog stays open. The tag is set before the listener
            // runs so the listener can read it, and the dialog is dismissed only afterwards.
            if (nameEditText.getText().toString().length() > 0) {
                click.setTag(nameEditText.getText().toString());
                onClickListener.onClick(click);
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Offers take-picture or camera-roll for either an activity or a fragment. If both are null
     * nothing happens, and if both are given the activity is used. EasyImage is started from the
     * same activity or fragment that was passed in.
     */
    public static void showGetImageDialog(Activity activity, Fragment fragment) {
        if (activity == null && fragment == null) return;
        Activity dialogActivity = activity != null ? activity : fragment.getActivity();
        AlertDialog.Builder builder;
        // Lollipop and newer get the Material light alert theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(dialogActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(dialogActivity);
        }
        LanguageStringSQLManager sqlManager = new LanguageStringSQLManager((activity != null) ? activity : fragment.getActivity());
        builder.setItems(
                new CharSequence[]{sqlManager.getLanguageString("v3_general", "btn_takepic").getSelectedString(), sqlManager.getLanguageString("v3_general", "btn_cameraroll").getSelectedString()}
                , (DialogInterface dialog, int which) -> {
                    // which is the index in the items array: 0 is take picture and needs CAMERA, 1
                    // is camera roll and needs READ_EXTERNAL_STORAGE. A denied permission does
                    // nothing.
                    if (which == 0) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(dialogActivity, new String[]{Manifest.permission.CAMERA}, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                if (activity != null)
                                    EasyImage.openCamera(activity, 0);
                                else EasyImage.openCamera(fragment, 0);
                            }
        
                            @Override
                            public void onDenied(String permission) {}
                        });
                    } else if (which == 1) {
    
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(dialogActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                if (activity != null)
                                    EasyImage.openGallery(activity, 0);
                                else EasyImage.openGallery(fragment, 0);
                            }
        
                            @Override
                            public void onDenied(String permission) {}
                        });
                    }
                })
                .show();
    }
    
    /**
     * Shows a popup styled by the Popup entity. If the popup from an earlier call is still on
     * screen, this call returns without showing anything, so popups never stack.
     */
    public static void showPopupDialog(Context context, Popup popup) {
        if (dialog != null && dialog.isShowing()) return;
        
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_popup);
        
        TextView header = dialog.findViewById(R.id.custom_dialog_header_text);
        TextView content = dialog.findViewById(R.id.custom_dialog_content_text);
        Button centerButton = dialog.findViewById(R.id.custom_dialog_button);
        RoundedImageView logo = dialog.findViewById(R.id.header_logo);
        
        // The logo is loaded only for a non-empty URL; the same placeholder drawable shows while
        // loading and again if loading fails.
        if (popup.getLogo() != null && !popup.getLogo().isEmpty())
            Picasso.with(context).load(popup.getLogo())
                    .placeholder(R.drawable.free_group)
                    .error(R.drawable.free_group)
                    .into(logo);
        
        // Colors arrive as hex without the leading '#', so "FF0000" becomes "#FF0000";
        // Color.parseColor throws IllegalArgumentException for anything it cannot parse, including
        // a null that turns into "#null".
        centerButton.setBackgroundColor(Color.parseColor("#" + popup.getBackColor()));
        centerButton.setTextColor(Color.parseColor("#" + popup.getFrontColor()));
        
        content.setMovementMethod(new ScrollingMovementMethod());
        
        if (popup.getHeaderText() == null)
            header.setVisibility(View.GONE);
        header.setText(popup.getHeaderText());
        
        if (popup.getBodyText() == null)
            content.setVisibility(View.GONE);
        content.setText(popup.getBodyText());
        
        centerButton.setText(popup.getButtonText());
        // The lambda reads the static field, which at this point refers to this popup.
        centerButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
    
    /**
     * Shows a progress dialog that back presses and outside touches cannot cancel, so the caller
     * must keep the returned dialog and dismiss it.
     */
    public static ProgressDialog showLoadingDialog(Context context, String title, String text) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(text);
        progressDialog.show();
        return progressDialog;
    }
    
    /**
     * Shows a long toast rather than a dialog. The language saved under selectedLanguage in the
     * prefs file, or en when none is saved, is passed explicitly to the string lookup.
     */
    public static void showConnectionErrorDialog(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String lang = prefs.getString("selectedLanguage", "en");
        LanguageStringSQLManager sqLiteManagerLang = new LanguageStringSQLManager(mContext, lang);
        Toast.makeText(mContext, sqLiteManagerLang.getLanguageString("v1_root", "txt_network_error").getSelectedString(), Toast.LENGTH_LONG).show();
    }
}
