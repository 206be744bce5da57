/*
 * Builds an Intent for writing an email, choosing its form from the SIM operator code that
 * TelephonyManager reports.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class MailUtils {

    /** メール送信用の{@link Intent}を生成します。 */
    @SuppressWarnings("deprecation")
    public static Intent createMailIntent(Context context, String address) {
        Intent intent;
        
        // Only carrier type 1 gets a mailto: URI with ACTION_SENDTO; types 0, 2 and 3 all use
        // ACTION_SEND.
        if (getCarrierType(context) == 1) {
            // A null address gives a bare "mailto:" with no recipient.
            String to = "mailto:";
            if (address != null)
                to += address;
            
            intent = new Intent(
                Intent.ACTION_SENDTO, 
                Uri.parse(to));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for apps that handle email messages; the recipient
            // extra is set only for a non-empty address.
            intent.setType("message/rfc822");
    
            if (address != null && !address.equals("")) {
            	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }
        }
        
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        return intent;
    }
    
    private static int getCarrierType(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is compared with three fixed strings; a null or unmatched code gives
        // 0.
        String code = mTelephonyManager.getSimOperator();
        if (code != null) {
            if (code.equals("44010")) {
                return 1;
            } else if (code.equals("44054")) {
                return 2;
            } else if (code.equals("44020")) {
                return 3;
            }
        }
        return 0;
    }
}
