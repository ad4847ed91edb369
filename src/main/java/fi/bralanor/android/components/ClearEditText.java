/*
 * EditText that shows a clear icon in its right drawable slot while it has focus and non-empty
 * text, clears the text when that icon's area is tapped, can swap in an error icon, and applies an
 * app-theme typeface chosen by a styled attribute. Every constructor calls init after the
 * superclass has been built; init maps the attribute to a typeface key, reapplies the typeface,
 * sizes both icons and installs touch, text and focus listeners. The icon's visibility is
 * recomputed on text change, focus change and after a tap-to-clear.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;

/** Custom EditText component that shows a light-gray (x) symbol
 * that can be used to clear the EditText component.  
 *
 */
public class ClearEditText extends EditText {
    
    /**
     * Field initializers run after the superclass constructor returns but before init, so both
     * drawables exist when init uses them.
     */
    private Drawable clearIcon = getResources().getDrawable(R.drawable.ic_deleteinput);
    private Drawable errorIcon = getResources().getDrawable(R.drawable.ic_error_exclamation);
    /**
     * Key passed to the app theme to pick a typeface; it falls back to 12 when there are no
     * attributes, no value, or an unknown name.
     */
    int typefaceKey;
    
    public ClearEditText(Context context) {
        super(context);
        init(context, null, 0);
    }
    
    public ClearEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
    public ClearEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.EyeFiTextView, defStyle, 0);

            // Reads index 0 of the EyeFiTextView styleable; the TypedArray is recycled right
            // after, since only this value is needed.
            final String typefaceCode = (String)a.getText(0);
            // finished with this
            a.recycle();
            if(typefaceCode != null) {
                // For example "museoSans300" gives 11, while any unlisted string such as "arial"
                // gives the default 12.
                if(typefaceCode.equals("museoSans100"))
                    typefaceKey = 10;
                else if(typefaceCode.equals("museoSans300"))
                    typefaceKey = 11;
                else if(typefaceCode.equals("museoSans500"))
                    typefaceKey = 12;
                else if(typefaceCode.equals("museoSlab"))
                    typefaceKey = 20;
                else
                    typefaceKey = 12;
            } else {
                typefaceKey = 12;
            }
        } else {
            typefaceKey = 12;
        }
        
        // The super constructor may set the typeface before typefaceKey is known, so apply it again.
        Typeface current = getTypeface();
        // Passing the current style keeps bold or italic; with no typeface yet the style falls
        // back to NORMAL.
        setTypeface(current, current != null ? current.getStyle() : Typeface.NORMAL);

        //init the cancel button
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // setCompoundDrawables draws each drawable at its own bounds, so both icons need bounds
        // set before they can appear.
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

        // The initial state is computed here; a new, unfocused field starts without the icon.
        updateClearIcon();

        // Clears the text when the clear icon area is tapped
        setOnTouchListener(new OnTouchListener(){
            
            @Override
            public boolean onTouch(View v, MotionEvent event){
                
                ClearEditText et = ClearEditText.this;

                // Index 2 is the right drawable; with nothing there, taps are ignored. If the
                // error icon occupies that slot, a tap in its area also clears the text.
                if(et.getCompoundDrawables()[2] == null){
                    return false;
                }
                if(event.getAction() != MotionEvent.ACTION_UP){
                    return false;
                }
                // A tap counts only in the rightmost strip; e.g. width 400, right padding 10 and
                // icon width 40 means x must exceed 350.
                if(event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()){
                    ClearEditText.this.setText("");
                    updateClearIcon();
                }
                // Returning false even after clearing lets the EditText still handle the touch,
                // e.g. moving the cursor.
                return false;
            }});
        
        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Typing the first character shows the icon; deleting the last one hides it.
                updateClearIcon();
                
            }
            
        });
        
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus always empties the right slot, which also removes an error icon
                // shown there.
                if(!hasFocus) {
                    removeClearIcon();
                } else {
                    if(ClearEditText.this.getText().toString().equals(""))
                        removeClearIcon();
                    else
                        showClearIcon();
                }
            }
            
        });
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
        // The tf argument is ignored; the typeface always comes from the app theme by typefaceKey,
        // with only the style passed through.
        Typeface typeface = EyeFiAndroid.getAppTheme().getTypeface(typefaceKey, style);
        super.setTypeface(typeface, style);
    }
    
    /**
     * Only slot 2 is cleared; the left, top and bottom drawables are passed back unchanged.
     */
    final void removeClearIcon()
    {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                null,
                getCompoundDrawables()[3]);
    }
    
    final void showClearIcon() {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                clearIcon,
                getCompoundDrawables()[3]);
    }

    /**
     * The icon shows only when the field has focus and its text is non-empty.
     */
    final void updateClearIcon() {
        if(hasFocus() && !this.getText().toString().equals(""))
            showClearIcon();
        else
            removeClearIcon();
    }	
    
    /**
     * The error icon replaces whatever is in the right slot and stays until the next text change,
     * focus change or tap-to-clear updates that slot.
     */
    public void handleExclamationButton() {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                errorIcon,
                getCompoundDrawables()[3]);
    }
}
