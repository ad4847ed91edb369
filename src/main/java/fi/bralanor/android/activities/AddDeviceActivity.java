/*
 * Runs the card-adding screen on top of CameraActivity. It shows the activation-code form and
 * passes a code to execAddDevice from setup, from codeReceived or from a button click.
 */
package fi.bralanor.android.activities;

import android.view.View;

import fi.bralanor.android.R;

/**
 * activity for adding an Eye-Fi card
 *
 */

public class AddDeviceActivity extends CameraActivity {

    @Override
    protected void setupActivity() {
        
        setContentView(R.layout.activationcode);
    	
    	setNavBarText(R.string.addEyeFiCard);  // add device

    	findViewById(R.id.msg2).setVisibility(View.GONE);
    	findViewById(R.id.loginMsg).setVisibility(View.GONE);
    	
    	setupActivationCode(findViewById(R.id.actcodeRoot));
    	    		
	    // A ten-character code already present at setup is added at once, without waiting for
	    // input.
	    if (finalCode != null && finalCode.length() == 10) {
	    	execAddDevice(finalCode);
	    }    	
    }
    
    
    @Override
    protected void codeReceived(String value) {
    	// proceed to add device
    	execAddDevice(value);
    }
    
	
    /**
     * Has the public signature with a View parameter that Android needs for a layout onClick
     * handler; it adds whatever finalCode currently holds.
     */
    public void addClickHandler(View target) {
    	execAddDevice(finalCode);
    }
    
}
