/*
 * A dialog for entering a ten-character activation code. Three listeners recheck the text on focus
 * and on each edit: they show a hint about missing characters or an invalid code, and enable the
 * submit button only when validateCode accepts a full-length entry. Both the submit button and the
 * keyboard's done actions trim the text, remove dashes and pass it to processActivationKey. The
 * dialog closes only when that call returns true; the secondary button closes it without
 * submitting.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

public class MobiSetupDialog extends BaseDialog {
  Context hostContext;
  Button submitButton;
  EditText keyInput;
  /**
   * Hidden whenever the current text is a valid full-length code, and visible with a hint
   * otherwise.
   */
  private TextView errorText = null;

  public MobiSetupDialog(Context context) {
    super(context, 0);
    this.hostContext = context;

    setContentView(R.layout.mobi_setup_dialog);
    errorText = (TextView) findViewById(R.id.mobiKeyError);
    keyInput = (EditText)findViewById(R.id.mobiKey);
    // This and the other listeners refer to submitButton, which is assigned later in the
    // constructor; they only fire on user input after construction ends.
    keyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus == true) {
          // Forces the soft keyboard to stay visible while the code field has focus.
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

          String code = keyInput.getText().toString();
          if (code != null && code.length() == 10 && EyeFiAndroidUtils.validateCode(code)) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);
            submitButton.setEnabled(true);
          } else {
            // Switches on the number of missing characters. Empty text gives 10 (the guide), 9
            // characters give 1, 10 characters that fail validateCode give 0 (invalid code), and 5
            // characters reach the default branch with n = 5.
            switch (10 - code.length()) {
              case 0:
                errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_invalid_code));
                break;
              case 1:
                errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
                break;
              case 10:
                errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_guide));
                break;
              default:
                int n = 10 - code.length();
                errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_digits, n));
            }
            errorText.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
          }
        }
      }
    });
    // Rechecks the code as each edit is applied, so the button state follows the text without
    // waiting for focus changes.
    keyInput.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable editable) {}

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String code = s.toString();
        if (code != null && code.length() == 10 && EyeFiAndroidUtils.validateCode(code)) {
          errorText.setText("");
          errorText.setVisibility(View.GONE);
          submitButton.setEnabled(true);
        } else {
          switch (10 - code.length()) {
            case 0:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_invalid_code));
              break;
            case 1:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
              break;
            case 10:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_guide));
              break;
            default:
              int n = 10 - code.length();
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_digits, n));
          }
          errorText.setVisibility(View.VISIBLE);
          submitButton.setEnabled(false);
        }
      }
    });
    keyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers the hardware Enter key as well as the keyboard's done, next and go
        // actions.
        if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
          // Dashes are removed only here, while the length filter and validation count them, so a
          // dash-separated code must still fit within ten characters.
          String key = keyInput.getText().toString().trim().replaceAll("-", "");

          if (EyeFiAndroidUtils.processActivationKey(hostContext, key)) {
            dismiss();
          }
        }
        // Returning true consumes every editor action, even when the key was rejected and the
        // dialog stays open.
        return true;
      }
    });

    submitButton = (Button)findViewById(R.id.primaryBtn);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        String key = keyInput.getText().toString().trim().replaceAll("-", "");

        if (EyeFiAndroidUtils.processActivationKey(hostContext, key)) {
          dismiss();
        }
      }
    });

    // Repeats the same check from afterTextChanged, after the edit has been applied to the
    // Editable.
    keyInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        String code = s.toString();
        if (code != null && code.length() == 10 && EyeFiAndroidUtils.validateCode(code)) {
          errorText.setText("");
          errorText.setVisibility(View.GONE);
          submitButton.setEnabled(true);
        } else {
          switch (10 - code.length()) {
            case 0:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_invalid_code));
              break;
            case 1:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
              break;
            case 10:
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_guide));
              break;
            default:
              int n = 10 - code.length();
              errorText.setText(hostContext.getResources().getString(R.string.signin_scrn_mobi_remaining_digits, n));
          }
          errorText.setVisibility(View.VISIBLE);
          submitButton.setEnabled(false);
        }
      }
    });

    // Caps the input at ten characters, so the missing-character count in the switches never drops
    // below zero.
    keyInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

    final Button secondaryBtn = (Button)findViewById(R.id.secondaryBtn);
    secondaryBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
  }
}
