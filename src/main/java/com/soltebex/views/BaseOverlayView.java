/*
 * A RelativeLayout base for overlay pages that removes itself from its parent when its close
 * button is clicked or a back key event is dispatched to it. The constructor creates and positions
 * closeButton but never adds it, so each subclass must place it in its own view tree. close()
 * works on any parent ViewGroup.
 */
package com.soltebex.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.soltebex.util.MNGUtils;

public class BaseOverlayView extends RelativeLayout {
    protected Context context;

    protected CloseButton closeButton;

    public BaseOverlayView(Context context) {
        super(context);
        this.context = context;
        // Takes the focus when added, so the back key reaches dispatchKeyEvent below.
        setFocusableInTouchMode(true);
        requestFocus();

        closeButton = new CloseButton(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The button sits 23 dp below the parent's top edge, at the right, whatever parent the
        // subclass adds it to.
        int marginTop = (int) MNGUtils.convertDpToPixel(23, context);
        layoutParams.setMargins(0, marginTop, 0, 0);
        closeButton.setLayoutParams(layoutParams);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    public void close() {
        ViewParent parentView = getParent();
        // If the view is already detached, getParent() is null and close does nothing, so calling
        // it twice is harmless.
        if (parentView != null)
            ((ViewGroup)parentView).removeView(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event of a back press reach here and are consumed. The first
        // one detaches the view, and any later one finds no parent.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }else {
            return super.dispatchKeyEvent(event);
        }
    }
}
