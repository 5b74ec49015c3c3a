/*
 * Picks a device identifier according to the detected hardware model and computes when the current
 * license or trial ends. getDeviceSerial is static and uses only platform identifiers. When
 * activated, computeExpiryDate reads named entries through the shared license storage; otherwise
 * it adds trial days to the install time. Most state is static, so the logger and dialogs set by
 * the latest constructor call are shared by all callers. The instance fields hold strings
 * decrypted by decryptMessage while each instance is constructed.
 */
package pl.com.galnolix.android.serial;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

import pl.com.galnolix.android.dialog.BaseApplication;
import pl.com.galnolix.android.dialog.ConfirmDialogs;
import pl.com.galnolix.android.hardware.DeviceProfile;
import pl.com.galnolix.crypto.CodecException;
import pl.com.galnolix.crypto.StringCipher;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.logging.LoggerFactory;
import pl.com.galnolix.datetime.CalendarDate;
import pl.com.galnolix.datetime.DateFactory;
import pl.com.galnolix.datetime.DateFormatException;

/**
 * Description: Zajmuje się pobieraniem identyfikatora urządzenia oraz ustalaniem daty wygaśnięcia licencji
 */
public class DeviceIdentity
{
	private static int cacheState = -1;
	private static String serialNumber;
    private static String androidId;
    private static String phoneNumber;
	/**
	 * Shared storage from which fetchLicenseEntry reads every license entry.
	 */
	private static SerialStorage licenseClient;
	private static Logger logger;
    private static ConfirmDialogs appSession;
    /**
     * Chooses the branch in computeExpiryDate: stored license entries when true, install-time
     * trial when false.
     */
    private static boolean activated;
    private static boolean trialFlag;
    /**
     * Name of the entry whose demo date serves as the general expiry in computeExpiryDate.
     */
    private static String licenseKey;
    private static String registrationCode;

