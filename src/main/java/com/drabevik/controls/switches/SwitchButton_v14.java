/*
 * Reports the switch to accessibility services under the SwitchButton class name, and adds its
 * state as the word ON or OFF to both the node info text and the event text, after what
 * SwitchButton_v11 supplies.
 */
package com.drabevik.controls.switches;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class SwitchButton_v14 extends SwitchButton_v11 {
	
	public SwitchButton_v14(Context context, ISwitchShape shape, boolean forceOpen){
		super(context, shape, forceOpen);
	}
	
	@Override
	public void onInitializeAccessibilityEvent( AccessibilityEvent event){
		super.onInitializeAccessibilityEvent( event);
		// The event carries the SwitchButton name instead of this subclass's name.
		event.setClassName(SwitchButton.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo( AccessibilityNodeInfo info){
		super.onInitializeAccessibilityNodeInfo( info);
		info.setClassName(SwitchButton.class.getName());
        String switchText = isChecked() ? "ON" : "OFF";
        if (!TextUtils.isEmpty( switchText)){
			CharSequence oldText = info.getText();
            // With no text yet, the state word stands alone. Otherwise it is appended after a
            // space, so "Mute" becomes "Mute ON".
            if (TextUtils.isEmpty(oldText)) {
                info.setText(switchText);
            }
            else{
                StringBuilder newText = new StringBuilder();
                newText.append(oldText).append(' ').append((CharSequence) switchText);
                info.setText( newText);
            }
        }
	}

	@Override
	public void onPopulateAccessibilityEvent( AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent( event);
		String switchText = isChecked() ? "ON" : "OFF";
		if (!TextUtils.isEmpty( switchText))
			event.getText().add( switchText);
	}
}
