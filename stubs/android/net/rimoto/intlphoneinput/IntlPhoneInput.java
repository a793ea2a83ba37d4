// Stand-in for net.rimoto:intlphoneinput's IntlPhoneInput (not served by any registry): a plain
// phone EditText (child 0) whose text is checked and formatted with libphonenumber, using the
// device locale's country as the default region.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {
    private final EditText editText;

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint("Mobile number");
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The typed number parsed against the device locale's country, or null if it does not parse. */
    private Phonenumber.PhoneNumber parsed() {
        String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(text, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            return null;
        }
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parsed();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    /** The number in E.164 form, e.g. "+35799123456", or null when it is not valid. */
    public String getNumber() {
        Phonenumber.PhoneNumber number = parsed();
        if (number == null || !PhoneNumberUtil.getInstance().isValidNumber(number)) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
