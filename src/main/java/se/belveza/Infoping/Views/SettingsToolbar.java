/*
 * Toolbar layout that looks up its inflated children and exposes them as public fields: the center
 * wrapper, two count labels, and the create and edit buttons. The owning screen fills in and wires
 * up these fields.
 */
package se.belveza.Infoping.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.belveza.Infoping.R;

public class SettingsToolbar extends RelativeLayout {
    public View centerWrapper;
    public View createButton;
    public View editButton;
    public TextView messageCountText;
    public TextView groupCountText;

    public SettingsToolbar(Context context) {
        super(context);
    }

    public SettingsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        centerWrapper = findViewById(R.id.toolbar_center_wrapper);
        messageCountText = ((TextView) centerWrapper.findViewById(R.id.toolbar_message_count));
        groupCountText = ((TextView) centerWrapper.findViewById(R.id.toolbar_groups_count));
        createButton = findViewById(R.id.btn_new_group);
        editButton = findViewById(R.id.btn_edit_group);
    }
}
