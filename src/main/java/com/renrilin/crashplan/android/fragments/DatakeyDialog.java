/*
 * Collects a private password, passphrase or base-64 archive data key for one device and stores it
 * in the app keystore, persisted or held in memory depending on the remember box. It then hands
 * the secret to a DataKeyValidator with this dialog as the callback. Every callback dismisses the
 * progress dialog. On success it runs the optional ValidatedCommand and closes. On failure it
 * removes the stored secret and toasts a message, leaving the dialog open for another try. The
 * submit handler sets userSecretInputType, and the failure callbacks read it to pick between
 * passphrase and key wording.
 */
package com.renrilin.crashplan.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.SecurityKeystore;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.data.UserSecretInputProcessor;
import com.renrilin.crashplan.android.data.UserSecretInputProcessor.UserSecretError;
import com.renrilin.crashplan.android.data.UserSecretInputProcessor.UserSecretInputType;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crashplan.android.model.User;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crashplan.android.validate.DataKeyValidator;
import com.renrilin.crashplan.android.validate.DataKeyValidator.OnValidationCompleteCallback;
import com.renrilin.crashplan.android.validate.ValidateResult;

/**
 * Wrapper for datakey dialog. Will use the key requested and peer id to create the dialog.  Will then process
 * the key validation and either  1)  execute the  {@link ValidatedCommand} if the key is valid  2) reprompt the
 * user if it is invalid.
 *
 */
public class DatakeyDialog extends Dialog implements OnValidationCompleteCallback
{

   private static final String TAG = "DatakeyDialog";
   /**
    * Kept because the click listeners and validation callbacks need it long after construction,
    * for strings, the input method service and the application object.
    */
   private Context context; // dialog context
   private Device device;
   /**
    * Built once per dialog and reused: shown on each submit that stores the secret, and dismissed
    * by every validation callback and by the input-error path.
    */
   private ProgressDialog progressDialog;

   /**
    * Encapsulate what should be done once the data key has been validated. Implement the execute() method to define
    * what should be run.
    *
    */
   public interface ValidatedCommand
   {
      /**
       * Runs only after a successful validation, just before the dialog dismisses itself.
       */
      void execute();
   }

   /**
    * Replaced by a new validator on every submit, so each attempt reports through its own
    * instance.
    */
   protected DataKeyValidator validator;
   /**
    * Null until the first submit; the failure callbacks compare it with CUSTOM_KEY_PASSPHRASE to
    * choose the invalid-passphrase message over the generic invalid-key one.
    */
   protected UserSecretInputType userSecretInputType; 
   private ValidatedCommand validatedCommand;

   public DatakeyDialog(Context context, Device device)
   {
      super(context);
      this.context = context;
      this.device = device;
      // The context field must be assigned first, because buildProgressDialog reads it.
      this.progressDialog = buildProgressDialog();
      setupDialog();
   }

   /**
    * Same as the other constructor, plus a command run on success; without one, a valid key simply
    * closes the dialog.
    */
   public DatakeyDialog(Context context, Device device, ValidatedCommand validatedCommand)
   {
      super(context);
      this.context = context;
      this.device = device;
      this.progressDialog = buildProgressDialog();
      this.validatedCommand = validatedCommand;
      setupDialog();
   }

