/*
 * Maps a Google Play services connection result code to a localized message from the SDK's string
 * resources, so a caller can show a readable reason for a failed connection.
 */
package ru.cyvavo.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

import ru.cyvavo.nine00secondssdk.R;

public class LocationServiceErrorMessages {

    /**
     * The private constructor prevents instances, because the class only offers a static lookup.
     */
    private LocationServiceErrorMessages() {
    }
    
    /**
     * Reads each message through the given context's Resources, so the text follows that context's
     * locale configuration. A null ctx throws NullPointerException before any code is checked.
     */
    public static String getErrorString(Context ctx, int errorCode) {
        String errorString;
        
        Resources mResources = ctx.getResources();
        
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            // Any code not listed above, including ConnectionResult.SUCCESS, falls back to the
            // generic unknown-error text instead of throwing, so every input yields a message.
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        
        return errorString;
            
    }
    
}