    public static String getDeviceSerial(Context context)
    {
        // A group of three models and a group of two each have their own rule; every other model
        // gets a UUID built from telephony and settings identifiers.
        if (BaseApplication.getInstance().getDeviceType().getModel().isOneOf(
                DeviceProfile.PosModel.Sunmi,
                DeviceProfile.PosModel.SunmiPortrait,
                DeviceProfile.PosModel.K2Pay))
        {
            // From Android 10 the hardware serial is not readable without privileged access, so
            // ANDROID_ID is used there; API 26 to 28 use Build.getSerial, which needs the
            // phone-state permission, and older versions read Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return Build.getSerial();
            else
                return Build.SERIAL;
        }
        else if (BaseApplication.getInstance().getDeviceType().getModel().isOneOf(
                DeviceProfile.PosModel.NexGo,
                DeviceProfile.PosModel.Pax))
        {
            String serial;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                serial = Build.getSerial();
            else
                serial = Build.SERIAL;
            // Left-pads with zeros to at least 13 characters: an 8-character serial 12345678
            // becomes 0000012345678, while longer serials are returned unchanged.
            while (serial.length() < 13)
                serial = "0" + serial;
            return serial;
        }

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with an empty string turns a null number into the text null instead of
        // throwing; the result is kept in the static phoneNumber.
        phoneNumber = "" + tm.getLine1Number();

        // This local androidId shadows the static field of the same name, so the static one is not
        // updated here.
        final String tmDevice, tmSerial, androidId;
        // On Android 10 and later the telephony device id and SIM serial are not read, and both
        // parts stay constant, so only ANDROID_ID varies the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            tmDevice = "";
            tmSerial = "";
        }
        else
        {
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The high 64 bits are the ANDROID_ID hash widened to long; the low 64 bits hold the
        // device id hash in the upper half, ORed with the SIM serial hash widened to long. The
        // same inputs always give the same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }

	/**
	 * Field initializers run before the constructor body, so every decrypted field is filled
	 * during construction.
	 */
	private final String decodedPrimary =
			decryptMessage("153046099000030022154083191135150084095080160145035148210251080230056098128143094040251118177003232008078226028245197079242184161252172004027018");
	private final String decodedSecondary =
			decryptMessage("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");

	/**
	 * Wraps StringCipher.decrypt with one fixed key; a CodecException yields the empty string, so
	 * a failed decryption does not stop construction.
	 */
	private String decryptMessage(String encoded)
	{
		try
		{
			return StringCipher.decrypt(encoded, "CIPHER_KEY_PLACEHOLDER");
		}
		catch(CodecException e)
		{
			return "";
		}
	}

	private final String decodedBase = decryptMessage("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");

	private final String decodedExtra = decryptMessage("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");

	/**
	 * Both assignments write static fields, so each new instance replaces the logger and dialogs
	 * for all users; the logger is created with the SER prefix.
	 */
	public DeviceIdentity(Logger clientLogger, ConfirmDialogs dialogs)
	{
		logger = LoggerFactory.createPrefixedLogger("SER", clientLogger);
        appSession = dialogs;
	}

	/**
	 * Locks on this instance while it delegates to the shared licenseClient, and returns whatever
	 * the storage gives, possibly null, which computeExpiryDate checks.
	 */
	public synchronized SerialStorage.SerialInfo fetchLicenseEntry(SerialStorage.SerialKey rootKey, String entryName)
	{
		return licenseClient.loadSerial(rootKey, entryName);
	}

	/**
	 * Returns the far-future cutoff when no limit applies, the earlier of two stored dates in demo
	 * mode, or the install time plus trial days when not activated; a package lookup or date
	 * failure returns DateFactory.create().
	 */
	public CalendarDate computeExpiryDate(Context context, String appPackageName, int deviceTrialDays)
	{
        try
        {
            // ustal date demo/licencji
            CalendarDate api30threshold = DateFactory.create(2030,12,31, 23,59,59);
            if (isActivated())
            {
                // These three models count as unlimited once activated, and no entry is read for
                // them.
                if (BaseApplication.getInstance().getDeviceType().getModel().isOneOf(
                        DeviceProfile.PosModel.Sunmi,
                        DeviceProfile.PosModel.SunmiPortrait,
                        DeviceProfile.PosModel.K2Pay))
                    return api30threshold;

                SerialStorage.SerialInfo aCzyDemo = fetchLicenseEntry(SerialStorage.SerialKey.Serial, "CzyDemo");
                SerialStorage.SerialInfo aCzyDemoLite = fetchLicenseEntry(SerialStorage.SerialKey.Serial, "CzyDemoLite");
                SerialStorage.SerialInfo aDataExpDemo = fetchLicenseEntry(SerialStorage.SerialKey.Serial, "DataExpDemo");
                SerialStorage.SerialInfo aDataExpDemoLite = fetchLicenseEntry(SerialStorage.SerialKey.Serial, "DataExpDemoLite");
                SerialStorage.SerialInfo aTrybDemo = fetchLicenseEntry(SerialStorage.SerialKey.Serial, "Ograniczenia");

                SerialStorage.SerialInfo aDataExp = fetchLicenseEntry(SerialStorage.SerialKey.Serial, licenseKey);
                // All six entries must exist; if any is missing, the code skips to the cutoff
                // below and the license counts as unlimited.
                if (aCzyDemo != null && aDataExp != null && aDataExpDemo != null && aCzyDemoLite != null && aDataExpDemoLite != null && aTrybDemo != null)
                {
                    // Either demo flag set to 1 selects demo mode, and the value Lite in the
                    // Ograniczenia entry picks the Lite date over the standard one.
                    if (aCzyDemo.getValue().equals("1") || aCzyDemoLite.getValue().equals("1"))
                    {
                        // The earlier date wins: if the general demo date is null, or the Lite
                        // entry's date compares below it, the Lite date is returned; otherwise the
                        // general one is.
                        if (aTrybDemo.getValue().equals("Lite"))
                        {
                            // porównaj daty ogólną i dla wersji Lite i weź tą, która mniejsza
                            if (aDataExp.getDemoDate() == null || aDataExpDemoLite.getSerialDate().compareWith(aDataExp.getDemoDate()) < 0)
                                return aDataExpDemoLite.getSerialDate();
                            else
                                return aDataExp.getDemoDate();
                        }
                        else
                        {
                            // porównaj daty ogólną i dla wersji Standard i weź tą, która mniejsza
                            if (aDataExp.getDemoDate() == null || aDataExpDemo.getSerialDate().compareWith(aDataExp.getDemoDate()) < 0)
                                return aDataExpDemo.getSerialDate();
                            else
                                return aDataExp.getDemoDate();
                        }
                    }
                    else
                    {
                        // Outside demo mode only the general demo date limits the license; without
                        // it the cutoff is returned.
                        if (aDataExp.getDemoDate() != null)
                            return aDataExp.getDemoDate();
                    }
                }
            }
            else
            {
                // ustal date expiracji wersji Trial
                // na podstawie daty zainstalowania aplikacji na urządzeniu
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
                // The long casts come before the multiplication to avoid int overflow: 30 trial
                // days add 30 × 86,400,000 = 2,592,000,000 ms, which is above the int maximum of
                // 2,147,483,647.
                return DateFactory.fromMillis(pkgInfo.firstInstallTime + (long)deviceTrialDays * (long)86400000);
            }
            // Reaching here means no stored date applied; AboutAppActivity shows a value at or
            // past this cutoff as a dash.
            return api30threshold;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Reached when the package name is unknown; the result comes from DateFactory.create()
            // with no arguments.
            return DateFactory.create();
        }
        catch (DateFormatException e)
        {
            return DateFactory.create();
        }
		}

    private final String vendorName = "examplevendor";
    private final String vendorId = "examplevendor1";
    private final int protocolVersion = 1;

    final String decodedShared = decryptMessage("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");

    /**
     * Same ciphertext as decodedBase, so both fields hold the same decrypted text;
     * decodedSharedCopy likewise matches decodedShared.
     */
    private final String decodedBaseCopy = decryptMessage("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");

    final String decodedSharedCopy = decryptMessage("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");

    private final int firstPort = 989;
    private final int firstPortFlags = 0;

    private final String decodedReserve = decryptMessage("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");

    final String decodedSpare = decryptMessage("125227156006015029079214170131043120215180108166123008200097089039058016085231019240133015135000215122235125189212053037248104065060188158006149");

    final String decodedOptional = decryptMessage("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");

    private final int secondPort = 991;
    private final int secondPortFlags = 0;

    final String decodedAdditional = decryptMessage("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");

    private final int readTimeout = 21;

    /**
     * Reports the static flag, so every instance gives the same answer.
     */
    public boolean isActivated(){
        return activated;
    }
    private final String decodedAux = decryptMessage("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
}