   private void setupDialog()
   {
      // Android requires window features to be requested before setContentView, otherwise the
      // request is rejected.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.alert_private_password);

      final CrashPlanApplication cpa = Utils.getCpa(context);
      final User user = cpa.getCurrentUser();

      TextView title = (TextView) findViewById(R.id.alert_private_title);
      final EditText userSecretEntry = (EditText) findViewById(R.id.alert_private_password_entry);
      final CheckBox rememberBox = (CheckBox) findViewById(R.id.alert_private_password_checkbox);
      final RadioButton passphraseButton = (RadioButton) findViewById(R.id.alert_private_passphrase);
      final RadioButton archiveDataKeyButton = (RadioButton) findViewById(R.id.alert_archive_data_key);
      final TextView description = (TextView) findViewById(R.id.alert_private_password_description);
      Button submitButton = (Button) findViewById(R.id.alert_private_submit_button);
      Button cancelButton = (Button) findViewById(R.id.alert_private_cancel_button);

      title.setText(device.getName());

      // Private-password users have only one kind of secret, so the passphrase/data-key radio
      // group is hidden and only the labels change.
      boolean isPrivatePassword = (user.getSecurityKeyType() == SecurityKeyType.PrivatePassword);
      if (isPrivatePassword)
      {
         RadioGroup radioGroup = (RadioGroup) findViewById(R.id.alert_private_radiogroup);
         radioGroup.setVisibility(View.GONE);
         userSecretEntry.setHint(R.string.private_password);
         rememberBox.setText(R.string.remember_my_private_password);
      }
      else
      {
         description.setText(R.string.clear_your_passphrase_description);
         rememberBox.setText(R.string.remember_my_passphrase);
      }

      // When remember-me is off, the box is forced unchecked and hidden, so a submit always takes
      // the hold-in-memory branch.
      if (!cpa.getRememberMePref())
      {
         rememberBox.setChecked(false);
         rememberBox.setVisibility(View.GONE);

      }
      else
      {
         rememberBox.setChecked(cpa.getRememberDeviceKeyPref());
      }
      // Each toggle writes the preference immediately, so the choice sticks even if the dialog is
      // later cancelled.
      rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            cpa.setRememberDeviceKeyPref(isChecked);
         }
      });

      // The radio buttons only relabel the views; the actual input type is decided at submit time
      // from passphraseButton.isChecked().
      passphraseButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            userSecretEntry.setHint(R.string.passphrase);
            description.setText(R.string.clear_your_passphrase_description);
            rememberBox.setText(R.string.remember_my_passphrase);
         }
		});
      
      archiveDataKeyButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            userSecretEntry.setHint(R.string.archive_data_key);
            description.setText(R.string.clear_your_encryption_key_description);
            rememberBox.setText(R.string.remember_my_data_key);
         }
		});

      submitButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v)
         {
            // Close the keyboard
            InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
            String userSecretInput = userSecretEntry.getText().toString();
            SecurityKeystore keyStore = cpa.getKeystore();
            SecurityKeyType securityType = user.getSecurityKeyType();
            
            // For example, a custom-key user who picked the archive data key button falls through
            // both tests and gets CUSTOM_KEY_BASE_64. A private-password user always gets
            // PRIVATE_PASSWORD, whichever radio is checked.
            if(securityType == SecurityKeyType.PrivatePassword)
            {
               userSecretInputType = UserSecretInputType.PRIVATE_PASSWORD;
            }
            else if(passphraseButton.isChecked()) // Devices using custom key encryption
            {
               userSecretInputType = UserSecretInputType.CUSTOM_KEY_PASSPHRASE;
            }
            else // Devices using custom key encryption
            {
               userSecretInputType = UserSecretInputType.CUSTOM_KEY_BASE_64;
            }
            
            // The secret is stored before validation starts; if validation then fails, the
            // callbacks remove it from the keystore again.
            try
            {
               if (rememberBox.isChecked())
               {// persist
            	   UserSecretInputProcessor.persistSecret(keyStore, securityType, userSecretInput, userSecretInputType, device);
               }
               else
               {// hold in memory
            	   UserSecretInputProcessor.holdSecretInMemory(keyStore, securityType, userSecretInput, userSecretInputType, device);
               }
               // Reached only when storing did not throw, so a UserSecretError skips validation
               // entirely; the dismiss in the catch block then acts on a dialog that was not
               // shown.
               progressDialog.show();
               validator = new DataKeyValidator(context.getApplicationContext(), device, DatakeyDialog.this);
               validator.validate(userSecretInputType, userSecretInput);
            }
            catch (UserSecretError ex)
            {
               String error;
               // Only codes 2 and 3 have their own messages; any other code falls back to the
               // invalid password or invalid key text, chosen by the user's key type.
               switch (ex.errorCode)
               {
                  case 2: // size incorrect
                     error = context.getString(R.string.private_password_size_incorrect);
                     break;
                  case 3: // unable to encode the secret
                     error = context.getString(R.string.unable_to_encode_passphrase);
                     break;
                  default:
            		  if(securityType == SecurityKeyType.PrivatePassword)
                      {
                          error = context.getString(R.string.invalid_private_password);
                      }
            		  else
            		  {
                          error = context.getString(R.string.invalid_key);
            		  }
                     break;
               }
               progressDialog.dismiss();
               Toaster.l(context, error);
            }
         }
      });
      cancelButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v)
         {
            cancel();
         }
      });
   }

   private ProgressDialog buildProgressDialog()
   {
      ProgressDialog dialog = new ProgressDialog(context);
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      dialog.setMessage(context.getString(R.string.dialog_validating));
      return dialog;
   }

   /**
    * Result-object form of the callback: a null result, or an invalid one with no error message,
    * counts as unable to verify, while an invalid result carrying a message means the secret was
    * wrong.
    */
   public void onValidated(ValidateResult<Void> r)
   {
      CPLog.d(TAG, "ValidatedResult=" + r);
      progressDialog.dismiss();
      if (r == null || !r.isValid())
      {
         CrashPlanApplication cpa = Utils.getCpa(context);
         SecurityKeystore keystore = cpa.getKeystore();
         // For example, an invalid result whose getErrorMsg() is non-null gives unableToVerify
         // false, so a private-password user sees the invalid private password toast.
         boolean unableToVerify = r == null || r.getErrorMsg() == null;
         String s;
         if (cpa.getCurrentUser().getSecurityKeyType() == SecurityKeyType.PrivatePassword)
         {
            keystore.removePrivatePassword();
            s = unableToVerify ? context.getString(R.string.unable_to_validate_private_password) : context.getString(R.string.invalid_private_password);
         }
         else
         {
            // Custom keys are stored per device, so only this device's key, looked up by its guid,
            // is removed.
            keystore.removeCustomKey(device.getGuid());
            int invalidKeyMsgId = R.string.invalid_key;
            if(userSecretInputType == UserSecretInputType.CUSTOM_KEY_PASSPHRASE) {
               invalidKeyMsgId = R.string.invalid_passphrase;
            }
            s = unableToVerify ? context.getString(R.string.unable_to_validate_key) : context.getString(invalidKeyMsgId);
         }
         Toaster.l(context, s);
      }
      else
      {
         // On success the command runs first and the dialog closes afterwards; on failure the
         // dialog stays up so the user can re-enter the secret.
         if (validatedCommand != null)
         {
            validatedCommand.execute();
         }
         dismiss();
      }
   }

   @Override
   public void onValid()
   {
      CPLog.d(TAG, "onValid()");
      // The progress dialog is dismissed before the command runs, so it does not stay visible over
      // anything the command shows.
      progressDialog.dismiss();
      if (validatedCommand != null)
      {
         validatedCommand.execute();
      }
      dismiss();
   }

   @Override
   public void onInvalid(DataKeyValidator.Error error)
   {
      CPLog.d(TAG, "onInvalid()");
      progressDialog.dismiss();
      CrashPlanApplication cpa = Utils.getCpa(context);
      SecurityKeystore keystore = cpa.getKeystore();
      // Only INTERNAL_FAILURE is reported as unable to validate; every other error is treated as a
      // wrong password, passphrase or key.
      boolean unableToVerify = error == DataKeyValidator.Error.INTERNAL_FAILURE;
      String s;
      if (cpa.getCurrentUser().getSecurityKeyType() == SecurityKeyType.PrivatePassword)
      {
         keystore.removePrivatePassword();
         s = unableToVerify ? context.getString(R.string.unable_to_validate_private_password) : context.getString(R.string.invalid_private_password);
      }
      else
      {
         // The rejected custom key is cleared for this device, so a wrong key does not stay in the
         // keystore.
         keystore.removeCustomKey(device.getGuid());
         int invalidKeyMsgId = R.string.invalid_key;
         if(userSecretInputType == UserSecretInputType.CUSTOM_KEY_PASSPHRASE) {
            invalidKeyMsgId = R.string.invalid_passphrase;
         }
         s = unableToVerify ? context.getString(R.string.unable_to_validate_key) : context.getString(invalidKeyMsgId);
      }
      Toaster.l(context, s);
   }
}
