/*
 * Wraps a Drive client. The static builder makes that client for a signed-in Google account, so
 * callers build the service first and then pass it to the constructor.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

/**
 * Works with the signed-in account's Drive through the Drive REST service.
 */
public class DriveServiceHelper {
    private final Drive driveService;

    public DriveServiceHelper(Drive driveService) {
        this.driveService = driveService;
    }

    /** Builds the Drive service for the account; nothing is sent until a request runs. */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        // The DRIVE_FILE scope limits the token to files this app created or the user opened with
        // it.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        // The account must not be null, since its Android account is read here to choose whose
        // token is fetched.
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .build();
    }
}
