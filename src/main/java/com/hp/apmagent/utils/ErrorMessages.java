/*
 * Turns numeric response and error codes into localized user-facing strings. Each code is logged,
 * then matched in one switch that reads a string resource from the given Context. Several codes
 * share a message, and any unlisted code gets the bad-request text, so every code yields some
 * message.
 */
package com.hp.apmagent.utils;

import android.content.Context;

import com.hp.apmagent.R;
import com.hp.util.Logger;

/**
 * This File is used to give descriptive messages for the Error Codes.
 */
public class  ErrorMessages {

    //This should give us Human readable error messages.
    public static String getErrorMessage(Context context, int responseCode) {

        Logger.log("LightHouseErrorHandler", "Error Code::" + responseCode);
        switch (responseCode) {
            // The first four cases cover standard HTTP statuses: 400, 401, 500 and 422.
            case 400:
                return context.getResources().getString(R.string.error_bad_request);
            case 401:
                return context.getResources().getString(R.string.error_unauthorized);
            case 500:
                return context.getResources().getString(R.string.error_internal_server);
            case 422:
                return context.getResources().getString(R.string.error_unprocessable_request);
            // Code 1 is not an HTTP status; it maps to the server-unreachable message.
            case 1:
                return context.getResources().getString(R.string.error_server_unreachable);
            // 206, 212, 213 and 219 all map to the same not-supported-by-server-revision text; 212
            // sits further down among the login codes.
            case 206:
                return context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);
            case 213:
                return context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);
            case 219:
                return context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);

            //LH Specific Errors
            case 207:
                // 207, 208 and 209 share the incorrect-username-or-password message, and 210 and
                // 211 below share the session-expired message.
                return context.getResources().getString(R.string.error_msg_incorrect_username_or_password);
            case 208:
                return context.getResources().getString(R.string.error_msg_incorrect_username_or_password);
            case 209:
                return context.getResources().getString(R.string.error_msg_incorrect_username_or_password);
            case 212:
                return context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);
            case 210:
                return context.getResources().getString(R.string.error_msg_session_expired);
            case 211:
                return context.getResources().getString(R.string.error_msg_session_expired);
            case 260:
                // Codes 260 to 265 cover conditions on the device side: JSON conversion, network
                // availability, GCM, version support and location services.
                return context.getResources().getString(R.string.error_msg_failed_json_conversion);
            case 261:
                return context.getResources().getString(R.string.error_network_unavailable);

            case 262:
                return context.getResources().getString(R.string.error_message_gcm_failed);
            case 263:
                return context.getResources().getString(R.string.version_not_supported);
            case 264://specifies for user to navigate to location services and turn on location
                return context.getResources().getString(R.string.error_location_services_disabled);
            case 265:
                return context.getResources().getString(R.string.error_location_services_unavailable);

            //Typical job failures
            case 230:
                // 230 and 231 share a generic could-not-process-job message; 232 to 242 each give
                // a specific job failure.
                return context.getResources().getString(R.string.error_client_not_able_to_process_job);
            case 231:
                return context.getResources().getString(R.string.error_client_not_able_to_process_job);
            case 232:
                return context.getResources().getString(R.string.error_no_admin_rights);
            case 233:
                return context.getResources().getString(R.string.error_low_battery);
            case 234:
                return context.getResources().getString(R.string.error_lock_device);
            case 235:
                return context.getResources().getString(R.string.error_change_password);
            case 236:
                return context.getResources().getString(R.string.error_enforce_policies_admin_inactive);
            case 237:
                return context.getResources().getString(R.string.error_enforce_policies_invalid_policy_values);
            case 238:
                return context.getResources().getString(R.string.error_add_network);
            case 239:
                return context.getResources().getString(R.string.error_delete_network);
            case 241:
                return context.getResources().getString(R.string.error_job_validation_failed);
            case 240:
                return context.getResources().getString(R.string.error_apply_peripheral_policy);
            case 242:
                return context.getResources().getString(R.string.error_unknown_job_received);
            case 215:
                // 215, 214, 216, 217 and 218 are matched by value, so their order among the cases
                // does not affect which message is chosen.
                return context.getResources().getString(R.string.error_job_do_not_exist);
            case 214:
                return context.getResources().getString(R.string.error_invalid_device);
            case 216:
                return context.getResources().getString(R.string.error_unauthorized_device);
            case 217:
                return context.getResources().getString(R.string.error_device_update_invalid_params);
            case 218:
                return context.getResources().getString(R.string.error_device_update_invalid_device);
            default:
                // Unknown codes, including other HTTP statuses such as 403 or 404, fall back to
                // the 400 bad-request message, so callers cannot tell them apart by the text.
                return context.getResources().getString(R.string.error_bad_request);
        }
    }
}
