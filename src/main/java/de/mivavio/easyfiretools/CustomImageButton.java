package de.mivavio.easyfiretools;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.Objects;

/**
 * Derived class with some additional functions for button
 * which has only icon, but no text
 */
public class CustomImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    /**
     * The two-argument constructor is the one used when the button is inflated from layout XML, so
     * the long-click handler is attached there.
     */
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLongClickListener();
    }

    // Enable long click to show description as "tool tip"
    private void setupLongClickListener() {
        setOnLongClickListener(this::showDescriptionToast);
    }

    // Get description and make Toast
    private boolean showDescriptionToast(View v) {
        // A button without a description gets an empty text.
        String description = Objects.toString(getContentDescription(), "");
        // From Android O on, or with an empty description, false is returned and the long click is
        // left unconsumed.
        if (!TextUtils.isEmpty(description) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Old android separately implements showing description as Toast
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            v.getLocationOnScreen(screenPos);
            v.getWindowVisibleDisplayFrame(displayFrame);
            final Context context = v.getContext();
            final int width = v.getWidth();
            // Example: a view at x=100 with width 80 on a 1080 px screen gives xOffset 140 and
            // xpos -400, an offset from the horizontal centre that the gravity below uses.
            int xOffset = screenPos[0] + width / 2;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // 48 dp in pixels: at density 2.0 this is 96. With the view at screen y=300 and a
            // frame top of 50, ypos is 300-50-96 = 154.
            int defaultY = (int) (48 * context.getResources().getDisplayMetrics().density);
            int xpos = (xOffset - screenWidth / 2);
            int ypos = screenPos[1] - displayFrame.top - defaultY;
            Toast cheatSheet = Toast.makeText(context, description, Toast.LENGTH_SHORT);
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, xpos, ypos);
            cheatSheet.show();
            return true;
        }
        return false;
    }
}
