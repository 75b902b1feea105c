/*
 * Static helpers for the widget: a lazily created locale manager, a warning dialog, and a sync
 * that mirrors server-side PIN/NFC assignments into PinCodeDatabase. syncPinAssignments gets an
 * SSO ticket from getAuthToken and downloads a JSON array of persons with their identifiers. It
 * first deletes local rows absent from that array, then inserts entries not yet stored. The ticket
 * is cached in a static field and checked before reuse. The static logger must be set beforehand,
 * since the dialog and sync call it without a null check.
 */
package com.talrovik.android.widget.database;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.android.widget.R;
import com.obrolio.android.service.logging.Logger;

import de.talrovik.android.library.resources.locale.LocaleManager;
import de.talrovik.android.inviu.routes.AuthClient;
import de.talrovik.android.inviu.routes.util.CryptoHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetResources {

    /**
     * Built from the context of the first getLocale call and reused; contexts passed later are
     * ignored.
     */
    private static LocaleManager localeManager;

    /**
     * Not assigned in this class; callers set it before any method that logs.
     */
    public static Logger logger;

    /**
     * Cached SSO ticket shared by all calls; null makes the next getAuthToken log in, and a failed
     * ticket check clears it.
     */
    private static String ssoToken = null;

    public static LocaleManager getLocale(Context context) {
        if (localeManager == null) {
            localeManager = new LocaleManager(context);
        }
        return localeManager;
    }

    /**
     * Each constant's integer code is what insertPinReport stores in the fix column.
     */
    public enum FixType {
        NOFIX(1), FIX2D(2), FIX3D(3), CELLID(16), ILLEGAL(17);

        private int value;

        FixType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SyncError {
        CONNECTIONPROBLEM(1), USERNOTFOUND(2), NONEXISTINGDRIVER(3), ILLEGALDRIVERID(4), ERRORPARSING(5), UNKNOWNERROR(6);
        private int code;
        SyncError(int code) {
            this.code = code;
        }
    }


    /**
     * Shows a translucent, title-less dialog with a warning title and a close button that
     * dismisses it; any failure, such as a missing view or a null message, is logged instead of
     * thrown.
     */
    public static void showWarningDialog(Context ctx, String message) {
        try {
            final Dialog dialog = new Dialog(ctx,
                    android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialogex_dialog);

            LinearLayout l = (LinearLayout) dialog.findViewById(R.id.llBorder);
            l.setBackgroundResource(R.drawable.editroute_border);

            TextView tv = (TextView) dialog.findViewById(R.id.txtTitle);
            tv.setText(R.string.warning_dialog_title);

            tv = (TextView) dialog.findViewById(R.id.txtMessage);
            // Messages containing BR/ in any letter case are rendered as HTML so their break tags
            // become line breaks; others are shown as plain text.
            if (message.toUpperCase().contains("BR/"))
                tv.setText(Html.fromHtml(message));
            else
                tv.setText(message);
            Button button = (Button) dialog.findViewById(R.id.button);
            button.setBackgroundResource(R.drawable.button_cancel);
            button.setText(R.string.warning_dialog_close);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception ex) {
            logger.logException(WidgetResources.class.getSimpleName(), "showWarningDialog", ex);
        }
    }

    /**
     * Being static synchronized, two sync runs never overlap; onLine true selects the test servers
     * for both the request and the login.
     */
    public synchronized static void syncPinAssignments(String username, String password, boolean onLine) {
        try {
            logger.log(4,"getListOfPinAssignments()","getListOfPinAssignments STARTED");
            JSONArray uuidList = null;
            String requestURI = (!onLine ? "https://www.tracking-service.example/" : "https://testsso.tracking-service.example/") +
                    "fleetControl/api/v0.1/persons/personIdentifierAssignments?identifierTypes=PIN,NFC";
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(requestURI);

            // The ticket is sent as the whole header value, without a scheme prefix.
            httpGet.addHeader("Authorization", getAuthToken(username, password, false, onLine));

            HttpResponse response = client.execute(httpGet);
            InputStream content = response.getEntity().getContent();

            // Buffers the whole body in 4096-byte chunks before parsing; toString decodes it with
            // the platform default charset.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = content.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            // The body must be a JSON array; anything else throws JSONException and ends the sync
            // before any local row changes.
            uuidList = new JSONArray(baos.toString());

            // Releases the connection once the body is fully buffered.
            httpGet.abort();
            // Stale rows are removed before new ones are added, so freshly inserted rows are never
            // rechecked against the list.
            removeStaleAssignments(uuidList);
            addNewAssignments(uuidList);
        } catch (Exception e) {
            logger.logException("getListOfPinAssignments()",e.getMessage(),e);

        }
    }

    //check the ticket or obtain a new one
    public static String getAuthToken(String user, String pass, boolean retry, boolean onLine) {
        // Reuses the cached ticket after a successful check, otherwise logs in. A failed check
        // clears the cache and recurses once with retry true, which takes the login branch.
        // Returns null after a failed login, a login exception or a second failed check.
        String ssoBaseUrl = !onLine ? "https://sso.tracking-service.example/" : "https://testsso.tracking-service.example/SSOServer/";
        if (ssoToken == null) {
            String loginUrl = ssoBaseUrl + "login.json";
            try {
                AuthClient.LoginResponse loginStatus = AuthClient.login(user, pass, loginUrl);
                // A fail status leaves ssoToken unchanged, still null here, so the method returns
                // null.
                if (loginStatus.error.equals("fail")) {
                    Log.e("error", loginStatus.accStatus + ": " + loginStatus.code);
                } else {
                    ssoToken = loginStatus.ticket;
                }
            } catch (Exception e) {
                logger.logException("getListOfPinAssignments()",e.getMessage(),e);
                return null;
            }
            return ssoToken;
        } else {
            String checkTicketUrl = ssoBaseUrl + "checkticket.json";
            try {
                AuthClient.checkTicket(ssoToken, checkTicketUrl);
                return ssoToken;
            } catch (Exception e) {
                // Clearing the ticket sends the recursive call into the login branch; the retry
                // flag stops any further recursion.
                ssoToken = null;
                if (retry)
                    return null;
                else
                    return getAuthToken(user, pass, true, onLine);
            }
        }
    }

    /**
     * Deletes each stored assignment without an exact counterpart in the server list. For every
     * local row it re-extracts and encrypts each entry's five values and compares ciphertexts, so
     * the work grows with rows times entries.
     */
    private static void removeStaleAssignments(JSONArray uuids) throws JSONException {
        Cursor pinCodes = PinCodeDatabase.getInstance().getPinAssignments();
        // A null cursor from a failed query skips the pass without deleting anything.
        if (pinCodes != null) {
            if (pinCodes.getCount() != 0) {
                // The cursor must be positioned on the first row before the do-while reads it.
                pinCodes.moveToFirst();
                do {
                    boolean found = false;
                    for (int i = 0; i < uuids.length(); i++){
                        JSONObject jo = uuids.getJSONObject(i);
                        String firstName = jo.getString("firstName");
                        String lastName = jo.getString("lastName");
                        String matchCode = jo.getString("matchCode");
                        JSONArray identifiers = jo.getJSONArray("identifiers");
                        String pin = "";
                        String nfc = "";
                        // If several identifiers share a type, the last one wins; a missing type
                        // stays an empty string, the same value addNewAssignments would store.
                        for (int j = 0; j < identifiers.length(); j++){
                            JSONObject idObject = identifiers.getJSONObject(j);
                            if (idObject.getString("identifierType").equals("PIN")) {
                                pin = idObject.getString("identifier");
                            } else if (idObject.getString("identifierType").equals("NFC")) {
                                nfc = idObject.getString("identifier");
                            }
                        }
                        // Compares ciphertexts, which relies on CryptoHelper.encrypt producing equal
                        // output for equal input.
                        if (pinCodes.getString(pinCodes.getColumnIndex("firstName")).equals(CryptoHelper.encrypt(firstName)) &&
                                pinCodes.getString(pinCodes.getColumnIndex("lastName")).equals(CryptoHelper.encrypt(lastName)) &&
                                pinCodes.getString(pinCodes.getColumnIndex("matchCode")).equals(CryptoHelper.encrypt(matchCode)) &&
                                pinCodes.getString(pinCodes.getColumnIndex("pin")).equals(CryptoHelper.encrypt(pin)) &&
                                pinCodes.getString(pinCodes.getColumnIndex("nfc")).equals(CryptoHelper.encrypt(nfc))){
                            found  = true;
                            break;
                        }
                    }
                    // A row survives only when all five values match one entry, so a changed PIN
                    // deletes the old row and addNewAssignments inserts the updated one.
                    if (!found){
                        PinCodeDatabase.getInstance().deletePinAssignment(pinCodes.getLong(pinCodes.getColumnIndex("ID")));
                    }
                }
                while (pinCodes.moveToNext());
            }
            pinCodes.close();
        }
    }

    /**
     * Inserts each server entry that pinAssignmentExists does not find, extracting pin and nfc the
     * same way as removeStaleAssignments.
     */
    private static void addNewAssignments(JSONArray uuids) throws JSONException {
        for (int i = 0; i < uuids.length(); i++){
            JSONObject jo = uuids.getJSONObject(i);
            String firstName = jo.getString("firstName");
            String lastName = jo.getString("lastName");
            String matchCode = jo.getString("matchCode");
            JSONArray identifiers = jo.getJSONArray("identifiers");
            String pin = "";
            String nfc = "";
            for (int j = 0; j < identifiers.length(); j++){
                JSONObject idObject = identifiers.getJSONObject(j);
                if (idObject.getString("identifierType").equals("PIN")) {
                    pin = idObject.getString("identifier");
                } else if (idObject.getString("identifierType").equals("NFC")) {
                    nfc = idObject.getString("identifier");
                }
            }
            // matchCode, pin and nfc fill the department, role and email parameters, in that
            // order.
            if (!PinCodeDatabase.getInstance().pinAssignmentExists(firstName, lastName, matchCode, pin, nfc)){
                PinCodeDatabase.getInstance().insertPinAssignment(firstName, lastName, matchCode, pin, nfc);
            }
        }
    }

}
