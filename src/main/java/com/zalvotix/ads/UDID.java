/*
 * Produces an identifier for the device. bestId prefers the Play services advertising ID and falls
 * back to a per-install ID only after the advertising ID has been marked unavailable. The
 * per-install ID is built once from ANDROID_ID, otherwise from the telephony device ID, otherwise
 * from a random UUID. It is hashed to SHA-1 hex, stored in a file in the files directory, and
 * cached in memory by id().
 */
package com.zalvotix.ads;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class UDID {
	/**
	 * Set by the first successful read in id() and guarded by that method's lock.
	 */
	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	private static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 maps each char to one byte, so input.length() equals the byte count for the
		// ASCII prefixes and UUIDs hashed here.
		mDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
		byte[] sha1hash = mDigest.digest();
		return convertToHex(sha1hash);
	}

	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The high nibble is written first, then the low one; the do-while runs twice
			// (two_halfs 0, then 1). For example, byte 0x3f gives "3f", and a 20-byte SHA-1 digest
			// gives 40 hex characters.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
	
    public static class AdvertisingId {
        public final boolean disabled;
        public final String id;

        private AdvertisingId(boolean disabled, String id) {
            this.disabled = disabled;
            this.id = id;
        }
    }
    
    /**
     * Once this is set by an IOException or missing Play services, advertisingId returns null
     * without trying again for the rest of the process, and bestId switches to the file ID.
     */
    private static boolean advIdNotAvailable = false;
    
    public static AdvertisingId advertisingId() {
        if (advIdNotAvailable){
            return null;
        }
        AdvertisingIdClient.Info adInfo = null;
        try {
            // The library blocks on this call and throws IllegalStateException when it is called
            // on the main thread.
            adInfo = AdvertisingIdClient
                    .getAdvertisingIdInfo(AdManager.getInstance().getApplicationContext());
            return new AdvertisingId(adInfo.isLimitAdTrackingEnabled(), adInfo.getId());
        } catch (IOException e) {
            AdLog.w("Advertising id is not available - IOException");
            advIdNotAvailable = true;
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            AdLog.w("Advertising id is not available - GooglePlayServicesNotAvailableException");
            advIdNotAvailable = true;
            return null;
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        } catch  (Exception e){
            AdLog.w("Failed to retrieve advertising id", e);
            return null;
        }
    }
	
	public static String bestId(){
        AdvertisingId advId = advertisingId();
        // This is read after advertisingId(), so a failure during this same call already routes to
        // the file ID.
        if(advIdNotAvailable){
            try {
                return id();
            } catch (Exception e) {
                AdLog.e("Cannot recover device id", e);
                return new String();
            }
        }
        // Limited ad tracking, or a failure that did not set the flag, gives an empty string
        // rather than the file ID.
        if (advId == null || advId.disabled){
            return new String();
        }
        return advId.id;
	}

	/**
	 * @return The device ID stored in the installation file, created on first use
	 */
	public static synchronized String id() {
		if (sID == null) {
			File installation = new File(AdManager.getInstance().getFilesDir(), INSTALLATION);
			try {
				// The file outlives restarts, so the ID stays the same until app data is cleared.
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// The whole file is the ID; it is decoded with the default charset, matching getBytes() in
		// writeInstallationFile.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
	    String deviceUDID = null;
	    try {
            Context context = AdManager.getInstance().getApplicationContext();
		    final String androidId = Settings.Secure.getString(context.getContentResolver(),
		        Settings.Secure.ANDROID_ID);
		    // An empty ANDROID_ID, or this one fixed value, is treated as unusable and sends the
		    // code to the telephony ID.
		    if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
		        // Let's try another way
		        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
		            .getDeviceId();
		        if (imei != null){
                    // nameUUIDFromBytes gives a name-based UUID, so the same input always yields
                    // the same UUID; the prefix records which source was used.
                    deviceUDID = "androidimei|" + UUID.nameUUIDFromBytes(imei.getBytes("utf8")).toString();
		        }
		    } else {
				deviceUDID = "androidid|" + UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			}
	    } catch (Exception e) {
		  // Any failure, such as a SecurityException from getDeviceId without phone-state
		  // permission, falls through to the random UUID.
		  deviceUDID = null;
	    }
	    if (deviceUDID == null){
	        deviceUDID = "androidguid|" +  UUID.randomUUID().toString();
	    }

		FileOutputStream out = null;
		try {
            out = new FileOutputStream(installation); 
            String toSave = deviceUDID;
            try {
		        // The stored value is normally 40 hex characters; if hashing fails, the raw
		        // prefixed string is written instead.
		        toSave = sha1(deviceUDID);
		    } catch (Exception e) {
		        // keep the unhashed id
		    }
            out.write(toSave.getBytes());
		} catch (Exception e) {
		    AdLog.w("Failed to save device id", e);
		} finally {
		    try {
		        out.close();
		    } catch (Exception ignore) {
		    }
		}
	}

}
